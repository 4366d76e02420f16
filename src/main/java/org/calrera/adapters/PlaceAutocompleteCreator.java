/*
 * Parcelable creator that rebuilds PlaceAutocomplete objects through their Parcel constructor and
 * makes typed arrays of them, as Android needs for unparcelling.
 */
package org.calrera.adapters;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaceAutocompleteCreator implements Parcelable.Creator<PlacesAutoCompleteAdapter.PlaceAutocomplete> {
    @Override
    public PlacesAutoCompleteAdapter.PlaceAutocomplete createFromParcel(Parcel source) {
        return new PlacesAutoCompleteAdapter.PlaceAutocomplete(source);
    }

    @Override
    public PlacesAutoCompleteAdapter.PlaceAutocomplete[] newArray(int size) {
        return new PlacesAutoCompleteAdapter.PlaceAutocomplete[size];
    }
}
