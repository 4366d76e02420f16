// Stand-in for the legacy fused location API used through a GoogleApiClient
// (play-services-location 16 and older). LocationServices.FusedLocationApi implements it on top
// of android.location.LocationManager. The real methods that start or stop updates return a
// PendingResult that the app never reads; here they return nothing.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    LocationAvailability getLocationAvailability(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
