// Stand-in for the fused location client (play-services-location), which gets fixes from the
// Play services app. Here it hands on to android.location.LocationManager: the last location is
// the newest last-known fix of the enabled providers, and updates come from every provider but
// "passive" (tests feed them through Robolectric's ShadowLocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<android.location.LocationListener>> registrations =
            new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(newestLastKnown(locationManager));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Also reports the availability on the looper at once and whenever a provider changes. */
    public Task<Void> requestLocationUpdates(LocationRequest request,
                                             final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        registrations.put(callback, register(locationManager, request, looper, new Sink() {
            @Override
            public void onLocation(Location location) {
                // Each provider's fix arrives as its own one-fix result, so fixes from two
                // providers can interleave here, where the real client fuses them into one stream.
                List<Location> batch = Collections.singletonList(location);
                callback.onLocationResult(LocationResult.create(batch));
            }

            @Override
            public void onAvailability(boolean available) {
                callback.onLocationAvailability(new LocationAvailability(available));
            }
        }));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(locationManager, registrations.remove(callback));
        return Tasks.forResult(null);
    }

    /** Where the stand-in fused clients deliver what LocationManager reports. */
    interface Sink {
        void onLocation(Location location);

        void onAvailability(boolean available);
    }

    static Location newestLastKnown(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        return newest;
    }

    static boolean isAvailable(LocationManager manager) {
        if (!manager.isLocationEnabled()) {
            return false;
        }
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One framework listener per provider (passive left out, as it repeats the others). As with
     * the fused provider, fixes come no faster than the fastest interval (or the interval, if
     * that is shorter) and only after the smallest displacement.
     */
    static List<android.location.LocationListener> register(final LocationManager manager,
            LocationRequest request, Looper looper, final Sink sink) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        // The priority is never read: every provider but passive is asked, even for
        // PRIORITY_LOW_POWER or PRIORITY_NO_POWER.
        long minTime = Math.min(request.getInterval(), request.getFastestInterval());
        List<android.location.LocationListener> listeners = new ArrayList<>();
        for (String provider : manager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sink.onLocation(location);
                }

                @Override
                public void onProviderEnabled(String p) {
                    sink.onAvailability(isAvailable(manager));
                }

                @Override
                public void onProviderDisabled(String p) {
                    sink.onAvailability(isAvailable(manager));
                }
            };
            manager.requestLocationUpdates(provider, minTime, request.getSmallestDisplacement(),
                    listener, looper);
            listeners.add(listener);
        }
        new Handler(looper).post(() -> sink.onAvailability(isAvailable(manager)));
        return listeners;
    }

    static void unregister(LocationManager manager,
                           List<android.location.LocationListener> listeners) {
        if (listeners != null) {
            for (android.location.LocationListener l : listeners) {
                manager.removeUpdates(l);
            }
        }
    }
}
