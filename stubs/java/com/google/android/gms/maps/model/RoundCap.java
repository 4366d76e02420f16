// Stand-in for the Google Maps RoundCap (play-services-maps).
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {

    public RoundCap() {
        super(2);
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
