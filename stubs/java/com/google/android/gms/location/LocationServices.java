// Stand-in for the Play services location entry point (play-services-location 16, which still has
// the GoogleApiClient API). Both the client and FusedLocationApi hand on to
// android.location.LocationManager (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new ClientApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(
            android.content.Context context) {
        return new FusedLocationProviderClient(context);
    }

    /**
     * FusedLocationApi: as the real one, it needs a connected client, and the updates requested
     * through a client stop when that client disconnects.
     */
    private static final class ClientApi implements FusedLocationProviderApi {

        private final Map<LocationListener, List<android.location.LocationListener>> registrations =
                new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return FusedLocationProviderClient.newestLastKnown(managerOf(client));
        }

        @Override
        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            LocationManager manager = managerOf(client);
            return new LocationAvailability(FusedLocationProviderClient.isAvailable(manager));
        }

        @Override
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener);
            final LocationManager manager = managerOf(client);
            registrations.put(listener, FusedLocationProviderClient.register(manager, request,
                    Looper.myLooper(), new FusedLocationProviderClient.Sink() {
                        @Override
                        public void onLocation(Location location) {
                            // Unlike the real API, which drops the requests when the client
                            // disconnects, this stub finds out about a disconnect only when the
                            // next fix arrives; it then unregisters the listener and does not
                            // deliver that fix.
                            if (client.isConnected()) {
                                listener.onLocationChanged(location);
                            } else {
                                FusedLocationProviderClient.unregister(manager,
                                        registrations.remove(listener));
                            }
                        }

                        @Override
                        public void onAvailability(boolean available) {
                        }
                    }));
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationManager manager = managerOf(client);
            FusedLocationProviderClient.unregister(manager, registrations.remove(listener));
        }

        private static LocationManager managerOf(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext()
                    .getSystemService(android.content.Context.LOCATION_SERVICE);
        }
    }
}
