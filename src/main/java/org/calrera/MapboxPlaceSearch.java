/*
 * Turns typed text into place suggestions through the Mapbox geocoding API, with at most five per
 * request. The constructor reads the city's bounding-box corners, its country and the app language
 * from resources once. Each autocompletePlaces call then builds a request limited to that box and
 * country, runs it, and turns each usable feature into a PlaceAutocomplete that carries its
 * coordinates. With no remote config, no key or an I/O failure, the result is an empty list.
 */
package org.calrera;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mapbox.api.geocoding.v5.MapboxGeocoding;
import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.api.geocoding.v5.models.GeocodingResponse;
import com.mapbox.geojson.Point;

import java.io.IOException;
import java.util.ArrayList;

import org.calrera.adapters.PlacesAutoCompleteAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever;
import org.calrera.data.LocationSearchProvider;

public class MapboxPlaceSearch implements LocationSearchProvider {

    private Point northEast;
    private Point southWest;
    private String countryCode;
    private String region;
    private FirebaseRemoteConfig remoteConfig;

    MapboxPlaceSearch(Context context) {

        // Each corner string must parse as a double, otherwise Double.parseDouble throws
        // NumberFormatException and construction fails.
        double lng = Double.parseDouble(context.getString(R.string.city_north_east_long));
        double lat = Double.parseDouble(context.getString(R.string.city_north_east_lat));
        double lng2 = Double.parseDouble(context.getString(R.string.city_south_west_long));
        double lat2 = Double.parseDouble(context.getString(R.string.city_south_west_lat));
        northEast = Point.fromLngLat(lng, lat);
        southWest = Point.fromLngLat(lng2, lat2);
        countryCode = context.getString(R.string.city_country);
        region = AppUtils.currentLanguage(context);
        // Mapbox filters by ISO 3166 alpha-2 codes, where the United Kingdom is GB, so a resource
        // value of UK is rewritten. Any other value is passed through unchanged.
        if (countryCode.compareTo("UK") == 0)
            countryCode = "GB";

        // If getInstance throws, remoteConfig stays null and every later autocompletePlaces call
        // returns an empty list.
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (Exception e) {
        }
    }

    @Override
    public ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> autocompletePlaces(CharSequence text) {

        ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> predictionsArray = new ArrayList<>();

        if (remoteConfig != null) {
            // The access token is read on every call rather than cached in the constructor, so an
            // empty value simply skips the request.
            String mapboxKey = remoteConfig.getString("mbox_key_1");

            if (!TextUtils.isEmpty(mapboxKey)) {

                MapboxGeocoding.Builder builder = MapboxGeocoding.builder();
                builder.accessToken(mapboxKey);
                builder.query(text.toString());
                builder.autocomplete(true);
                // bbox takes the south-west corner first and the north-east corner second.
                builder.bbox(southWest, northEast);
                builder.languages(region);
                builder.limit(5);
                builder.country(countryCode);
                builder.mode("mapbox.places");
                builder.clientAppName("org.calrera.london.tfl.bustimes.journeyplanner");
                // The server setting sends the request to that server instead of Mapbox's.
                if (System.getProperty(DataRetriever.SERVER_PROPERTY) != null)
                    builder.baseUrl(System.getProperty(DataRetriever.SERVER_PROPERTY) + "/");


                MapboxGeocoding request = builder.build();

                // executeCall performs the HTTP call synchronously, so this method blocks its
                // caller until the response arrives or an IOException is thrown.
                try {
                    // The response body is the feature collection.
                    GeocodingResponse feature = request.executeCall().body();
                    // A null body, as for an unsuccessful HTTP response, leaves the list empty.
                    if (feature != null)
                    for (CarmenFeature f : feature.features()) {
                        // Features that lack either the short name or the full place name are
                        // skipped.
                        if (!TextUtils.isEmpty(f.text()) && !TextUtils.isEmpty(f.placeName())) {
                            String primary = f.text().toLowerCase().trim();
                            String secondary = f.placeName().toLowerCase();
                            // When the part of the full name before the first comma equals the
                            // feature's own name, that part is dropped so the second line does not
                            // repeat the first. Example: text "Soho" with place name "Soho, London
                            // London" gives secondary "london london".
                            int comma = secondary.indexOf(",");
                            if (comma != -1) {
                                if (primary.equals(secondary.substring(0, comma).trim()))
                                    secondary = secondary.substring(comma + 1).trim();
                                // The regex collapses a word that repeats back to back into one
                                // copy, so "london london" becomes "london". It runs only when the
                                // place name contains a comma.
                                secondary = secondary.replaceAll("(?i)\\b([a-z]+)\\b(?:\\s+\\1\\b)+", "$1");
                            }
                            // The feature id becomes placeId, and both display texts go through
                            // AppUtils.toTitleCase.
                            PlacesAutoCompleteAdapter.PlaceAutocomplete item = new PlacesAutoCompleteAdapter.PlaceAutocomplete(f.id(), AppUtils.toTitleCase(f.text()), AppUtils.toTitleCase(secondary));
                            // Coordinates are filled in here, so a caller can use latLng directly
                            // without resolving placeId.
                            item.latLng = new LatLng(f.center().latitude(), f.center().longitude());
                            predictionsArray.add(item);
                        }
                    }
                } catch (IOException e) {
                    AppUtils.reportError(e);
                }
            }
        }
        return predictionsArray;
    }

    @Override
    public LiveData<LatLng> getLocationLatLng(String placeId) {
        return new MutableLiveData<>();
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
