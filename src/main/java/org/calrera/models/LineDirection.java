/*
 * Carries one line direction at a stop: names and codes, a sequence number, start coordinates, an
 * active flag, minimum and maximum wait times, first and last stop names, and a shape ID. It
 * writes all of this to a Parcel for the shared creator to read back.
 */
package org.calrera.models;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

import org.calrera.StopID;

public final class LineDirection implements Parcelable {
    public static final Parcelable.Creator<LineDirection> CREATOR = new ParcelCreator(11);
    public StopID stopId;
    public String lineId;
    public String lineName;
    public String lineCode;
    public String operatorName;
    public String destinationName;
    public int sequence;
    public double startLatitude, startLongitude;
    public boolean isActive;
    public int minimumWaitTime;
    public int maximumWaitTime;
    public String firstStopName, lastStopName;
    public String shapeId;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // writeParcelable records the stop ID's class along with it and also accepts null.
        parcel.writeParcelable(stopId, flags);
        parcel.writeString(lineId);
        parcel.writeString(lineName);
        parcel.writeString(lineCode);
        parcel.writeString(operatorName);
        parcel.writeString(destinationName);
        // Coordinates are written before sequence, unlike the order the fields are declared in,
        // and a reader must follow this write order.
        parcel.writeDouble(startLatitude);
        parcel.writeDouble(startLongitude);
        parcel.writeInt(sequence);
        // The flag takes a single byte: 1 for true, 0 for false.
        parcel.writeByte(isActive ? (byte) 1 : (byte) 0);
        parcel.writeInt(minimumWaitTime);
        parcel.writeInt(maximumWaitTime);
        parcel.writeString(firstStopName);
        parcel.writeString(lastStopName);
        parcel.writeString(shapeId);
    }
}
