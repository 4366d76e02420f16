// Stand-in for the Google Maps StreetViewPanoramaLocation (play-services-maps): where a street
// view panorama stands.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
