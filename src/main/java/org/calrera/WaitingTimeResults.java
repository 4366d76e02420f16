/*
 * Parcelable result of an arrivals query: a list of Arrivals groups, each with stop details, stop,
 * route and diversion lists and its WaitingTime entries. Alongside them it holds the stop name, an
 * error and its message, warnings, data source, type and requested stop ids. Each class writes its
 * fields to a Parcel in a fixed sequence, and its Parcel constructor or creator must read them
 * back in that same sequence, so a field added or moved on one side has to change on the other
 * too. Nested lists are written with writeTypedList, which calls each element's writeToParcel.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public final class WaitingTimeResults implements Parcelable {
	
	public static final Parcelable.Creator<WaitingTimeResults> CREATOR = new WaitingTimeResultsCreator();

	public static class WaitingTime implements Parcelable {
		public String registration = "";				
		public String destination = "";		
		public String platform = "";

		public Date expectedDate = null;
		public String timeToStation = "";
		public Date scheduledArrival = null;
		
		public boolean live = false;
		public boolean isDelayed = false;
		public boolean isCancelled = false;
		public boolean isLowFloor = false;
		
		public String direction = "";
		public int minutes = -1;
		public int sequence = -1;
		public String towards = "";
		public boolean isAccessible = false;

		public String lineName = "";
		public String destinationName = "";
		public boolean due = false;
		public String displayText = "";
		// Nobody sets these two yet; the adapters hide the time of an entry without displayText
		// when requestIndex < 0 or noEstimate, and show "[...]" otherwise.
		public int requestIndex = 0;
		public boolean noEstimate = false;
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(this.registration);
	        dest.writeString(this.destination);	        
	        dest.writeString(this.platform); 
	        // A null date is written as 0, the epoch instant, so readers cannot tell null from
	        // that time.
	        dest.writeLong(this.expectedDate != null?this.expectedDate.getTime():0); 
	        dest.writeString(this.timeToStation);
	        dest.writeLong(this.scheduledArrival != null?this.scheduledArrival.getTime():0);
    	    // Booleans travel as one byte, 1 for true and 0 for false.
    	    dest.writeByte((byte)(this.live?1:0));
    	    dest.writeByte((byte)(this.isDelayed?1:0));
	        dest.writeByte((byte)(this.isCancelled?1:0));
    	    dest.writeByte((byte)(this.isLowFloor?1:0));
    	    dest.writeString(this.direction);
    	    dest.writeInt(this.minutes);
    	    dest.writeInt(this.sequence);	    	
    	    dest.writeString(this.towards);
    	    dest.writeByte((byte)(this.isAccessible?1:0));
    	    dest.writeString(this.lineName);
    	    dest.writeString(this.destinationName);
    	    dest.writeByte((byte)(this.due?1:0));
    	    dest.writeString(this.displayText);
    	    dest.writeInt(this.requestIndex);
    	    dest.writeByte((byte)(this.noEstimate?1:0));
    	}
	    /**
	     * Declared with the raw Creator type; Arrivals passes it to createTypedArrayList to
	     * rebuild its times.
	     */
	    public static final Parcelable.Creator CREATOR = new WaitingTimeCreator();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {

		// Matched field for field by the WaitingTimeResults(Parcel) constructor.
		dest.writeTypedList(arrivals);
		dest.writeString(stopName);
		// error is written as a Serializable, so RetrieverException must be serializable; a null
		// error comes back as null.
		dest.writeSerializable(error);		
		dest.writeString(errorMessage);
		// A null warnings list is written as a null marker and comes back as null from
		// createStringArrayList.
		dest.writeStringList(warnings);
		dest.writeString(dataSource);
		dest.writeString(type);
		dest.writeStringList(stopIds);
	}
		
	public static class Arrivals implements Parcelable {

	    public String lineName = "";
		/**
		 * These three default to null; writeString keeps null across the parcel.
		 */
		public String destination = null;
		public String platform = null;
		public String vehicleId = null;
		public ArrayList<String> stops = new ArrayList<String>();
		public ArrayList<WaitingTime> times = new ArrayList<WaitingTime>();
		public ArrayList<String> diversions = new ArrayList<String>();

		public String stopName = "";
		public String stopCode = "";
		public String towards = "";
		public String stopLetter = "";
		public ArrayList<String> routes = new ArrayList<String>();
		
		public Arrivals() {}
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(lineName);
	        dest.writeString(destination);	        
	        dest.writeString(platform);
	        dest.writeString(vehicleId);
	        dest.writeStringList(stops);
	        // Each WaitingTime is written by its own writeToParcel and read back through
	        // WaitingTime.CREATOR.
	        dest.writeTypedList(times);
	        dest.writeStringList(diversions);
	        dest.writeString(stopName);
	        dest.writeString(stopCode);
	        dest.writeString(towards);
	        dest.writeString(stopLetter);
	        dest.writeStringList(routes);
	    }
	    public static final Parcelable.Creator<Arrivals> CREATOR = new ArrivalsCreator();
    
	    /**
	     * Reads in exactly the order writeToParcel writes.
	     */
	    protected Arrivals(Parcel p) {
            lineName = p.readString();
            destination = p.readString();
            platform = p.readString();
            vehicleId = p.readString();
            stops = p.createStringArrayList();
            times = p.createTypedArrayList(WaitingTime.CREATOR);
            diversions = p.createStringArrayList();
            stopName = p.readString();
            stopCode = p.readString();
            towards = p.readString();
            stopLetter = p.readString();
            routes = p.createStringArrayList();
    	}
	} //End of Arrivals 
	
	
	public ArrayList<Arrivals> arrivals = new ArrayList<WaitingTimeResults.Arrivals>();
	public String stopName = ""; 
	public RetrieverException error = null;
	public String errorMessage = "";

	public ArrayList<String> warnings = null;
	public String dataSource = "";
	public String type = "";
	// The stop codes asked for; ArrivalsLoader and WaitingTimeActivity set them.
	public ArrayList<String> stopIds = new ArrayList<String>();
	
	/**
	 * Leaves every field at its default: empty lists and strings, null error and warnings.
	 */
	public WaitingTimeResults() {
		
	}
	
	protected WaitingTimeResults(Parcel p) {
        arrivals = p.createTypedArrayList(Arrivals.CREATOR);
        stopName = p.readString();
        error = (RetrieverException)p.readSerializable();
        errorMessage = p.readString();
        warnings = p.createStringArrayList();
        dataSource = p.readString();
        type = p.readString();
        stopIds = p.createStringArrayList();
    }

}
