/*
 * An immutable latitude/longitude pair that can be compared, hashed and sent through a Parcel. The
 * Parcel constructor reads the two doubles in the same order writeToParcel writes them.
 */
package org.calrera.models;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

public class LocationCoords implements Parcelable {

    public static final Creator<LocationCoords> CREATOR = new ParcelCreator(12);
    public final double latitude;
    public final double longitude;

    public LocationCoords(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means a subclass instance never equals a base-class
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        LocationCoords that = (LocationCoords) o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and treats 0.0 and -0.0 as
        // different, which keeps equals consistent with hashCode.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        return Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public final int hashCode() {
        long temp = Double.doubleToLongBits(latitude);
        // Each double's 64 bits are folded to 32 by XORing the high half with the low half, then
        // the two results are combined with the usual factor of 31.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
    }

    public LocationCoords(Parcel parcel) {
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
    }
}
