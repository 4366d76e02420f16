/*
 * Rebuilds WaitingTimeResults from a Parcel through its parcel constructor, and allocates typed
 * arrays of the requested size.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class WaitingTimeResultsCreator implements Parcelable.Creator<WaitingTimeResults> {
    @Override
    public WaitingTimeResults createFromParcel(Parcel in) {
        return new WaitingTimeResults(in);
    }

    @Override
    public WaitingTimeResults[] newArray(int size) {
        return new WaitingTimeResults[size];
    }
}
