/*
 * Tracks the device location through the fused location provider and resolves it into a street
 * address. requestLocationUpdates registers one LocationUpdateCallback on the main looper; each
 * fix it delivers reaches onLocationReceived, which stores it and starts a background reverse
 * geocode whenever the stored fix is replaced. Progress goes out to the app as BroadcastHelper
 * messages: started, stopped, complete and resolved. Callers read results with getLocation,
 * getAddress and distanceTo, and stopLocationUpdates unregisters the same callback.
 */
package org.calrera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

public final class LocationHelper {

	Context context;
	private Location location;
	FusedLocationProviderClient locationClient;

	private Address address;
	/**
	 * The last geocode task started, kept so that a newer fix can cancel it.
	 */
	private ReverseGeocodeTask geocodeLocation;
	private LocationManager locationManager;
	/**
	 * One callback instance is kept so the same object is passed to both requestLocationUpdates
	 * and removeLocationUpdates.
	 */
	private LocationCallback locationCallback;

	public LocationHelper(Context ctx) {
		context = ctx;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationClient = LocationServices.getFusedLocationProviderClient(ctx);
		locationCallback = new LocationUpdateCallback(this);
	}

	final void onLocationReceived(Location location) {
		AppUtils.logMessage("got location from " + location.getProvider()
				+ " accuracy " + location.getAccuracy() + " thread " + Thread.currentThread());

		// The stored fix is replaced when there is none, when it is 30 s old or more, or when the
		// new fix is 20 m or more from it. Example: stored fix 10 s old, new fix 12 m away, so the
		// stored fix and its address are kept.
		if (this.location == null
				|| (this.location != null && !isAccurate(location))) {

			this.location = location;

			// cancel(false) does not interrupt the worker; the old task stops at its next loop
			// check and its result is not published.
			if (geocodeLocation != null) {
				geocodeLocation.cancel(false);
			}
			geocodeLocation = new ReverseGeocodeTask();
			geocodeLocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Sent for every fix received, whether or not it replaced the stored one.
		BroadcastHelper.send(context, BroadcastHelper.BroadcastType.CURRENT_LOCATION_COMPLETE);
	}

	/**
	 * On API 28 and up asks LocationManager directly; on 19 to 27 reads the LOCATION_MODE secure
	 * setting, treating a missing setting as off; below 19 assumes services are on.
	 */
	private boolean isLocationServiceEnabled() {

		int locationMode = Build.VERSION.SDK_INT;
		if (locationMode >= Build.VERSION_CODES.P) {
			return locationManager.isLocationEnabled();
		} else if (locationMode >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				return locationMode != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				AppUtils.reportError(e);
				return false;
			}
		}
		return true;
	}

	public boolean hasLocation() {
		return this.location != null;
	}

	@SuppressLint("MissingPermission")
	public void requestLocationUpdates() {

		AppUtils.logMessage("retrieved " + (this.location != null));

		// Without Play services the fused provider cannot be used, so a stopped broadcast is sent
		// and no request is made.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			AppUtils.logMessage("play service not available");
			BroadcastHelper.send(context, BroadcastHelper.BroadcastType.CURRENT_LOCATION_STOPPED);
			return;
		}

		// High-accuracy updates about every 30 s, no faster than every 20 s, and only after a move
		// of at least 20 m.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(30000L);
		locationRequest.setFastestInterval(20000L);
		locationRequest.setSmallestDisplacement(20);

		// An exception from the request turns the started broadcast into stopped, so exactly one
		// of the two is sent.
		BroadcastHelper.BroadcastType result = BroadcastHelper.BroadcastType.CURRENT_LOCATION_STARTED;
		try {
			locationClient.requestLocationUpdates(
					locationRequest, locationCallback, Looper.getMainLooper());
		} catch (Exception ex) {
			result = BroadcastHelper.BroadcastType.CURRENT_LOCATION_STOPPED;
			AppUtils.reportError(ex);
		}
		BroadcastHelper.send(context, result);

	}

	public void stopLocationUpdates() {
		AppUtils.noOp();
		locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				AppUtils.noOp();
			}
		});
	}

	/**
	 * True when the stored fix is under 30 s old and the new fix lies under 20 m from it.
	 * isRecent(null) is false, so distanceTo's -1 for a missing fix is not reached here.
	 */
	private boolean isAccurate(Location next) {
		return next != null
				&& isRecent(this.location)
				&& distanceTo(next.getLatitude(), next.getLongitude()) < 20;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * Elapsed time must lie strictly between 0 and 30000 ms: 29 s gives true, 30 s gives false,
	 * and a timestamp at or after now gives false, as does null.
	 */
	public boolean isRecent(Location loc) {
		boolean isRecent = false;
		if (loc != null) {
			Date now = new Date();
			long elapsed = now.getTime() - loc.getTime();
			isRecent = elapsed > 0 && elapsed < 30 * 1000;
		}

		return isRecent;
	}

	/**
	 * Resolves the stored location into one address on a worker thread and publishes it on the
	 * main thread.
	 */
	private class ReverseGeocodeTask extends AsyncTask<Void, Void, Address> {

		@Override
		protected Address doInBackground(Void... params) {

			AppUtils.noOp();

			Geocoder geocoder = new Geocoder(context,
					context.getResources().getConfiguration().locale);
			// Up to three attempts one second apart, ending early on cancel or on the first
			// non-empty result; the location is read again each try, so a fix stored meanwhile is
			// used.
			int tries = 0;
			while (!isCancelled() && tries++ < 3) {
				try {
					Location loc = LocationHelper.this.getLocation();
					if (loc != null) {
						List<Address> resolved = geocoder.getFromLocation(loc.getLatitude(),
								loc.getLongitude(), 1);

						// A null or empty list falls through to the next attempt; only null is
						// logged.
						if (resolved != null) {
							if (resolved.size() > 0)
								return resolved.get(0);
						} else
							AppUtils.logMessage("resolved address is null");
					}
				} catch (Exception ex) {
					AppUtils.reportError(ex);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address result) {
			AppUtils.noOp();
			// The address field is written here on the main thread, and only for a non-null result
			// from a task that was not cancelled.
			if (result != null
					&& !isCancelled()) {
				AppUtils.logMessage(
						"sending location resolved");
				address = result;
				BroadcastHelper.send(
						context,
						BroadcastHelper.BroadcastType.CURRENT_LOCATION_RESOLVED);
			}
		}

	}

	public Location getLocation() {
		return this.location;
	}

	/**
	 * Whole metres from the given point to the stored fix, truncated by the int cast (19.8 m gives
	 * 19); -1 when there is no fix or the calculation throws.
	 */
	public int distanceTo(double lat, double lng) {
		Location currentLocation = getLocation();
		float distance[] = new float[1];
		int result = -1;
		if (currentLocation != null) {
			try {
				Location.distanceBetween(lat, lng,
						currentLocation.getLatitude(), currentLocation.getLongitude(), distance);
				if (distance.length > 0)
					result = (int) distance[0];
			} catch (Exception ex) {
				AppUtils.reportError(ex);

			}
		}
		return result;
	}

	/**
	 * True only when location services are on and at least one enabled provider exists; any
	 * exception yields false.
	 */
	public boolean isLocationAvailable() {
		boolean result = false;
		try {
			if (locationManager != null) {
				if (!isLocationServiceEnabled()) {
					AppUtils.logMessage("location not enabled");
				} else {
					List<String> providers = locationManager.getProviders(true);
					result = providers.size() > 0;
				}
			}
		} catch (Exception ex) {
			AppUtils.reportError(ex);
		}
		return result;
	}
}
