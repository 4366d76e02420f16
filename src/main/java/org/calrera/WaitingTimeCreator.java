/*
 * Rebuilds a WaitingTimeResults.WaitingTime from a Parcel one field at a time, so the reads must
 * match the writer's order and types exactly; one mismatch shifts every later field. Dates arrive
 * as epoch-millisecond longs and booleans as bytes, where any positive byte reads as true.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

final class WaitingTimeCreator implements Parcelable.Creator {
    @Override
    public WaitingTimeResults.WaitingTime createFromParcel(Parcel in) {
        WaitingTimeResults.WaitingTime wt = new WaitingTimeResults.WaitingTime();

        wt.registration = in.readString();
        wt.destination = in.readString();
        wt.platform = in.readString();
        // Milliseconds since the epoch, as Date.setTime expects.
        long timestamp = in.readLong();
        // A timestamp of 0 or less means no date, so the date stays null.
        if (timestamp > 0) {
            wt.expectedDate = new Date();
            wt.expectedDate.setTime(timestamp);
        }
        wt.timeToStation = in.readString();
        timestamp = in.readLong();
        // The same rule applies to the scheduled arrival: 0 or less leaves it null.
        if (timestamp > 0) {
            wt.scheduledArrival = new Date();
            wt.scheduledArrival.setTime(timestamp);
        }
        wt.live = in.readByte() > 0;
        wt.isDelayed = in.readByte() > 0;
        wt.isCancelled = in.readByte() > 0;
        wt.isLowFloor = in.readByte() > 0;
        wt.direction = in.readString();
        wt.minutes = in.readInt();
        wt.sequence = in.readInt();
        wt.towards = in.readString();
        wt.isAccessible = in.readByte() > 0;
        wt.lineName = in.readString();
        wt.destinationName = in.readString();
        wt.due = in.readByte() > 0;
        wt.displayText = in.readString();
        wt.requestIndex = in.readInt();
        wt.noEstimate = in.readByte() > 0;


        return wt;
    }

    @Override
    public WaitingTimeResults.WaitingTime[] newArray(int size) {
        return new WaitingTimeResults.WaitingTime[size];
    }
}
