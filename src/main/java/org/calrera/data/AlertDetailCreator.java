/*
 * Rebuilds AlertDetails.AlertDetail from a Parcel by passing it to that class's Parcel
 * constructor; newArray gives an empty array of the requested size.
 */
package org.calrera.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AlertDetails.AlertDetail from a Parcel through its Parcel constructor.
 */
final class AlertDetailCreator implements Parcelable.Creator<AlertDetails.AlertDetail> {

    @Override
    public AlertDetails.AlertDetail createFromParcel(Parcel in) {
        return new AlertDetails.AlertDetail(in);
    }

    @Override
    public AlertDetails.AlertDetail[] newArray(int size) {
        return new AlertDetails.AlertDetail[size];
    }
}
