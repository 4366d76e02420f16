// Stand-in for the Google Maps Projection (play-services-maps): converts between map coordinates
// and view pixels with the Web-Mercator projection (256 px world at zoom 0) for the camera and
// view size it was taken at. The camera target sits at the centre of the padded view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double MAX_LAT = 85.05112878;

    private final double scale;
    private final double originX;
    private final double originY;

    /**
     * Tilt and bearing are ignored here, while the real projection follows a tilted or rotated
     * camera.
     */
    Projection(CameraPosition camera, int width, int height, int[] padding) {
        scale = worldSize(camera.zoom);
        double centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        double centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        originX = x(camera.target.longitude, scale) - centreX;
        originY = y(camera.target.latitude, scale) - centreY;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude, scale) - originX),
                (int) Math.round(y(location.latitude, scale) - originY));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(point.y + originY, scale), longitude(point.x + originX, scale));
    }

    static double worldSize(double zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double x(double longitude, double scale) {
        return (longitude + 180.0) / 360.0 * scale;
    }

    static double y(double latitude, double scale) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }

    static double longitude(double x, double scale) {
        return x / scale * 360.0 - 180.0;
    }

    static double latitude(double y, double scale) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale))));
    }
}
