/*
 * Shows bus stops on a map with a marker for each stop, and reloads nearby stops after the user
 * pans. The map is set up only when both its asynchronous `GoogleMap` callback and its first
 * layout pass have happened; either order works, because both routes call `onReadyToCreateMap`,
 * which checks all three conditions. Stops come from the launching intent, or are reloaded from
 * the database by id after a restart. The markers map links each `StopID` to its map marker and is
 * saved as the stop list. A gesture pan followed by camera idle starts a background `StopLoader`.
 * Tapping an info window starts a `StopActionTask`, which is kept in `activeTask` and carried
 * across configuration changes.
 */
package org.calrera.activities;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.datastore.preferences.protobuf.h_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import helpers.LifecycleTracker;
import helpers.MarkerIconFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import loaders.StopLoader;

import org.calrera.Broadcasts;
import org.calrera.ProbusApp;
import org.calrera.StopActionRequest;
import org.calrera.StopActionTask;
import org.calrera.StopDatabase;
import org.calrera.StopID;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.sal.AbstractStopInfoRetriever.StopInfo;

import receivers.StopUpdateReceiver;

import services.PlayServices;

import tasks.ActivityTask;

import ui.ClickHandler;
import ui.MapCallbacks;
import ui.RetainedState;
import ui.StopInfoWindowAdapter;
import ui.ToolbarActivity;

import utils.AppUtils;

/**
 * Map screen of nearby stops that also acts as the map's camera, layout and info-window listener.
 */
@SuppressWarnings("ALL")
public class NearStopMapActivity extends ToolbarActivity implements
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback,
        ViewTreeObserver.OnGlobalLayoutListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener {

    public static final int UNSET = 0;
    /**
     * Filled only by `onReadyToCreateMap`, keyed by each stop's id; its key set is what
     * `onSaveInstanceState` stores under "stops".
     */
    public final HashMap<StopID, Marker> markers = new HashMap<>();
    public double cityLatitude;
    public double cityLongitude;
    public ArrayList<StopInfo> stops = null;
    public LifecycleTracker lifecycleTracker = null;
    public GoogleMap map = null;
    public ActivityTask activeTask = null;
    /**
     * Registered for `STOPS_UPDATED` local broadcasts in `onCreate` and unregistered in
     * `onDestroy`.
     */
    public final StopUpdateReceiver stopUpdateReceiver = new StopUpdateReceiver(this);
    public StopID selectedStop = null;
    /**
     * Maps a marker type to a drawable resource id; a type with no matching drawable has no entry,
     * so a lookup gives 0.
     */
    public final SparseIntArray markerIcons = new SparseIntArray();
    public String separator = null;
    public MapView mapView = null;
    public boolean trafficEnabled = false;
    public ExtendedFloatingActionButton trafficButton, locationButton;
    /**
     * Set only by gesture-started camera moves, so the programmatic `moveCamera` calls made during
     * setup never trigger a stop reload.
     */
    public boolean cameraMoving = false;
    /**
     * Camera target kept across restarts, used to re-centre the map after the stops' bounds are
     * fitted.
     */
    public LatLng mapCenter = null;
    /**
     * Text shown in the upper banner; `setUpperText` sets it only for non-empty text, and it is
     * saved under "address".
     */
    public String address = null;
    public String selectedLine = null;
    public FusedLocationProviderClient locationClient;
    /**
     * This flag and `mapReady` are the two readiness flags `onReadyToCreateMap` waits for; each is
     * set by its own callback.
     */
    public boolean mapLaidOut = false;
    public boolean mapReady = false;
    /**
     * Baseline compared with a later `h_2.e()` value in `onRequestPermissionsResult` to detect two
     * denials in quick succession.
     */
    public long lastPermissionRequest = h_2.e();


    @Override
    public void onCameraIdle() {
        // Reloads only after a move the user started, then clears the flag so the next idle event
        // does not reload again.
        if (cameraMoving) {
            cameraMoving = false;
            // A null position makes `loadStopsNear` search around the current camera target.
            loadStopsNear(null);
        }
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Animation and developer moves are ignored here, so the camera movements
        // `onReadyToCreateMap` makes do not count as user pans.
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            cameraMoving = true;
            mapCenter = map.getCameraPosition().target;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, renderer -> {
        });


        separator = getString(R.string.bullet);
        // The city centre from resources is the reference point for the 80 km cutoff in
        // `onReadyToCreateMap`.
        cityLatitude = Double.parseDouble(getString(R.string.city_lat));
        cityLongitude = Double.parseDouble(getString(R.string.city_longit));

        if (savedInstanceState != null) {
            trafficEnabled = savedInstanceState.getBoolean("traffic_state");
            address = savedInstanceState.getString("address", null);

        }

        // Non-null only after a configuration change, when it carries the task handed over by
        // `onRetainCustomNonConfigurationInstance`.
        RetainedState state = (RetainedState) getLastCustomNonConfigurationInstance();

        setContentView(R.layout.nearby_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String title = null;
        String text = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("org.calrera.title");
        }

        // Falls back to the generic "stops near" title when the intent has no title or an empty
        // one.
        if (TextUtils.isEmpty(title)) title = getString(R.string.stops_near);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new ClickHandler(this, 0));

        trafficButton = findViewById(R.id.traffic_light);
        trafficButton.setOnClickListener(new ClickHandler(this, 1));

        ExtendedFloatingActionButton locationButton = findViewById(R.id.my_pos);
        locationButton.setOnClickListener(new ClickHandler(this, 2));

        lifecycleTracker = new LifecycleTracker(this);

        if (extras != null) {
            stops = extras.getParcelableArrayList("org.calrera.lines");
            selectedStop = extras.getParcelable("org.calrera.show");
            selectedLine = extras.getString("org.calrera.line", null);
            // After a restart the saved banner text replaces the intent's text, so the banner
            // shows what was last displayed.
            text = extras.getString("org.calrera.lines.me");
            if (savedInstanceState != null) {
                text = savedInstanceState.getString("address", null);
            }
        }

        setUpperText(text);


        StopDatabase db = ProbusApp.instance.openDatabase();
        SparseArray<String> names = db.getMarkerNames();

        // `SparseArray.get(i)` looks up key i, so the marker type i gets the drawable named
        // "<name>_marker"; `getIdentifier` returns 0 when no such drawable exists, and those types
        // are skipped.
        for (int i = 0; i < names.size(); i++) {
            int ic = getResources().getIdentifier(names.get(i) + "_marker", "drawable", getPackageName());
            if (ic > 0) {
                markerIcons.put(i, ic);
            }
        }

        db.close();


        this.locationButton = findViewById(R.id.my_pos);

        if (state != null) {
            if (state.task != null) {
                this.activeTask = state.task;
                // The retained task still points at the destroyed activity, so it is rebound to
                // this instance before it resumes.
                this.activeTask.activity = new WeakReference<>(this);
                this.activeTask.resume();
            }
        }

        // Saved state overrides the intent: only the stops that had markers are reloaded from the
        // database by id, together with the selected line, camera centre and selected stop.
        if (savedInstanceState != null) {
            ArrayList<StopID> ids = savedInstanceState.getParcelableArrayList("stops");
            StopDatabase stopDatabase = ProbusApp.instance.openDatabase();
            ArrayList<StopInfo> stopInfos = stopDatabase.loadStops(ids);
            stopDatabase.close();
            this.stops = stopInfos;
            this.selectedLine = savedInstanceState.getString("selectedline", null);
            mapCenter = savedInstanceState.getParcelable("mapcenter");
            this.selectedStop = savedInstanceState.getParcelable("org.calrera.show");
        }

        mapView = findViewById(R.id.map);

        // Without Play Services the map view is never created, so later lifecycle forwarding to
        // `mapView` is wrapped in try blocks that swallow failures.
        if (PlayServices.isAvailable(this)) {

            mapView.onCreate(savedInstanceState);

            // If the view already has a size, no layout callback is needed; otherwise
            // `onGlobalLayout` sets the flag later.
            if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
                mapLaidOut = true;
            } else {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            mapView.getMapAsync(this);
        } else {
            AppUtils.logEvent("NEARBY_MAP", "FAILURE");
        }

        this.locationClient = LocationServices.getFusedLocationProviderClient(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(org.calrera.Broadcasts.STOPS_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopUpdateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            mapView.onDestroy();
        } catch (Exception e) {
        }
        lifecycleTracker.destroy();
        // During a rotation the task is handed to the next instance through the retained state, so
        // it is cancelled only when the activity is really finishing.
        if (activeTask != null && !isChangingConfigurations()) activeTask.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once so the one-time setup is not repeated on later layout passes.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mapLaidOut = true;
        onReadyToCreateMap();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tag is the `StopID` set when the marker was added, so markers without a tag are
        // ignored.
        StopID s = (StopID) marker.getTag();
        try {
            if (s != null) {
                // Requests an action for just this one stop in "bus" mode; the task is stored in
                // `activeTask` so it survives rotation and is cancelled on destroy.
                ArrayList<StopID> stops = new ArrayList<>();
                stops.add(s);
                StopActionRequest request = new StopActionRequest();
                request.stops = stops;
                request.mode = "bus";
                StopActionTask task = new org.calrera.StopActionTask(this);
                activeTask = task;
                task.execute(request);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            mapView.onLowMemory();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.mapReady = true;
        // Setup also needs `mapLaidOut`, so if layout has not happened yet this call does nothing
        // and `onGlobalLayout` finishes the job.
        onReadyToCreateMap();
    }

    @Override
    public void onPause() {
        lifecycleTracker.pause();
        try {
            mapView.onPause();
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    public void onReadyToCreateMap() {
        // Runs only after both the map callback and the layout pass, because fitting the camera to
        // bounds needs a map with a known size.
        if (!isFinishing() && map != null && mapLaidOut && mapReady) {
            try {
                if (AppUtils.isNightMode(this)) {
                    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
                }
                MapsInitializer.initialize(this.getApplicationContext());
            } catch (Exception e) {
            }

            final GoogleMap googleMap = this.map;
            this.map = googleMap;

            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setIndoorEnabled(false);
            googleMap.setOnInfoWindowCloseListener(new MapCallbacks(this));
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setInfoWindowAdapter(new StopInfoWindowAdapter(this));

            // The padding keeps controls and camera fits clear of the top 78 dp and of 8 dp at
            // each side.
            int padding_sides = AppUtils.dpToPx(getApplicationContext(), 8);
            int padding_top = AppUtils.dpToPx(getApplicationContext(), 78);

            googleMap.setPadding(padding_sides, padding_top, padding_sides, 0);

            if (this.map != null) {
                try {
                    // If location permission is missing the call throws `SecurityException`, which
                    // is ignored, so the map simply shows no location dot.
                    if (!this.map.isMyLocationEnabled()) {
                        this.map.setMyLocationEnabled(true);
                        this.map.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                } catch (SecurityException ex) {
                }

                LatLngBounds bounds = null;
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                ArrayList<StopInfo> mapStops = this.stops;
                HashMap<StopID, Marker> markers = this.markers;


                if (mapStops != null) {
                    for (StopInfo mapStop : mapStops) {
                        double lat = mapStop.latitude;
                        double lon = mapStop.longitude;

                        // A latitude or longitude of -1.0 means the stop has no position, so it
                        // gets no marker.
                        if (lat != -1.0 && lon != -1.0) {
                            float[] distArray = new float[1];
                            try {
                                // `distanceBetween` gives metres, so stops more than 80 km from
                                // the city centre are left off the map and out of the bounds.
                                Location.distanceBetween(lat, lon, cityLatitude, cityLongitude, distArray);
                                if ((int) distArray[0] > 80000) {
                                    // Too far from the city
                                    continue;
                                }
                            } catch (Exception ex) {
                                // Distance check failed, the stop is still shown
                            }

                            // For example, with `lineCode` "A" and `secondaryCode` "123", the
                            // title is "(A) ", then the name lowercased and passed through
                            // `toTitleCase`, then " (ID 123)".
                            String prefix = TextUtils.isEmpty(mapStop.lineCode) ? "" : "(" + mapStop.lineCode + ") ";

                            String title = new StringBuilder(prefix).append(AppUtils.toTitleCase(mapStop.name.toLowerCase(Locale.UK))).toString();
                            String secondaryCode = mapStop.stopId.secondaryCode;
                            if (!TextUtils.isEmpty(secondaryCode)) {
                                title += " (ID " + secondaryCode + ")";
                            }

                            String indicator = !TextUtils.isEmpty(mapStop.indicator) ? AppUtils.toTitleCase(mapStop.indicator) : "";

                            // Routes "n5,12" become "N5 " + separator + " 12", and the indicator
                            // goes on a second line of the snippet.
                            String snippet = mapStop.routes.toUpperCase().replace(",", " " + separator + " ") + "\n" + indicator;

                            MarkerOptions marker = new MarkerOptions()
                                    .position(new LatLng(lat, lon))
                                    .title(title)
                                    .snippet(snippet)
                                    .flat(true);
                            marker.anchor(0.5F, 0.5F);

                            BitmapDescriptor icon;
                            // Type 0 gets a bitmap generated from its marker code and line; other
                            // types use the drawable found in `onCreate`, or a null icon, which
                            // gives the default marker, when none was found.
                            if (mapStop.markerType == 0) {

                                Bitmap bmp = MarkerIconFactory.create(this, mapStop.markerCode, mapStop.lineCode);
                                icon = BitmapDescriptorFactory.fromBitmap(bmp);
                            } else {
                                int markerIcon = markerIcons.get(mapStop.markerType);
                                icon = markerIcon != 0 ? BitmapDescriptorFactory.fromResource(markerIcon) : null;
                            }
                            marker.icon(icon);
                            // Only stops that actually get a marker widen the bounds, so the
                            // camera fit covers exactly the markers shown.
                            boundsBuilder.include(marker.getPosition());
                            Marker googleMarker = googleMap.addMarker(marker);

                            googleMarker.setTag(mapStop.stopId);
                            markers.put(mapStop.stopId, googleMarker);
                        }

                    }
                }
                // `build()` throws when no point was included, which leaves `bounds` null and
                // moves the camera to the fallback centre.
                try {
                    bounds = boundsBuilder.build();
                } catch (Exception ex) {
                }

                googleMap.setOnCameraIdleListener(this);
                googleMap.setOnCameraMoveStartedListener(this);

                // The bounds fit sets the zoom; a saved centre then pans without changing that
                // zoom, and `mapCenter` is updated to the target the map actually reached.
                if (bounds != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    if (mapCenter != null) {
                        //Actually restore bounds state
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapCenter));
                        mapCenter = googleMap.getCameraPosition().target;
                    }
                } else {
                    // With no stops, the centre falls back to the app's last known location, shown
                    // at zoom level 15; if neither exists the camera is left unmoved.
                    if (mapCenter == null) {
                        Location location = (Location) ProbusApp.instance.locations.lastLocation;
                        if (location != null) {
                            mapCenter = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    }
                    if (mapCenter != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter,
                                15f));
                    }
                }

                if (selectedStop != null && !selectedStop.isBlank()) {
                    StopID stopID = selectedStop;
                    Marker marker = null;

                    // Linear search by `equals`; if the selected stop was filtered out or has no
                    // position, nothing is highlighted.
                    for (Map.Entry<StopID, Marker> entry : markers.entrySet()) {
                        if (stopID.equals(entry.getKey())) {
                            marker = entry.getValue();
                            break;
                        }
                    }

                    if (marker != null) {
                        marker.showInfoWindow();
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                }
            }

            // Reapplies a restored traffic setting here, because `setTrafficState` does nothing
            // while `map` is still null.
            if (trafficEnabled) {
                setTrafficState(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Two denials whose `h_2.e()` values differ by more than 0 and less than 500 bring up the
        // permission help.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            long t = h_2.e();
            long diff = t - lastPermissionRequest;
            if (diff > 0 && diff < 500L) {
                AppUtils.showPermissionHelp(this);
            }
            lastPermissionRequest = t;
        } else if (requestCode == 10) {

            if (locationClient != null) {
                locationClient
                        .getLastLocation()
                        .addOnSuccessListener(new MapCallbacks(this))
                        .addOnFailureListener(new MapCallbacks(this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mapView.onResume();
        } catch (Exception ex) {

        }

        // The location button icon reflects whether location services are on each time the screen
        // comes back.
        boolean enabled = AppUtils.isLocationEnabled(this);
        locationButton.setIconResource(enabled ? R.drawable.ic_my_location_black_24dp : R.drawable.ic_baseline_location_disabled_24);

        lifecycleTracker.resume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only the active task is carried over; stops, markers and the camera are rebuilt from the
        // saved bundle.
        RetainedState state = new RetainedState();
        state.task = this.activeTask;
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            mapView.onSaveInstanceState(outState);
        } catch (Exception ex) {

        }
        outState.putBoolean("traffic_state", trafficEnabled);
        // Only stop ids are saved, and `onCreate` reloads their full details from the database.
        outState.putParcelableArrayList("stops", new ArrayList<>(markers.keySet()));
        if (address != null) {
            outState.putString("address", address);
        }
        if (selectedLine != null) {
            outState.putString("selectedline", selectedLine);
        }
        outState.putParcelable("org.calrera.show", selectedStop);

        if (map != null) {
            // The live camera target is saved so the restarted map can be re-centred where the
            // user left it.
            mapCenter = map.getCameraPosition().target;
            if (mapCenter != null) outState.putParcelable("mapcenter", mapCenter);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            mapView.onStart();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStop() {
        try {
            mapView.onStop();
        } catch (Exception ex) {

        }
        super.onStop();
    }

    public void setUpperText(String text) {
        Resources r = getResources();
        Drawable pinIcon = ResourcesCompat.getDrawable(
                r, R.drawable.ic_location_on_black_24dp, null
        );

        if (pinIcon != null) {
            DrawableCompat.setTint(pinIcon, ContextCompat.getColor(this, R.color.accent_color));
        }
        final TextView textView = findViewById(R.id.UpperText);
        View shadowView = findViewById(R.id.shadow);
        // Empty text blanks the banner but leaves its visibility and `address` as they were.
        if (!TextUtils.isEmpty(text)) {
            address = text;
            textView.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
            textView.setText(text);
            if (pinIcon != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(pinIcon, null, null, null);
            }
        } else {
            textView.setText("");
        }
    }


    public void setTrafficState(boolean trafficState) {
        final GoogleMap googleMap = this.map;
        if (googleMap != null) {
            // The traffic button turns green while traffic is on; the map's traffic layer follows
            // the same flag.
            ColorStateList foreGroundColour = trafficState ?
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.favourite_button_green)) :
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.maps_floating_button_foreground));
            trafficButton.setIconTint(foreGroundColour);
            googleMap.setTrafficEnabled(trafficState);
        }
    }


    public void loadStopsNear(final LatLng position) {
        //Retrieve stops near centre of current map
        try {
            LatLng mapCentre = map.getCameraPosition().target;

            // An explicit position takes precedence over the camera centre, and it is also passed
            // on to the loader separately as given, so the loader sees whether it was null.
            LatLng searchPoint = position != null ? position : mapCentre;

            // The lookup runs on a new thread each time; any failure, such as the map not being
            // ready, is swallowed and nothing loads.
            Thread thr = new Thread(new StopLoader(
                    this,
                    searchPoint,
                    position,
                    15));

            thr.start();
        } catch (Exception ex) {
        }
    }

}
