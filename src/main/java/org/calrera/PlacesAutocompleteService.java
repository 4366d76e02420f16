/*
 * Location search backed by the Google Places SDK and limited to one city. The constructor reads
 * the city's bounding box and country from string resources, initializes Places with the key
 * resource, and creates one client and one session token that every later request shares.
 * autocompletePlaces blocks for up to 10 seconds and returns the predictions as adapter items, or
 * an empty list after any failure. getLocationLatLng returns a LiveData at once and fills it
 * later, only when the place fetch succeeds.
 */
package org.calrera;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.calrera.adapters.PlacesAutoCompleteAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.LocationSearchProvider;

public class PlacesAutocompleteService implements LocationSearchProvider {
    private PlacesClient placesClient;
    private RectangularBounds bounds;
    private String country;
    private Context context;
    private AutocompleteSessionToken sessionToken;


    PlacesAutocompleteService(Context context) {
        this.context = context;

        // Coordinates are parsed from string resources, so a non-numeric value throws
        // NumberFormatException from the constructor.
        double northEastLong = Double.parseDouble(context.getString(R.string.city_north_east_long));
        double northEastLat = Double.parseDouble(context.getString(R.string.city_north_east_lat));
        double southWestLong = Double.parseDouble(context.getString(R.string.city_south_west_long));
        double southWestLat = Double.parseDouble(context.getString(R.string.city_south_west_lat));

        // LatLngBounds takes the south-west corner first and then the north-east corner.
        this.bounds = RectangularBounds.newInstance(new LatLngBounds(new LatLng(southWestLat, southWestLong), new LatLng(northEastLat, northEastLong)));
        this.country = context.getString(R.string.city_country);

        Places.initialize(context.getApplicationContext(), context.getString(R.string.places_key));
        placesClient = Places.createClient(context);
        // One session token serves every autocomplete and fetch request made through this
        // instance.
        sessionToken = AutocompleteSessionToken.newInstance();
    }

    @Override
    public boolean isReady()
    {
        // Always ready, since the client is built in the constructor.
        return true;
    }

    @Override
    public ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> autocompletePlaces(CharSequence query)
    {
        // Results are restricted both to the configured country and to the city rectangle.
        FindAutocompletePredictionsRequest.Builder requestBuilder = FindAutocompletePredictionsRequest.builder()
            .setQuery(query.toString())
            .setCountry(country)
            .setLocationRestriction(this.bounds)
            .setSessionToken(sessionToken);

        // Use the builder to create a FindAutocompletePredictionsRequest.
        final Task<FindAutocompletePredictionsResponse> predictionsTask =
            placesClient.findAutocompletePredictions(requestBuilder.build());


        ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> mResultList = new ArrayList<>();
        try
        {
            // Wait synchronously.
            FindAutocompletePredictionsResponse response = Tasks.await(predictionsTask, 10, TimeUnit.SECONDS);
            if(response != null)
            {
                for (AutocompletePrediction prediction : response.getAutocompletePredictions())
                {
                    // Primary and secondary text each get their own span in the theme's secondary
                    // text colour.
                    mResultList.add(new PlacesAutoCompleteAdapter.PlaceAutocomplete(prediction.getPlaceId(),
                        prediction.getPrimaryText(new ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.secondary_text_black))),
                        prediction.getSecondaryText(new ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.secondary_text_black)))));
                }
            }
        }
        catch(Exception ex)
        {
            AppUtils.reportWarning(ex);
        }

        return mResultList;
    }


    @Override
    public LiveData<LatLng> getLocationLatLng(String placeId)
    {
        // Returned straight away, with no value; postValue lets the success callback set it from
        // whichever thread it runs on.
        final MutableLiveData<LatLng> result = new MutableLiveData<>();
        try
        {
            // Specify the fields to return.
            List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);

            // Construct a request object, passing the place ID and fields array.
            FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).setSessionToken(sessionToken).build();
            Task<FetchPlaceResponse> placeTask = placesClient.fetchPlace(request);
            placeTask.addOnSuccessListener((OnSuccessListener<FetchPlaceResponse>) response -> result.postValue(response.getPlace().getLatLng()));
            // A failed fetch never posts a value, so observers get nothing; only ApiException
            // failures are logged, and other failures are dropped.
            placeTask.addOnFailureListener((OnFailureListener) e -> {
                if (e instanceof ApiException) {
                    AppUtils.logDebugMessage("Place not found: " + e.getMessage());
                }
            });
        }
        catch (Exception e)
        {
            // If building or sending the request throws, the error is reported and the still-empty
            // LiveData is returned.
            AppUtils.reportError(e);
        }
        return result;

    }
}
