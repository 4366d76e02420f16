/*
 * Runs address searches for JourneyAddressActivity. performFiltering looks up matching stops and,
 * under some conditions, place autocomplete suggestions. publishResults hands both lists to the
 * activity's adapter and updates the results card. As with android.widget.Filter, filtering runs
 * on a worker thread and publishing on the UI thread.
 */
package org.calrera.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;

import java.util.ArrayList;

import org.calrera.adapters.PlacesAutoCompleteAdapter;
import org.calrera.data.AbstractStopInfoRetriever;

class AddressFilter extends Filter {
    final JourneyAddressActivity activity; class AddressSearchResults {
        ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> places;
        ArrayList<AbstractStopInfoRetriever.StopLocation> stops;
    }

    AddressFilter(JourneyAddressActivity activity) {
        this.activity = activity;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        AddressSearchResults results = new AddressSearchResults();
        // A null constraint returns results with null values, which makes publishResults skip the
        // adapter update.
        if (constraint != null) {
            ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> places = new ArrayList<>();
            String filter = constraint.toString().trim();
            results.stops = activity.stopInfoRetriever.getStopsByName(filter);
            // Places are requested only for non-empty, non-numeric text while the map is
            // unavailable, and only when no stop matched or the text is over two characters. So
            // "ab" with a matching stop asks only for stops, and "abc" asks for both.
            if (!TextUtils.isEmpty(filter)
                    && !TextUtils.isDigitsOnly(filter)
                    && !activity.isMapAvailable
                    && (results.stops.size() == 0 || filter.length() > 2)) {
                places.addAll(activity.placeDetails.autocompletePlaces((CharSequence) filter));
            }
            results.places = places;
            filterResults.values = results;
            // The count covers places only; stops are not counted.
            filterResults.count = places.size();
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        activity.updateSuggestions(constraint);
        if (filterResults != null && filterResults.values != null) {
            AddressSearchResults results = (AddressSearchResults) filterResults.values;
            activity.adapter.setStationsAndPlaces(results.places, results.stops, activity.placeDetails.isReady());
        }
        activity.updateRecentResults(constraint);
        activity.resultsCard.setVisibility(
                activity.adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        activity.adapter.notifyDataSetChanged();
    }
}
