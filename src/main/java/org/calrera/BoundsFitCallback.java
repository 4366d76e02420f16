/*
 * Fits the map once to the stops collected in a bounds builder when the first camera change
 * arrives, then hands later map events to the activity. It removes itself as camera listener and
 * registers the activity for info-window clicks and camera-move starts. With bounds it fits them
 * and, if a centre is stored, pans there at the fitted zoom. Without bounds it zooms to level 15
 * on the stored centre. Last, it opens the info window of the requested stop's marker, if found,
 * and animates to it.
 */
package org.calrera;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

class BoundsFitCallback implements GoogleMap.OnCameraChangeListener {

    BoundsFitCallback(NearStopMapActivity  activity,
                      LatLngBounds.Builder boundsBuilder) {
        this.activity = activity;
        this.boundsBuilder = boundsBuilder;
    }

    final NearStopMapActivity activity;
    final LatLngBounds.Builder boundsBuilder;

    @Override
    public void onCameraChange(final CameraPosition position) {

        LatLngBounds bounds = null;
        // build() throws when nothing was included, so an empty builder leaves bounds null.
        try {
           bounds = boundsBuilder.build();
        } catch (Exception e) {
        }

        activity.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)null);
        activity.map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) activity);
        activity.map.setOnCameraMoveStartedListener((GoogleMap.OnCameraMoveStartedListener)activity);

        if (bounds != null) {
            //Bounds will be null if no station is visible near the user...
            activity.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

            if (activity.mapCenter != null) {
                activity.map.moveCamera(CameraUpdateFactory.newLatLng(activity.mapCenter));
                activity.mapCenter = activity.map.getCameraPosition().target;
            }
        } else {
            if (activity.mapCenter != null) {
               activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        activity.mapCenter, 15.0F));
            }
        }

        if (activity.showStopId != null && activity.showStopId.length() > 0) {
            final Marker m = activity.findMarker(activity.showStopId);

            if (m != null) {
                m.showInfoWindow();
                activity.map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
            }
        }
    }
}
