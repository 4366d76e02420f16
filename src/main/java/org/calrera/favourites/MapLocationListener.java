/*
 * Keeps a map fragment's last known location current. When following is on and the map exists, it
 * also pans the camera to each new fix.
 */
package org.calrera.favourites;

import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

class MapLocationListener implements LocationListener {
    final BusRouteMapFragment mapFragment;

    MapLocationListener(BusRouteMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        mapFragment.lastLocation = location;
        // The location is stored on every update, whether or not the camera moves.
        if (mapFragment.followPosition && mapFragment.lastLocation != null && mapFragment.map != null) {
            mapFragment.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mapFragment.lastLocation.getLatitude(), mapFragment.lastLocation.getLongitude())));
        }
    }
}
