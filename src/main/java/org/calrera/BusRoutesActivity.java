/*
 * Shows one direction of a bus route as a stop list or a map and lets the user switch direction,
 * open a timetable, refresh, and read route and stop alerts. The launching intent's BusLineParams
 * supply the stops, the bus line and the map of destinations (route code to description).
 * BusRouteFragment and BusRouteMapFragment report back through onListShown, onMapShown,
 * showStopOnMap, loadArrivals and showStopAlerts. Each of those callbacks re-renders the header
 * and the current fragment from the shared params, routeId, stopId and viewMode. Background tasks
 * and the arrivals loader are handed across configuration changes in a RetainedState, and route
 * ids, stop ids and destinations go through the saved-instance Bundle.
 */
package org.calrera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.calrera.activities.BaseActivity;
import org.calrera.favourites.AlertsDialogFragment;
import org.calrera.favourites.BusRouteFragment;
import org.calrera.favourites.BusRouteMapFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AlertDetails;
import org.calrera.data.AlertDetails.AlertDetail;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AdBannerManager;
import org.calrera.utils.ProgressTask;

public class BusRoutesActivity extends BaseActivity 
										implements BusRouteFragment.RouteListener, BusRouteMapFragment.RouteMapListener {
	
	/**
	 * Carries live work from onRetainCustomNonConfigurationInstance to the next onCreate, where
	 * both objects are re-attached to the new activity instance.
	 */
	private static class RetainedState {
		ArrivalsLoader loader = null;
		ProgressTask progressTask = null;
	}

	private static class BusLineTask extends BusLineLoadTask<BusRoutesActivity> {

		public BusLineTask() {
			super(true);
		}

	}

	private static class TimetableTask extends TimetableLoadTask<BusRoutesActivity> {

		public TimetableTask() {
			super(true);
		}
		
	}

	static {
		// Runs once when the class loads, before any layout of this activity is inflated, so
		// AppCompat can load vector drawables from resources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Maps each route code of the line to its destination text; its size decides whether the
	 * direction picker and its arrow are offered.
	 */
	private HashMap<String, String> destinations = new HashMap<String, String>();
	private String routeId = "";
	private String stopId = null;
	private ArrivalsLoader arrivalsLoader = null;
	/**
	 * Set by setupFragment once two stops have usable coordinates; it decides whether
	 * onCreateOptionsMenu adds the map item.
	 */
	public boolean hasMapLocations = false;
	private AdBannerManager adManager = null;
	/**
	 * Read by onCreateOptionsMenu to put the spinner layout on the refresh item; set only through
	 * setRefreshing so the menu is rebuilt.
	 */
	private boolean refreshing = false;
	private ActionReceiver receiver = new ActionReceiver();

	private static void setRefreshing(BusRoutesActivity a, boolean isRefreshing) {
		a.refreshing = isRefreshing;
		a.supportInvalidateOptionsMenu();
	}
	
	/**
	 * Loads another direction of the same line with a single-direction BusLineParams. The refresh
	 * spinner starts first, and the task is registered as the utils helper so a rotation can
	 * re-attach it.
	 */
	private void loadDirection(String newRoute) {
		setRefreshing(this, true);
		BusLineParams params = new BusLineParams();
		params.directions = new ArrayList<LineDirection>();
		LineDirection d = new LineDirection(); 
		d.setDescription(destinations.get(newRoute));
		d.setRouteCode(newRoute);
		params.directions.add(d);
		params.selectedIndex = 0;
		params.busLine = this.params.busLine;
		params.stopId = null;
		BusLineTask task = new BusLineTask();
		task.setActivity(this);
		setUtilsHelper(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

    /**
     * Listens on the local broadcast channel registered in onCreate and unregistered in onDestroy.
     */
    private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored. Any exception from missing extras or
            // an unknown code is swallowed, so a bad broadcast changes nothing.
            if (intent.getAction().compareTo(BroadcastHelper.broadcastToken) == 0) {
                try {
                    int codeInt = intent.getExtras().getInt("BROADCAST_CODE");
                    BroadcastHelper.BroadcastType code = BroadcastHelper.BroadcastType.fromOrdinal(codeInt);
                    AppUtils.logMessage("code = " + code);
                    switch (code) {
                        case SHOW_ARRIVALS_COMPLETE:
                            // Dropping the reference means a finished loader is not handed on in
                            // RetainedState at the next configuration change.
                            arrivalsLoader = null;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
		}
		
	}
	
	private AlertDetails alertDetails;
	
    private enum ViewMode {
    	LIST, MAP
    }

    /**
     * Menu item ids are the ordinals, but lookups go through code. Both run 0 to 3 here, so item
     * id 1 resolves to MAP.
     */
    enum MenuAction {
    	TIMETABLE(0), MAP(1), REFRESH(2), UNKNOWN(3);
    	
    	private static final SparseArray<MenuAction> lookup = new SparseArray<MenuAction>();
    	
    	static {
    		for (MenuAction p : MenuAction.values()) {
    			lookup.put(p.code, p);
    		}
    	}
    	
    	private MenuAction(int code) {
    		this.code = code;
    	}

    	/**
    	 * Any id without a code, such as the framework's home id, maps to UNKNOWN, which
    	 * onOptionsItemSelected reports as unhandled.
    	 */
    	public static MenuAction fromCode(int code) {
    		MenuAction v = lookup.get(code);
    		if (v == null) {
    			v = MenuAction.UNKNOWN;
    		}
    		return v;
    	}

    	private int code;
    }
    
    /**
     * True when the current params describe a route not yet shown. setupFragment reads it to
     * choose showLines' second argument and whether to apply alerts, then clears it.
     */
    private boolean newRoute = true;
    private ViewMode viewMode = ViewMode.LIST;
    private BusLineParams params = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	AppUtils.noOp();
        super.onCreate(savedInstanceState);
        params = (BusLineParams) getIntent().getParcelableExtra("org.calrera.params");
        // Present only after a configuration change; it holds whatever
        // onRetainCustomNonConfigurationInstance returned.
        RetainedState savedState = (RetainedState) getLastCustomNonConfigurationInstance();
        if (savedState != null) {
        	AppUtils.logMessage("saved state");
        	if (savedState.loader != null) {
        		arrivalsLoader = savedState.loader;
        		arrivalsLoader.setActivity(this);
        		arrivalsLoader.onStop();
        	}
        	if (savedState.progressTask != null) {
        		savedState.progressTask.setActivity(this);
        		savedState.progressTask.showProgressDialog(); 
        		setUtilsHelper(savedState.progressTask);
        		// Only a direction load restores the spinner; a retained timetable task shows just
        		// its progress dialog.
        		if (savedState.progressTask instanceof BusLineTask) {
        			setRefreshing(this, true);
        		}
        	}
        }
        // The "stopdId" key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null ) {
        	if (routeId != params.routeId) {
        		routeId = params.routeId;
        		stopId = params.stopId;
        	} else {
        		stopId = savedInstanceState.getString("stopdId");
        	}
            destinations = (HashMap<String, String>) savedInstanceState.getSerializable("destinations");
        } else {
            // First start: builds destinations from the intent's directions. A repeated route code
            // keeps the last description.
            for (int i = 0; i < params.stopDirections.size(); i++) {
                destinations.put(params.stopDirections.get(i).getRouteCode(), params.stopDirections.get(i).getDescription());
            }
            routeId = params.routeId;
            stopId = params.stopId;
        }
        setupViews();

		ServiceLocator.getApp(this).setResumeFlag(true);
		
    	// Alerts load only for a non-empty bus line; the result reaches the screen through
    	// applyAlerts.
    	if (params != null && !TextUtils.isEmpty(params.busLine)) {
    		loadAlerts(params.busLine);
    	}
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastHelper.broadcastToken);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        
    }

    private void loadAlerts(String busLine) {
		AppUtils.noOp();
        if (busLine != null) {
            // The view model is scoped to this activity, so the alerts LiveData is kept across
            // rotations, and the observer is tied to this activity's lifecycle.
            DataRetriever.DataRetrieverViewModel mViewModel = ViewModelProviders
                    .of(BusRoutesActivity.this)
                    .get(DataRetriever.DataRetrieverViewModel.class);
            mViewModel.setRetriever(ServiceLocator.getInstance().getDataRetriever());
            mViewModel.getAlerts().observe(this, result -> {
                // A null result or alert list is logged and ignored, so alertDetails keeps any
                // earlier value.
                if (result == null || result.alerts == null) {
                    AppUtils.logMessage("alerts: failed to load");
                    return;
                }
                AppUtils.logMessage("alerts: loaded successfully " + result.alerts.size());
                BusRoutesActivity.this.alertDetails = result;
                applyAlerts(alertDetails);
            });
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
    	// Each item id is a MenuAction ordinal so onOptionsItemSelected can map it back. The
    	// timetable and refresh items depend on feature flags.
    	if (ServiceLocator.getApp(this).getFeatureFlags().isTimetableEnabled()) {
    		MenuItem item = menu.add(0, MenuAction.TIMETABLE.ordinal(), 0, R.string.timetable)
    				.setIcon(R.drawable.timetable);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    	// The map item appears only in list mode, and only after setupFragment has found at least
    	// two located stops.
    	if (!isMapMode()) {
    		if (hasMapLocations) {
	    		MenuItem item = menu.add(0, MenuAction.MAP.ordinal(), 0, R.string.map)
	    				.setIcon(R.drawable.map_mode);
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}
    	}
    	if (ServiceLocator.getApp(this).getFeatureFlags().hasRefresh()) {
    		MenuItem item = menu.add(0, MenuAction.REFRESH.ordinal(), 0, R.string.refresh)
    				.setIcon(R.drawable.ic_action_refresh);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    		if (refreshing) {
    			MenuItemCompat.setActionView(item, R.layout.refresh);
    		} else {
    			// Clearing the action view restores the plain icon once loading ends.
    			MenuItemCompat.setActionView(item, (View) null);
    		}
    	}
        return true;
    }

	@Override
    protected void onNewIntent(Intent intent) {
    	AppUtils.noOp();
    	setIntent(intent);
        // Assumes the new intent carries params. A different route id marks the route as new, so
        // the next setupFragment applies alerts again; the same route keeps the current stop.
        params = (BusLineParams) getIntent().getParcelableExtra("org.calrera.params");
    	if (params.routeId.compareTo(routeId) != 0) {
    		routeId = params.routeId;
    		stopId = params.stopId;
    		newRoute = true;
        } else {
        	newRoute = false;
        }
    	setRefreshing(this, false);
    }
	
    private void setupViews() {
    	setContentView(R.layout.bus_routes);
    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adManager = new AdBannerManager(this);
    	
        // In map mode the up arrow pops the map fragment to return to the list; in list mode it
        // closes the activity.
        toolbar.setNavigationOnClickListener(v -> {
            if (isMapMode()) {
                getSupportFragmentManager().popBackStack();
            } else {
                finish();
            }
        });
    	
    	// After a rotation the fragment manager has already restored the fragment, so a list
    	// fragment is added only on a fresh start.
    	if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
    		BusRouteFragment f = BusRouteFragment.newInstance(this.params.routeType, this.params.hasWaitingTimes);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container, f, "busroutefragment");
			ft.commit();
    	}
		
        findViewById(R.id.MoreDirections).setOnClickListener(v -> showDirectionPicker());
    
    }
    
    /**
     * Opens the route alerts dialog for the current bus line; showStopWarning wires it to taps on
     * the header.
     */
    public void g() {
    	if (params != null && !TextUtils.isEmpty(params.busLine)) {
    		showRouteAlerts(params.busLine);
    	}
    }
    
    private void showRouteAlerts(String busLine) {

        // Each alert for the line is copied into a new AlertDetail whose routes hold only this
        // line and whose stop ids are empty. No dialog opens when nothing was copied or the
        // activity is finishing.
        ArrayList<AlertDetail> alertList = new ArrayList<AlertDetail>();
        if (alertDetails != null && alertDetails.routeAlerts != null) {
		    ArrayList<AlertDetail> alerts = alertDetails.routeAlerts.get(busLine);
        	
		    for (AlertDetail detail : alerts) {
		    	AlertDetail item = new AlertDetail();
		    	item.routes = new ArrayList<String>();
		    	item.stopids = new ArrayList<String>();
		    	item.routes.add(busLine);
		    	item.header = detail.header;
		    	item.description = detail.description;
		    	item.end = detail.end;
		    	item.start = detail.start;
		    	alertList.add(item);
		    }
        }
	    if (alertList.size() > 0 && !isFinishing()) {
	    	AlertsDialogFragment f = AlertsDialogFragment.newInstance(alertList);
    		f.show(getSupportFragmentManager(), "stop_alert");
	    }
	}
	
	private void showDirectionPicker() {
    	// With one destination there is no other direction to offer.
    	if (destinations.size() > 1) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    	ad.setTitle(getString(R.string.bus_direction_title));
	    	Set<String> routesSet = destinations.keySet();
	    	// The arrays are one shorter than the map because the current routeId is skipped.
	    	// Three destinations give two choices, and the tapped index picks the matching id in
	    	// directionIds.
	    	CharSequence[] directions = new CharSequence[routesSet.size() - 1];
	    	final String[] directionIds = new String[routesSet.size() - 1];
	    	int i = 0;
	    	for (String id : routesSet) {
				if (!id.equals(routeId)) {
					directions[i] = destinations.get(id);
					directionIds[i] = id;
					i++;
				}
	    	}
	    	ad.setItems(directions, (dialog, version) -> {
                dialog.dismiss();
                loadDirection(directionIds[version]);
            });
	    	AlertDialog alert = ad.create();
	    	alert.show();
	    }
    }
    
	private void startTimetableLoad() {
		// Reads the line and destination from the header text, so updateHeader must have filled
		// those views first. The destination is therefore the upper-cased name of the last stop.
		String busLine = ((TextView)findViewById(R.id.BusNumber)).getText().toString();
		if (routeId != null) {
			String destination = ((TextView)findViewById(R.id.Destination)).getText().toString();
			TimetableTask task = new TimetableTask();
			task.setActivity(this);
			setUtilsHelper(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routeId, busLine, destination);
		}
	}
	
	private boolean isMapMode() {
		return (viewMode == ViewMode.MAP);
	}

	@Override
	public void onBackPressed() {
		if (isMapMode()) {
			// Leaving the map clears the remembered stop, so opening the map again from the menu
			// passes no stop.
			stopId = null;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		AppUtils.noOp();
        adManager.destroy();
        if (arrivalsLoader != null) {
        	// Ends with the retained loader and the task helper detached, so neither keeps a
        	// reference to this destroyed activity.
        	arrivalsLoader.onStart();
        }
        if (getUtilsHelper() != null) {
            getUtilsHelper().clearActivity();
            setUtilsHelper(null);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		AppUtils.noOp();
        adManager.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		AppUtils.noOp();
		super.onResume();
        adManager.resume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // An unknown id falls to default and returns false, which leaves the item to other
        // handlers.
        MenuAction code = MenuAction.fromCode(item.getItemId());
        AppUtils.logSelectContent("BUS_ROUTES_ACTIONBAR", code.toString());
        boolean handled = true;
        switch (code) {
            case TIMETABLE:
                startTimetableLoad();
                break;
            case MAP:
                showMapFragment(stopId);
                break;
            case REFRESH:
                loadDirection(routeId);
                break;
            default:
                handled = false;
        }
        return handled;
	}
	
	/**
	 * Only the true case does anything. It moves the bus number 10 dp to the right edge with a
	 * negative margin, shows the warning icon and makes the header open the route alerts.
	 */
	public void showStopWarning(boolean show) {
		if (show) {
			TextView tv = (TextView)findViewById(R.id.BusNumber);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
			int dp = AppUtils.dpToPx(this, 10);
			lp.setMargins(lp.leftMargin, lp.topMargin, -dp, lp.bottomMargin);
			tv.setLayoutParams(lp);
			findViewById(R.id.stop_warning).setVisibility(View.VISIBLE);
            findViewById(R.id.bus_header).setOnClickListener(view -> g());
		}
	}

	/**
	 * Acts only while the list fragment is showing. A line with route alerts gets the warning
	 * icon, and the keys of stopAlerts go to the fragment to mark stops.
	 */
	private void applyAlerts(AlertDetails data) {
		if (params != null && params.busLine != null) {
			if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BusRouteFragment) {
				BusRouteFragment f = (BusRouteFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (f != null) {
					if (data.routeAlerts.containsKey(params.busLine)) {
						showStopWarning(true);
					}
					f.setFavourites(data.stopAlerts.keySet());
				}
			}
		}
	}
	
	private void updateHeader() {

		// The count is taken from params.lines, for example 12 stops gives "(12 " followed by the
		// stops string and ")".
		int stopcount = params.lines.size();
		
		TextView tv = (TextView)findViewById(R.id.BusStopCount);
		tv.setText("(" + String.valueOf(stopcount) + " " + getString(R.string.stops) + ")");
		
		tv = (TextView)findViewById(R.id.Destination);  
		if (stopcount > 0) {
			// The destination is the name of the last stop; with no stops, or a last stop with an
			// empty name, the previous text stays.
			String dest = params.lines.get(stopcount - 1).getName();
			if (!TextUtils.isEmpty(dest)) {
				tv.setText(dest.toUpperCase());
			}
		}
			
		String busNumber = this.params.busLine.toUpperCase();
		((TextView)findViewById(R.id.BusNumber)).setText(busNumber);

		View layout = findViewById(R.id.bus_header);
        TextView destLabel = (TextView) findViewById(R.id.DestinationLabel);
        TextView directionButton = (TextView) findViewById(R.id.MoreDirections);
        if (destinations.size() == 1) {
        	directionButton.setVisibility(View.GONE);
        } else {
            directionButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down_black_24dp, getTheme()), null);
        }
		// Map mode uses fixed ARGB colours so the header stays readable over the map; list mode
		// takes the theme's colours. tv is reused, first for the destination and then for the stop
		// count.
		if (viewMode == ViewMode.MAP) {
			layout.setBackgroundColor(0xa0000000);
			destLabel.setTextColor(0xffffffff);
			tv.setTextColor(0xffffee58);
			tv = (TextView)findViewById(R.id.BusStopCount);
			tv.setTextColor(0xffffffff);
			directionButton.setTextColor(0xffffffff);
			for (Drawable d : directionButton.getCompoundDrawables()) {
				if (d != null) {
                    d.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
                }
			}
		} else {
			layout.setBackgroundColor(AppUtils.resolveThemeColor(this, R.attr.header_background));
			destLabel.setTextColor(AppUtils.resolveThemeColor(this, R.attr.primary_text_black));
			tv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.titlebackgroundcolor));
			tv = (TextView)findViewById(R.id.BusStopCount);
			tv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.secondary_text_black));
			directionButton.setTextColor(AppUtils.resolveThemeColor(this, R.attr.secondary_text_black));
			for (Drawable d : directionButton.getCompoundDrawables()) {
				if (d != null) {
                    d.setColorFilter(new PorterDuffColorFilter(AppUtils.resolveThemeColor(this, R.attr.primary_text_black), PorterDuff.Mode.SRC_IN));
                }
			}
		}
	}
	
	/**
	 * Re-renders after a fragment appears: the list gets the params again, and any other fragment
	 * is treated as the map and reloaded with the current stopId.
	 */
	private void refreshContent() {
		updateHeader();
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BusRouteFragment) {
			BusRouteFragment f = (BusRouteFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            setupFragment(f);
		} else {
			showMapFragment(stopId);
		}
	}

	@Override
	public void onListShown() {
		// viewMode must be set before refreshContent because updateHeader picks its colours from
		// it, and the menu rebuild hides or shows the map item based on it.
		viewMode = ViewMode.LIST;
		getSupportActionBar().setTitle(R.string.bus_route);
		refreshContent();
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onMapShown() {
		viewMode = ViewMode.MAP;
		getSupportActionBar().setTitle(R.string.bus_route_map);
		refreshContent();
		supportInvalidateOptionsMenu();
	}

	/**
	 * A non-null stop is padded, passed for the map to show, and remembered in stopId. A null stop
	 * leaves stopId untouched. params.lines must not be empty because the destination is read from
	 * its last entry.
	 */
	private void showMapFragment(String stopId) {
    	Bundle args = new Bundle();
		if (stopId != null) {
			AppUtils.logMessage("show stop " + stopId);
			args.putString("org.calrera.show", AppUtils.padNumericCode(stopId));
			this.stopId = stopId;
		} else {
			AppUtils.noOp();
		}
    	ArrayList<LineDirection> items = params.lines;
    	args.putParcelableArrayList("org.calrera.lines", items);
    	args.putString("org.calrera.busLine", params.busLine);
    	args.putInt("org.calrera.stopCount", items.size());
    	args.putString("org.calrera.routeId", routeId);
    	args.putString("org.calrera.destination", items.get(items.size() - 1).getName().toUpperCase());
    	args.putLong("org.calrera.date", params.timestamp);
    	args.putString("org.calrera.routeType", params.routeType);
        args.putBoolean("org.calrera.hasWaitingTimes", params.hasWaitingTimes);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // An existing map fragment has its arguments replaced in place and reloads. Otherwise a
        // new one replaces the list and goes on the back stack, so back or up returns to the list.
        if (fragment instanceof BusRouteMapFragment) {
            fragment.getArguments().clear();
            fragment.getArguments().putAll(args);
            ((BusRouteMapFragment)fragment).reload();
        } else {
			BusRouteMapFragment f = BusRouteMapFragment.newInstance(args);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, f);
			ft.addToBackStack((String) null);
			ft.commit();
        }
    	
	}

	@Override
    public void showStopOnMap(String stop) {
		showMapFragment(stop);
		
	}

	@Override
	public void loadArrivals(String stop) {
		// A new loader replaces the reference on each call and gives priority to this activity's
		// bus line. It stays in arrivalsLoader until the completion broadcast clears it.
		arrivalsLoader = new ArrivalsLoader(this);
		arrivalsLoader.setPriorityLine(params.busLine);
		ArrayList<String> stops = new ArrayList<String>();
		stops.add(stop);
		arrivalsLoader.load(stops, "bus");
	}

	@Override
	public void showStopAlerts(String prefix, String stop) {
	    // Alerts are keyed by prefix, while the stop id is what the dialog shows. Each copy lists
	    // only this stop and shares its routes list with the source alert.
	    if (alertDetails != null && alertDetails.stopAlerts != null
                && alertDetails.stopAlerts.containsKey(prefix)
                && !isFinishing()) {

            ArrayList<AlertDetail> alerts = alertDetails.stopAlerts.get(prefix);
            ArrayList<AlertDetail> items = new ArrayList<AlertDetail>();
            for (AlertDetail value : alerts) {
                AlertDetail item = new AlertDetail();
                item.start = value.start;
                item.end = value.end;
                item.stopids = new ArrayList<String>();
                item.stopids.add(stop);
                item.header = value.header;
                item.description = value.description;
                item.routes = value.routes;
                items.add(item);
            }
            AlertsDialogFragment f = AlertsDialogFragment.newInstance(items);
            f.show(getSupportFragmentManager(), "stop_alert");
        }
	}

	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	AppUtils.noOp();
    	// Whatever is returned here is what getLastCustomNonConfigurationInstance yields in the
    	// next onCreate.
    	RetainedState data = new RetainedState();
    	data.loader = arrivalsLoader;
    	data.progressTask = getUtilsHelper();
		return data;
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	AppUtils.noOp();
		super.onSaveInstanceState(outState);
		outState.putString("currentRouteId", routeId);
		outState.putString("stopdId", stopId);
        outState.putSerializable("destinations", destinations);
    }

	/**
	 * Hands the params to the list fragment and counts stops with both latitude and longitude
	 * above -1. For stops at (51.5, 0.2), (-1, -1) and (51.6, 0.1), the count reaches 2 at the
	 * third stop, which sets hasMapLocations and ends the loop. hasMapLocations is never set back
	 * to false here.
	 */
	private void setupFragment(BusRouteFragment mFragment) {
    	AppUtils.noOp();
    	if (params != null) {
    		mFragment.applyParams(params);
    		
    		mFragment.showLines(params.lines, !newRoute);
    		if (newRoute && alertDetails != null) {
    			applyAlerts(alertDetails);
    		}
            // the map needs at least two stops with a known location
            int waitingTimesCount = 0;
    		for (int i = 0; i < params.lines.size(); i++) {
				if (params.lines.get(i).getLatitude() > -1 && params.lines.get(i).getLongitude() > -1) {
					waitingTimesCount++;
					if (waitingTimesCount > 1) {
						hasMapLocations = true;
						break;
					}
				}
			}
    		newRoute = false;
    	}
	}

}
