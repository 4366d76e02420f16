/*
 * Shows a bus route on a Google map: stop markers built from the fragment's argument bundle, a
 * polyline of the route path fetched in the background, a traffic layer toggle and an optional
 * follow-my-position mode. setupViews copies the arguments into fields such as lines and routeId;
 * the map then arrives asynchronously in onMapReady, initMap configures it and calls drawRoutes,
 * which places the markers and hands off to loadRoute. RouteLoadTask fetches the path, and
 * showRoute draws it and caches it in routePoints. Location comes from a GoogleApiClient that is
 * connected in onResume, starts slow updates in onConnected, switches to fast updates while
 * following and is disconnected in onStop. The host activity must implement RouteMapListener.
 */
package org.calrera.favourites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.calrera.AppUtils;
import org.calrera.LineDirection;
import org.calrera.RetrieverException;
import org.calrera.dialogs.ConfirmDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AppPrefs;
import org.calrera.utils.MapIcons;

/**
 * Besides the fragment lifecycle, it receives map readiness, info window taps, location client
 * connection events and the answer from the permission rationale dialog.
 */
public class BusRouteMapFragment extends Fragment implements
        GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ConfirmDialogFragment.ConfirmListener {

    /**
     * Callbacks into the host activity: loadArrivals gets the stop id of a tapped info window, and
     * onMapShown is called on every onResume.
     */
    public interface RouteMapListener{
		void loadArrivals(String stopId);
		void onMapShown();
	}

	/**
	 * Built once in onCreate with the application context, connected in onResume and disconnected
	 * in onStop.
	 */
	private GoogleApiClient apiClient = null;

	/**
	 * One listener instance is used for every request and removal, so removeLocationUpdates can
	 * match the earlier requestLocationUpdates call.
	 */
	private com.google.android.gms.location.LocationListener locationCallback = new MapLocationListener(this);

	private static final String STATE_TRAFFIC = "traffic_state";
	private static final String STATE_FOLLOW = "follow_pos";

	/**
	 * City centre parsed from string resources in onCreate; drawRoutes skips stops more than 80 km
	 * from it.
	 */
	private double cityLatitude;
	private double cityLongitude;

	/**
	 * Maps each stop marker to its stop id, for info window taps and for finding the highlighted
	 * stop; direction markers are never added here.
	 */
	private HashMap<Marker, String> markerRouteIds = new HashMap<>();
	/**
	 * Overlay markers drawn on selected stops; kept apart so updateDirectionMarkers can replace
	 * them without clearing the whole map.
	 */
	private ArrayList<Marker> directionMarkers = new ArrayList<>();
	/**
	 * Filled from the "org.calrera.lines" argument by setupViews and read by drawRoutes and
	 * updateDirectionMarkers.
	 */
	private ArrayList<LineDirection> lines = null;
	/**
	 * Set only in initMap; null until the map is ready, and most drawing methods do nothing while
	 * it is null.
	 */
	GoogleMap map = null;
	/**
	 * Stop id from the "org.calrera.show" argument whose info window is opened and zoomed to after
	 * the markers are drawn.
	 */
	private String highlightedStop = null;
	private String routeId = "";
	private RouteMapListener listener = null;
	private com.google.android.gms.maps.MapView mapView = null;
	/**
	 * True only until the first setupViews call writes the status text; reload then refreshes it
	 * through refreshStatus.
	 */
	private boolean needsStatusUpdate = true;
	private Date lastUpdated = new Date();
	/**
	 * Cached route path, so redrawing after map.clear() reuses it instead of fetching again; reset
	 * to null when the route id changes.
	 */
	private ArrayList<DataRetriever.PathPoint> routePoints = null;
	/**
	 * Text put between the comma-separated parts of a stop's locality in the marker snippet.
	 */
	private String separator = null;
	/**
	 * The pending fetch, if any; cancelled on destroy and on a route change, and set back to null
	 * by the task when it finishes.
	 */
	private RouteLoadTask routeTask = null;
	private String routeType = null;
	private boolean hasWaitingTimes = false;
	private FloatingActionButton trafficButton = null;
	/**
	 * Mirrors the traffic layer state so it survives recreation through STATE_TRAFFIC; it is
	 * applied once the map exists.
	 */
	private boolean trafficOn = false;

	/**
	 * Package-visible like map and followPosition; read by moveToLastLocation, which fills it from
	 * the fused provider when it is still null.
	 */
	Location lastLocation = null;
	boolean followPosition = false;
	/**
	 * Bounds of all drawn stops, reused to zoom back to the whole route when follow mode is turned
	 * off.
	 */
	private LatLngBounds routeBounds = null;
	/**
	 * Lets the follow-mode warning toast appear only once each time the user turns following on,
	 * and not after a restore.
	 */
	private boolean showFollowWarning = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast fails with ClassCastException unless the host implements RouteMapListener.
		listener = (RouteMapListener)context;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Starts the slow, low-rate updates first; when following was already on (for example
		// after a restore), setFollowMode replaces them with fast ones.
		requestLocationUpdates(false);
		if (followPosition)
			setFollowMode(true);
	}

	/**
	 * Fetches the route path off the main thread from a bus line and a route id, passed in that
	 * order as params[0] and params[1].
	 */
	private static class RouteLoadTask extends AsyncTask<String, Void, ArrayList<DataRetriever.PathPoint>> {
		/**
		 * A weak reference, so a running fetch does not keep a destroyed fragment in memory; a
		 * collected fragment makes onPostExecute do nothing.
		 */
		private WeakReference<BusRouteMapFragment> frag = null;
		private DataRetriever dr = ServiceLocator.getInstance().getDataRetriever();

		public RouteLoadTask(BusRouteMapFragment parent){
			frag = new WeakReference<BusRouteMapFragment>(parent);
		}

		@Override
		protected ArrayList<DataRetriever.PathPoint> doInBackground(String... params) {
			AppUtils.noOp();
			ArrayList<DataRetriever.PathPoint> res = null;

			try {
				// A RetrieverException is reported and leaves res null, so nothing is drawn for
				// this route.
				res = dr.fetchRouteSequence(params[0], params[1]);
			} catch (RetrieverException e) {
				AppUtils.reportError(e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(ArrayList<DataRetriever.PathPoint> coordinates) {
			AppUtils.noOp();
			if (frag != null && frag.get() != null){
				// Empty or null results are ignored; in both cases routeTask is still cleared
				// below, so a later loadRoute may start a new fetch.
				if (coordinates != null && coordinates.size() > 0 && !isCancelled()) {
					frag.get().showRoute(coordinates);
				}

				frag.get().routeTask = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.noOp();
		separator = getString(R.string.bullet);

		// Double.valueOf throws NumberFormatException if the resource is not a number, which would
		// stop the fragment from being created.
		cityLatitude = Double.valueOf(getString(R.string.city_lat));
		cityLongitude = Double.valueOf(getString(R.string.city_longit));

		if (savedInstanceState != null)
		{
			trafficOn = savedInstanceState.getBoolean(STATE_TRAFFIC);
			followPosition = savedInstanceState.getBoolean(STATE_FOLLOW);
			// A follow mode restored from saved state resumes silently, without the warning toast.
			if (followPosition)
				showFollowWarning = false;
		}

		// The application context keeps the client from holding on to the activity; the callbacks
		// registered here lead to onConnected.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ServiceLocator.getInstance().getApplicationContext());
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
		builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
		apiClient = builder.build();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu item id 20 is the follow-me toggle; onOptionsItemSelected compares against the same
		// number.
		int await = 20;
		MenuItem mi = menu.add(Menu.NONE, await,Menu.NONE,R.string.follow_me);
		mi.setIcon(R.drawable.ic_action_more);
		mi.setCheckable(true);
		// Its checked state mirrors followPosition, so it stays right after recreation;
		// SHOW_AS_ACTION_NEVER keeps it in the overflow menu.
		mi.setChecked(followPosition);
		MenuItemCompat.setShowAsAction(mi,
				MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		AppUtils.noOp();
		// setupViews runs before the map is requested so that lines and the other argument fields
		// are set before onMapReady can call drawRoutes.
		View view = inflater.inflate(R.layout.bus_routes_map, container, false);
		setupViews(view);
		mapView = view.findViewById(R.id.map);
		// Without Play services the map never gets onCreate or getMapAsync, so initMap never runs
		// and map stays null.
		if (checkPlayServices())
		{
			mapView.onCreate(b);
			mapView.getMapAsync(this);
		}
		else {
			AppUtils.logSelectContent("BUS_ROUTES_MAP","FAILURE");
		}
		return view;
	}


	@Override
	public void onDestroy() {
		AppUtils.noOp();
		try {
			mapView.onDestroy();
			// cancel(false) lets a running fetch finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so a stale route is never drawn.
			if (routeTask != null)
				routeTask.cancel(false);
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		AppUtils.noOp();
		super.onLowMemory();
		try {
			mapView.onLowMemory();
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int await = 20;
		if ( item.getItemId() == await ) {
			if (AppUtils.hasLocationPermission(getActivity())) {
				// The new state is the opposite of the item's current check mark; turning it on
				// re-arms the one-time warning toast.
				boolean turnFollowOn = !item.isChecked();
				item.setChecked(turnFollowOn);

				followPosition = turnFollowOn;
				if (followPosition)
					showFollowWarning = true;

				this.setFollowMode(turnFollowOn);
			}
			else if (!AppUtils.hasLocationPermission(getActivity())){
				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
					ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
							getString(R.string.give_permission_rationale_location),
							getString(R.string.enable_location),
							10);
					dialog.setTargetFragment(BusRouteMapFragment.this, 0);
					dialog.show(getFragmentManager(), "permission_dialog");
				}else{
					AppUtils.requestLocationPermission(getActivity(), 11);
				}
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
	    AppUtils.noOp();

		try {
			mapView.onPause();
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 10 (used by the my-position button and by the confirm dialog), when
		// granted, moves the camera to the device location.
		if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			moveToLastLocation();
		}
	}

	@Override
	public void onResume() {
		AppUtils.noOp();
		super.onResume();
		try {
			mapView.onResume();
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
		// Tells the host every time the map comes back into view, not just the first time.
		listener.onMapShown();

		if (apiClient != null)
			apiClient.connect();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		AppUtils.noOp();
		// Only the traffic and follow flags are saved; stops and route come back from the
		// arguments and the fetch.
		b.putBoolean(STATE_TRAFFIC, trafficOn);
		b.putBoolean(STATE_FOLLOW, followPosition);
		super.onSaveInstanceState(b);
		try {
			mapView.onSaveInstanceState(b);
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			mapView.onStart();
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
	}

	@Override
	public void onStop() {
		AppUtils.noOp();
		// Following keeps the screen on, so the flag is cleared whenever the fragment stops,
		// whatever the follow state.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (apiClient != null && apiClient.isConnected())
		{
			// Updates are removed before disconnecting, because the fused API needs a connected
			// client to remove them.
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
			apiClient.disconnect();
		}

		try {
			mapView.onStop();
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}

		super.onStop();
	}

	/**
	 * Returns true only when Play services report SUCCESS; a problem the user can fix gets the
	 * system error dialog, any other gets a toast.
	 */
	private boolean checkPlayServices() {
	    boolean result = false;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity());
		if(status != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
				Dialog d = GooglePlayServicesUtil.getErrorDialog(status, this.getActivity(), 0);
				d.show();
			} else {
				Toast.makeText(getActivity(), R.string.play_Service_error, Toast.LENGTH_LONG).show();
			}
		} else {
		    result = true;
		}
		return result;
	}

	@SuppressLint("MissingPermission") // This is called only if permission is already given
	private void moveToLastLocation()
	{
			AppUtils.noOp();
			// Does nothing before the map is ready; with no cached fix it asks the fused provider
			// once, and with no fix at all it leaves the camera where it is.
			if (map != null) {

				if (lastLocation == null) {
					if (apiClient != null && AppUtils.hasLocationPermission(getActivity())){
						lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
					}
				}

				if (lastLocation != null) {
					LatLng latLng =
							new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

					try {
						// Zoom level 15 centres on the device, the same level used for the
						// highlighted stop in drawRoutes.
						CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 15);
						map.animateCamera(update);
					}catch (Exception ex){
						AppUtils.reportError(ex);
					}
				}
			}
	}

    private void initMap(GoogleMap gmap)
	{
	    AppUtils.noOp();
		try {
			// The night style is applied only when the app's night mode preference is set; a
			// failure to load it is reported and the default style is kept.
			if (AppPrefs.isNightMode(getActivity())){
				gmap.setMapStyle(
						MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night));
			}
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}

		try {
			// Maps are initialised before drawRoutes, whose stop icons come from
			// BitmapDescriptorFactory, which needs it.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		}catch (Exception ex) {
			AppUtils.reportError(ex);
		}

		map = gmap;

		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMapToolbarEnabled(false);
		map.setIndoorEnabled(false);

		// The blue location dot appears if either fine or coarse permission was granted; the
		// built-in button stays off because the layout has its own my_pos button.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			map.setMyLocationEnabled(true); // Location layer

		map.getUiSettings().setMyLocationButtonEnabled(false); // Location button

		map.setOnInfoWindowClickListener(this);

		// Top padding of 78 dp, or 98 dp when the update status line is shown, keeps the compass
		// and camera framing below the views laid over the map.
		int paddingAsPx = AppUtils.dpToPx(getActivity().getApplicationContext(), 4);
		int paddingTop = AppUtils.dpToPx(getActivity().getApplicationContext(), 78);
		if (ServiceLocator.getInstance().getFeatureFlags().showUpdateStatus()) {
			paddingTop = AppUtils.dpToPx(getActivity().getApplicationContext(), 98);
		}
		map.setPadding(paddingAsPx, paddingTop, paddingAsPx, 0);

		map.setInfoWindowAdapter(new BalloonAdapter());

		// Markers are drawn only now that map is set; trafficOn, possibly restored in onCreate, is
		// applied after that.
		drawRoutes();

		if (trafficOn) {
			setTrafficEnabled(true);
		}
	}

    /**
     * Re-reads the arguments after the host has changed them; a view must exist, otherwise the
     * call does nothing.
     */
    public void reload() {
        AppUtils.noOp();
        if (getView() != null) {
            String newRouteId = getArguments().getString("org.calrera.routeId");
            // The old id is taken before setupViews, because setupViews overwrites routeId with
            // the new value.
            String oldRouteId = routeId;

            setupViews(getView());
            refreshStatus();

            // A new route drops the pending fetch and the cached path and redraws everything; the
            // same route only moves the direction overlays to the newly selected stops.
            if (newRouteId.compareTo(oldRouteId) != 0) {
                if (routeTask != null)
                    routeTask.cancel(false);
                routePoints = null;
                drawRoutes();
            } else
            	updateDirectionMarkers();
        }
    }

    /**
     * Clears the map and both marker collections, then adds one marker per usable stop, fits the
     * camera to them, opens the highlighted stop, and finally draws or fetches the route line.
     */
    private void drawRoutes()
	{
        AppUtils.noOp();
		if (this.map != null) {
		    this.map.clear();
			markerRouteIds.clear();
			directionMarkers.clear();
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Assumes setupViews has already filled lines from the arguments; a missing
            // "org.calrera.lines" list makes this loop fail.
            for (int pos = 0; pos < lines.size(); ++pos) {

                String prefixTitle = "";

                if (!TextUtils.isEmpty(lines.get(pos).getStopLetter()))
                {
                    // A stop letter "K" gives the title prefix "(K) " ahead of the destination
                    // name.
                    prefixTitle = "(" + lines.get(pos).getStopLetter() + ") ";
                }
                String title = prefixTitle + AppUtils.toTitleCase(lines.get(pos).getDestinationName());

                // Only bus routes add the stop id, for example "... (ID 490001)"; routeType must
                // be set or compareTo throws.
                if (routeType.compareTo("bus") == 0) {
                    title += " (ID " + lines.get(pos).getStopId() + ")";
                }

                String stopDescription = AppUtils.toTitleCase(lines.get(pos).getDirection());
                if (!TextUtils.isEmpty(lines.get(pos).getLocality())) {

                    // The locality is upper-cased, with each comma swapped for the separator
                    // between spaces, and put on its own line above the direction; BalloonAdapter
                    // shows the two lines as separate views.
                    stopDescription =
                            lines.get(pos).getLocality().toUpperCase().replace(",",
                                    " " + separator + " ") + "\n" + stopDescription;
                }
                // A coordinate of -1 means the stop has no location; it gets no marker and is left
                // out of the bounds.
                if (lines.get(pos).getLatitude() == -1 || lines.get(pos).getLongitude() == -1) {
                    AppUtils.logDebugMessage("location not defined for "
                            + lines.get(pos).getStopId());
                    continue;
                }
                // Stops more than 80,000 m from the city centre are skipped so one wrong
                // coordinate cannot zoom the camera out to a far place.
                if (distanceMetres(lines.get(pos).getLatitude(),
                        lines.get(pos).getLongitude()) > 80000) {
                    AppUtils.logDebugMessage("location out of range "
                            + lines.get(pos).getStopId());
                    continue;
                }
                {
                    MarkerOptions mo = new MarkerOptions()
                            .position(new LatLng(lines.get(pos).getLatitude(), lines.get(pos).getLongitude()))
                            .title(title)
                            .snippet(stopDescription)
                            .flat(true)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    MapIcons.createStopIcon(getActivity(),
                                            lines.get(pos).getStopLetter(),
                                            lines.get(pos).getOrder())));

                    // Only drawn stops are included, so routeBounds covers exactly the markers on
                    // the map.
                    builder.include(mo.getPosition());
                    markerRouteIds.put(this.map.addMarker(mo),
                            lines.get(pos).getStopId());

                    // Selected stops get an extra overlay marker with no title or snippet,
                    // anchored at its top-left corner on the stop.
                    if (lines.get(pos).isSelected()) {
                        MarkerOptions directionMarkerOpt = new MarkerOptions();
                        directionMarkerOpt.position(new LatLng(lines.get(pos)
                                .getLatitude(), lines.get(pos).getLongitude()));
                        directionMarkerOpt
                                .icon(
                                        BitmapDescriptorFactory
                                                .fromResource(R.drawable.bus_route_over_map
                                                ));
                        directionMarkerOpt.anchor(0f, 0f);
                        directionMarkers.add(this.map.addMarker(directionMarkerOpt));
                    }
                }
            }

            try {
                // With no stops drawn the builder throws IllegalStateException; it is caught,
                // routeBounds keeps its old value and the camera does not move.
                routeBounds = builder.build();
                // 50 px of padding keeps the outer markers away from the map edges.
                this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, 50));
                if (this.highlightedStop != null){
                    Marker m = findMarkerByRouteId(highlightedStop);
                    if (m != null) {
                        m.showInfoWindow();
                        GoogleMap g = this.map;
                        g.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 15f));
                	}
	            }
            }catch(java.lang.IllegalStateException ex){
                AppUtils.reportError(ex);
            }

            // Runs even when fitting the camera failed, so the route line is still drawn.
            loadRoute();
		}
	}

	private void loadRoute()
	{
	    // Fetches only when no path is cached; otherwise the cached path is redrawn right away,
	    // which drawRoutes needs after map.clear().
	    if (routePoints == null)
        {
            routeTask = new RouteLoadTask(this);
            // The bus line comes straight from the arguments rather than from a field, and is
            // passed with the current routeId.
            String busLine = getArguments().getString("org.calrera.busLine");
            routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{busLine, routeId});
        }
        else
        {
            showRoute(routePoints);
        }
	}

	/**
	 * Removes the old overlays and adds new ones for the currently selected stops, leaving the
	 * stop markers and route line untouched.
	 */
	private void updateDirectionMarkers() {
		for (Marker dm : directionMarkers) {
			dm.remove();
		}
		directionMarkers.clear();
		for (int i = 0; i<lines.size(); ++i) {
			if (lines.get(i).isSelected()) {
				BitmapDescriptor dir = BitmapDescriptorFactory.fromResource(
                                R.drawable.bus_route_over_map);
				if (dir != null) {
					MarkerOptions directionMarkerOpt = new MarkerOptions();
					directionMarkerOpt.position(new LatLng(lines.get(i).getLatitude(), lines.get(i)
							.getLongitude()));
					directionMarkerOpt.icon(dir);
					directionMarkerOpt.anchor(0.0f, 0.0f);
					if (this.map != null)
						directionMarkers.add(this.map.addMarker(directionMarkerOpt));
				}
			}
		}
	}

    private void refreshStatus()
	{
		updateStatusText(getView());
	}

	/**
	 * Supplies the whole info window from one inflated view that every marker shares.
	 */
	private class BalloonAdapter implements GoogleMap.InfoWindowAdapter {

		private View balloonView = null;
		private TextView titleView = null;
		private TextView snippetFirstView = null;
		private TextView snippetSecondView = null;
		
		BalloonAdapter(){
			balloonView = getActivity().getLayoutInflater().inflate(R.layout.maps_balloon, null);
			titleView = balloonView.findViewById(R.id.balloon_item_title);
			snippetFirstView = balloonView.findViewById(R.id.balloon_item_snippet_first);
			snippetSecondView = balloonView.findViewById(R.id.balloon_item_snippet_second);
		}
		
		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map fall back to getInfoContents, which also returns null,
			// so the default window is used.
			if (marker.getTitle() == null && marker.getSnippet() == null)
				return null;
					
			titleView.setText(marker.getTitle());
			
			if (marker.getSnippet() != null) {
				String[] snippets = marker.getSnippet().split("\n");
				// Views are reused between markers, so the second line is hidden for a marker with
				// only one snippet line.
				if (snippets.length > 0){
					snippetFirstView.setText(snippets[0]);
					snippetFirstView.setVisibility(View.VISIBLE);
				}

				if (snippets.length > 1){
					snippetSecondView.setText(snippets[1]);
					snippetSecondView.setVisibility(View.VISIBLE);
				} else {
					snippetSecondView.setVisibility(View.GONE);
				}
			}
			
			return balloonView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Never used for stop markers, because getInfoWindow already returns a full view for
			// them.
			return null;
		}
	}

	/**
	 * Copies every argument into fields, shows the status line if the feature flag allows it, and
	 * wires the traffic and my-position buttons; called from onCreateView and from reload.
	 */
	private void setupViews(View v)
	{
		Bundle args = getArguments();
        if (args != null)
        {
            lines = args.getParcelableArrayList("org.calrera.lines");
            highlightedStop = args.getString("org.calrera.show");
            routeId = args.getString("org.calrera.routeId");
            // The date argument holds epoch milliseconds; when it is missing the time becomes 0.
            lastUpdated.setTime(args.getLong("org.calrera.date"));
            routeType = args.getString("org.calrera.routeType");
            hasWaitingTimes = args.getBoolean("org.calrera.hasWaitingTimes");
        }

		if (ServiceLocator.getInstance().getFeatureFlags().showUpdateStatus()) {
			((TextView) v.findViewById(R.id.status)).setVisibility(View.VISIBLE);
		}
		if (needsStatusUpdate){
			updateStatusText(v);
			needsStatusUpdate = false;
		}

		trafficButton = v.findViewById(R.id.traffic_light);

		trafficButton.setOnClickListener(view -> {
			if (map != null) {
				// The new state is the opposite of the map's own traffic state, so button and
				// layer stay in step.
				trafficOn = !map.isTrafficEnabled();
				setTrafficEnabled(trafficOn);
			}
		});

		v.findViewById(R.id.my_pos).setOnClickListener(view -> {
			// Same permission flow as the follow-me menu item, except that the direct request uses
			// code 10, so a grant moves the camera in onRequestPermissionsResult.
			if (!AppUtils.hasLocationPermission(getActivity())) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.ACCESS_FINE_LOCATION)){

					ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
							getString(R.string.give_permission_rationale_location),
							getString(R.string.enable_location),
							10);
					dialog.setTargetFragment(BusRouteMapFragment.this, 0);
					dialog.show(getFragmentManager(), "permission_dialog");
				}else {
					AppUtils.requestLocationPermission(getActivity(), 10);
				}
			} else {
				moveToLastLocation();
			}
		});
	}

    @Override
	public void onConfirm(int requestCode, boolean yes) {
		if (yes) {
			// Code 10 routes a granted result to moveToLastLocation; "no" just closes the dialog.
			AppUtils.requestLocationPermission(getActivity(), 10);
		}
	}

	/**
	 * The bundle must hold the keys read by setupViews, and "org.calrera.busLine" for loadRoute.
	 */
	public static BusRouteMapFragment newInstance(Bundle args) {
		AppUtils.noOp();
		BusRouteMapFragment busRouteMapFragment = new BusRouteMapFragment();
		busRouteMapFragment.setArguments(args);
		return busRouteMapFragment;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
			// The map may arrive after the activity is gone or closing; it is then ignored and map
			// stays null.
			if (getActivity() == null || getActivity().isFinishing() || googleMap == null) {
			    return;
            }
			initMap(googleMap);
	}

	private void setTrafficEnabled(boolean enabled)
	{
		// Does nothing before the map is ready; this is why initMap applies trafficOn again.
		if (map != null)
		{

			if (enabled)
			{
				// The green icon marks the traffic layer as on.
				trafficButton.setImageResource(R.drawable.ic_traffic_green);
			}
			else
			{
				trafficButton.setImageResource(R.drawable.ic_traffic);
			}

			map.setTrafficEnabled(enabled);
		}
	}

	/**
	 * Returns the distance in metres, truncated to an int, from the given point to the city
	 * centre, or -1 when the computation throws.
	 */
	public int distanceMetres(double lat, double lng) {
		float[] results = new float[1];
		int res = -1;
		try {
			Location.distanceBetween(lat, lng, cityLatitude,
					cityLongitude, results);
			if (results.length > 0) {
				res = (int) results[0];
			}
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
		return res;
	}

    private void updateStatusText(View root)
	{
		if (ServiceLocator.getInstance().getFeatureFlags().showUpdateStatus()) {
			TextView textView = root.findViewById(R.id.status);
			// Formats the update time as 24-hour "HH:mm", so 1:05 pm shows as "13:05" after the
			// updated label.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			textView.setText(getString(R.string.updated) + " " + format.format(lastUpdated));
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Turns fast tracking on or off and shows or hides the activity's follow_pos indicator;
	 * errors, such as a missing view, are reported instead of thrown.
	 */
	private void setFollowMode(boolean enabled){
		try {
			if (AppUtils.hasLocationPermission(getActivity())) {

				if (enabled) {

					// Enabling needs a connected client; otherwise nothing is requested here, and
					// onConnected calls this again once connected when followPosition is set.
					if (apiClient != null && apiClient.isConnected()) {
						// The slow updates are removed first so that only one request per listener
						// stays active.
						LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
						requestLocationUpdates(true);
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						if (showFollowWarning) {
							Toast t = Toast.makeText(getActivity(), R.string.follow_me_warning, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
							showFollowWarning = false;
						}
					}
				} else {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
					requestLocationUpdates(false);
					// Turning following off zooms back out to the whole route, if the stops were
					// drawn.
					if (routeBounds != null) {
						GoogleMap g = this.map;
						g.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, 50));
					}
				}
			}

			if (getActivity() != null) {
				getActivity().findViewById(R.id.follow_pos).setVisibility(!enabled ? View.GONE : View.VISIBLE);
			}
		}catch (Exception ex){
			AppUtils.reportError(ex);
		}
	}

	/**
	 * Fast mode asks for updates every 5 s; normal mode sets a 10 s interval and a 30 s fastest
	 * interval; both use high-accuracy priority.
	 */
	private void requestLocationUpdates(boolean isHighAccuracy){
		AppUtils.noOp();
		int minTimeMs = 5000;
		int maxTimeMs = 5000;
		if (!isHighAccuracy) {
			minTimeMs = 10000;
			maxTimeMs = 30000;
		}

		try {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval((long) minTimeMs);
			locationRequest.setFastestInterval(maxTimeMs);
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
		}catch (SecurityException ex) {
			AppUtils.reportError(ex);
		}
	}

	/**
	 * Despite the name, it matches against the stop ids stored in markerRouteIds; the first match
	 * is returned, or null when none matches.
	 */
	private Marker findMarkerByRouteId(String routeId){
		for (Map.Entry<Marker, String> entry : markerRouteIds.entrySet()){
			if (routeId.compareTo(entry.getValue()) == 0)
				return entry.getKey();
		}
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Taps do nothing unless the arguments say the stops have waiting times.
		if (hasWaitingTimes) {
			// Direction markers are not in the map and give null, so their taps are ignored.
			String rtId = markerRouteIds.get(marker);
			if (rtId != null && rtId.length() > 0) {
				try {
					listener.loadArrivals(rtId);
				}catch (Exception ex){
					AppUtils.reportError(ex);
				}
			}
		}
	}

	/**
	 * Caches the path even when the map or activity is missing, so a later drawRoutes can draw it
	 * without fetching.
	 */
	private void showRoute(ArrayList<DataRetriever.PathPoint> coordinates){
		this.routePoints = coordinates;
		if (this.map != null && getActivity() != null) {
			// A width of 5 dp in pixels, drawn in a fixed opaque ARGB colour.
			final int routeThickness = AppUtils.dpToPx(getContext().getApplicationContext(), 5);
			PolylineOptions pol = new PolylineOptions();
			pol.width(routeThickness);
			pol.color(0xfff44336);

			for (DataRetriever.PathPoint cd : coordinates) {
				// Each PathPoint stores latitude in y and longitude in x.
				pol.add(new LatLng(cd.y, cd.x));
			}
			map.addPolyline(pol);
		}
	}
}
