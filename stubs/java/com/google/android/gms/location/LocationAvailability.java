// Stand-in for the fused location LocationAvailability (play-services-location). Here location
// counts as available when location is on and a location provider (other than "passive") is
// enabled in android.location.LocationManager.
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
