/*
 * Refreshes the stop markers on a NearStopMapActivity map around a center point. run searches the
 * stop database and builds MarkerOptions for new stops on the calling thread. It then posts one UI
 * task that removes markers for stops no longer in the results, adds the new ones and, if asked,
 * fits the camera to them. Finally it reverse-geocodes the center and posts the address back
 * through StopNameDisplayTask. The activity's markers and map fields are shared between the
 * calling thread and the UI task.
 */
package org.calrera;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.MapIcons;

class NearbyStopsLoader implements Runnable {

    NearbyStopsLoader(NearStopMapActivity activity, LatLng center, LatLng boundsTarget) {
        this.activity = activity;
        this.center = center;
        this.boundsTarget = boundsTarget;
    }

    final NearStopMapActivity activity;
    final LatLng center;
    /**
     * boundsTarget acts only as a switch: when it is non-null the camera is fitted to the new
     * markers, and its coordinates are never read.
     */
    final LatLng boundsTarget;

    @Override
    public void run() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A fresh retriever is obtained on every run and closed once the UI task has been posted.
        AbstractStopInfoRetriever dbRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
        AbstractStopInfoRetriever.NearbySearchResult res = dbRetriever.searchNearby(center, 600);

        // Collects every stop id in the results, whether or not that stop gets a marker. The UI
        // task keeps existing markers whose id is in this list and removes all the others.
        final ArrayList<String> toBeRemoved = new ArrayList<>();
        Map<String, MarkerOptions> map = new HashMap<>();

        for (LineDirection direction : res.lineDirections) {
            String stopId = direction.getStopId();
            toBeRemoved.add(stopId);
            // Stops that already have a marker are left as they are; MarkerOptions are built only
            // for new stops.
            if (!activity.markers.containsKey(stopId)) {
                double lat = direction.getLatitude();
                double lng = direction.getLongitude();

                // A value of -1 in either coordinate marks an unknown position. Those stops, and
                // stops for which activity.distanceTo reports more than 80000, are skipped.
                if (lat != -1d && lng != -1d) {
                    if (activity.distanceTo(lat, lng) > 80000) {
                        AppUtils.logDebugMessage("location out of range "+direction.getStopId());
                        continue;
                    }
                } else {
                    AppUtils.logDebugMessage("location not defined for "+direction.getStopId());
                    continue;
                }

                String title;
                // Example: stop letter A with id 123 gives "(A) " plus the title-cased destination
                // plus " (ID 123)". With no letter, the prefix is left out.
                title = (TextUtils.isEmpty(direction.getStopLetter()) ? "" : "(" + direction.getStopLetter() + ") ") + AppUtils.toTitleCase(direction.getDestinationName());
                if (stopId != null)
                    title += " (ID " + stopId + ")";

                String snippet = AppUtils.toTitleCase(direction.getDirection());


                // Commas in the locality become the activity's bullet string with a space on each
                // side, and the whole text is uppercased. getLocality must not return null here.
                String locality = direction.getLocality().toUpperCase().replace(",", " " + activity.bullet + " ");

                // When a line is selected, stops whose locality fails listContains get no marker.
                if (activity.selectedLine != null) {
                    if (!NearStopMapActivity.listContains(direction.getLocality(),activity.selectedLine)) {
                        continue;
                    }
                }

                snippet = locality + "\n" + snippet;

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, lng));
                options.title(title);
                options.snippet(snippet);
                options.flat(true);
                options.anchor(.5f, .5f);

                BitmapDescriptor icon = null;
                // Stops with zero changes get an icon drawn from their letter and order. Otherwise
                // the icon resource is looked up by change count in markerIconIds, and a missing
                // entry leaves icon null.
                if (direction.getChanges() == 0) {
                    icon = BitmapDescriptorFactory.fromBitmap(MapIcons.createStopIcon(activity, direction.getStopLetter(), direction.getOrder()));
                } else {
                    Integer resId = activity.markerIconIds.get(direction.getChanges());
                    if (resId != null)
                        icon = BitmapDescriptorFactory.fromResource(resId);
                }
                options.icon(icon);
                map.put(direction.getStopId(), options);
                // Positions are added to the bounds only when a camera fit is wanted.
                if (boundsTarget != null)
                    builder.include(options.getPosition());
            }
        }

        // newc is a live view of map's keys; map is not modified after this point, so the view
        // stays fixed for the UI task.
        Set<String> newc = map.keySet();
        Activity act = activity;
        LatLng target = boundsTarget;

        act.runOnUiThread(() -> {
            // Entries are removed through the iterator so the markers map can be edited while it
            // is traversed, and each removed entry's Marker is also taken off the map.
            for (Iterator<Map.Entry<String, com.google.android.gms.maps.model.Marker>> iterator = activity.markers.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, com.google.android.gms.maps.model.Marker> entry = iterator.next();
                //Remove old results
                if (!toBeRemoved.contains(entry.getKey())) {
                    activity.markers.get(entry.getKey()).remove();
                    iterator.remove();
                }
            }
            // With no map, no new markers are added, although stale ones have already been removed
            // above.
            if (activity.map != null) {
                for(String k : newc) {
                    com.google.android.gms.maps.model.Marker marker = activity.map.addMarker(map.get(k));
                    marker.setTag(k);
                    activity.markers.put(k, marker);
                }
            }
            // builder.build throws IllegalStateException when no position was included, for
            // example when there were no new markers. The catch also absorbs a null map, and in
            // either case the camera stays where it is.
            if (target != null) {
                try {
                    LatLngBounds bounds = builder.build();
                    activity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Closing does not wait for the posted task, which uses only the prepared MarkerOptions
        // and never the retriever.
        dbRetriever.close();

        // reverseGeocode runs on this thread after the marker work. A null address leaves the
        // displayed address unchanged.
        String address = activity.reverseGeocode(center);
        if (address != null) {
            activity.runOnUiThread(new StopNameDisplayTask(this, address));
        }
    }
}
