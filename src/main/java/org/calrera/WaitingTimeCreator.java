package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Fields must be read in exactly the order the WaitingTime writer wrote them; a change on one side
 * needs the same change on the other.
 */
final class WaitingTimeCreator implements Parcelable.Creator {
    @Override
    public WaitingTimeResults.WaitingTime createFromParcel(Parcel in) {
        WaitingTimeResults.WaitingTime wt = new WaitingTimeResults.WaitingTime();

        wt.id = in.readString();
        wt.subtitle = in.readString();
        wt.title = in.readString();
        long timestamp = in.readLong();
        // A timestamp of 0 or less means no date, so scheduledTime stays null.
        if (timestamp > 0) {
            wt.scheduledTime = new Date();
            wt.scheduledTime.setTime(timestamp);
        }
        wt.status = in.readString();
        timestamp = in.readLong();
        if (timestamp > 0) {
            wt.expectedDate = new Date();
            wt.expectedDate.setTime(timestamp);
        }
        // Booleans are stored as bytes; any non-zero value reads as true.
        wt.cancelled = in.readByte() > 0;
        wt.inStation = in.readByte() > 0;
        wt.delayed = in.readByte() > 0;
        wt.realTime = in.readByte() > 0;
        wt.expectedTime = in.readString();
        wt.minutes = in.readInt();
        wt.index = in.readInt();
        wt.platform = in.readString();
        wt.terminating = in.readByte() > 0;


        return wt;
    }

    @Override
    public WaitingTimeResults.WaitingTime[] newArray(int size) {
        return new WaitingTimeResults.WaitingTime[size];
    }
}
