/*
 * Shows transit stops as markers on a Google map and reloads them when the user pans the map or a
 * device location fix arrives. Stops come in as LineDirection lists from the intent, or after
 * recreation are rebuilt from saved stop IDs, and addMarkers turns them into markers keyed by stop
 * ID. A user gesture sets awaitingLocation, so the next idle camera starts loadStopsNear on a
 * worker thread; a fix instead clears the map and loads around the fix. An in-flight loader is
 * handed across configuration changes through RetainedState, and a local broadcast drops it when
 * arrivals finish.
 */
package org.calrera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AdBannerManager;
import org.calrera.utils.AppPrefs;
import org.calrera.utils.MapIcons;

/**
 * Serves as its own map, camera, info-window, Play-services connection and fused-location
 * listener, so every callback below reads and writes the fields of this one instance.
 */
public class NearStopMapActivity extends ProgressDialogActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Markers on the map keyed by stop ID. onSaveInstanceState saves only these keys, so after
     * recreation the stop list is rebuilt from them by fetchDirections; onLocationChanged clears
     * this map together with map.clear() to keep the two in step.
     */
    HashMap<String,Marker> markers = new HashMap();
    /**
     * Starts from the "org.calrera.lines" extra in setupViews and is then replaced by
     * fetchDirections when a saved bundle exists, because onCreate restores it after setupViews
     * has run.
     */
    private ArrayList<LineDirection> directions = null;

    private AdBannerManager activityHelper = null;

    GoogleMap map = null;
    /**
     * Background loader that outlives a configuration change through RetainedState; set to null
     * when a SHOW_ARRIVALS_COMPLETE broadcast arrives.
     */
    private BaseActivityHolder loader = null;
    private ArrivalsReceiver arrivalsReceiver = new ArrivalsReceiver();
    /**
     * Stop ID of the info window last shown; a click on empty map clears it, and it is saved under
     * "org.calrera.show".
     */
    String showStopId = null;
    /**
     * Route-type index to marker drawable resource ID, filled in setupViews; a type with no entry
     * reads as 0, which addMarkers treats as no icon.
     */
    SparseIntArray markerIconIds = new SparseIntArray();
    /**
     * Separator placed between route names in marker snippets.
     */
    String bullet = null;

    private MapView mapView = null;
    private FloatingActionButton trafficButton = null;
    /**
     * Saved and restored with the instance state; onMapReady reapplies it once the map exists.
     */
    boolean trafficState = false;
    /**
     * Set by a user gesture and consumed by the next onCameraIdle, so a pan causes one load after
     * the camera settles rather than loads during the movement.
     */
    private boolean awaitingLocation = false;
    /**
     * Camera target captured on a gesture and on save, restored from "mapcenter".
     */
    LatLng mapCenter = null;
    /**
     * Reference point read from string resources; distanceTo measures from here and addMarkers
     * drops stops more than 80000 m away.
     */
    private double cityLatitude;
    private double cityLongitude;
    /**
     * Last non-empty address shown; only setAddress and the restored bundle set it.
     */
    private String address = null;
    private GoogleApiClient apiClient = null;
    String selectedLine = null;

    /**
     * Carries the loader object itself across a configuration change, so it is kept without being
     * written to a Bundle.
     */
    private static class RetainedState {
        public BaseActivityHolder loader = null;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Re-requests location updates; the resulting fix reaches onLocationChanged, which reloads
     * stops.
     */
    final void refresh() {
        AppUtils.noOp();
        startLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // With a null client nothing happens and no toast is shown.
        if (apiClient != null) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(5000L);
            mLocationRequest.setFastestInterval(30000L);
            boolean requested = false;
            try {
                // Updates are requested only when the fused provider reports location available;
                // onLocationChanged removes them after the first fix, so each request yields one
                // load.
                if (LocationServices.FusedLocationApi.getLocationAvailability(apiClient).isLocationAvailable()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
                    requested = true;
                }
            } catch (Exception ignore) {
            }
            // Reached both when location is unavailable and when either call threw, since the
            // catch leaves requested false.
            if (!requested) {
                Toast.makeText(getApplicationContext(), R.string.enable_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Passing null makes loadStopsNear use the current camera target as the centre.
        if (awaitingLocation) {
            awaitingLocation = false;
            loadStopsNear(null);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AppUtils.noOp();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppUtils.logMessage(connectionResult.getErrorMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.noOp();
        bullet = getString(R.string.bullet);
        // Double.valueOf throws NumberFormatException if the resource is not a decimal number,
        // which would fail onCreate.
        cityLatitude = Double.valueOf(getString(R.string.city_lat));
        cityLongitude = Double.valueOf(getString(R.string.city_longit));
        if (savedInstanceState != null){
            trafficState = savedInstanceState.getBoolean("traffic_state");
            address = savedInstanceState.getString("address", null);
        }
        // Read before setupViews; holds the previous instance's loader, if one was still running.
        final RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();
        setupViews(savedInstanceState);

        if (retainedState != null && retainedState.loader != null){
            loader = retainedState.loader;
            // The reattached loader is pointed at this activity and then given onStop(); onDestroy
            // later calls onStart() on it.
            loader.setActivity(this);
            loader.onStop();
        }

        if (savedInstanceState != null) {
            // Runs after setupViews, so the saved stop IDs override the intent's stop list.
            directions = fetchDirections(savedInstanceState.getStringArrayList("stops"));
            selectedLine = savedInstanceState.getString("selectedline", null);
            mapCenter = savedInstanceState.getParcelable("mapcenter");
            showStopId = savedInstanceState.getString("org.calrera.show", null);
        }
        mapView = findViewById(R.id.map);
        // Without Play services the MapView gets neither onCreate nor the async callback, so map
        // stays null and the map-dependent methods skip their work.
        if (checkPlayServices()) {
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
        else {
            AppUtils.logSelectContent("NEARBY_MAP", "FAILURE");
        }
        // Built here, connected in onStart and disconnected in onStop.
        initApiClient();
        IntentFilter iF = new IntentFilter();
        iF.addAction(BroadcastHelper.broadcastToken);
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(arrivalsReceiver, iF);
    }

    @Override
    public void onDestroy() {
        try {
            mapView.onDestroy();
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
        activityHelper.destroy();
        if (loader != null) {
            loader.onStart();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(arrivalsReceiver);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        AppUtils.noOp();
        // Removing updates first makes each refresh a single fix and single load.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        if (map != null){
            // Old markers go before the new load so stops from the previous centre do not linger.
            map.clear();
            markers.clear();
        }
        loadStopsNear(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onLowMemory() {
        AppUtils.noOp();
        super.onLowMemory();
        try {
            mapView.onLowMemory();
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
    }

    @Override
    protected void onPause() {
        activityHelper.pause();
        try {
            mapView.onPause();
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.noOp();
        try {
            mapView.onResume();
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
        activityHelper.resume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        AppUtils.noOp();
        // Only the loader is retained; everything else is rebuilt from the saved Bundle.
        final RetainedState state = new RetainedState();
        state.loader = loader;
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppUtils.noOp();
        try {
            mapView.onSaveInstanceState(outState);
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
        outState.putBoolean("traffic_state", trafficState);
        // Only stops that got a marker are saved, so stops skipped for missing coordinates or
        // distance drop out of the restored list.
        ArrayList<String> stops = new ArrayList<>(markers.keySet());
        outState.putStringArrayList("stops", stops);
        if (address != null){
            outState.putString("address", address);
        }
        if (selectedLine != null){
            outState.putString("selectedline", selectedLine);
        }
        // Saved even when null; onCreate reads it back with a null default.
        outState.putString("org.calrera.show", showStopId);
        if (map != null){
            // Refreshes mapCenter from the live camera so the saved value matches what is on
            // screen.
            mapCenter = map.getCameraPosition().target;
            if (mapCenter != null) outState.putParcelable("mapcenter", mapCenter);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart(){
        super.onStart();
        apiClient.connect();
        try {
            mapView.onStart();
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
    }

    @Override
    public void onStop(){
        apiClient.disconnect();
        try {
            mapView.onStop();
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
        super.onStop();
    }

    /**
     * A non-empty address is shown with a tinted pin and stored; null or "" clears the text but
     * leaves the view visibility and the stored address unchanged.
     */
    final void setAddress(String address) {
        Drawable d = getResources().getDrawable(R.drawable.ic_location_on_black_24dp);
        DrawableCompat.setTint(d, AppUtils.resolveThemeColor(this, R.attr.accent_color));
        final TextView addrView = findViewById(R.id.UpperText);
        if (address != null && address.length() > 0) {
            this.address = address;
            addrView.setVisibility(View.VISIBLE);
            addrView.setText(address);
            addrView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        else {
            addrView.setText("");
        }
    }

    private void initApiClient(){
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
        builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    /**
     * Returns true only on SUCCESS; a user-recoverable error shows the Play services dialog with
     * request code 0, any other error shows a toast.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            }
            else {
                Toast.makeText(this, R.string.play_Service_error, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Acts only on SHOW_ARRIVALS_COMPLETE, clearing loader so it is neither retained across
     * rotation nor passed onStart() in onDestroy.
     */
    private class ArrivalsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(BroadcastHelper.broadcastToken) == 0) {
                Bundle b = intent.getExtras();
                BroadcastHelper.BroadcastType code = BroadcastHelper.BroadcastType.fromOrdinal(b.getInt("BROADCAST_CODE"));
                AppUtils.logMessage("code= " + code);
                switch (code) {
                    case SHOW_ARRIVALS_COMPLETE:
                        loader = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing until the map exists; a missing location permission throws SecurityException,
     * which is ignored so markers are still drawn.
     */
    private void enableMyLocation() {
        if (map != null) {
            try {
                if (!map.isMyLocationEnabled()) {
                    map.setMyLocationEnabled(true);
                    // The built-in button is hidden; the layout's my_pos view has its own click
                    // listener.
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                }
            } catch (SecurityException ignore) {
            }
            // The builder collects every drawn marker position and is handed to BoundsFitCallback
            // as the camera-change listener.
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            addMarkers(bounds);
            map.setOnCameraChangeListener(new BoundsFitCallback(this, bounds));
        }
    }

    /**
     * Case-insensitive exact match against comma-separated items with no trimming, so ("12,n5",
     * "N5") is true but ("12, N5", "N5") is false because the item is " N5"; an empty list gives
     * no items and returns false.
     */
    static boolean listContains(String commaSeparatedString, String target) {
        target = target.toUpperCase();
        String[] items = TextUtils.split(commaSeparatedString.toUpperCase(), ",");
        if (items.length > 0) {
            for (String item : items) {
                if (item.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Skips setup if the activity is already finishing or no map was delivered.
        if (!isFinishing() && googleMap != null) {
            try {
                // A failure loading the night style is reported and the map keeps its default
                // style.
                if (AppPrefs.isNightMode(this)) {
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
                }
            }catch (Exception e){
                AppUtils.reportError(e);
            }
            try {
                com.google.android.gms.maps.MapsInitializer.initialize(getApplicationContext());
            } catch (Exception e){
                AppUtils.reportError(e);
            }
            map = googleMap;
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.setOnCameraIdleListener(this);
            map.setIndoorEnabled(false);
            // Tapping empty map forgets the stop whose info window was shown.
            map.setOnMapClickListener((GoogleMap.OnMapClickListener) position -> showStopId = null);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setInfoWindowAdapter(new BalloonInfoAdapter());
            int padding = AppUtils.dpToPx(getApplicationContext(), 8.0f);
            // 8 dp on the sides and 78 dp on top keep controls and fitted bounds clear of the top
            // of the layout.
            int top = AppUtils.dpToPx(getApplicationContext(), 78.0f);
            map.setPadding(padding, top, padding, 0);
            // Runs after map is assigned because enableMyLocation and addMarkers need a non-null
            // map.
            enableMyLocation();
            if (trafficState) setTrafficVisible(true);
        }
    }

    /**
     * Linear scan comparing keys with compareTo; gives the same result as markers.get for a
     * non-null ID, and a null ID throws.
     */
    final Marker findMarker(String stopId) {
        for (Map.Entry<String, Marker> entry: markers.entrySet()) {
            if (stopId.compareTo(entry.getKey()) == 0) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * One inflated balloon view is reused for every marker; getInfoWindow returns the whole
     * window, so getInfoContents is not consulted.
     */
    class BalloonInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private View balloonView = null;
        private TextView titleView = null;
        private TextView firstSnippetView = null;
        private TextView secondSnippetView = null;

        BalloonInfoAdapter() {
            balloonView = getLayoutInflater().inflate(R.layout.maps_balloon, null);
            titleView = balloonView.findViewById(R.id.balloon_item_title);
            firstSnippetView = balloonView.findViewById(R.id.balloon_item_snippet_first);
            secondSnippetView = balloonView.findViewById(R.id.balloon_item_snippet_second);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Records which stop's window is open.
            String stopId = (String) marker.getTag();
            showStopId = stopId;
            titleView.setText(marker.getTitle());
            if (marker.getSnippet() != null) {
                // addMarkers builds the snippet as routes then a newline then the towards text, so
                // "12 • N5\nX" fills the first line with "12 • N5" and the second with "X".
                String[] snippets = marker.getSnippet().split("\n");
                if (snippets.length > 0) {
                    firstSnippetView.setText(snippets[0]);
                    firstSnippetView.setVisibility(View.VISIBLE);
                }
                if (snippets.length > 1) {
                    secondSnippetView.setText(snippets[1]);
                    secondSnippetView.setVisibility(View.VISIBLE);
                }
            }
            return balloonView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures count; camera moves made by code, such as the bounds fit, do not
        // trigger a reload.
        if (reason == REASON_GESTURE) {
            mapCenter = map.getCameraPosition().target;
            awaitingLocation = true;
        }
    }

    /**
     * Tries the geocoder up to three times with the configuration locale and stops at the first
     * non-empty result; an IOException ends all attempts, and null is returned when nothing was
     * found.
     */
    String reverseGeocode(LatLng latlng) {
        String address = null;
        try {
            Geocoder geocoder = new Geocoder(this, getResources().getConfiguration().locale);
            for (int i = 0; i < 3; ++i) {
                List<Address> addr = geocoder.getFromLocation(latlng.latitude, latlng.longitude, 1);
                if (addr != null && addr.size() > 0) {
                    address = AppUtils.formatAddress(addr.get(0));
                    break;
                }
            }
        } catch (IOException ignore) {
        }
        return address;
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.nearby_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getString(R.string.stops_near);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A non-empty title extra replaces the default "stops near" title.
            String t = extras.getString("org.calrera.title");
            if (!TextUtils.isEmpty(t)) {
                title = t;
            }
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new CloseClickListener(this));
        trafficButton = findViewById(R.id.traffic_light);
        trafficButton.setOnClickListener(new TrafficClickListener(this));
        View myPos = findViewById(R.id.my_pos);
        myPos.setOnClickListener(new MyPosClickListener(this));

        activityHelper = new AdBannerManager(this);
        String initialAddress = null;
        if (extras != null) {
            directions = extras.getParcelableArrayList("org.calrera.lines");
            showStopId = extras.getString("org.calrera.show");
            selectedLine = extras.getString("org.calrera.line", null);
            initialAddress = extras.getString("org.calrera.lines.me");
            // A saved address replaces the intent's only when the intent has extras.
            if (savedInstanceState != null) initialAddress = savedInstanceState.getString("address", null);
        }
        setAddress(initialAddress);


        // Map each route type index to its "<name>_marker" drawable, when one exists
        AbstractStopInfoRetriever retriever = ServiceLocator.getInstance().getStopInfoRetriever();
        SparseArray<String> names = retriever.getRouteNames();
        for (int m = 0; m < names.size(); ++m) {
            int shortNameId = getResources().getIdentifier(names.get(m) + "_marker", "drawable", getPackageName());
            if (shortNameId > 0) {
                markerIconIds.put(m, shortNameId);
            }
        }
        // The retriever is closed once the route names have been read.
        retriever.close();
    }

    private void loadStopsNear(LatLng centre) {
        // The whole call is guarded because the map may still be null when a location fix or
        // camera callback arrives early, and map.getCameraPosition() would then throw.
        try {
            LatLng userCentre = map.getCameraPosition().target;
            // Camera-driven loads pass null and use the camera target; the loader also receives
            // the original centre, which is null in that case.
            LatLng requestCentre = (centre != null)? centre : userCentre;
            Thread loadThread = new Thread(new NearbyStopsLoader(NearStopMapActivity.this, requestCentre, centre));
            loadThread.start();
        }
        catch (Exception e) {
            AppUtils.reportError(e);
        }
    }

    /**
     * Button icon and traffic layer change together, and only once the map exists.
     */
    void setTrafficVisible(boolean on) {
        if (map != null) {
            trafficButton.setImageResource(on ? R.drawable.ic_traffic_green : R.drawable.ic_traffic);
            map.setTrafficEnabled(on);
        }
    }

    /**
     * Straight-line distance in metres from the city reference point, truncated to int; 80500.7 m
     * returns 80500, and -1 means the calculation threw.
     */
    public int distanceTo(double userLat, double userLong) {
        float[] results = new float[1];
        int distance = -1;
        try {
            Location.distanceBetween(userLat, userLong, cityLatitude, cityLongitude, results);
            if (results.length > 0) {
                distance = (int) results[0];
            }
        }
        catch (Exception e){
            AppUtils.reportError(e);
        }
        return distance;
    }

    private void addMarkers(LatLngBounds.Builder bounds) {
        if (directions != null) {
            for (LineDirection d : directions) {
                double lat = d.getLatitude();
                double longit = d.getLongitude();
                // -1 in either coordinate marks a stop with no location; it is logged and skipped.
                if (lat != -1 && longit != -1) {
                    // Stops more than 80 km from the city point are skipped and get no marker.
                    if (distanceTo(lat, longit) > 80000) {
                        AppUtils.logDebugMessage("location out of range " + d.getStopId());
                        continue;
                    }
                    String stopId = d.getStopId();
                    // Indicator "K", destination name "oxford street" and stop ID "123" give "(K)
                    // " plus the title-cased name plus " (ID 123)"; an empty indicator drops the
                    // bracketed prefix.
                    String description = (TextUtils.isEmpty(d.getIndicator())? "" : "(" + d.getIndicator() + ") ") + AppUtils.toTitleCase(d.getDestinationName());
                    if (stopId != null) {
                        description += " (ID " + stopId + ")";
                    }
                    String title = AppUtils.toTitleCase(d.getTowards());
                    // Routes "12,n5" become "12 <bullet> N5" on the first line, followed by the
                    // towards text on the second.
                    String snippet = d.getRoutes().toUpperCase().replace(",", " " + bullet + " ") + "\n" + title;
                    MarkerOptions options = new MarkerOptions();
                    LatLng r = new LatLng(lat, longit);
                    options.position(r);
                    options.title(description);
                    options.snippet(snippet);
                    options.flat(true);
                    options.anchor(0.5f, 0.5f);
                    BitmapDescriptor icon = null;
                    // Route type 0 gets a generated bitmap built from the stop indicator and
                    // heading; other types use the drawable found in setupViews, or a null icon when
                    // none was registered for that type.
                    if (d.getStopType() == 0) {
                        Bitmap bitmap = MapIcons.createStopIcon(this, d.getIndicator(), d.getOrder());
                        icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                    }
                    else {
                        // No registered drawable gives 0, leaving the icon null.
                        int resourceId = markerIconIds.get(d.getStopType());
                        if (resourceId != 0) {
                            icon = BitmapDescriptorFactory.fromResource(resourceId);
                        }
                    }
                    options.icon(icon);
                    // Only drawn markers extend the bounds, so the fit covers just the stops
                    // shown.
                    bounds.include(options.getPosition());
                    Marker marker = map.addMarker(options);
                    // The tag carries the stop ID read by the info window adapter and
                    // onInfoWindowClick.
                    marker.setTag(stopId);
                    markers.put(d.getStopId(), marker);
                }
                else {
                    AppUtils.logDebugMessage("location not defined for " + d.getStopId());
                }
            }
        }
        else {
            AppUtils.logMessage("no stops here");
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String stopId = (String) marker.getTag();
        if (stopId != null) {
            try {
                // Stored in loader so it survives a configuration change and is cleared by the
                // completion broadcast.
                loader = new ArrivalsLoader(NearStopMapActivity.this);
                ArrayList<String> stopIds = new ArrayList<>();
                // Requests arrivals for this single stop with the "bus" mode.
                stopIds.add(stopId);
                ((ArrivalsLoader) loader).load(stopIds, "bus");
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }

    private ArrayList<LineDirection> fetchDirections(ArrayList<String> stopIds) {
        ArrayList<LineDirection> directions = new ArrayList<>();
        AbstractStopInfoRetriever dao = ServiceLocator.getInstance().getStopInfoRetriever();
        // Looks up the saved stop IDs; the result order follows the returned map's iteration, not
        // the saved order.
        Map<String, AbstractStopInfoRetriever.StopDetails> stops = dao.getStopInfos(stopIds);
        for (Map.Entry<String, AbstractStopInfoRetriever.StopDetails> stopEntry: stops.entrySet()) {
            LineDirection stop = new LineDirection();
            AbstractStopInfoRetriever.StopDetails s = stopEntry.getValue();
            stop.setStopId(stopEntry.getKey());
            stop.setIndicator(s.indicator);
            stop.setTowards(s.towards);
            stop.setRoutes(s.routes);
            stop.setLatitude(s.latitude);
            stop.setLongitude(s.longitude);
            // The name is lowercased before title-casing, so the retriever's capitalisation does
            // not carry through.
            stop.setDestinationName(AppUtils.toTitleCase(s.name.toLowerCase()));
            directions.add(stop);
        }
        return directions;
    }
}
