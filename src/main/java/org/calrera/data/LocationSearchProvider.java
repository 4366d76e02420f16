package org.calrera.data;

import androidx.lifecycle.LiveData;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.calrera.adapters.PlacesAutoCompleteAdapter;

/**
 * A place search backend: suggestions for typed text and the coordinates of a chosen place.
 */
public interface LocationSearchProvider {
    boolean isReady();

    ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> autocompletePlaces(CharSequence query);

    /**
     * The coordinates arrive later through the returned LiveData, not as a direct result, so
     * callers must observe it.
     */
    LiveData<LatLng> getLocationLatLng(String placeId);
}
