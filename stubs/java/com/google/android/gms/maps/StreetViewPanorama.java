// Stand-in for the Google Maps StreetViewPanorama (play-services-maps), whose imagery comes from
// Google's servers. This one shows nothing: it keeps its position and gesture switches in memory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

    private StreetViewPanoramaLocation location;
    private boolean panningGestures = true;
    private boolean streetNames = true;
    private boolean userNavigation = true;
    private boolean zoomGestures = true;

    StreetViewPanorama() {
    }

    /**
     * The position is stored at once as given, while the real one searches for the nearest
     * panorama.
     */
    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
    }

    /** Null until a position is set. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGestures = enabled;
    }

    public boolean isPanningGesturesEnabled() {
        return panningGestures;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNames = enabled;
    }

    public boolean isStreetNamesEnabled() {
        return streetNames;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigation = enabled;
    }

    public boolean isUserNavigationEnabled() {
        return userNavigation;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }
}
