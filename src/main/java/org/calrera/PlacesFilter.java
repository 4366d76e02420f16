/*
 * Supplies autocomplete suggestions to the places adapter. performFiltering runs on the Filter's
 * worker thread: when offline it queries the place provider for the typed text and stores the
 * result in savedPlaces, otherwise it reuses whatever savedPlaces already holds. publishResults
 * runs on the UI thread and hands the list to the adapter unless the activity is showing its empty
 * view.
 */
package org.calrera;

import android.widget.Filter;

import java.util.ArrayList;

import org.calrera.adapters.PlacesAutoCompleteAdapter;

class PlacesFilter extends Filter {
    final PlacesAutoCompleteActivity activity;

    PlacesFilter(PlacesAutoCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // A null constraint yields empty results with count 0.
        if (constraint != null) {

            if (!activity.isOnline) {
                activity.savedPlaces = activity.placeProvider.autocompletePlaces(constraint);
            }

            // Assign the data to the FilterResults
            if (activity.savedPlaces != null && activity.savedPlaces.size() > 0) {
                // An empty placeholder marked as attribution is added to the end of a copy of the
                // list, and counted.
                ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> places =
                        new ArrayList<>(activity.savedPlaces);
                // The placeholder is added only when the provider reports ready, so 3 places give
                // a count of 4.
                if (activity.placeProvider.isReady()) {
                    PlacesAutoCompleteAdapter.PlaceAutocomplete attribution =
                            new PlacesAutoCompleteAdapter.PlaceAutocomplete("", "", "");
                    attribution.attribution = true;
                    places.add(attribution);
                }
                filterResults.values = places;
                filterResults.count = places.size();
            }
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence contraint,
                                  FilterResults results) {

        // Results without values, as from a null constraint or no saved places, leave the
        // adapter's current items in place.
        if (!activity.showEmptyView && results != null && results.values != null) {
            activity.adapter.setItems((ArrayList) results.values);
        }

    }
}
