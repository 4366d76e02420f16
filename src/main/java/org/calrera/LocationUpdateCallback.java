/*
 * Feeds fused-provider events back into a LocationHelper. When the provider reports location
 * available, the last known fix is fetched and passed to onLocationReceived; when it reports
 * unavailable, a stopped broadcast is sent. Each batch of updates passes its most recent fix the
 * same way, so both paths end in the same storing and geocoding logic.
 */
package org.calrera;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationUpdateCallback extends LocationCallback {

    final LocationHelper locationHelper;

    LocationUpdateCallback(LocationHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        boolean available = locationAvailability.isLocationAvailable();
        AppUtils.logMessage("loc avaiable " + available);
        if (available) {
            // getLastLocation completes asynchronously and can succeed with null, which is dropped
            // here rather than stored.
            locationHelper.locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        locationHelper.onLocationReceived(location);
                    }
                }
            });
        } else {
            BroadcastHelper.send(locationHelper.context, BroadcastHelper.BroadcastType.CURRENT_LOCATION_STOPPED);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // Only the last fix of the batch is used; earlier ones in the same result are ignored.
        if (locationResult != null) {
            locationHelper.onLocationReceived(locationResult.getLastLocation());
        }
    }
}
