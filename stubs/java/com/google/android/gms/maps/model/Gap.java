// Stand-in for the Google Maps Gap pattern item (play-services-maps).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        super(2, length);
        this.length = length;
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
