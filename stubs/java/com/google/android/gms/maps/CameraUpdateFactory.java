// Stand-in for the Google Maps CameraUpdateFactory (play-services-maps). newLatLngBounds picks
// the largest zoom (2 to 21) at which the bounds fit, in Web-Mercator pixels, inside the map
// view (or the given box) less the padding, and centres on the bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2f;
    /**
     * These zoom limits are fixed in this stub. On the real map, the largest zoom depends on the
     * map type and on the place shown.
     */
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(latLng, clamp(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h) -> fit(bounds, w, h, padding));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate((current, w, h) -> fit(bounds, width, height, padding));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double room = Math.min(width, height) - 2.0 * padding;
        if (room <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double scale = Projection.worldSize(0);
        double west = Projection.x(bounds.southwest.longitude, scale);
        double east = Projection.x(bounds.northeast.longitude, scale);
        if (east < west) {
            east += scale;
        }
        double north = Projection.y(bounds.northeast.latitude, scale);
        double south = Projection.y(bounds.southwest.latitude, scale);
        double zoom = MAX_ZOOM;
        if (east - west > 0) {
            zoom = Math.min(zoom, log2((width - 2.0 * padding) / (east - west)));
        }
        if (south - north > 0) {
            zoom = Math.min(zoom, log2((height - 2.0 * padding) / (south - north)));
        }
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2, scale),
                Projection.longitude((west + east) / 2, scale));
        return new CameraPosition(centre, clamp((float) zoom), 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
