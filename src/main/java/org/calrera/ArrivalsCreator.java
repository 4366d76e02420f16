/*
 * Rebuilds WaitingTimeResults.Arrivals objects from a Parcel by passing it to the Arrivals parcel
 * constructor, and allocates typed arrays of them.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class ArrivalsCreator implements Parcelable.Creator<WaitingTimeResults.Arrivals> {
    @Override
    public WaitingTimeResults.Arrivals createFromParcel(Parcel in) {
        return new WaitingTimeResults.Arrivals(in);
    }

    @Override
    public WaitingTimeResults.Arrivals[] newArray(int size) {
        return new WaitingTimeResults.Arrivals[size];
    }
}
