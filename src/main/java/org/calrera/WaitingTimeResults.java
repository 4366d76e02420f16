package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Parcelable result of an arrivals lookup. Each writeToParcel must write fields in exactly the
 * order the matching Parcel constructor reads them; any mismatch shifts every later field.
 */
public final class WaitingTimeResults implements Parcelable {
	
	public static final Parcelable.Creator<WaitingTimeResults> CREATOR = new WaitingTimeResultsCreator();

	public static class WaitingTime implements Parcelable {
		public String vehicleId = null;				
		public String destination = "";		
		public String platform = "";

		public Date expectedArrival = null;
		public String timeToStation = "";
		public Date scheduledArrival = null;
		
		public boolean isLive = false;
		public boolean isDelayed = false;
		public boolean isCancelled = false;
		public boolean isLowFloor = false;
		
		public String direction = "";
		public int minutesUntil = -1;
		public int sequence = -1;
		public String towards = "";
		public boolean isAccessible = false;

		// Filled by the arrivals parsers. PROVISIONAL: the arrivals screen work reconciles these
		// with the names the adapters read.
		public String lineName = "";
		public String destinationName = "";
		public String registration = null;
		public String expectedTime = null;
		public Date expectedDate = null;
		public String id = null;
		public String title = "";
		public String subtitle = "";
		public Date scheduledTime = null;
		public String status = null;
		public boolean cancelled = false;
		public boolean inStation = false;
		public boolean delayed = false;
		public boolean realTime = false;
		public int index = -1;
		public boolean terminating = false;
		public boolean due = false;
		public String displayText = "";
		public int minutes = -1;
		public boolean live = false;
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(this.vehicleId);
	        dest.writeString(this.destination);	        
	        dest.writeString(this.platform); 
	        // A null date is written as 0, so a reader cannot tell it apart from the epoch.
	        dest.writeLong(this.expectedArrival != null?this.expectedArrival.getTime():0); 
	        dest.writeString(this.timeToStation);
	        dest.writeLong(this.scheduledArrival != null?this.scheduledArrival.getTime():0);
    	    // Each boolean takes one byte: 1 for true, 0 for false.
    	    dest.writeByte((byte)(this.isLive?1:0));
    	    dest.writeByte((byte)(this.isDelayed?1:0));
	        dest.writeByte((byte)(this.isCancelled?1:0));
    	    dest.writeByte((byte)(this.isLowFloor?1:0));
    	    dest.writeString(this.direction);
    	    dest.writeInt(this.minutesUntil);
    	    dest.writeInt(this.sequence);	    	
    	    dest.writeString(this.towards);
    	    dest.writeByte((byte)(this.isAccessible?1:0));
    	}
	    public static final Parcelable.Creator CREATOR = new WaitingTimeCreator();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeTypedList(arrivals);
		dest.writeString(stopName);
		// The exception travels by Java serialization, so it and everything it holds must be
		// Serializable.
		dest.writeSerializable(exception);		
		dest.writeString(errorMessage);
		// A null list is written as a null marker, so warnings can come back null.
		dest.writeStringList(warnings);
	}
		
	public static class Arrivals implements Parcelable {

	    public String lineName = "";
		public String destination = null;
		public String platform = null;
		public String vehicleId = null;
		public ArrayList<String> stops = new ArrayList<String>();
		public ArrayList<WaitingTime> waitingTimes = new ArrayList<WaitingTime>();
		public ArrayList<String> notes = new ArrayList<String>();

		// PROVISIONAL, see WaitingTime.
		public String stopName = "";
		public String stopCode = "";
		public String towards = "";
		public String stopLetter = "";
		public ArrayList<WaitingTime> times = new ArrayList<WaitingTime>();
		public ArrayList<String> diversions = new ArrayList<String>();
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
	        dest.writeTypedList(waitingTimes);
	        dest.writeStringList(notes);
	    }
	    public static final Parcelable.Creator<Arrivals> CREATOR = new ArrivalsCreator();
    
	    /**
	     * Reads in the same order as writeToParcel above.
	     */
	    protected Arrivals(Parcel p) {
            lineName = p.readString();
            destination = p.readString();
            platform = p.readString();
            vehicleId = p.readString();
            stops = p.createStringArrayList();
            waitingTimes = p.createTypedArrayList(WaitingTime.CREATOR);
            notes = p.createStringArrayList();
    	}
	} //End of Arrivals 
	
	
	public ArrayList<Arrivals> arrivals = new ArrayList<WaitingTimeResults.Arrivals>();
	public String stopName = ""; 
	public RetrieverException exception = null;
	public String errorMessage = "";

	public ArrayList<String> warnings = null;
	// PROVISIONAL, see WaitingTime.
	public String dataSource = "";
	public String type = "";
	
	public WaitingTimeResults() {
		
	}
	
	/**
	 * Reads in the same order as writeToParcel above. WaitingTime items are read through its own
	 * CREATOR.
	 */
	protected WaitingTimeResults(Parcel p) {
        arrivals = p.createTypedArrayList(Arrivals.CREATOR);
        stopName = p.readString();
        exception = (RetrieverException)p.readSerializable();
        errorMessage = p.readString();
        warnings = p.createStringArrayList();
    }

}
