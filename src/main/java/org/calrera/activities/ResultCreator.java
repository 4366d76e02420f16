/*
 * Rebuilds JourneyAddressActivity.Result from a Parcel through its Parcel constructor and
 * allocates typed arrays, as Parcelable.Creator requires.
 */
package org.calrera.activities;

import android.os.Parcel;
import android.os.Parcelable;

final class ResultCreator implements Parcelable.Creator<JourneyAddressActivity.Result> {
    @Override
    public JourneyAddressActivity.Result createFromParcel(Parcel source) {
        return new JourneyAddressActivity.Result(source);
    }

    @Override
    public JourneyAddressActivity.Result[] newArray(int size) {
        return new JourneyAddressActivity.Result[size];
    }
}
