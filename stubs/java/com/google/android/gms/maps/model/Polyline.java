// Stand-in for the Google Maps Polyline (play-services-maps): a line on the stand-in GoogleMap,
// which keeps it in memory (see GoogleMap.getPolylines, a stand-in test hook).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    /**
     * Caps stay null until set, while the real polyline reports a ButtCap by default.
     */
    private Cap startCap;
    private Cap endCap;
    private List<PatternItem> pattern;

    /** The real constructor wraps an internal delegate; the stand-in GoogleMap passes options. */
    public Polyline(PolylineOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.points));
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void setStartCap(Cap cap) {
        startCap = cap;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public void setEndCap(Cap cap) {
        endCap = cap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
