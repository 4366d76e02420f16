// Stand-in for the Google Maps GoogleMap (play-services-maps), which draws through the Play
// services app. This one draws nothing: it keeps markers, polylines, the camera, style, flags,
// padding, UI settings and listeners in memory. Camera moves take effect at once; the camera
// listeners (move started, the deprecated camera change, idle) and an animation's callback then
// run posted on the main looper. Once the map is handed out it also reports the camera settled
// once, as the real map does after its first layout. Projection and newLatLngBounds use the
// host view's size, or 1080 x 1920 px before it is laid out.
// Methods marked "Test hook" are not in the real API: they stand in for a user's touch or let a
// test read what the map holds.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private static final int NOMINAL_WIDTH = 1080;
    private static final int NOMINAL_HEIGHT = 1920;

    private final View host;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private final Marker.Host markerHost = new MarkerHost();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private boolean settled;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View host) {
        this.host = host;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Every callback gets onFinish and onCancel never runs, even when a later move comes
        // first, where the real map cancels the earlier animation.
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** The animation ends at once; the callback's onFinish runs after the camera listeners. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding.clone());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set on the marker options");
        }
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** As the real one, turning the location layer on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = host.getContext();
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION"
                    + " or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Deprecated in the real API (replaced by the camera move and idle listeners). */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Test hook: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test hook: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Test hook: the style last set, or null. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** Test hook: the view the InfoWindowAdapter gave for the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** Test hook: a tap on the map at a point; it closes an open info window, as a tap does. */
    public void performMapClick(LatLng point) {
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * Test hook: a tap on a marker. Unless the click listener consumes it (returns true), the
     * default follows: the info window opens (for a marker with a title) and the camera moves to
     * the marker. Returns whether the listener consumed the tap.
     */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        if (marker.getTitle() != null) {
            marker.showInfoWindow();
        }
        // This reports REASON_DEVELOPER_ANIMATION, where the real map gives REASON_API_ANIMATION
        // for a move caused by a marker click; REASON_API_ANIMATION is never sent here.
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Test hook: a tap on a marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Test hook: the user drags or pinches the map to where the update leads. */
    public void performCameraGesture(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    /** Called by the map's fragment or view after onMapReady: the first layout settles. */
    void settle() {
        if (!settled) {
            settled = true;
            post(() -> cameraSettled(null));
        }
    }

    private void move(CameraUpdate update, final int reason, final CancelableCallback callback) {
        camera = update.move.apply(camera, width() - padding[0] - padding[2],
                height() - padding[1] - padding[3]);
        post(() -> {
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(reason);
            }
            cameraSettled(callback);
        });
    }

    private void cameraSettled(CancelableCallback callback) {
        OnCameraChangeListener change = cameraChangeListener;
        if (change != null) {
            change.onCameraChange(camera);
        }
        OnCameraIdleListener idle = cameraIdleListener;
        if (idle != null) {
            idle.onCameraIdle();
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private int width() {
        return host.getWidth() > 0 ? host.getWidth() : NOMINAL_WIDTH;
    }

    private int height() {
        return host.getHeight() > 0 ? host.getHeight() : NOMINAL_HEIGHT;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final class MarkerHost implements Marker.Host {
        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) {
                hideInfoWindow();
            }
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) {
                return;
            }
            infoWindowMarker = marker;
            infoWindowView = null;
            if (infoWindowAdapter != null) {
                infoWindowView = infoWindowAdapter.getInfoWindow(marker);
                if (infoWindowView == null) {
                    infoWindowView = infoWindowAdapter.getInfoContents(marker);
                }
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Not called by the app: android-maps-utils' MarkerManager implements it. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Deprecated in the real API. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
