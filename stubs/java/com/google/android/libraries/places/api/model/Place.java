// Stand-in for the Places SDK Place: the fields of a place that a request asked for (only the
// location is ever asked for by the app).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final LatLng latLng;

    private Place(Builder b) {
        latLng = b.latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field {
        LAT_LNG
    }

    public static final class Builder {
        private LatLng latLng;

        private Builder() {
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
