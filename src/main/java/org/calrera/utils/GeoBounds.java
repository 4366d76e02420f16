package org.calrera.utils;

/**
 * A point on a sphere, with the bounding box of a circle around it (the classic bounding
 * coordinates method: latitude +/- angular radius, longitude widened by the latitude, clamped at
 * the poles and wrapped at the +/-180 meridian).
 */
public final class GeoBounds {
    private static final double MIN_LAT = Math.toRadians(-90d);
    private static final double MAX_LAT = Math.toRadians(90d);
    private static final double MIN_LON = Math.toRadians(-180d);
    private static final double MAX_LON = Math.toRadians(180d);

    private final double radLat;
    private final double radLon;

    private GeoBounds(double radLat, double radLon) {
        this.radLat = radLat;
        this.radLon = radLon;
    }

    public static GeoBounds fromDegrees(double latitude, double longitude) {
        return new GeoBounds(Math.toRadians(latitude), Math.toRadians(longitude));
    }

    public double getLatitude() {
        return Math.toDegrees(radLat);
    }

    public double getLongitude() {
        return Math.toDegrees(radLon);
    }

    public double getLongitudeInRadians() {
        return radLon;
    }

    /**
     * Returns the south-west and north-east corners of the box holding every point within
     * distance of this one; distance and radius share one unit (e.g. km and 6371.01).
     */
    public GeoBounds[] boundingCoordinates(float distance, double radius) {
        double radDist = distance / radius;
        double minLat = radLat - radDist;
        double maxLat = radLat + radDist;
        double minLon;
        double maxLon;
        // Longitude is widened only while the box stays clear of both poles.
        if (minLat > MIN_LAT && maxLat < MAX_LAT) {
            // E.g. 1 km with radius 6371.01 at latitude 51.5: radDist is about 1.570e-4 rad,
            // deltaLon about 2.52e-4 rad, which is about 0.0144 degrees.
            double deltaLon = Math.asin(Math.sin(radDist) / Math.cos(radLat));
            minLon = radLon - deltaLon;
            // Wrapped across the 180 meridian; the west corner then has a larger longitude than
            // the east one.
            if (minLon < MIN_LON)
                minLon += 2d * Math.PI;
            maxLon = radLon + deltaLon;
            if (maxLon > MAX_LON)
                maxLon -= 2d * Math.PI;
        } else {
            // A circle that reaches a pole spans every meridian, so the box takes the full
            // longitude range.
            minLat = Math.max(minLat, MIN_LAT);
            maxLat = Math.min(maxLat, MAX_LAT);
            minLon = MIN_LON;
            maxLon = MAX_LON;
        }
        return new GeoBounds[]{new GeoBounds(minLat, minLon), new GeoBounds(maxLat, maxLon)};
    }
}
