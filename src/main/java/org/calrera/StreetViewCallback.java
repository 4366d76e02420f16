package org.calrera;

import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;

/**
 * Sets up a Street View panorama once it is ready, storing it on the activity and enabling street
 * names, navigation, zoom and panning gestures.
 */
class StreetViewCallback implements OnStreetViewPanoramaReadyCallback {
    final StreetViewActivity activity;
    final Bundle savedState;
    final double[] position;

    StreetViewCallback(StreetViewActivity activity, Bundle savedInstanceState, double[] pos) {
        this.activity = activity;
        savedState = savedInstanceState;
        position = pos;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        activity.panorama = panorama;
        activity.panorama.setStreetNamesEnabled(true);
        activity.panorama.setUserNavigationEnabled(true);
        activity.panorama.setZoomGesturesEnabled(true);
        activity.panorama.setPanningGesturesEnabled(true);

        // Set the position only when there is no saved state
        if (savedState == null) {
            // position[0] is used as the latitude and position[1] as the longitude, so the array
            // needs at least two values.
            LatLng markerCoords = new LatLng(position[0], position[1]);
            activity.panorama.setPosition(markerCoords);
        }
    }
}
