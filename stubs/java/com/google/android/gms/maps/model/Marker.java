// Stand-in for the Google Maps Marker (play-services-maps): a marker on the stand-in GoogleMap,
// which keeps it in memory (see GoogleMap.getMarkers, a stand-in test hook).
package com.google.android.gms.maps.model;

public final class Marker {

    private final Host host;
    /**
     * Position, title, snippet and visibility are fixed at creation here, while the real marker
     * can change them.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final boolean visible;
    private Object tag;

    /** The real constructor wraps an internal delegate; the stand-in GoogleMap passes itself. */
    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
    }

    public void remove() {
        host.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    /** The map side of a marker (stand-in only; the real class uses an internal delegate). */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }
}
