/*
 * Rebuilds BusLineParams objects from a Parcel through their Parcel constructor, and allocates
 * typed arrays for unmarshalling.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class BusLineParamsCreator implements Parcelable.Creator<BusLineParams> {

    @Override
    public BusLineParams createFromParcel(Parcel in) {
        return new BusLineParams(in);
    }

    @Override
    public BusLineParams[] newArray(int size) {
        return new BusLineParams[size];
    }
}
