// Stand-in for the Google Maps polyline PatternItem (play-services-maps): a dash, dot or gap.
package com.google.android.gms.maps.model;

public class PatternItem {

    private final int type;
    private final Float length;

    /**
     * Unlike the real class, this accepts any length for any type without checking it.
     */
    public PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternItem)) {
            return false;
        }
        PatternItem other = (PatternItem) o;
        return other.type == type
                && (length == null ? other.length == null : length.equals(other.length));
    }

    @Override
    public int hashCode() {
        return 31 * type + (length == null ? 0 : length.hashCode());
    }
}
