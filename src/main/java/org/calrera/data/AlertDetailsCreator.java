package org.calrera.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AlertDetails from a Parcel through its Parcel constructor.
 */
final class AlertDetailsCreator implements Parcelable.Creator<AlertDetails> {

    /**
     * AlertDetails' Parcel constructor must mirror the order of its writeToParcel.
     */
    @Override
    public AlertDetails createFromParcel(Parcel in) {
        return new AlertDetails(in);
    }

    @Override
    public AlertDetails[] newArray(int size) {
        // Returns an array of nulls of the given size.
        return new AlertDetails[size];
    }
}
