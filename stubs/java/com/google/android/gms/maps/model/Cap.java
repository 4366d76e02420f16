// Stand-in for the Google Maps polyline Cap (play-services-maps).
package com.google.android.gms.maps.model;

public class Cap {

    private final int type;

    protected Cap(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cap && ((Cap) o).type == type;
    }

    @Override
    public int hashCode() {
        return type;
    }
}
