/*
 * Parcelable value object for a stop, line or direction, carried for example inside the
 * BusLineParams that BusLineLoadTask puts into an intent. It holds nine strings, latitude and
 * longitude, order, stop index, a change count and a selected flag. The numeric fields start at
 * -1, except changes, which starts at 0. Two sets of accessors share these fields, so for example
 * setName and setDestinationName write the same value. writeToParcel and the Parcel constructor
 * must keep one field order, and CREATOR links them for unmarshalling.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

public final class LineDirection implements Parcelable {

	private String stopId = null;
	private String stopName = null;
	private String destinationName = null;
	private String platformName = null;
	private String stopCode = null;
	private String stopLetter = null;
	private String platform = null;
	private String direction = null;
	private String locality = null;
	/**
	 * Coordinates stay at -1.0 until set, e.g. when fillStopInfo finds no stop details for this
	 * id.
	 */
	private double latitude = -1.0;
	private double longitude = -1.0;
	private int order = -1;
	private boolean selected = false;
	/**
	 * Also read and written as distance through getDistance and setDistance; BusLineLoadTask
	 * stores the stop order here.
	 */
	private int stopIndex = -1;
	/**
	 * Also used as the stop type through getStopType and setStopType.
	 */
	private int changes = 0;

	public LineDirection() {
	}
	
	public void setStopIndex(int stopIndex) {
		this.stopIndex = stopIndex;
	}
	
	public String getDirection() {
		return direction;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public String getStopLetter() {
		return stopLetter;
	}
	
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	
	public int getStopIndex() {
		return stopIndex;
	}
	
	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public int getOrder() {
		return order;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getPlatformName() {
		return platformName;
	}

	public String getStopName() {
		return stopName;
	}

	public String getStopId() {
		return stopId;
	}
	
	public int getChanges() {
        return changes;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in a fixed order that the Parcel constructor reads back. selected goes out
	 * as a single byte, 1 or 0, and platformName and stopCode come last, after the numbers, so a
	 * new field must go at the same position in both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.stopId);
		dest.writeString(this.stopName);
		dest.writeString(this.destinationName);
		dest.writeString(this.platform);
		dest.writeString(this.stopLetter);
		dest.writeString(this.direction);
		dest.writeString(this.locality);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeInt(this.order);
		dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
		dest.writeInt(this.stopIndex);
		dest.writeInt(this.changes);
		dest.writeString(this.platformName);
		dest.writeString(this.stopCode);
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}
	
	public String getLocality() {
		return locality;
	}
	
	public void setStopLetter(String stopLetter) {
		this.stopLetter = stopLetter;
	}

	public void setStopCode(String stopCode) {
		this.stopCode = stopCode;
	}
	
	public String getStopCode() {
		return stopCode;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// The names the screens and retrievers use for the fields above: a stop's or direction's id,
	// its name, towards text, stop letter, routes, type, distance in metres and NaPTAN id, and a
	// direction's first and last NaPTAN ids.
	public String getId() { return stopId; }
	public void setId(String id) { this.stopId = id; }
	public String getLineId() { return stopId; }
	/**
	 * getLineId and getRouteCode return the same stopId as getId and getStopId, so setting any one
	 * of these changes all four.
	 */
	public String getRouteCode() { return stopId; }
	public void setRouteCode(String routeCode) { this.stopId = routeCode; }
	public String getName() { return destinationName; }
	public void setName(String name) { this.destinationName = name; }
	public String getDescription() { return destinationName; }
	public void setDescription(String description) { this.destinationName = description; }
	public String getTowards() { return direction; }
	public void setTowards(String towards) { this.direction = towards; }
	public String getIndicator() { return stopLetter; }
	public void setIndicator(String indicator) { this.stopLetter = indicator; }
	public String getRoutes() { return locality; }
	public void setRoutes(String routes) { this.locality = routes; }
	public int getStopType() { return changes; }
	public void setStopType(int stopType) { this.changes = stopType; }
	public int getDistance() { return stopIndex; }
	public void setDistance(int distance) { this.stopIndex = distance; }
	/**
	 * setNaptan writes stopName, setArea writes platform and setLineCount writes order, with no
	 * getter under these alias names.
	 */
	public void setNaptan(String naptan) { this.stopName = naptan; }
	public void setArea(String area) { this.platform = area; }
	public void setLineCount(int lineCount) { this.order = lineCount; }
	public String getOriginator() { return platformName; }
	public void setOriginator(String originator) { this.platformName = originator; }
	public String getDestination() { return stopCode; }
	public void setDestination(String destination) { this.stopCode = destination; }

	/**
	 * Reads in exactly the order writeToParcel wrote; if the two orders differ, every later value
	 * is read from the wrong field's bytes.
	 */
	protected LineDirection(Parcel in) {
		this.stopId = in.readString();
		this.stopName = in.readString();
		this.destinationName = in.readString();
		this.platform = in.readString();
		this.stopLetter = in.readString();
		this.direction = in.readString();
		this.locality = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.order = in.readInt();
		this.selected = in.readByte() != 0;
		this.stopIndex = in.readInt();
		this.changes = in.readInt();
		this.platformName = in.readString();
		this.stopCode = in.readString();
	}

	/**
	 * Android reads this static field to rebuild instances and arrays when unmarshalling a
	 * Parcelable.
	 */
	public static final Creator<LineDirection> CREATOR = new Creator<LineDirection>() {
		@Override
		public LineDirection createFromParcel(Parcel source) {
			return new LineDirection(source);
		}

		@Override
		public LineDirection[] newArray(int size) {
			return new LineDirection[size];
		}
	};
}
