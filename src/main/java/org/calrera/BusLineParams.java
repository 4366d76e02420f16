/*
 * Carries a bus route request and its result between screens as a Parcelable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, because a Parcel
 * holds no names, so a new field has to go at the same place in both. CREATOR hands rebuilding to
 * BusLineParamsCreator.
 */
package org.calrera;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A bus route request and its result. The request names the line, the direction choices and the
 * chosen one; the result holds the route's stops for that direction, the choices and the stop to
 * show first.
 */
public class BusLineParams implements Parcelable {
    public String busLine = null;
    public ArrayList<LineDirection> directions = new ArrayList<>();
    public int selectedIndex = 0;
    public int count = 0;
    public String stopId = null;
    public Bundle callerData = null;

    public ArrayList<LineDirection> lines = new ArrayList<>();
    public ArrayList<LineDirection> stopDirections = new ArrayList<>();
    public String stopLetter = null;
    public String routeId = null;
    public String routeType = null;
    public boolean hasWaitingTimes = false;
    public long timestamp = 0;

    public BusLineParams() {
    }

    protected BusLineParams(Parcel in) {
        busLine = in.readString();
        directions = in.createTypedArrayList(LineDirection.CREATOR);
        selectedIndex = in.readInt();
        count = in.readInt();
        stopId = in.readString();
        // The bundle is read with this class's class loader so that Parcelables stored in it can
        // be rebuilt.
        callerData = in.readBundle(getClass().getClassLoader());
        lines = in.createTypedArrayList(LineDirection.CREATOR);
        stopDirections = in.createTypedArrayList(LineDirection.CREATOR);
        stopLetter = in.readString();
        routeId = in.readString();
        routeType = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        hasWaitingTimes = in.readByte() != 0;
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(busLine);
        // A null list is written as a marker and read back as null, not as an empty list.
        dest.writeTypedList(directions);
        dest.writeInt(selectedIndex);
        dest.writeInt(count);
        dest.writeString(stopId);
        dest.writeBundle(callerData);
        dest.writeTypedList(lines);
        dest.writeTypedList(stopDirections);
        dest.writeString(stopLetter);
        dest.writeString(routeId);
        dest.writeString(routeType);
        dest.writeByte(hasWaitingTimes ? (byte) 1 : (byte) 0);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        // Returns 0: nothing here holds a file descriptor.
        return 0;
    }

    public static final Creator<BusLineParams> CREATOR = new BusLineParamsCreator();
}
