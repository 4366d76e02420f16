/*
 * Runs the app's main screen: a three-page pager with the journey planner at index 0, favourite
 * stops at 1 and nearby stops at 2, plus a navigation drawer and a search mode laid over the
 * pages. onCreate restores saved and retained state, builds every page through setupViews and
 * MainPagerAdapter, then starts InitTask, whose completion loads favourites, starts the first
 * nearby search and checks remote alerts. Background work runs as nested AsyncTask subclasses
 * registered with setUtilsHelper, carried across configuration changes in NonConfigState and
 * detached in onDestroy. Location events arrive as local broadcasts in ActionReceiver, and the
 * shared fields viewMode, sortMode and nearbyType drive updateFab, updateTitleBar and
 * updateAddressLine.
 */
package org.calrera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.calrera.activities.AddGroupActivity;
import org.calrera.activities.AlertsActivity;
import org.calrera.activities.BaseActivity;
import org.calrera.activities.EditGroupActivity;
import org.calrera.activities.JourneyAddressActivity;
import org.calrera.activities.SetTagActivity;
import org.calrera.adapters.FavouriteGroupsAdapter;
import org.calrera.adapters.FavouriteStopAdapter;
import org.calrera.adapters.RecentSearchAdapter;
import org.calrera.adapters.SearchCursorAdapter;
import org.calrera.dialogs.ConfirmDialogFragment;
import org.calrera.dialogs.DateTimePickerDialog;
import org.calrera.dialogs.WelcomeDialogFragment;
import org.calrera.favourites.FavouriteSortSheet;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractJourneyInfo;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataInitializer;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AppPrefs;
import org.calrera.utils.AppRater;
import org.calrera.utils.BadgeDrawable;
import org.calrera.utils.ProgressTask;

/**
 * Acts as the listener for the favourite sort sheet, for the confirm dialog that leads to the
 * location permission request (request code 10), and for the welcome dialog's consent callback.
 */
public class MainActivity extends BaseActivity
		implements SearchView.OnSuggestionListener,
		FavouriteSortSheet.SortListener,
		ConfirmDialogFragment.ConfirmListener, WelcomeDialogFragment.ConsentListener {

	/**
	 * Shared by every instance of the activity, so removeCallbacksAndMessages(null) in
	 * onQuickMenuSelected also drops any delayed post still queued by onCreate, such as the
	 * permission snackbar.
	 */
	private static final Handler mainHandler;

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// Handler() binds to the looper of the thread that first initializes this class; posts
		// from this handler run on that thread.
		mainHandler = new Handler();
	}

	/**
	 * Handed to each nearby adapter built by NearbyViewFactory, so every nearby list routes its
	 * item actions through the same handler bound to this activity.
	 */
	private StopActionListener stopListener = new StopActionHandler(this);

	/**
	 * Only a starting value; onCreate replaces it with loadSortMode() before the views are built,
	 * and setSortMode later changes it and may persist it.
	 */
	FavouriteStopAdapter.SortMode sortMode = FavouriteStopAdapter.SortMode.LOCATION_SORT;
	AddressPicker recentJourneysAdapter = null;
	FavouriteStopAdapter favouritesAdapter = null;
	private FavouriteGroupsAdapter groupAdapter = null;

	/**
	 * The adapter currently attached to the nearby RecyclerView; setNearbyType replaces it with
	 * the cached adapter for the newly chosen stop type.
	 */
	LineDirectionAdapter nearbyAdapter = null;
	AbstractStopInfoRetriever.StopType nearbyType = AbstractStopInfoRetriever.StopType.BUS_STOP;
	/**
	 * Filled by setupNearbyPage from the stop info retriever; its keys decide which entries the
	 * nearby type popup offers.
	 */
	private HashMap<AbstractStopInfoRetriever.StopType, String> nearbyTypes = new HashMap<>();

	private ProgressDialog progressDialog3 = null;
	/**
	 * Non-null while a nearby search is running; NearbySearchTask clears it on completion, and
	 * onRetainCustomNonConfigurationInstance hands it to the next instance unless it was
	 * cancelled.
	 */
	private NearbySearchTask nearbySearchTask = null;
	/**
	 * Saved and restored through the instance state bundle under "near_task_completed", and set to
	 * true when a nearby search finishes.
	 */
	private boolean nearTaskCompleted = false;
	private ActionReceiver actionReceiver = new ActionReceiver();
	/**
	 * Holds the arrivals loader or add-stop controller started from this screen; the ADD_STOP and
	 * SHOW_ARRIVALS_COMPLETE broadcasts reset it to null.
	 */
	BaseActivityHolder pendingTask = null;

	//views
	private MainPagerAdapter pagerAdapter = null;
	private ViewPager mainPager = null;

	//journey planner
	private DateTimePickerDialog.DateTimeSelection plannerTimeState = new DateTimePickerDialog.DateTimeSelection();
	//the planner options selected by the user, passed on to the options screen and the planner request
	private Bundle plannerOptions = new Bundle();
	/**
	 * Read by setupJourneyPlanner when the pages are built, so onCreate must restore it from the
	 * bundle before setupViews runs.
	 */
	private JourneyPlannerState savedPlannerState = null;

	//misc
	private DrawerLayout drawerLayout = null;
	AutoCompleteTextView searchBar = null;
	private RecentSearchAdapter searchResultsAdapter = null;
	/**
	 * ORDINARY shows the pager and drawer; SEARCH shows the search bar and recent-search list.
	 * setViewMode is the only place that switches the visible views to match.
	 */
	private ViewMode viewMode = ViewMode.ORDINARY;
	/**
	 * Mirrors the location broadcasts so that leaving search mode can restore the refresh
	 * indicator; it is also carried over configuration changes in NonConfigState.
	 */
	private boolean locationInProgress = false;
	private NavigationView navigationView = null;
	private Toolbar toolbar = null;
	private TextView titleView = null;
	private TextView subtitleView = null;
	private View titleContainer = null;
	private DrawerToggle drawerToggle = null;
	/**
	 * Read by onCreateOptionsMenu: the refresh item is kept only while this is true.
	 */
	private boolean refreshing = false;
	private NearbyViewFactory nearbyViewFactory = new NearbyViewFactory();
	private int selectableBackground = -1;
	/**
	 * Time stamp of the location fix used for the last automatic nearby search; -1 means none yet.
	 * refreshNearbyLocation compares new fixes against it.
	 */
	long lastNearbyTime = -1;

	private SearchCursorAdapter searchSuggestionsAdapter = null;

	/**
	 * Last accepted click time from SystemClock.elapsedRealtime, used to debounce taps on the
	 * recent search list.
	 */
	private long lastClickTime = 0;
	FloatingActionButton fab = null;
	/**
	 * Set once the user searched around a picked address rather than the device position; while
	 * set, refreshNearbyLocation stops replacing the results with location-based ones.
	 */
	boolean customNearbySearch = false;
	String customNearbyAddress = null;

	/**
	 * Built in setupFavourites but attached to the favourites list only in CUSTOM_SORT, which is
	 * the only mode where stops can be dragged or swiped.
	 */
	private ItemTouchHelper itemTouchHelper = null;
	private StopListListener stopListListener = new StopListListener();
	private GroupListener groupListener = new GroupListener();
	private EmptyRecyclerView favouritesList = null;
	/**
	 * Updated by the remote config LiveData observer; checkAlerts does nothing until it becomes
	 * true.
	 */
	private boolean remoteConfigLoaded = false;

	/**
	 * These static methods give other code in the package a way to reach private members of a
	 * given activity instance.
	 */
	static void showStopsFromMenu(MainActivity activity, NearbyMenuAction action, String id) {
		activity.onNearbyMenuSelected(action, id);
	}

	static void requestNearbyRefresh(MainActivity activity, boolean force) {
		activity.refreshNearbyLocation(force);
	}

	static void startBusLineSearch(MainActivity activity, String line) {
		activity.searchBusLine(line);
	}

	static void showLineDirections(MainActivity activity, String line, ArrayList<LineDirection> directions) {
		activity.showBusDirections(line, directions);
	}

	/**
	 * Forwards to toPlaceType, which maps planner address types back to the picker's place types.
	 */
	static JourneyAddressActivity.PlaceType placeTypeOf(DataRetriever.JourneyPlannerInput.AddressType type) {
		return toPlaceType(type);
	}

	static String getPlannerLabel(Context context, DataRetriever.JourneyPlannerInput.JourneyAddress address) {
		return labelFor(context, address);
	}

	/**
	 * A choice made in the sort sheet is applied and written to preferences, unlike the restore in
	 * onCreate, which applies without writing.
	 */
	@Override
	public void onSortSelected(FavouriteStopAdapter.SortMode mode) {
		setSortMode(mode, true);
	}

	/**
	 * Returning true tells the framework the request is handled, so the in-screen search mode is
	 * opened instead of the system search dialog.
	 */
	@Override
	public boolean onSearchRequested() {
		startSearch();
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int i) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int i) {
		return false;
	}

	static class DefaultTask extends TimetableLoadTask<MainActivity> {

		public DefaultTask() {
			super(true);
		}
	}

	/**
	 * Common base that fixes the activity type of ProgressTask to MainActivity; the flag chooses
	 * whether a progress dialog is used.
	 */
	private abstract static class BaseTask<Params, Progress, Result>
			extends ProgressTask<MainActivity, Params, Progress, Result> {

		public BaseTask(boolean showProgress) {
			super(showProgress);
		}
	}

	/**
	 * Caches one nearby adapter per stop type, so switching types and back reuses the earlier
	 * adapter with its contents instead of building a new one.
	 */
	public static final class NearbyViewFactory {
		HashMap<AbstractStopInfoRetriever.StopType, LineDirectionAdapter> viewsByType = new HashMap<>();

		/**
		 * Creates the adapter on the first request for a type and returns the cached instance
		 * afterwards. A type without a case in the switch is stored and returned as null.
		 */
		LineDirectionAdapter getOrCreate(AbstractStopInfoRetriever.StopType type, Context context, StopActionListener actionListener) {
			if (!viewsByType.containsKey(type)) {
				LineDirectionAdapter adapter = null;
				switch (type) {
					case BUS_STOP:
						adapter = new NearbyBusStopsAdapter(context, actionListener);
						break;
					case STATIONS:
						adapter = new NearbyStationsAdapter(context, actionListener);
						break;
					case ROUTE:
						adapter = new NearbyBusRoutesAdapter(context, actionListener);
						break;
				}
				viewsByType.put(type, adapter);
			}

			return viewsByType.get(type);
		}
	}

	/**
	 * Confirmation dialog for deleting a stop group; the group id travels in the fragment
	 * arguments under "group_id" so it survives fragment recreation.
	 */
	public static class RemoveGroupDialog extends DialogFragment {

		public static RemoveGroupDialog newInstance(long groupId) {
			RemoveGroupDialog f = new RemoveGroupDialog();

			Bundle args = new Bundle();
			args.putLong("group_id", groupId);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.ask_remove_group);
			builder.setPositiveButton(R.string.delete_button, (dialogInterface, i) -> {
				MainActivity activity = (MainActivity) getActivity();
				long id = getArguments().getLong("group_id");
				// The group list is reloaded only when the delete reports success; a failure is
				// only logged and the list is left as it was.
				if (ServiceLocator.getInstance().getStopListManager().deleteStopGroup(id)) {
					if (activity.groupAdapter != null) {
						activity.groupAdapter.setGroups(ServiceLocator.getInstance().getStopListManager().getStopGroups());
					}
				} else {
					AppUtils.logMessage("can't remove group " + id);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
			});
			return builder.create();
		}
	}

	/**
	 * Shows a message from the fragment arguments under "message", with link detection applied to
	 * the text and the app icon scaled to 0.7 of its size.
	 */
	public static class BootMessageDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			Drawable icon = getResources().getDrawable(R.mipmap.icon);
			SpannableString message = new SpannableString(getArguments().getString("message"));
			Linkify.addLinks(message, 3);
			builder.setMessage(message);
			builder.setTitle(getString(R.string.bootmessage_dialog_title));
			builder.setIcon(AppUtils.scaleDrawable(getActivity(), icon, 0.7F));
			builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			});
			return builder.create();
		}
	}

	private class DrawerToggle extends ActionBarDrawerToggle {

		public DrawerToggle(Activity activity, DrawerLayout layout, Toolbar toolbar, int openRes, int closeRes) {
			super(activity, layout, toolbar, openRes, closeRes);
		}

		@Override
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
		}

		@Override
		public void onDrawerOpened(View view) {
			super.onDrawerOpened(view);
		}
	}

	/**
	 * Codes of popup menu items on nearby entries; fromCode maps a code back and answers UNKNOWN
	 * for any code not listed, so callers never get null.
	 */
	enum NearbyMenuAction {
		ADD_FAVOURITES(0), ADD_GROUPS(1), SHOW_ON_MAP(2), SHOW_STREET_VIEW(3), UNKNOWN(65536);

		private static final SparseArray<NearbyMenuAction> byCode = new SparseArray<>();

		static {
			for (NearbyMenuAction e : NearbyMenuAction.values())
				byCode.put(e.code, e);
		}

		private int code;

		NearbyMenuAction(int code) {
			this.code = code;
		}

		public static NearbyMenuAction fromCode(int code) {
			NearbyMenuAction action = byCode.get(code);
			return action == null ? UNKNOWN : action;
		}
	}

	/**
	 * Snapshot of the journey planner fields (both address tags, hints and texts, time mode, time
	 * and options), written by savePlannerState and restored by setupJourneyPlanner after
	 * recreation.
	 */
	static class JourneyPlannerState implements Parcelable {

		public static final Parcelable.Creator<JourneyPlannerState> CREATOR = new JourneyPlannerStateCreator();
		public JourneyAddressActivity.Result fromAddress;
		public String fromHint;
		public String fromText;
		public JourneyAddressActivity.Result toAddress;
		public String toText;
		public String toHint;
		public boolean departure;
		public Date time;
		public Bundle options;

		public JourneyPlannerState() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Fields are written in a fixed order that the Parcel constructor reads back in exactly
		 * the same order; adding or moving a field means changing both places together.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(this.fromAddress, flags);
			dest.writeString(this.fromHint);
			dest.writeString(this.fromText);
			dest.writeParcelable(this.toAddress, flags);
			dest.writeString(this.toText);
			dest.writeString(this.toHint);
			dest.writeByte(this.departure ? (byte) 1 : (byte) 0);
			// A null time is written as -1 and turned back into null when reading, so a departure
			// of "now" stays unset after restore.
			dest.writeLong(this.time != null ? this.time.getTime() : -1);
			dest.writeBundle(this.options);
		}

		protected JourneyPlannerState(Parcel in) {
			this.fromAddress = in.readParcelable(JourneyAddressActivity.Result.class.getClassLoader());
			this.fromHint = in.readString();
			this.fromText = in.readString();
			this.toAddress = in.readParcelable(JourneyAddressActivity.Result.class.getClassLoader());
			this.toText = in.readString();
			this.toHint = in.readString();
			this.departure = in.readByte() != 0;
			long readTime = in.readLong();
			this.time = readTime == -1 ? null : new Date(readTime);
			this.options = in.readBundle();
		}
	}

	private static class BusLineTask extends BusLineLoadTask<MainActivity> {

		public BusLineTask(boolean oneLine) {
			super(oneLine);
		}
	}

	/**
	 * Carried from an instance destroyed by a configuration change to its replacement, so running
	 * tasks are reattached to the new activity instead of being restarted.
	 */
	private static class NonConfigState {
		public BaseActivityHolder pendingTask = null;
		public NearbySearchTask nearbySearchTask = null;
		public ProgressTask progressTask = null;
		public boolean drawerOpen = false;
		public boolean locationInProgress = false;
	}

	/**
	 * Navigation drawer entries; the id is used directly as the menu item id, and fromId maps an
	 * item id back, answering UNKNOWN for ids that are not listed.
	 */
	enum QuickMenuItem {
		QUICKMENU_ADD(0, R.string.fav_quickmenu_add, R.drawable.ic_favorite_black),
		QUICKMENU_SEARCH(1, R.string.search_stop_bus, R.drawable.ic_favorite_black),
		QUICKMENU_FAVOURITE(2, R.string.favourites, R.drawable.ic_favorite_black),
		QUICKMENU_NEARBY(3, R.string.nearby, R.drawable.ic_near_me_black),
		QUICKMENU_JOURNEY(4, R.string.route_planner, R.drawable.ic_journey_black),
		QUICKMENU_TICKETS(5, R.string.fav_quickmenu_tickets, R.drawable.ic_receipt_black),
		QUICKMENU_NIGHTMODE(6, R.string.fav_quickmenu_nightmode_on, R.drawable.ic_invert_colors_black_24dp),
		QUICKMENU_SETTINGS(7, R.string.menu_settings, R.drawable.ic_settings_black),
		QUICKMENU_FAQ(8, R.string.menu_info, R.drawable.ic_info_black),
		QUICKMENU_SHARE(9, R.string.share_action, R.drawable.ic_share_black),
		QUICKMENU_RATE(10, R.string.rate_us, R.drawable.google_play),
		QUICKMENU_MORE_APPS(11, R.string.follow_me, R.drawable.ic_apps_black),
		QUICKMENU_EMAIL_PROBUS(12, R.string.email_probus, R.drawable.ic_feedback_black),
		QUICKMENU_NEW_VERSION(13, R.string.update_available, R.drawable.ic_system_update_black_24dp),
		UNKNOWN(65536, -1, -1);

		private static final SparseArray<QuickMenuItem> byId = new SparseArray<>();

		static {
			for (QuickMenuItem e : QuickMenuItem.values())
				byId.put(e.id, e);
		}

		private int id = -1, iconRes = -1, titleRes = -1;

		QuickMenuItem(int id, int titleRes, int iconRes) {
			this.id = id;
			this.titleRes = titleRes;
			this.iconRes = iconRes;
		}

		public static QuickMenuItem fromId(int id) {
			QuickMenuItem action = byId.get(id);
			return action == null ? UNKNOWN : action;
		}

		public int getId() {
			return id;
		}

		public int getTitleRes() {
			return titleRes;
		}

		public int getIconRes() {
			return iconRes;
		}
	}

	/**
	 * Loads a bus line's directions on the pool executor and reports them to the listener passed
	 * in, either the direction picker or the address search result.
	 */
	private static class LineSearchTask extends PageLoadTask<MainActivity> {
		public LineSearchTask(LineDirectionsListener listener) {
			super(true, listener);
			AppUtils.noOp();
		}
	}

	/**
	 * Runs the data initializer once in the background when it reports that initialization is
	 * needed, then finishes the startup work on the main thread.
	 */
	private static class InitTask extends BaseTask<Void, Void, Void> {
		private DataInitializer initializer = null;
		/**
		 * Stays true when onPreExecute finds nothing to initialize, which makes doInBackground and
		 * showProgressDialog do nothing.
		 */
		private boolean initialized = true;
		private boolean completed = false;

		public InitTask() {
			super(true);
			AppUtils.noOp();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			AppUtils.noOp();
			if (!initialized) {
				initializer.initialize();
			}
			return null;
		}

		@Override
		public void showProgressDialog() {
			if (!initialized) {
				AppUtils.noOp();
				getActivity().setProgressDialog(ProgressDialog.show(getActivity(), "",
						getActivity().getString(R.string.initialization_progress), true));
				getActivity().getProgressDialog().setOnKeyListener((dialogInterface, keyCode, event) -> false);
			}
		}

		public boolean isCompleted() {
			return completed;
		}

		@Override
		protected void onPreExecute() {
			// The initializer is fetched on the main thread before the background step;
			// super.onPreExecute runs only when initialization is needed.
			AppUtils.noOp();
			initializer = ServiceLocator.getInstance(getActivity()).getDataInitializer();
			if (initializer.needsInitialization()) {
				initialized = false;
				super.onPreExecute();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing the utils helper here lets onCreate start a fresh InitTask next time, and
			// onResume treats the task as still running until completed turns true.
			AppUtils.noOp();
			completed = false;
			super.onPostExecute(result);
			if (getActivity() != null) {
				getActivity().setUtilsHelper(null);
				// The welcome dialog takes priority on the first launch; the what's-new dialog is
				// shown only when no welcome dialog was shown.
				if (!getActivity().showWelcomeDialog()) {
					getActivity().showWhatsNew();
				}
				getActivity().checkAlerts(false);
				// Favourites are reloaded only after initialization, because ActionReceiver skips
				// the reload while an InitTask is the current helper.
				getActivity().favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(), true, getActivity().sortMode);
				MainActivity.requestNearbyRefresh(getActivity(), false);
				// The alerts LiveData observer only logs whether alerts loaded; it is tied to the
				// activity's lifecycle.
				DataRetriever.DataRetrieverViewModel model = ViewModelProviders.of(getActivity()).get(DataRetriever.DataRetrieverViewModel.class);
				model.setRetriever(ServiceLocator.getInstance().getDataRetriever());
				model.getAlerts().observe(getActivity(), details -> {
					if (details != null && details.alerts != null) {
						AppUtils.logMessage("alerts: loaded successfully " + details.alerts.size());
					} else {
						AppUtils.logMessage("alerts: failed to load");
					}
				});
			}
			completed = true;
		}
	}

	/**
	 * Sends the planner input built by the search button to the data retriever in the background
	 * and turns the reply into a result screen, an address choice dialog or an error toast.
	 */
	private static class JourneyPlanTask extends BaseTask<DataRetriever.JourneyPlannerInput, Void, JourneyPlanTask.PlanResult> {
		private final DataRetriever retriever = ServiceLocator.getInstance().getDataRetriever();
		private DataRetriever.JourneyPlannerInput input = null;

		public JourneyPlanTask() {
			super(true);
			AppUtils.noOp();
		}

		@Override
		protected PlanResult doInBackground(DataRetriever.JourneyPlannerInput... inputs) {
			AppUtils.noOp();
			// A RetrieverException is kept in the result instead of being thrown, so onPostExecute
			// can pick a message by its error type.
			PlanResult result = new PlanResult();
			try {
				input = inputs[0];
				result.info = retriever.planJourney(input, AppUtils.currentLanguage(getActivity()));
			} catch (RetrieverException e) {
				result.error = e;
				AppUtils.reportError(e);
			}
			return result;
		}

		/**
		 * Nothing is shown if the activity is gone or the task was cancelled; super.onPostExecute
		 * still runs last in every case.
		 */
		@Override
		protected void onPostExecute(PlanResult result) {
			AppUtils.noOp();
			if (getActivity() != null) {
				getActivity().setUtilsHelper(null);
				if (!isCancelled()) {
					RetrieverException error = result.error;
					if (error == null) {
						AbstractJourneyInfo info = result.info;
						// Exactly one origin and one destination means the request was
						// unambiguous, so the results screen opens with both the info and the
						// original input.
						if (info.originAddresses.size() == 1 && info.destinationAddresses.size() == 1) {
							Intent intent = new Intent(getActivity(), JourneyResultActivity.class);
							intent.putExtra("org.calrera.journey_info", result.info);
							intent.putExtra("org.calrera.journey_input", input);
							try {
								getActivity().startActivity(intent);
							} catch (Exception e) {
								AppUtils.reportError(e);
							}
							// After the results screen starts, typed addresses are saved as recent
							// points and the journey is added to the recent journeys list shown on
							// the planner page.
							getActivity().planFromEnteredAddresses();
							RecentJourneys recentJourneys = ServiceLocator.getInstance().getRecentJourneys();
							recentJourneys.add(new RecentJourneys.Entry(input.from, input.to));
							getActivity().recentJourneysAdapter.setEntries(recentJourneys.getEntries());
						} else {
							// Each ambiguous end gets its own choice dialog, so two dialogs can
							// open at once. The not-found toasts are used only when no choice was
							// needed.
							boolean choiceShown = false;
							if (info.originAddresses.size() > 1) {
								showAddressChoice(true, info);
								choiceShown = true;
							}
							if (info.destinationAddresses.size() > 1) {
								showAddressChoice(false, info);
								choiceShown = true;
							}
							if (!choiceShown) {
								if (info.originNotFound) {
									Toast.makeText(ServiceLocator.getInstance().getApplicationContext(),
											R.string.journey_address_origin_not_found, Toast.LENGTH_LONG).show();
								} else if (info.destinationNotFound) {
									Toast.makeText(ServiceLocator.getInstance().getApplicationContext(),
											R.string.journey_address_destination_not_found, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Error types not listed here fall back to the generic page error message.
						int message = R.string.page_error;
						switch (error.getErrorType()) {
							case UNREACHABLE_OR_TIMEOUT:
								message = R.string.network_unreachable;
								break;
							case NO_RESULT:
								message = R.string.no_journey_result_found;
								break;
						}
						Toast.makeText(ServiceLocator.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			}
			super.onPostExecute(result);
		}

		/**
		 * Lists the candidate names; picking one writes the name into the matching planner field
		 * and stores a Result tag that the search button reads on the next search.
		 */
		private void showAddressChoice(boolean isOrigin, AbstractJourneyInfo info) {
			ArrayList<AbstractJourneyInfo.AddressDetails> details = isOrigin ? info.originAddresses : info.destinationAddresses;
			CharSequence[] items = new CharSequence[details.size()];
			for (int i = 0; i < details.size(); i++) {
				items[i] = details.get(i).name;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.dialog_warning_icon);
			builder.setTitle(getActivity().getString(isOrigin ? R.string.route_planner_choose_origin : R.string.route_planner_choose_dest));
			// The candidate type decides the tag: "STOP_POINT" becomes a STATION whose coords hold
			// its icsCode, "POST_CODE" stays an ADDRESS with empty coords, and "ADDRESS" with a
			// non-zero latitude becomes COORDS, for example "51.5,-0.12".
			builder.setItems(items, (dialogInterface, which) -> {
				TextView tw = (TextView) getActivity().getJourneyPlannerView()
						.findViewById(isOrigin ? R.id.start_point_street : R.id.end_point_street);
				tw.setText(items[which]);
				JourneyAddressActivity.Result result = new JourneyAddressActivity.Result(JourneyAddressActivity.PlaceType.ADDRESS);
				result.address = items[which].toString();
				String coords = "";
				AbstractJourneyInfo.AddressDetails selected = details.get(which);
				if (selected.type.compareTo("STOP_POINT") == 0) {
					result.resultType = JourneyAddressActivity.PlaceType.STATION;
					coords = selected.icsCode;
				}
				if (selected.type.compareTo("POST_CODE") == 0) {
					result.resultType = JourneyAddressActivity.PlaceType.ADDRESS;
				}
				if (selected.type.compareTo("ADDRESS") == 0 && selected.latitude != 0.0) {
					coords = Double.toString(selected.latitude) + "," + Double.toString(selected.longitude);
					result.resultType = JourneyAddressActivity.PlaceType.COORDS;
				}
				result.coords = coords;
				tw.setTag(R.id.address_tag_address, result);
			});
			builder.create().show();
		}

		class PlanResult {
			RetrieverException error = null;
			AbstractJourneyInfo info = null;
		}
	}

	/**
	 * Waits for the current address, asks the retriever for nearby ticket offices, and opens a map
	 * activity with the offices it found.
	 */
	private static class TicketsOfficeTask extends BaseTask<Void, Void, TicketsOfficeTask.LocationResult> {
		private ArrayList<Address> addresses = new ArrayList<>();

		public TicketsOfficeTask() {
			super(true);
		}

		@Override
		protected LocationResult doInBackground(Void... voids) {
			AppUtils.noOp();
			LocationResult res = new LocationResult();
			//wait for the current address, polling every 300 ms
			int timeout = 0;
			Address address = null;

			// Polls at most 90 times with a 300 ms sleep, about 27 seconds in all, and stops early
			// on cancellation or once an address is known.
			while (timeout++ < 90 && !isCancelled()) {
				address = ServiceLocator.getInstance().getLocationHelper().getAddress();
				if (address != null) {
					break;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException ignored) {
				}
			}

			// Using up all 90 polls leaves timeout above 90, which takes the else branch and marks
			// the result as waiting for a location.
			if (timeout < 90) {
				AppUtils.logMessage("got location");
				if (!isCancelled()) {
					DataRetriever retriever = ServiceLocator.getInstance().getDataRetriever();
					try {
						ArrayList<Address> stations = retriever.findNearbyOysterShops(address);
						if (stations != null && stations.size() > 0) {
							AppUtils.logMessage("got some address datas");
							try {
								// The geocoder uses the locale of the first returned office.
								Geocoder gcd = new Geocoder(ServiceLocator.getInstance().getApplicationContext(), stations.get(0).getLocale());
								for (Address addr : stations) {
									if (isCancelled()) break;
									List<Address> clFix;
									try {
										addresses.add(addr);
									} catch (IllegalStateException e) {
										clFix = gcd.getFromLocationName(addr.getAddressLine(0) + ","
												+ addr.getLocality(), 1);
										if (clFix != null && clFix.size() > 0) {
											double ale = clFix.get(0).getLatitude();
											double ane = clFix.get(0).getLongitude();

											if (addr.getLocality().equalsIgnoreCase(clFix.get(0).getLocality())) {
												addr.setLongitude(ane);
												addr.setLatitude(ale);
												addresses.add(addr);
											}
										}
									}
								}
							} catch (Exception e) {
								// A failure while building the office list is reported and flagged
								// with hasLocation, so the user sees the wait-for-location
								// message.
								AppUtils.reportError(e);
								res.hasLocation = true;
							}
						} else {
							AppUtils.logMessage("no ticket office found");
						}
					} catch (RetrieverException ex) {
						AppUtils.reportError(ex);
						res.hasError = true;
					}
				}
			} else {
				res.hasLocation = true;
			}

			return res;
		}

		@Override
		protected void onPostExecute(LocationResult locationResult) {
			AppUtils.noOp();

			super.onPostExecute(locationResult);

			if (getActivity() != null) {
				getActivity().setUtilsHelper(null);

				if (!isCancelled()) {
					AppUtils.logMessage("result location: " + locationResult.hasLocation + " error: " + locationResult.hasError);
					if (locationResult.hasLocation) {
						Toast.makeText(getActivity(), R.string.wait_for_location, Toast.LENGTH_LONG).show();
					} else if (locationResult.hasError) {
						Toast.makeText(getActivity(), R.string.network_unreachable, Toast.LENGTH_LONG).show();
					} else if (addresses.size() > 0) {
						Intent i = new Intent(getActivity(), TicketsOfficeMapActivity.class);
						i.putParcelableArrayListExtra("org.calrera.addressList", addresses);

						try {
							getActivity().startActivity(i);
						} catch (Exception e) {
							AppUtils.reportError(e);
						}
					} else {
						Toast.makeText(getActivity(), R.string.no_tickets_office, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		/**
		 * hasLocation is set when no address arrived in time or the office list could not be
		 * built; hasError is set when the retriever call failed.
		 */
		class LocationResult {
			boolean hasLocation = false;
			boolean hasError = false;
		}
	}

	/**
	 * Searches around a point in two stages, the stops near it and then the lines serving them,
	 * publishing each stage so the nearby list fills in before the second one finishes.
	 */
	private static class NearbySearchTask extends BaseTask<LatLng, AbstractStopInfoRetriever.NearbySearchResult, AbstractStopInfoRetriever.NearbySearchResult> {

		private int progressCount = 0;

		public NearbySearchTask() {
			super(false);
			AppUtils.noOp();
		}

		@Override
		protected AbstractStopInfoRetriever.NearbySearchResult doInBackground(LatLng... params) {
			AppUtils.noOp();
			AbstractStopInfoRetriever.NearbySearchResult res = null;
			try {
				if (getActivity() != null && params[0] != null) {
					AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
					// The first stage searches around the given point with 600 as its second
					// argument; its line directions feed the second stage.
					res = stopInfoRetriever.searchNearby(params[0], 600);
					publishProgress(res);
					res = stopInfoRetriever.searchByLines(res.lineDirections);
					publishProgress(res);
					// The retriever is closed only on the success path; any exception is reported
					// and the task returns whatever result it had so far.
					stopInfoRetriever.close();
				}
			} catch (Exception e) {
				AppUtils.reportError(e);
			}

			return res;
		}

		@Override
		public void onProgressUpdate(AbstractStopInfoRetriever.NearbySearchResult... res) {
			AppUtils.noOp();
			if (getActivity() != null && !isCancelled() && res[0] != null) {
				switch (progressCount) {
					case 0:
						getActivity().nearbyAdapter.applyLineDirections(res[0]);
						break;
					case 1:
						getActivity().nearbyAdapter.applyRoutes(res[0]);
						break;
				}
			}

			progressCount++;
		}

		@Override
		protected void onPostExecute(AbstractStopInfoRetriever.NearbySearchResult nearbySearchResult) {
			AppUtils.noOp();
			super.onPostExecute(nearbySearchResult);
			if (getActivity() != null) {
				getActivity().nearTaskCompleted = true;
				getActivity().nearbySearchTask = null;
				getActivity().setNearbyProgress(false);
			}
		}
	}

	/**
	 * Tapping the toolbar title on the nearby page opens a popup listing the available stop types;
	 * elsewhere, or while the drawer is open, the tap is ignored.
	 */
	private class NearbyTypeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (!drawerLayout.isDrawerOpen(navigationView) && mainPager.getCurrentItem() == 2) {
				PopupMenu popup = new PopupMenu(MainActivity.this, view);
				// The item id and order are fixed per type (0 bus stops, 1 routes, 2 stations), so
				// the popup order does not depend on the HashMap's iteration order.
				for (AbstractStopInfoRetriever.StopType type : nearbyTypes.keySet()) {
					switch (type) {
						case BUS_STOP:
							popup.getMenu().add(0, 0, 0, getString(R.string.nearby_bus_stops));
							break;
						case STATIONS:
							popup.getMenu().add(0, 2, 2, getString(R.string.nearby_stations));
							break;
						case ROUTE:
							popup.getMenu().add(0, 1, 1, getString(R.string.nearby_routes));
							break;
					}
				}
				// Maps the chosen item id back to a stop type, swaps the nearby adapter and
				// refreshes the subtitle.
				popup.setOnMenuItemClickListener(menuItem -> {
					try {
						switch (menuItem.getItemId()) {
							case 0:
								setNearbyType(AbstractStopInfoRetriever.StopType.BUS_STOP);
								break;
							case 1:
								setNearbyType(AbstractStopInfoRetriever.StopType.ROUTE);
								break;
							case 2:
								setNearbyType(AbstractStopInfoRetriever.StopType.STATIONS);
								break;
						}
						updateTitleBar();

					} catch (Exception e) {
						AppUtils.reportError(e);
					}
					return true;
				});
				popup.show();
			}
		}
	}

	/**
	 * Registered twice in onCreate: with the local broadcast manager for the app's own token, and
	 * with the system for location mode changes. onDestroy unregisters both.
	 */
	private class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppUtils.logMessage(intent.getAction());

			// The broadcast code is an ordinal read from the "BROADCAST_CODE" extra; any exception
			// while handling it, such as a missing extra, is swallowed.
			if (intent.getAction().compareTo(BroadcastHelper.broadcastToken) == 0) {
				try {
					BroadcastHelper.BroadcastType b = BroadcastHelper.BroadcastType.fromOrdinal(intent.getExtras().getInt("BROADCAST_CODE"));
					AppUtils.logMessage("code = " + b);
					switch (b) {

						// A stop was added elsewhere, so favourites are reloaded and the pending
						// add-stop controller is released.
						case ADD_STOP:
							if (favouritesAdapter != null) {
								favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(), true, sortMode);
							}
							pendingTask = null;
							break;
						case SHOW_ARRIVALS_COMPLETE:
							pendingTask = null;
							break;
						case CURRENT_LOCATION_STARTED:
							// The refresh indicator and nearby progress are shown only in ordinary
							// mode; in search mode only the flag is recorded, and leaving search
							// mode restores the indicator from it.
							locationInProgress = true;
							if (viewMode == ViewMode.ORDINARY) {
								setRefreshing(true);
								setNearbyProgress(true);
							}
							break;
						case CURRENT_LOCATION_COMPLETE:
							// Favourites are re-sorted and the nearby search is forced, unless
							// InitTask is still the current helper; in that case InitTask's own
							// completion performs both.
							locationInProgress = false;
							setRefreshing(false);
							boolean initRunning = getUtilsHelper() != null && getUtilsHelper() instanceof InitTask;
							if (favouritesAdapter != null && !initRunning) {
								if (ServiceLocator.getInstance().getLocationHelper().hasLocation()) {
									favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(),
											true,
											sortMode);
								}
								MainActivity.requestNearbyRefresh(MainActivity.this, true);
							}
							break;
						case CURRENT_LOCATION_RESOLVED:
							// A resolved street address only changes the address line above the
							// lists.
							updateAddressLine();
							break;
						case CURRENT_LOCATION_STOPPED:
							// Location updates ended without a fix, so the spinner stops and the
							// empty nearby message is rebuilt for the current permission and
							// location state.
							locationInProgress = false;
							setRefreshing(false);
							updateEmptyNearbyMessage();
							break;
					}
				} catch (Exception e) {
					//ignore
				}
			} else if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
				// A change in the system location mode restarts updates only when the helper
				// reports location as available again.
				LocationHelper locationHelper = ServiceLocator.getInstance().getLocationHelper();
				if (locationHelper != null && locationHelper.isLocationAvailable()) {
					locationHelper.requestLocationUpdates();
				}
			}
		}
	}

	/**
	 * Order matters: saved fields are restored before setupViews because page setup reads
	 * savedPlannerState, nearbyType and the custom nearby search fields; setSortMode must follow
	 * setupViews because it uses the favourites list and touch helper built there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.noOp();
		super.onCreate(savedInstanceState);
		// Non-null only when this instance replaces one destroyed by a configuration change; it
		// carries the tasks that were still running.
		NonConfigState nonConfigState = (NonConfigState) getLastCustomNonConfigurationInstance();
		if (savedInstanceState != null) {
			//restore instance variables
			savedPlannerState = savedInstanceState.getParcelable("jplanner_state");
			nearbyType = (AbstractStopInfoRetriever.StopType) savedInstanceState.getSerializable("nearby_type");
			viewMode = savedInstanceState.getBoolean("search_mode") ? ViewMode.SEARCH : ViewMode.ORDINARY;
			lastNearbyTime = savedInstanceState.getLong("last_nearby_time");
			nearTaskCompleted = savedInstanceState.getBoolean("near_task_completed");
			customNearbySearch = savedInstanceState.getBoolean("custom_nearby_search");
			customNearbyAddress = savedInstanceState.getString("custom_nearby_address");
		}

		sortMode = loadSortMode();

		setupViews(savedInstanceState);
		setSortMode(sortMode, false);

		if (savedInstanceState != null) {
			// The nearby results are put back from the bundle so the list does not stay empty
			// until a new search completes.
			nearbyAdapter.setSearchResult((AbstractStopInfoRetriever.NearbySearchResult) savedInstanceState.getParcelable("nearby_stations"));
			nearbyAdapter.notifyDataSetChanged();
			if (viewMode == ViewMode.SEARCH) {
				loadSearchSuggestions();
			}
		}

		//restore tasks
		if (nonConfigState != null) {
			if (nonConfigState.progressTask != null) {
				// A retained progress task is pointed at the new activity and its dialog is shown
				// again, since the old dialog belonged to the destroyed window.
				setUtilsHelper(nonConfigState.progressTask);
				getUtilsHelper().setActivity(this);
				getUtilsHelper().showProgressDialog();
			}
			if (nonConfigState.pendingTask != null) {
				this.pendingTask = nonConfigState.pendingTask;
				pendingTask.setActivity(this);
				pendingTask.onStop();
			}
			if (nonConfigState.nearbySearchTask != null) {
				nearbySearchTask = nonConfigState.nearbySearchTask;
				nearbySearchTask.setActivity(this);
			}
			locationInProgress = nonConfigState.locationInProgress;
		}

		recordInstalledVersion();

		// Each load of remote config rechecks alerts; the observer follows this activity's
		// lifecycle.
		ServiceLocator.getInstance(this).getRemoteConfigLiveData().observe(this, remoteConfigLoaded -> {
			this.remoteConfigLoaded = remoteConfigLoaded;
			checkAlerts(false);
		});

		// InitTask starts only when no retained task was restored, so a rotation during
		// initialization does not start it a second time.
		if (getUtilsHelper() == null) {
			InitTask task = new InitTask();
			task.setActivity(this);
			setUtilsHelper(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastHelper.broadcastToken);
		LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

		IntentFilter locFilter = new IntentFilter();
		// MODE_CHANGED_ACTION exists from API 19; on older versions the system receiver is
		// registered with an empty filter.
		if (Build.VERSION.SDK_INT >= 19) {
			locFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
		}
		registerReceiver(actionReceiver, locFilter);

		int stopCount = ServiceLocator.getInstance(this).getStopListManager().getStopCount();

		// The snackbar is considered only when location sort is active, there are favourites to
		// sort and the permission is missing but was denied before.
		if (!AppUtils.hasLocationPermission(this) && stopCount > 0 && sortMode == FavouriteStopAdapter.SortMode.LOCATION_SORT) {
			if (AppPrefs.isLocationPermissionDenied(this)) {
				// offerSettings only changes the action label; both labels run the same permission
				// request with code 10.
				final boolean offerSettings = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

				// Posted 200 ms later, presumably so the snackbar has its anchor view laid out.
				mainHandler.postDelayed(() -> {
					showPermissionSnackbar(offerSettings);
				}, 200);
			}
		}

		Bundle favouriteCount = new Bundle();
		favouriteCount.putString("value", stopCount > 0 ? "yes" : "no");
		ServiceLocator.getInstance(this).getAnalytics().logEvent("Favourite_count", favouriteCount);

		// The update check is posted so it runs after onCreate returns.
		mainHandler.post(MainActivity.this::checkAppUpdate);
	}

	/**
	 * Search mode leaves the menu empty. In ordinary mode the refresh item shows a progress action
	 * view only while refreshing, and the news and sort items are kept only on the favourites
	 * page.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();

		if (viewMode == ViewMode.ORDINARY) {
			getMenuInflater().inflate(R.menu.main_menu, menu);
			MenuItem mi = menu.findItem(R.id.menu_refresh);
			if (!refreshing) {
				menu.removeItem(R.id.menu_refresh);
			} else {
				MenuItemCompat.setActionView(mi, R.layout.refresh);
			}

			switch (mainPager.getCurrentItem()) {
				case 0:
					menu.removeItem(R.id.menu_news);
					menu.removeItem(R.id.menu_settings);
					break;
				case 1:
					//sorting
					break;
				case 2:
					menu.removeItem(R.id.menu_news);
					menu.removeItem(R.id.menu_settings);
					break;
			}
		}

		return true;
	}

	@Override
	public void onDestroy() {
		try {

			AppUtils.noOp();
			if (nearbySearchTask != null) {
				nearbySearchTask.clearActivity();
			}
			if (pendingTask != null) {
				pendingTask.onStart();
			}

			LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
			unregisterReceiver(actionReceiver);
			if (getUtilsHelper() != null) {
				getUtilsHelper().dismissProgressDialog();
				getUtilsHelper().clearActivity();
			}

			dismissDialog(progressDialog3);

		} catch (Exception e) {
			AppUtils.reportError(e);
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (viewMode == ViewMode.ORDINARY) {
					toggleDrawer();
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				// Back first leaves search mode, then closes an open drawer; only otherwise does
				// it reach the default handling, and only then is a launch counted for the rating
				// prompt.
				if (viewMode == ViewMode.SEARCH) {
					setViewMode(ViewMode.ORDINARY);
					return true;
				}
				boolean res;
				if (drawerLayout.isDrawerOpen(navigationView)) {
					drawerLayout.closeDrawer(navigationView);
					res = true;
				} else {
					res = super.onKeyDown(keyCode, event);
					new AppRater(this).countLaunch();
				}
				return res;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		String action = null;
		switch (item.getItemId()) {
			// The settings item opens the favourite sort sheet rather than the settings screen.
			case R.id.menu_settings:
				showFavouriteSortSheet();
				action = "SORT";
				break;
			case R.id.menu_search:
				action = "SEARCH";
				startSearch();
				break;
			case R.id.menu_news:
				if (ServiceLocator.getInstance().getFeatureFlags().isNewsEnabled()) {
					openNews();
				}
				action = "NEWS";
				break;
		}
		if (action != null) {
			AppUtils.logSelectContent("ACTIONBAR", action);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 10
				&& (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			//denied
			AppPrefs.setLocationPermissionDenied(this);
			AppUtils.logMessage("location permission denied");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.noOp();

		boolean hasFix = false;
		final boolean hasPermission = AppUtils.hasLocationPermission(this);
		if (hasPermission) {
			setRefreshing(false);
			hideAddressLine();

			LocationHelper locationHelper = ServiceLocator.getInstance().getLocationHelper();
			Location location = locationHelper.getLocation();
			boolean locationAvailable = locationHelper.isLocationAvailable();
			AppUtils.logMessage("start location retrieval");

			boolean started = false;
			if (locationAvailable) {
				locationHelper.requestLocationUpdates();
				started = true;
			} else if (location == null) {
				setRefreshing(false);
				updateEmptyNearbyMessage();
			}

			updateAddressLine();

			// The application resume flag is consumed here to clear a stale in-progress state when
			// a fix already exists and no new updates were started.
			if (location != null && !started && locationHelper.hasLocation()) {
				AppUtils.logMessage("we have a location fix");
				boolean resume = ((ProbusApp) getApplication()).takeResumeFlag();
				if (resume)
					locationInProgress = false;
			}

			if (!locationAvailable) {
				setRefreshing(false);
			}

			hasFix = locationHelper.hasLocation();
		}

		if (sortMode == FavouriteStopAdapter.SortMode.GROUP_SORT) {
			groupAdapter.setGroups(ServiceLocator.getInstance().getStopListManager().getStopGroups());
		} else {
			// Favourites are location sorted only when there is a fix and InitTask is not still
			// running; otherwise the stops are passed with false.
			boolean initRunning = getUtilsHelper() != null && getUtilsHelper() instanceof InitTask && !((InitTask) getUtilsHelper()).isCompleted();
			favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(), hasFix && !initRunning, sortMode);
		}
		recentJourneysAdapter.setEntries(ServiceLocator.getInstance().getRecentJourneys().getEntries());

		updateDrawerSelection();
		updateTitleBar();

		// Search mode is dropped on resume only when the application resume flag is set; otherwise
		// the current mode is reapplied so the views match it.
		if (((ProbusApp) getApplication()).takeResumeFlag() && viewMode == ViewMode.SEARCH) {
			setViewMode(ViewMode.ORDINARY);
		} else {
			setViewMode(viewMode);
		}

		((ProbusApp) getApplication()).setResumeFlag(false);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		AppUtils.noOp();
		NonConfigState nonConfigState = new NonConfigState();
		if (nearbySearchTask != null && !nearbySearchTask.isCancelled()) {
			nonConfigState.nearbySearchTask = nearbySearchTask;
		}
		nonConfigState.pendingTask = pendingTask;
		nonConfigState.progressTask = getUtilsHelper();
		nonConfigState.drawerOpen = drawerLayout.isDrawerOpen(navigationView);
		nonConfigState.locationInProgress = locationInProgress;

		return nonConfigState;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		AppUtils.noOp();
		super.onSaveInstanceState(savedInstanceState);

		//planner state
		JourneyPlannerState state = new JourneyPlannerState();
		savePlannerState(state);

		savedInstanceState.putParcelable("jplanner_state", state);
		savedInstanceState.putSerializable("nearby_type", nearbyType);

		savedInstanceState.putBoolean("search_mode", viewMode == ViewMode.SEARCH);
		savedInstanceState.putLong("last_nearby_time", lastNearbyTime);
		savedInstanceState.putParcelable("nearby_stations", nearbyAdapter.getSearchResult());
		savedInstanceState.putBoolean("near_task_completed", nearTaskCompleted);
		savedInstanceState.putBoolean("custom_nearby_search", customNearbySearch);
		savedInstanceState.putString("custom_nearby_address", customNearbyAddress);
		savedInstanceState.putBoolean("search_has_focus", searchBar.hasFocus());
	}

	@Override
	public void onStop() {
		super.onStop();
		AppUtils.noOp();

		//stop location updates
		ServiceLocator.getInstance().getLocationHelper().stopLocationUpdates();
	}

	@Override
	public void onConfirm(int which, boolean b) {
		if (b) {
			AppUtils.requestLocationPermission(this, 10);
		}
	}

	@Override
	public void onConsent(boolean showRelevantAds) {
		SharedPreferences.Editor editor = getSharedPreferences("welcome_screen", 0).edit();
		editor.putBoolean("first_boot", false);
		editor.putBoolean("showRelevantAds", showRelevantAds);
		try {
			editor.putInt("version", getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		editor.apply();
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
		}
		SharedPreferences.Editor defaultEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		defaultEditor.putBoolean("hasGAEnabled", true);
		defaultEditor.apply();
	}

	/**
	 * Codes of favourite popup menu items; StopListListener adds items using ordinal(), which
	 * works because each code here equals its ordinal from 0 to 4.
	 */
	enum FavouriteMenuAction {
		MENU_SET_POS(0), MENU_ADD_REMARK(1), MENU_SHOW_POS(2), MENU_REMOVE(3), MENU_SET_TAG(4), UNKNOWN(65536);

		private static final SparseArray<FavouriteMenuAction> byCode = new SparseArray<>();

		static {
			for (FavouriteMenuAction e : FavouriteMenuAction.values())
				byCode.put(e.code, e);
		}

		private int code;

		FavouriteMenuAction(int code) {
			this.code = code;
		}

		public static FavouriteMenuAction fromCode(int code) {
			FavouriteMenuAction action = byCode.get(code);
			return action == null ? UNKNOWN : action;
		}
	}

	private void toggleDrawer() {
		// The drawer selection is synced before opening so the checked item matches the current
		// page.
		if (drawerLayout.isDrawerOpen(navigationView)) {
			drawerLayout.closeDrawer(navigationView);
		} else {
			updateDrawerSelection();
			drawerLayout.openDrawer(navigationView);
		}
	}

	private void openFaq() {
		Intent intent = new Intent(this, FaqActivity.class);
		try {
			startActivity(intent);
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	private void openJourneyOptions() {
		try {
			Intent intent = new Intent(this, JourneyOptionsActivity.class);
			intent.putExtra("org.calrera.out", this.plannerOptions);
			// Request code 2 returns edited options in the "org.calrera.out" extra, handled in
			// onActivityResult.
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	private void showLocationWait() {
		Toast.makeText(getApplicationContext(), R.string.wait_for_location, Toast.LENGTH_LONG).show();
	}

	/**
	 * Offers to open the system location settings when location is unavailable; cancel only closes
	 * the dialog.
	 */
	private void showLocationDisabledDialog() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.warning);
		alertDialog.setCancelable(true);
		alertDialog.setMessage(R.string.enable_network);
		alertDialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			try {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			} catch (Exception e) {
				AppUtils.reportError(e);
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
		});

		alertDialog.create().show();
	}

	private void openNearbyMap() {
		// An empty id means no particular stop is highlighted on the map.
		openNearbyMapFor("");
	}

	private void openNews() {
		try {
			Intent intent = new Intent(this, NewsOrStatusActivity.class);
			intent.putExtra(AlertsActivity.EXTRA_TITLE, getString(R.string.news_and_info));
			intent.putExtra(AlertsActivity.EXTRA_JUST_BUSES, false);
			startActivity(intent);
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	private void startSearch() {
		// Suggestions are loaded before switching modes so the list is filled when it becomes
		// visible.
		loadSearchSuggestions();
		setViewMode(ViewMode.SEARCH);
	}

	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		try {
			startActivity(intent);
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	/**
	 * Needs location available, the permission granted and a current fix; each missing condition
	 * gets its own prompt, and only with all three does TicketsOfficeTask start.
	 */
	private void openTickets() {
		AppUtils.noOp();
		if (ServiceLocator.getInstance().getLocationHelper().isLocationAvailable()) {
			if (AppUtils.hasLocationPermission(this)) {
				Location l = ServiceLocator.getInstance().getLocationHelper().getLocation();
				if (l != null) {
					TicketsOfficeTask task = new TicketsOfficeTask();
					task.setActivity(this);
					setUtilsHelper(task);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showLocationWait();
				}
			} else {
				// When no rationale is needed, a confirm dialog explains the request first and its
				// positive answer asks through onConfirm.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					ConfirmDialogFragment fr = ConfirmDialogFragment.newInstance(getString(R.string.give_permission_rationale_location), getString(R.string.enable_location), 10);
					fr.show(getSupportFragmentManager(), "permission_dialog_location");
				} else {
					AppUtils.requestLocationPermission(this, 10);
				}
			}
		} else {
			showLocationDisabledDialog();
		}
	}

	/**
	 * Shows the welcome dialog while both "first_boot" and "first_install" are unset or true;
	 * onConsent clears "first_boot". Returns whether the dialog was due.
	 */
	private boolean showWelcomeDialog() {

		SharedPreferences prefs = getSharedPreferences("welcome_screen", 0);
		SharedPreferences.Editor editor = prefs.edit();

		if (prefs.getBoolean("first_boot", true) && prefs.getBoolean("first_install", true)) {
			WelcomeDialogFragment dialog = new WelcomeDialogFragment();
			// The tag lookup keeps a second welcome dialog from being added when one is already
			// present.
			if (getSupportFragmentManager().findFragmentByTag("welcome_dialog") == null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(dialog, "welcome_dialog");
				fragmentTransaction.commitNowAllowingStateLoss();
			}

			editor.commit();

			return true;
		}

		return false;
	}

	/**
	 * Builds a plain-text share intent whose subject and body are formatted from string resources
	 * with the app and city names and a store link for this package.
	 */
	private void shareApp() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		String subject = String.format(getString(R.string.share_subject), getString(R.string.app_name));
		String body = String.format(getString(R.string.share_body), getString(R.string.app_name), getString(R.string.city_name),
				"https://play.google.com/store/apps/details?id=" + getPackageName());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
	}

	/**
	 * On the planner and nearby pages the line always follows location mode; on the favourites
	 * page it follows sortMode, showing the current address, a custom order hint, or nothing.
	 */
	final void updateAddressLine() {
		TextView tw = (TextView) findViewById(R.id.address_line);

		boolean hideLine = false;

		boolean showMine = (mainPager.getCurrentItem() == 2 || mainPager.getCurrentItem() == 0);

		FavouriteStopAdapter.SortMode currentSortMode = sortMode;
		if (showMine) {
			currentSortMode = FavouriteStopAdapter.SortMode.LOCATION_SORT;
		}

		switch (currentSortMode) {
			// With custom sort and no favourites the hint is hidden, because there is nothing to
			// reorder.
			case CUSTOM_SORT:
				if (this.favouritesAdapter != null && favouritesAdapter.getItemCount() == 0) {
					hideLine = true;
				} else {
					tw.setText(getString(R.string.custom_order_hint));
					tw.setGravity(Gravity.CENTER_HORIZONTAL);
					tw.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				break;
			case LOCATION_SORT:
				// Starts hidden and is shown only when a current address formats to non-empty
				// text.
				hideLine = true;

				LocationHelper locationHelper = ServiceLocator.getInstance(this).getLocationHelper();
				if (locationHelper != null) {
					Address address = locationHelper.getAddress();
					if (address != null) {
						String addressLine = AppUtils.formatAddress(address);
						if (!TextUtils.isEmpty(addressLine)) {
							tw.setText(getString(R.string.nearby_location) + " " + addressLine);
							tw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_pos_tiny, 0, 0, 0);
							tw.setGravity(Gravity.LEFT);
							hideLine = false;
						}
					}
				}

				break;
			case GROUP_SORT:
				if (this.groupAdapter != null && groupAdapter.getItemCount() == 0) {
					hideLine = true;
				} else {
					tw.setText(getString(R.string.custom_order_hint));
					tw.setGravity(Gravity.CENTER_HORIZONTAL);
					tw.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				break;
		}

		// The slide-up animation runs only when the line changes from hidden to shown, not on
		// every update.
		if (!hideLine) {
			if (!tw.isShown()) {
				tw.setVisibility(View.VISIBLE);
				tw.startAnimation(AnimationUtils.loadAnimation(ServiceLocator.getInstance(), R.anim.slid_up));
			}
		} else {
			tw.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the nearby page changes: stations use the card background and other types use the app
	 * background.
	 */
	final void updateCardBackground() {
		switch (mainPager.getCurrentItem()) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				View v = pagerAdapter.getView(mainPager.getCurrentItem());
				if (nearbyType == AbstractStopInfoRetriever.StopType.STATIONS) {
					v.setBackgroundColor(AppUtils.resolveThemeColor(this, R.attr.cards_background));
				} else {
					v.setBackgroundColor(AppUtils.resolveThemeColor(this, R.attr.app_background));
				}
				break;
		}
	}

	final void updateTitleBar() {
		// The nearby page shows a subtitle naming the stop type and uses a selectable background,
		// since tapping the title there opens the type popup.
		switch (mainPager.getCurrentItem()) {
			case 0:
				titleView.setText(R.string.route_planner);
				titleView.setPadding(0, 0, 0, 0);
				subtitleView.setVisibility(View.GONE);
				titleContainer.setBackgroundColor(0);
				break;
			case 1:
				titleView.setText(R.string.favourites);
				titleView.setPadding(0, 0, 0, 0);
				subtitleView.setVisibility(View.GONE);
				titleContainer.setBackgroundColor(0);
				break;
			case 2:
				titleView.setText(R.string.nearby);
				subtitleView.setVisibility(View.VISIBLE);
				titleView.setPadding(0, AppUtils.dpToPx(this, 4.0F), 0, 0);

				switch (nearbyType) {
					case BUS_STOP:
						subtitleView.setText(R.string.nearby_bus_stops);
						break;
					case STATIONS:
						subtitleView.setText(R.string.nearby_stations);
						break;
					case ROUTE:
						subtitleView.setText(R.string.nearby_routes);
						break;
				}
				titleContainer.setBackgroundResource(selectableBackground);
				break;
		}
	}

	final void updateDrawerSelection() {

		navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_FAVOURITE.getId()).setChecked(false);
		navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_NEARBY.getId()).setChecked(false);
		navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_JOURNEY.getId()).setChecked(false);

		switch (mainPager.getCurrentItem()) {
			case 0:
				navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_JOURNEY.getId()).setChecked(true);
				break;
			case 1:
				navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_FAVOURITE.getId()).setChecked(true);
				break;
			case 2:
				navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_NEARBY.getId()).setChecked(true);
				break;
		}
	}

	/**
	 * The fragment tag lookup prevents stacking a second sort sheet when one is already showing.
	 */
	private void showFavouriteSortSheet() {
		if (getSupportFragmentManager().findFragmentByTag("fav_bottom_sheet") == null) {
			FavouriteSortSheet sortSheet = FavouriteSortSheet.newInstance(sortMode);
			sortSheet.showNow(getSupportFragmentManager(), "fav_bottom_sheet");
		}
	}

	/**
	 * Shown once per version: when the installed version code is above the stored one, the new
	 * code is stored and a dialog lists the changelog lines from the raw news resource.
	 */
	private void showWhatsNew() {
		AppUtils.noOp();
		PackageInfo pInfo;
		String version = "";
		int versionCode = -1;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = getString(R.string.version) + " " + pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		SharedPreferences prefs = getSharedPreferences("welcome_screen", 0);
		SharedPreferences.Editor editor = prefs.edit();

		// A missing package info leaves versionCode at -1, which is never above the stored value,
		// so nothing is shown.
		if (versionCode > prefs.getInt("version", 0)) {
			editor.putInt("version", versionCode);
			editor.commit();

			if (versionCode == 54) {
				ServiceLocator.getInstance().getRecentJourneys().clear();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.whats_new);
			View content = getLayoutInflater().inflate(R.layout.custom_whatsnew_content, null);
			builder.setView(content);
			AlertDialog alert = builder.create();
			alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, i) -> {
			});

			LinearLayout linearLayoutOfListView = (LinearLayout) content.findViewById(R.id.linear_listview);
			try {
				InputStream inputStream = this.getResources().openRawResource(R.raw.news);

				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
						inputStream));
				String receiveString;

				// Reading stops at the first blank line, and only lines starting with "#" become
				// items, with every "#" removed. A resource without a blank line ends through the
				// exception handler.
				while ((receiveString = bufferedReader.readLine()).trim().length() > 0) {
					if (receiveString.startsWith("#")) {
						View item = getLayoutInflater().inflate(R.layout.changelog_item, null);
						TextView twItem = (TextView) item.findViewById(R.id.changelog_item);
						twItem.setText(receiveString.replaceAll("#", "").trim());
						linearLayoutOfListView.addView(item);
					}
				}

				inputStream.close();
				bufferedReader.close();
			} catch (Exception e) {
				AppUtils.reportError(e);
			}

			TextView tw = (TextView) content.findViewById(R.id.version);
			// The version label is hidden when no changelog items were found.
			if (linearLayoutOfListView.getChildCount() > 0) {
				tw.setText(version.toUpperCase());
			} else {
				tw.setVisibility(View.GONE);
			}

			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The welcome texts are HTML string resources joined with blank lines under the
			// changelog.
			ssb.append(Html.fromHtml(getString(R.string.welcome_message_1, getString(R.string.app_name))));
			ssb.append(" ").append(Html.fromHtml(getString(R.string.welcome_message_2))).append("\n").append("\n");
			ssb.append(Html.fromHtml(getString(R.string.welcome_message_3)));
			ssb.append("\n");
			ssb.append("\n");
			ssb.append(Html.fromHtml(getString(R.string.whats_new_tip)));
			TextView hintTw = (TextView) content.findViewById(R.id.hint);
			hintTw.setText(ssb);

			alert.show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.logMessage("request code " + requestCode);
		if (data != null) {
			switch (requestCode) {
				// Case 1 starts a nearby search around returned coordinates and shows the address
				// banner, which also turns on the custom nearby mode.
				case 1:
					if (resultCode == RESULT_OK) {
						LatLng coords = data.getParcelableExtra("coords");
						String addressLine = data.getStringExtra("address");
						startNearbySearch(coords);
						showNearbyAddress(addressLine, getNearbyPageView());
					}
					break;
				case 2:
					// Request code 2 keeps the current options when the options screen returns
					// none.
					Bundle opts = data.getBundleExtra("org.calrera.out");
					if (opts != null) {
						this.plannerOptions = opts;
					}
					break;
				case 3:
					if (resultCode == RESULT_OK) {
						JourneyAddressActivity.Result result = data.getParcelableExtra("org.calrera.result");
						// The result's fromInput flag chooses which field receives it. The tag must
						// be set before the text, since the search button reads the tag.
						TextView tw = (TextView) getJourneyPlannerView().findViewById(result.fromInput ? R.id.start_point_street : R.id.end_point_street);
						tw.setTag(R.id.address_tag_address, result);

						// Current position leaves the text empty and sets a hint; the search
						// button sees the empty text and uses the CURRENT_POS tag to take the
						// device address.
						switch (result.resultType) {
							case ADDRESS:
								tw.setText(result.address);
								break;
							case CURRENT_POS:
								tw.setText("");
								tw.setHint(R.string.route_planner_point_current);
								break;
							case HOME:
								tw.setText(R.string.home);
								break;
							case WORK:
								tw.setText(R.string.work);
								break;
							case STATION:
								tw.setText(result.address);
								break;
							case COORDS:
								tw.setText(result.address);
								break;
							case NOT_SET:
								// An unset place type throws only in debug builds; release builds
								// keep the tag and leave the text unchanged.
								if (AppUtils.isDebugEnabled()) {
									throw new RuntimeException();
								}
								break;
						}
					}
					break;
			}
		}
	}

	private void showPermissionSnackbar(boolean offerSettings) {
		// Anchored to the floating action button; both action labels run the same request with
		// code 10.
		Snackbar snackbar = Snackbar.make(findViewById(R.id.fab_gen), R.string.give_permission_rationale_short, 0);
		snackbar.setAction(getString(offerSettings ? R.string.menu_settings : R.string.grant), view -> {
			snackbar.dismiss();
			AppUtils.requestLocationPermission(this, 10);
		});
		snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
		// The duration is set explicitly to 5 seconds, overriding the value passed to make.
		snackbar.setDuration((int) TimeUnit.SECONDS.toMillis(5L));
		snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_color));
		TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setMaxLines(3);
		textView.setTextColor(getResources().getColor(R.color.snackbar_textcolor));
		snackbar.show();
	}

	private void refreshNearbyLocation(boolean force) {
		// Does nothing during a custom address search. Without permission it only hides the nearby
		// progress. With a fix it searches unless the last search is recent.
		AppUtils.logMessage("force " + force);
		if (!customNearbySearch) {
			if (AppUtils.hasLocationPermission(this)) {
				if (ServiceLocator.getInstance().getLocationHelper().hasLocation()) {
					Location location = ServiceLocator.getInstance().getLocationHelper().getLocation();
					//search again at most once a minute unless forced
					if (lastNearbyTime == -1 || force || location.getTime() - lastNearbyTime > 60000) {
						// Example: with lastNearbyTime at 100000 ms, an unforced fix at 150000 is
						// 50000 ms later and is skipped, while one at 170000 is 70000 ms later and
						// starts a search.
						lastNearbyTime = location.getTime();
						startNearbySearch(new LatLng(location.getLatitude(), location.getLongitude()));
					}
				}
			} else {
				setNearbyProgress(false);
			}
		}
	}

	/**
	 * Puts a badge on the drawer toggle and reveals drawer group 2, which holds the new-version
	 * item added hidden by setupNavigationDrawer.
	 */
	private void showUpdateGroup() {
		if (drawerToggle != null) {
			BadgeDrawable badge = new BadgeDrawable(toolbar.getContext());
			badge.setBadgeColor(-16718218);
			drawerToggle.setDrawerArrowDrawable(badge);
			navigationView.getMenu().setGroupVisible(2, true);
		}
	}

	/**
	 * Each address field carries a JourneyAddressActivity.Result as a view tag under
	 * address_tag_address; the listeners, the swap button and the search button all read and write
	 * those tags, so both fields always need one.
	 */
	private void setupJourneyPlanner(View view) {
		final TextView a = (TextView) view.findViewById(R.id.start_point_street);
		final TextView b = (TextView) view.findViewById(R.id.end_point_street);
		//restore fields from saved state
		if (savedPlannerState != null) {
			a.setTag(R.id.address_tag_address, savedPlannerState.fromAddress);
			a.setHint(savedPlannerState.fromHint);
			a.setText(savedPlannerState.fromText);
			b.setTag(R.id.address_tag_address, savedPlannerState.toAddress);
			b.setHint(savedPlannerState.toHint);
			b.setText(savedPlannerState.toText);
		} else {
			//set default values
			//use current position as default start
			a.setTag(R.id.address_tag_address, new JourneyAddressActivity.Result(JourneyAddressActivity.PlaceType.CURRENT_POS));
			//we don't know which destination to suggest in the empty field
			b.setTag(R.id.address_tag_address, new JourneyAddressActivity.Result(JourneyAddressActivity.PlaceType.ADDRESS));
		}

		view.findViewById(R.id.from_box).setOnClickListener(view1 -> {
			// The picker offers the current position only when the other field is not already the
			// current position and a fix exists, so both ends cannot be the device location.
			boolean otherNotCurrent = ((JourneyAddressActivity.Result) b.getTag(R.id.address_tag_address)).resultType
					!= JourneyAddressActivity.PlaceType.CURRENT_POS;
			boolean hasLocation = ServiceLocator.getInstance().getLocationHelper().hasLocation();
			openJourneyAddress(true, otherNotCurrent && hasLocation, a.getText().toString());
		});
		view.findViewById(R.id.to_box).setOnClickListener(view1 -> {
			boolean otherNotCurrent = ((JourneyAddressActivity.Result) a.getTag(R.id.address_tag_address)).resultType
					!= JourneyAddressActivity.PlaceType.CURRENT_POS;
			boolean hasLocation = ServiceLocator.getInstance().getLocationHelper().hasLocation();
			openJourneyAddress(false, otherNotCurrent && hasLocation, b.getText().toString());
		});

		TextView timeTo = (TextView) view.findViewById(R.id.time_to);
		// The picker edits plannerTimeState; the label is redrawn from the selection read back
		// when the dialog closes.
		timeTo.setOnClickListener(view1 -> {
			Dialog dialog = new DateTimePickerDialog(MainActivity.this, plannerTimeState);
			dialog.setOnDismissListener(dialogInterface -> {
				plannerTimeState = ((DateTimePickerDialog) dialogInterface).getSelection();
				updateTimeText(getJourneyPlannerView());
			});

			dialog.show();
		});

		TextView journeyOpts = (TextView) view.findViewById(R.id.options);
		journeyOpts.setOnClickListener(view1 -> openJourneyOptions());

		ImageButton journeySwap = (ImageButton) view.findViewById(R.id.swap);
		// Swaps the texts and the tags, flips each tag's fromInput flag to its new side, then
		// fixes the hints. For example, origin "current position" and destination "choose
		// destination" become "choose origin" and "current position".
		journeySwap.setOnClickListener(view1 -> {
			JourneyAddressActivity.Result source = (JourneyAddressActivity.Result) a.getTag(R.id.address_tag_address);
			source.fromInput = false;
			CharSequence aVal = a.getText();
			a.setText(b.getText());
			JourneyAddressActivity.Result destination = (JourneyAddressActivity.Result) b.getTag(R.id.address_tag_address);
			destination.fromInput = true;
			a.setTag(R.id.address_tag_address, destination);
			b.setText(aVal);
			b.setTag(R.id.address_tag_address, source);

			// The origin's old hint is kept because the checks below still need it after the
			// origin's hint may be rewritten.
			String hint = a.getHint().toString();
			if (b.getHint().toString().compareTo(getString(R.string.route_planner_choose_dest)) == 0) {
				a.setHint(R.string.route_planner_choose_origin);
			}
			if (b.getHint().toString().compareTo(getString(R.string.route_planner_point_current)) == 0) {
				a.setHint(R.string.route_planner_point_current);
			}
			if (hint.compareTo(getString(R.string.route_planner_point_current)) == 0) {
				b.setHint(R.string.route_planner_point_current);
			}
			if ((hint.compareTo(getString(R.string.route_planner_choose_origin)) == 0)) {
				b.setHint(R.string.route_planner_choose_dest);
			}
		});

		//set saved state
		if (savedPlannerState != null) {
			// A saved departure flag of true restores LEAVE and false restores ARRIVE; without
			// saved state the time is unset, which means leaving now.
			plannerTimeState.time = savedPlannerState.time;
			plannerTimeState.departureMode = savedPlannerState.departure ? DateTimePickerDialog.DateTimeSelection.TravelTimeMode.LEAVE : DateTimePickerDialog.DateTimeSelection.TravelTimeMode.ARRIVE;
			//restore options
			plannerOptions = savedPlannerState.options;
		} else {
			plannerTimeState.time = null;
			plannerTimeState.departureMode = DateTimePickerDialog.DateTimeSelection.TravelTimeMode.LEAVE;
		}

		updateTimeText(view);

		View btn = view.findViewById(R.id.search_button);
		// Checks both ends, resolves each to text, coordinates and a planner type, rejects
		// identical ends, and starts JourneyPlanTask with the built input.
		btn.setOnClickListener(view1 -> {
			Calendar calendar = Calendar.getInstance();

			Address addr = ServiceLocator.getInstance().getLocationHelper().getAddress();

			String aVal = a.getText().toString().trim();
			// An empty origin is accepted only when its tag is CURRENT_POS and the device address
			// formats to non-empty text; otherwise a toast explains why and the search stops.
			if (aVal.length() == 0) {
				JourneyAddressActivity.Result address = (JourneyAddressActivity.Result) a.getTag(R.id.address_tag_address);
				if (address.resultType == JourneyAddressActivity.PlaceType.CURRENT_POS) {
					if (addr != null) {
						aVal = formatAddress(addr).trim();
						if (aVal.length() <= 0) {
							Toast.makeText(getApplicationContext(), R.string.current_address_not_available, Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.current_address_not_available, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.route_planner_origin_error, Toast.LENGTH_LONG).show();
					return;
				}
			}

			String bVal = b.getText().toString();
			// The destination follows the same rule as the origin, but its text is not trimmed
			// before the empty check.
			if (bVal.length() == 0) {
				JourneyAddressActivity.Result address = (JourneyAddressActivity.Result) b.getTag(R.id.address_tag_address);
				if (address.resultType == JourneyAddressActivity.PlaceType.CURRENT_POS) {
					if (addr != null) {
						bVal = formatAddress(addr).trim();
						if (bVal.length() <= 0) {
							Toast.makeText(getApplicationContext(), R.string.current_address_not_available, Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.current_address_not_available, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.route_planner_dest_error, Toast.LENGTH_LONG).show();
					return;
				}
			}

			DataRetriever.JourneyPlannerInput tr = new DataRetriever.JourneyPlannerInput();
			// Without a chosen time the calendar keeps the current moment, which becomes the
			// request date.
			if (plannerTimeState.time != null) {
				calendar.setTime(plannerTimeState.time);
			}

			JourneyAddressActivity.Result pointA = (JourneyAddressActivity.Result) a.getTag(R.id.address_tag_address);
			String coords = pointA.coords;
			DataRetriever.JourneyPlannerInput.AddressType a2Type = toPlannerType(pointA.resultType);
			// Current position takes coordinates from the device address; HOME and WORK use the
			// stored name as text and saved coordinates when present; COORDS uses the tag's
			// address as text.
			switch (pointA.resultType) {
				case CURRENT_POS:
					if (addr != null) {
						coords = Double.toString(addr.getLatitude()) + "," + Double.toString(addr.getLongitude());
					}
					break;
				case HOME: {
					AppUtils.SavedAddress sa = AppUtils.loadAddress(true);
					aVal = pointA.address;
					if (sa.hasCoordinates()) {
						coords = Double.toString(sa.latitude) + "," + Double.toString(sa.longitude);
					}
					break;
				}
				case WORK: {
					AppUtils.SavedAddress sa = AppUtils.loadAddress(false);
					aVal = pointA.address;
					if (sa.hasCoordinates()) {
						coords = Double.toString(sa.latitude) + "," + Double.toString(sa.longitude);
					}
					break;
				}
				case COORDS:
					aVal = pointA.address;
					break;
			}

			JourneyAddressActivity.Result pointB = (JourneyAddressActivity.Result) b.getTag(R.id.address_tag_address);
			String coordsB = pointB.coords;
			DataRetriever.JourneyPlannerInput.AddressType b2Type = toPlannerType(pointB.resultType);

			switch (pointB.resultType) {
				case CURRENT_POS:
					if (addr != null) {
						coordsB = Double.toString(addr.getLatitude()) + "," + Double.toString(addr.getLongitude());
					}
					break;
				case HOME: {
					AppUtils.SavedAddress sa = AppUtils.loadAddress(true);
					bVal = pointB.address;
					if (sa.hasCoordinates()) {
						coordsB = Double.toString(sa.latitude) + "," + Double.toString(sa.longitude);
					}
					break;
				}
				case WORK: {
					AppUtils.SavedAddress sa = AppUtils.loadAddress(false);
					bVal = pointB.address;
					if (sa.hasCoordinates()) {
						coordsB = Double.toString(sa.latitude) + "," + Double.toString(sa.longitude);
					}
					break;
				}
				case COORDS:
					bVal = pointB.address;
					break;
			}

			// The ends count as the same only when both the text, ignoring case, and the
			// coordinate strings match, so equal names with different coordinates are still
			// planned.
			if (aVal.compareToIgnoreCase(bVal) == 0 && coords.compareToIgnoreCase(coordsB) == 0) {
				Toast.makeText(getApplicationContext(), R.string.route_planner_dest_origin_error, Toast.LENGTH_LONG).show();
				return;
			}

			tr.from = new DataRetriever.JourneyPlannerInput.JourneyAddress(aVal, coords, a2Type);
			tr.to = new DataRetriever.JourneyPlannerInput.JourneyAddress(bVal, coordsB, b2Type);
			tr.date = calendar.getTime();
			// The time type is sent as the ordinal of the departure mode enum.
			tr.timeType = plannerTimeState.departureMode.ordinal();
			tr.options = plannerOptions;

			JourneyPlanTask task = new JourneyPlanTask();
			task.setActivity(this);
			setUtilsHelper(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tr);

			AppUtils.logSelectContent("JOURNEY_PLANNER", "SEARCH");
		});

		//setup recent journeys
		RecyclerView recentList = (RecyclerView) view.findViewById(R.id.recent_journeys);
		recentList.setLayoutManager(new LinearLayoutManager(this));
		recentList.setHasFixedSize(true);
		View emptyRecent = view.findViewById(R.id.empty_recent);
		((EmptyRecyclerView) recentList).setEmptyView(emptyRecent, empty -> {

		});

		// Picking a recent journey is handled by RecentAddressHandler, which is given both address
		// fields and the search button.
		recentJourneysAdapter = new AddressPicker(this, new RecentAddressHandler(this, a, b, btn));
		recentList.setAdapter(recentJourneysAdapter);
	}

	/**
	 * Reads the available stop types from the retriever and closes it straight away, attaches the
	 * cached adapter for the current type, and ties the button to whether the list is empty.
	 */
	private void setupNearbyPage(View view) {
		RecyclerView nearstops = (RecyclerView) view.findViewById(R.id.NearStops);
		nearstops.setLayoutManager(new LinearLayoutManager(this));
		nearstops.setHasFixedSize(true);
		AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance(this).getStopInfoRetriever();
		nearbyTypes = stopInfoRetriever.getStopTypeNames();
		stopInfoRetriever.close();
		nearbyAdapter = nearbyViewFactory.getOrCreate(nearbyType, this, stopListener);
		nearstops.setAdapter(this.nearbyAdapter);
		View emptyStops = view.findViewById(R.id.empty_stops);
		((EmptyRecyclerView) nearstops).setEmptyView(emptyStops, isEmpty -> {
			AppUtils.noOp();
			// Only acts while the nearby page is current and the type is not ROUTE; in ordinary
			// mode the button follows the list's emptiness, in search mode it stays hidden.
			if (MainActivity.this.mainPager != null && MainActivity.this.mainPager.getCurrentItem() == 2) {
				if (nearbyType != AbstractStopInfoRetriever.StopType.ROUTE) {
					if (viewMode == ViewMode.ORDINARY) {
						if (isEmpty) {
							fab.hide();
						} else {
							fab.show();
						}
					} else {
						MainActivity.this.fab.hide();
					}
				}
			}
		});

		// After recreation the address banner is shown again for a search around a picked address.
		if (customNearbySearch) {
			showNearbyAddress(customNearbyAddress, view);
		}
	}

	private void checkAppUpdate() {
		// Runs only from API 21; the new-version drawer item exists only there too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppUpdateManagerFactory.create(this).getAppUpdateInfo().addOnSuccessListener(result -> {
				if (result.updateAvailability() == 2 && result.isUpdateTypeAllowed(1)) {
					showUpdateGroup();
				}
			});
		}
	}

	/**
	 * Clears recent journeys once when updating to one particular version code; it must run before
	 * showWhatsNew stores the new code, or the comparison never holds.
	 */
	private void recordInstalledVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			int c = pInfo.versionCode;
			if (c > getSharedPreferences("welcome_screen", 0).getInt("version", 0)
					&& c == 58) {
				ServiceLocator.getInstance().getRecentJourneys().clear();
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
	}

	/**
	 * Sets the button per page: hidden on the planner; on favourites it shows an add icon only for
	 * non-group sorts with stops; on nearby it shows a map icon only for bus stops or stations
	 * with results.
	 */
	final void updateFab() {
		AppUtils.noOp();
		if (mainPager != null) {
			if (viewMode == ViewMode.ORDINARY) {
				switch (mainPager.getCurrentItem()) {
					case 0:
						fab.hide();
						break;
					case 1:
						if (this.sortMode != FavouriteStopAdapter.SortMode.GROUP_SORT) {
							fab.setImageResource(R.drawable.ic_add_white);
							if (favouritesAdapter.getItemCount() > 0) {
								// When the button is already shown, it is hidden with a listener
								// instead of being shown again.
								if (fab.isOrWillBeShown()) {
									fab.hide(new MainFabHiddenListener(this));
								} else {
									fab.show();
								}
							} else {
								fab.hide();
							}
						} else {
							fab.hide();
						}
						break;
					case 2:
						fab.setImageResource(R.drawable.map_mode);

						if (this.nearbyType == AbstractStopInfoRetriever.StopType.BUS_STOP
								|| this.nearbyType == AbstractStopInfoRetriever.StopType.STATIONS) {
							if (nearbyAdapter.getItemCount() > 0) {
								fab.hide(new FabHiddenListener(this));
							} else {
								fab.hide();
							}
						} else {
							fab.hide();
						}
						break;
				}
			} else {
				fab.hide();
			}
		}
	}

	/**
	 * Pages are stored in a fixed order in the pager adapter, so index 0 is always the planner
	 * view and index 2 the nearby view.
	 */
	private View getJourneyPlannerView() {
		return pagerAdapter.getView(0);
	}

	private View getNearbyPageView() {
		return pagerAdapter.getView(2);
	}

	private void hideAddressLine() {
		TextView tw = (TextView) findViewById(R.id.address_line);
		tw.setVisibility(View.GONE);
	}

	/**
	 * Reads the recent queries from the app's suggestions provider and sorts them into stop codes
	 * and bus lines, keeping at most 8 of each.
	 */
	private void loadSearchSuggestions() {
		//load recent bus lines and stops from search provider, if any
		try {
			ContentResolver cr = getContentResolver();
			Uri uri = Uri.parse("content://" + getString(R.string.search_provider_authority) + "/search_suggest_query");
			Cursor c = cr.query(uri, null, null, new String[]{null}, null);
			int textIndex = c.getColumnIndexOrThrow("suggest_text_1");
			// Fills an array sized to the cursor count by walking every row; an empty cursor gives
			// an empty array.
			c.moveToFirst();
			String[] results = new String[c.getCount()];
			int cursor = 0;
			while (!c.isAfterLast()) {
				results[cursor] = c.getString(textIndex);
				c.moveToNext();
				cursor++;
			}

			c.close();

			ArrayList<String> buses = new ArrayList<>();
			ArrayList<String> stops = new ArrayList<>();
			if (results.length > 0) {
				for (String searchTerm : results) {
					// Exactly five digits counts as a stop code, for example "47013". The line
					// pattern is checked only afterwards, so a five-digit code never becomes a
					// line.
					if (Pattern.compile("^\\d{5}$").matcher(searchTerm).find()) {
						if (stops.size() < 8) {
							stops.add(searchTerm);
						}
					} else if (Pattern.compile("^\\d*\\w{1,4}$").matcher(searchTerm).find()) {
						// Any digits followed by one to four word characters count as a line, so
						// "N29" or "73" match, and so does "123456", read as "12" plus "3456".
						if (buses.size() < 8) {
							buses.add(searchTerm);
						}
					}
				}
			}

			// Every group is expanded after the results are set, so the list has no collapsed
			// sections.
			searchResultsAdapter.setSearchResults(buses, stops);
			ExpandableListView listView = (ExpandableListView) findViewById(R.id.results);
			for (int i = 0; i < searchResultsAdapter.getGroupCount(); i++) {
				listView.expandGroup(i);
			}

		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	/**
	 * Maps the stored integer 0, 1 or 2 to location, custom or group sort; setSortMode writes the
	 * same codes, and any other value falls back to location sort.
	 */
	private FavouriteStopAdapter.SortMode loadSortMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int mode = prefs.getInt("favourite_sort", 0);

		FavouriteStopAdapter.SortMode res = FavouriteStopAdapter.SortMode.LOCATION_SORT;

		switch (mode) {
			case 0:
				res = FavouriteStopAdapter.SortMode.LOCATION_SORT;
				break;
			case 1:
				res = FavouriteStopAdapter.SortMode.CUSTOM_SORT;
				break;
			case 2:
				res = FavouriteStopAdapter.SortMode.GROUP_SORT;
				break;
		}

		return res;
	}

	/**
	 * Chooses the empty-list text for the nearby page from the permission, location availability
	 * and stop type, and returns the text view so setNearbyProgress can toggle it.
	 */
	private TextView updateEmptyNearbyMessage() {

		View emptyNearby = getNearbyPageView();
		Button retryBtn = (Button) emptyNearby.findViewById(R.id.button);
		TextView textView = (TextView) emptyNearby.findViewById(R.id.empty_nearby_message);

		String message;

		boolean hasPermissions = AppUtils.hasLocationPermission(this);
		if (hasPermissions) {
			retryBtn.setVisibility(View.GONE);

			boolean enabled;
			// A custom address search counts as enabled even when device location is off.
			enabled = ServiceLocator.getInstance().getLocationHelper().isLocationAvailable() || customNearbySearch;
			if (enabled) {
				if (ServiceLocator.getInstance().getLocationHelper().hasLocation()) {
					switch (nearbyType) {
						case BUS_STOP:
							message = getString(R.string.near_stops_no_result);
							break;
						case STATIONS:
							message = getString(R.string.near_stations_no_result);
							break;
						case ROUTE:
							message = getString(R.string.near_routes_no_result);
							break;
						default:
							message = "";
							break;
					}
				} else {
					message = getString(R.string.enable_network);
				}
			} else {
				message = getString(R.string.enable_network);
			}
		} else {
			// Without permission, the retry button becomes a grant button that asks again with
			// code 10.
			retryBtn.setVisibility(View.VISIBLE);
			retryBtn.setText(R.string.grant);
			retryBtn.setOnClickListener(view -> AppUtils.requestLocationPermission(MainActivity.this, 10));
			message = getString(R.string.no_location_permission);
		}

		textView.setText(message);

		return textView;
	}

	private void setupNavigationDrawer() {
		// The drawer width is 170 dp scaled by 16/9; for example, if dpToPx yields 340 the width
		// is 5440 / 9, stored as 604.
		int width = (int) (AppUtils.dpToPx(this, 170.0F) * 16 / 9f);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
		lp.width = width;
		navigationView.setLayoutParams(lp);
		// Only the favourites, nearby and journey items can be checked; every selection closes the
		// drawer and is handed to onQuickMenuSelected.
		navigationView.setNavigationItemSelectedListener(menuItem -> {
			drawerLayout.closeDrawers();

			navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_FAVOURITE.getId()).setChecked(false);
			navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_NEARBY.getId()).setChecked(false);
			navigationView.getMenu().findItem(QuickMenuItem.QUICKMENU_JOURNEY.getId()).setChecked(false);

			if (menuItem.getItemId() == QuickMenuItem.QUICKMENU_FAVOURITE.getId()
					|| menuItem.getItemId() == QuickMenuItem.QUICKMENU_NEARBY.getId()
					|| menuItem.getItemId() == QuickMenuItem.QUICKMENU_JOURNEY.getId()) {
				menuItem.setChecked(true);
			}

			onQuickMenuSelected(QuickMenuItem.fromId(menuItem.getItemId()));

			return true;
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);

		// The toggle's own navigation click leaves search mode, which is how the toolbar's back
		// arrow exits search.
		drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_closed);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.setToolbarNavigationClickListener(v -> setViewMode(ViewMode.ORDINARY));
		drawerToggle.syncState();

		View header = navigationView.getHeaderView(0);
		TextView tw = (TextView) header.findViewById(R.id.app_version);
		tw.setText("v1.0.17");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The new-version item is added in group 2 and then hidden; checkAppUpdate reveals the
			// group when an update is available.
			QuickMenuItem item = QuickMenuItem.QUICKMENU_NEW_VERSION;
			MenuItem mi = navigationView.getMenu().add(2, item.getId(), 0, item.getTitleRes());
			mi.setIcon(item.getIconRes());
			mi.setActionView(R.layout.menu_updateapp_item);

			navigationView.getMenu().setGroupVisible(2, false);
		}

		List<QuickMenuItem> main = new ArrayList<>();
		main.add(QuickMenuItem.QUICKMENU_FAVOURITE);
		main.add(QuickMenuItem.QUICKMENU_NEARBY);
		main.add(QuickMenuItem.QUICKMENU_JOURNEY);

		List<QuickMenuItem> specials = new ArrayList<>();
		if (ServiceLocator.getInstance(this).getFeatureFlags().isTicketsEnabled()) {
			specials.add(QuickMenuItem.QUICKMENU_TICKETS);
		}

		List<QuickMenuItem> settings = new ArrayList<>();
		settings.add(QuickMenuItem.QUICKMENU_NIGHTMODE);
		settings.add(QuickMenuItem.QUICKMENU_SETTINGS);
		settings.add(QuickMenuItem.QUICKMENU_FAQ);
		settings.add(QuickMenuItem.QUICKMENU_RATE);
		settings.add(QuickMenuItem.QUICKMENU_SHARE);
		settings.add(QuickMenuItem.QUICKMENU_EMAIL_PROBUS);

		for (int i = 0; i < main.size(); i++) {
			// Orders follow the list positions from 1 upward, with specials after the main items
			// and settings after both.
			MenuItem mi = navigationView.getMenu().add(0, main.get(i).getId(), i + 1, main.get(i).getTitleRes());
			if (main.get(i).getIconRes() != -1) {
				mi.setIcon(main.get(i).getIconRes());
			}
			mi.setCheckable(true);
		}

		for (int i = 0; i < specials.size(); i++) {
			MenuItem mi = navigationView.getMenu().add(1, specials.get(i).getId(), main.size() + i + 1, specials.get(i).getTitleRes());
			mi.setIcon(specials.get(i).getIconRes());
			mi.setCheckable(false);
		}

		for (int i = 0; i < settings.size(); i++) {
			MenuItem mi = navigationView.getMenu().add(2, settings.get(i).getId(), main.size() + specials.size() + i + 1, settings.get(i).getTitleRes());
			// The night mode item's title and icon show the action that a tap will perform, based
			// on the current setting.
			if (settings.get(i) == QuickMenuItem.QUICKMENU_NIGHTMODE) {
				mi.setTitle(AppPrefs.isNightMode(this) ? R.string.fav_quickmenu_nightmode_off : R.string.fav_quickmenu_nightmode_on);
				mi.setIcon(AppPrefs.isNightMode(this) ? R.drawable.ic_invert_colors_off_black_24dp : R.drawable.ic_invert_colors_black_24dp);
			} else {
				mi.setIcon(settings.get(i).getIconRes());
			}
			mi.setCheckable(false);
		}
	}

	private void setupSearchBar() {
		ImageButton clear = (ImageButton) findViewById(R.id.searchBarClose);
		// Picking a suggestion from the adapter runs an address search through runAddressSearch.
		searchSuggestionsAdapter = new SearchCursorAdapter(this, false, this::runAddressSearch);

		searchBar = (AutoCompleteTextView) findViewById(R.id.searchBar);
		clear.setOnClickListener(v -> searchBar.setText(""));
		searchBar.addTextChangedListener(new SearchTextWatcher(this, clear));
		searchBar.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_gray_24dp, getTheme()), null, null, null);
		searchBar.setAdapter(searchSuggestionsAdapter);

		// Pressing the keyboard action searches the trimmed text; it hides the keyboard in every
		// case and searches only non-empty input.
		searchBar.setOnEditorActionListener((v, actionId, event) -> {
			String input = searchBar.getText().toString().trim();
			searchBar.clearFocus();
			AppUtils.setKeyboardVisible(MainActivity.this, searchBar, false);

			if (!TextUtils.isEmpty(input)) {
				performSearch(input);
			}

			return true;
		});

		// A tapped dropdown entry is searched using the adapter's suggestion text rather than the
		// field's text.
		searchBar.setOnItemClickListener((adapterView, view, i, l) -> {
			String input = searchSuggestionsAdapter.getSuggestionText();
			searchBar.clearFocus();
			AppUtils.setKeyboardVisible(MainActivity.this, searchBar, false);
			if (!TextUtils.isEmpty(input)) {
				performSearch(input);
			}
		});

		searchResultsAdapter = new RecentSearchAdapter(this);
		ExpandableListView results = (ExpandableListView) findViewById(R.id.results);
		View emptySearch = findViewById(R.id.empty_search);

		results.setAdapter(searchResultsAdapter);
		results.setEmptyView(emptySearch);

		results.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, l) -> {
			//debounce
			long clickTime = SystemClock.elapsedRealtime();
			// Taps within 1000 ms of the last accepted one are ignored; for example, taps at 5000
			// and 5600 ms open only the first.
			if (clickTime - lastClickTime < 1000) {
				return true;
			}
			lastClickTime = clickTime;
			AppUtils.setKeyboardVisible(MainActivity.this, searchBar, false);
			searchBar.clearFocus();
			RecentSearchAdapter.SearchItem item = (RecentSearchAdapter.SearchItem) searchResultsAdapter.getChild(groupPosition, childPosition);
			String busNumber = item.text;
			if (busNumber != null) {
				busNumber = busNumber.trim();
				//check if the search term is a stop code
				Matcher m = Pattern.compile("^\\d{5}$").matcher(busNumber);
				// A stop code or line is saved to the recent suggestions before it opens; text
				// matching neither pattern is ignored.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, getString(R.string.search_provider_authority), 1);
				if (m.find()) {
					suggestions.saveRecentQuery(busNumber.toLowerCase(), null);
					openStopByCode(busNumber, "bus");
				} else {
					//check if it's a bus line
					m = Pattern.compile("^\\d*\\w{1,4}$").matcher(busNumber);
					if (m.find()) {
						suggestions.saveRecentQuery(busNumber.toLowerCase(), null);
						searchBusLine(busNumber);
					}
				}
			}

			return true;
		});

		// Consuming group clicks keeps the expanded groups from collapsing.
		results.setOnGroupClickListener((expandableListView, view, i, l) -> true);
		results.setOnScrollListener(new MainScrollListener(this));
	}

	/**
	 * Every change rebuilds the options menu, since the refresh item is added or removed there.
	 */
	private void setRefreshing(boolean refreshing) {
		AppUtils.logMessage("set=" + refreshing);
		this.refreshing = refreshing;
		supportInvalidateOptionsMenu();
	}

	private void performSearch(String input) {
		boolean res = false;
		Matcher m = Pattern.compile("^\\d{5}$").matcher(input);
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, getString(R.string.search_provider_authority), 1);
		// A stop code opens arrivals straight away; it is only saved as a suggestion when the
		// retriever knows the stop. A line always counts as found.
		if (m.find()) {
			openStopByCode(input, "bus");
			//just confirm the code exist and add suggestion if success
			AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
			AbstractStopInfoRetriever.StopDetails stopDetails = stopInfoRetriever.getStopDetails(input);
			stopInfoRetriever.close();
			res = stopDetails != null;
		} else {
			m = Pattern.compile("^\\d*\\w{1,4}$").matcher(input);
			if (m.find()) {
				searchBusLine(input);
				res = true;
			}
		}

		// After a save, the suggestions list is reloaded so the new entry shows.
		if (res) {
			suggestions.saveRecentQuery(input.toLowerCase(), null);
			loadSearchSuggestions();
		} else if (AppUtils.isDebugEnabled() && input.compareToIgnoreCase("b12345") == 0) {
			checkAlerts(true);
		}
	}

	private void searchBusLine(String line) {
		AppUtils.logMessage("line :" + line);
		LineSearchTask task = new LineSearchTask(new LineDirectionCallbackImpl(this, line));
		task.setActivity(this);
		setUtilsHelper(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, line);
	}

	/**
	 * Shows "leaving" or "arriving" followed by now, today plus time, tomorrow plus time, or a
	 * full date for any other day.
	 */
	private void updateTimeText(View view) {
		TextView timeTw = (TextView) view.findViewById(R.id.time_to);
		boolean typeLeave = this.plannerTimeState.departureMode != DateTimePickerDialog.DateTimeSelection.TravelTimeMode.ARRIVE;
		StringBuilder builder = new StringBuilder();
		builder.append(getString(typeLeave ? R.string.route_planner_date_leaving : R.string.route_planner_date_arriving));
		builder.append(" ");
		Calendar today_midnight = Calendar.getInstance();
		Calendar selected_dt = Calendar.getInstance();
		if (this.plannerTimeState.time != null) {
			selected_dt.setTime(this.plannerTimeState.time);
		}

		// Only the day of the year is compared, and an unset time falls into the today branch,
		// giving "now".
		if (today_midnight.get(Calendar.DAY_OF_YEAR) == selected_dt.get(Calendar.DAY_OF_YEAR)) { //today
			String fmt = "HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
			if (this.plannerTimeState.time == null) {
				builder.append(getString(R.string.now));
			} else {
				builder.append(getString(R.string.today));
				builder.append(", ");
				builder.append(sdf.format(this.plannerTimeState.time));
			}
		} else {
			//tomorrow?
			today_midnight.add(Calendar.DAY_OF_YEAR, 1);
			// The check for tomorrow moves the reference forward by one day and compares the day
			// of the year again.
			if (today_midnight.get(Calendar.DAY_OF_YEAR) == selected_dt.get(Calendar.DAY_OF_YEAR)) { //tomorrow
				String fmt = "HH:mm";
				SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
				builder.append(getString(R.string.tomorrow));
				builder.append(", ");
				builder.append(sdf.format(this.plannerTimeState.time));
			} else {
				// Other days use the app language for the weekday and month names and title-case
				// the formatted result.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE. dd MMM, HH:mm", new Locale(AppUtils.currentLanguage(this)));
				builder.append(AppUtils.toTitleCase(sdf.format(this.plannerTimeState.time)));
			}
		}

		timeTw.setText(builder);
	}

	/**
	 * Rebuilds the empty message first so its text is current, then shows either the message or
	 * the spinner, never both.
	 */
	private void setNearbyProgress(boolean progress) {
		AppUtils.logMessage("progress " + progress);
		TextView messageTw = updateEmptyNearbyMessage();
		messageTw.setVisibility(progress ? View.GONE : View.VISIBLE);
		ProgressBar pb = (ProgressBar) getNearbyPageView().findViewById(R.id.empty_nearby_progress);
		pb.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps the nearby directions whose locality lists the route among comma-separated lines, for
	 * example "12,N12" matches "n12", and opens the map only when at least one matches.
	 */
	final void openLineOnMap(String routeId) {
		ArrayList<LineDirection> directions = nearbyAdapter.getLineDirections();
		ArrayList<LineDirection> routeDirections = new ArrayList<>();
		if (directions != null && directions.size() > 0) {
			for (LineDirection direction : directions) {
				String[] lines = TextUtils.split(direction.getLocality(), ","); //comma separated lines
				for (String line : lines) {
					if (line.compareToIgnoreCase(routeId) == 0) {
						routeDirections.add(direction);
						break;
					}
				}
			}
			if (routeDirections.size() > 0) {
				Intent intent = new Intent(getApplicationContext(), NearStopMapActivity.class);
				intent.putExtra("org.calrera.lines", routeDirections);

				Address addr = ServiceLocator.getInstance().getLocationHelper().getAddress();
				if (addr != null) {
					intent.putExtra("org.calrera.lines.me", addr.getAddressLine(0));
				}
				intent.putExtra("org.calrera.title", getString(R.string.stops_near) + " - " + getString(R.string.route_label) + " " + routeId);
				intent.putExtra("org.calrera.line", routeId.toUpperCase());
				try {
					startActivity(intent);
				} catch (Exception e) {
					AppUtils.reportError(e);
				}
			}
		}
	}

	/**
	 * HOME and WORK give localized labels; any other address is lowercased and then title-cased.
	 */
	private static String labelFor(Context context, DataRetriever.JourneyPlannerInput.JourneyAddress address) {
		DataRetriever.JourneyPlannerInput.AddressType type = address.type;
		if (type == DataRetriever.JourneyPlannerInput.AddressType.HOME) {
			return context.getString(R.string.home);
		}
		if (type == DataRetriever.JourneyPlannerInput.AddressType.WORK) {
			return context.getString(R.string.work);
		}
		return AppUtils.toTitleCase(address.address.toLowerCase());
	}

	private void showNearbyStops(String id) {
		openNearbyMapFor(id);
	}

	/**
	 * Does nothing without nearby results; a non-empty id asks the map to focus on that stop.
	 */
	private void openNearbyMapFor(String id) {
		ArrayList<LineDirection> directions = nearbyAdapter.getLineDirections();

		if (directions != null && directions.size() > 0) {
			Intent intent = new Intent(getApplicationContext(), NearStopMapActivity.class);
			intent.putExtra("org.calrera.lines", directions);
			Address addr = ServiceLocator.getInstance().getLocationHelper().getAddress();
			if (addr != null) {
				intent.putExtra("org.calrera.lines.me", AppUtils.formatAddress(addr));
			}
			if (id.length() > 0) {
				intent.putExtra("org.calrera.show", id);
			}

			try {
				startActivity(intent);
			} catch (Exception e) {
				AppUtils.reportError(e);
			}
		}
	}

	/**
	 * Uses the same line search task as bus lines, but reports to ShowDirectionsListener with the
	 * typed input.
	 */
	private void runAddressSearch(String input) {
		ShowDirectionsListener callback = new ShowDirectionsListener(this, input);
		LineSearchTask task = new LineSearchTask(callback);
		task.setActivity(this);
		setUtilsHelper(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
	}

	/**
	 * Saves the planner's typed addresses as recent points; ends of any other type, such as home
	 * or a station, are left out.
	 */
	private void planFromEnteredAddresses() {
		String aVal, bVal;

		View view = getJourneyPlannerView();
		//store recent points if at least one has been manually entered
		TextView a = (TextView) view.findViewById(R.id.start_point_street);
		aVal = a.getText().toString().trim();
		//only typed addresses are saved to recent locations
		JourneyAddressActivity.Result pA = (JourneyAddressActivity.Result) a.getTag(R.id.address_tag_address);
		if (pA.resultType != JourneyAddressActivity.PlaceType.ADDRESS) aVal = "";

		TextView b = (TextView) view.findViewById(R.id.end_point_street);
		bVal = b.getText().toString().trim();
		JourneyAddressActivity.Result pB = (JourneyAddressActivity.Result) b.getTag(R.id.address_tag_address);
		if (pB.resultType != JourneyAddressActivity.PlaceType.ADDRESS) bVal = "";

		if (aVal.length() > 0 || bVal.length() > 0) {
			//save recent point
			saveRecentPoints(aVal, bVal);
		}
	}

	/**
	 * Inverse of toPlannerType except that HOME and WORK are sent as COORDS there, so a round trip
	 * turns HOME into COORDS. Unknown types throw only in debug builds.
	 */
	private static JourneyAddressActivity.PlaceType toPlaceType(DataRetriever.JourneyPlannerInput.AddressType type) {
		JourneyAddressActivity.PlaceType placeType = JourneyAddressActivity.PlaceType.ADDRESS;
		switch (type) {
			case TEXT:
				placeType = JourneyAddressActivity.PlaceType.ADDRESS;
				break;
			case MY_POS:
				placeType = JourneyAddressActivity.PlaceType.CURRENT_POS;
				break;
			case HOME:
				placeType = JourneyAddressActivity.PlaceType.HOME;
				break;
			case WORK:
				placeType = JourneyAddressActivity.PlaceType.WORK;
				break;
			case ID:
				placeType = JourneyAddressActivity.PlaceType.STATION;
				break;
			case COORDS:
				placeType = JourneyAddressActivity.PlaceType.COORDS;
				break;
			default:
				if (AppUtils.isDebugEnabled()) {
					throw new RuntimeException("Invalid id " + type);
				}
				break;
		}
		return placeType;
	}

	/**
	 * Builds the favourites list with its empty header. The stop and group adapters are both
	 * created here, and setSortMode decides which one is attached.
	 */
	private void setupFavourites(View favourites) {
		favouritesList = (EmptyRecyclerView) favourites.findViewById(R.id.StopListId);
		favouritesList.setLayoutManager(new LinearLayoutManager(this));
		favouritesList.setHasFixedSize(true);

		final View emptyFav = favourites.findViewById(R.id.fav_header);

		favouritesList.setEmptyView(emptyFav, empty -> {
			AppUtils.noOp();
			if (MainActivity.this.mainPager != null && MainActivity.this.mainPager.getCurrentItem() == 1) {
				if (viewMode == ViewMode.ORDINARY) {
					if (empty) {
						fab.hide();
					} else {
						fab.show();
					}
				} else {
					fab.hide();
				}

				// The header's empty area shows in group sort; the bars show in the other modes,
				// and the address line is hidden for an empty custom or group list.
				switch (sortMode) {
					case CUSTOM_SORT:
						if (empty) {
							hideAddressLine();
						}
						emptyFav.findViewById(R.id.empty_area).setVisibility(View.GONE);
						emptyFav.findViewById(R.id.bars).setVisibility(View.VISIBLE);
						break;
					case LOCATION_SORT:
						emptyFav.findViewById(R.id.empty_area).setVisibility(View.GONE);
						emptyFav.findViewById(R.id.bars).setVisibility(View.VISIBLE);
						break;
					case GROUP_SORT:
						emptyFav.findViewById(R.id.empty_area).setVisibility(View.VISIBLE);
						emptyFav.findViewById(R.id.bars).setVisibility(View.GONE);
						if (empty) {
							hideAddressLine();
						}
						break;
				}
			}
		});

		this.groupAdapter = new FavouriteGroupsAdapter(this, this.groupListener, false);
		this.favouritesAdapter = new FavouriteStopAdapter(this, stopListListener);
		favouritesList.setAdapter(this.favouritesAdapter);

		// The swipe callback works on the stop adapter, but the helper stays detached until
		// setSortMode selects custom sort.
		FavouriteStopAdapter.SwipeCallback cb = new FavouriteStopAdapter.SwipeCallback(this.favouritesAdapter);
		itemTouchHelper = new ItemTouchHelper(cb);

		// In group sort the add hint creates a new group rather than adding a stop.
		emptyFav.findViewById(R.id.AddStopHint).setOnClickListener(view -> {
			if (favouritesAdapter != null) {
				AppUtils.logSelectContent("WELCOME_PANEL", "ADD_STOP");
				if (sortMode == FavouriteStopAdapter.SortMode.GROUP_SORT) {
					showInsertStopDialog();
				} else {
					showAddStopDialog();
				}
			}
		});
		emptyFav.findViewById(R.id.SearchNearHint).setOnClickListener(view -> {
			AppUtils.logSelectContent("WELCOME_PANEL", "NEARBY");
			mainPager.setCurrentItem(2);
		});
		emptyFav.findViewById(R.id.PlanRouteHint).setOnClickListener(view -> {
			AppUtils.logSelectContent("WELCOME_PANEL", "JOURNEY_PLANNER");
			mainPager.setCurrentItem(0);
		});

		emptyFav.findViewById(R.id.ShowBusRoute).setOnClickListener(view -> {
			AppUtils.logSelectContent("WELCOME_PANEL", "SEARCH");
			startSearch();
		});
	}

	/**
	 * Shows stored and current coordinates and the distance between them. Retriever details take
	 * priority over the stored values, and a latitude of 0.0 is treated as unknown.
	 */
	private void showStopDetails(StopListManager.StopItem favItem) {
		DecimalFormat df = new DecimalFormat("##.#######");
		AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
		AbstractStopInfoRetriever.StopDetails stopDetails = stopInfoRetriever.getStopDetails(favItem.id);
		stopInfoRetriever.close();
		double latd = favItem.latitude;
		double lngd = favItem.longitude;
		String content;
		if (stopDetails != null) {
			latd = stopDetails.latitude;
			lngd = stopDetails.longitude;
			String lngStr = getString(R.string.stored_longitude) + ": " + df.format(lngd);
			content = lngStr + "\n" + getString(R.string.stored_latitude) + ": " + df.format(latd);
		} else if (latd == 0.0) {
			String lngStr = getString(R.string.stored_longitude) + ": " + getString(R.string.location_not_detected);
			content = lngStr + "\n" + getString(R.string.stored_latitude) + ": " + getString(R.string.location_not_detected);
		} else {
			String lngStr = getString(R.string.stored_longitude) + ": " + df.format(lngd);
			content = lngStr + "\n" + getString(R.string.stored_latitude) + ": " + df.format(latd);
		}

		Location loc = ServiceLocator.getInstance().getLocationHelper().getLocation();
		if (loc != null) {
			content = content + "\n\n" + getString(R.string.longitude) + ": " + df.format(loc.getLongitude()) + "\n"
					+ getString(R.string.latitude) + ": " + df.format(loc.getLatitude());
			// The distance line appears only with a current fix and a known stop latitude.
			if (latd != 0.0) {
				content = content + "\n\n" + getString(R.string.distance) + ": "
						+ formatDistance(this, ServiceLocator.getInstance().getLocationHelper().distanceTo(latd, lngd));
			}
		}

		// The id is shown padded by padNumericCode after the name in upper case.
		String title = favItem.origName.toUpperCase() + " (ID " + AppUtils.padNumericCode(favItem.id) + ")";
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(content);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
		});

		builder.create().show();
	}

	/**
	 * A new task replaces the field on each call and runs on the pool executor; its completion
	 * clears the field again.
	 */
	private void startNearbySearch(LatLng coords) {
		AppUtils.noOp();
		nearbySearchTask = new NearbySearchTask();
		nearbySearchTask.setActivity(this);
		nearbySearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coords);
	}

	/**
	 * After removal both lists are refreshed, since the nearby list also reflects favourites.
	 */
	private void confirmRemoveStop(final StopListManager.StopItem favItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.remove_stop);
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			ServiceLocator.getInstance().getStopListManager().removeStop(favItem.id);
			favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(),
					true,
					sortMode);
			nearbyAdapter.refresh();
		});
		builder.setNegativeButton(android.R.string.cancel, (dialogInterface1, i) -> {
		});

		builder.create().show();
	}

	private void openStopTag(final StopListManager.StopItem favItem) {
		Intent intent = new Intent(this, SetTagActivity.class);
		try {
			intent.putExtra("stopID", favItem.id);
			startActivity(intent);
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	/**
	 * Records the picked address so the custom mode survives recreation, shows the banner and
	 * shadow, and lets the close button dismiss them through DismissOnClickListener.
	 */
	private void showNearbyAddress(String addressLine, View nearPageView) {
		this.customNearbyAddress = addressLine;
		this.customNearbySearch = true;

		final View nearby_address_container = nearPageView.findViewById(R.id.nearby_address_container);
		nearby_address_container.setVisibility(View.VISIBLE);
		final View shadow = nearPageView.findViewById(R.id.shadow);
		shadow.setVisibility(View.VISIBLE);

		nearPageView.findViewById(R.id.nearby_close).setOnClickListener(new DismissOnClickListener(this, nearby_address_container, shadow));

		TextView twAddress = (TextView) nearPageView.findViewById(R.id.nearby_address);
		SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.nearby_location));
		str.setSpan(new StyleSpan(1), 0, str.length(), 0);
		str.append(" ").append(addressLine);
		twAddress.setText(str, TextView.BufferType.SPANNABLE);
	}

	private static void dismissDialog(ProgressDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * The arrivals loader becomes the pending task, so it is carried over configuration changes
	 * and released by the broadcasts in ActionReceiver.
	 */
	final void openStopByCode(String id, String direction) {
		pendingTask = new ArrivalsLoader(MainActivity.this);
		ArrayList<String> list = new ArrayList<>();
		list.add(id);
		((ArrivalsLoader) pendingTask).load(list, direction);
	}

	/**
	 * Appends new, case-insensitively unique addresses to a JSON array in preferences under
	 * "journey_planner_points_cache", dropping the oldest entries first.
	 */
	private void saveRecentPoints(String pointA, String pointB) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		String json = prefs.getString("journey_planner_points_cache", "[]");
		try {
			JSONArray array = new JSONArray(json);
			boolean hasA = false;
			boolean hasB = false;
			for (int i = 0; i < array.length(); i++) {
				String str = array.getString(i);

				if (pointA.length() > 0 && !hasA && str.compareToIgnoreCase(pointA) == 0) {
					hasA = true;
				}

				if (pointB.length() > 0 && !hasB && str.compareToIgnoreCase(pointB) == 0) {
					hasB = true;
				}
			}
			// Counts how many of the two points are missing from the cache, from 0 to 2.
			int count = (hasB ? 0 : 1) + (hasA ? 0 : 1);
			if (count > 0) {
				JSONArray cache;
				//keep at most 50 entries
				if (array.length() + count >= 50) {
					// Example: 49 cached and 2 new gives from = 1, so 48 entries are copied and
					// the two new ones bring the total to 50.
					int from = (array.length() + count) - 50;
					cache = new JSONArray();
					for (int i = from; i < array.length(); i++) {
						cache.put(array.get(i));
					}
				} else {
					cache = array;
				}

				// Point A is appended whenever it was not found, including when it is empty.
				if (!hasA) {
					cache.put(pointA);
				}
				//add only if not equal to point A
				if (!hasB && pointB.compareTo(pointA) != 0)
					cache.put(pointB);
				//store cache only if something was added
				if (!hasA || !hasB) {
					prefs.edit().putString("journey_planner_points_cache", cache.toString()).commit();
				}
			}

		} catch (JSONException e) {
			AppUtils.reportError(e);
		}
	}

	/**
	 * Adds a new stop group named from the input, at most 20 characters with the first letter
	 * capitalized, and reloads the group list.
	 */
	private void showInsertStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.insert_stop);
		EditText input = (EditText) getLayoutInflater().inflate(R.layout.input_edit_text, null);
		input.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(20)
		});
		// Stop codes are limited to five digits, and the phone input type gives a numeric
		// keyboard.
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			Editable value = input.getText();
			if (value.toString().length() > 0) {
				AppUtils.setKeyboardVisible(getApplicationContext(), input, false);
				ServiceLocator.getInstance().getStopListManager().addStopGroup(new StopListManager.StopGroup(AppUtils.capitalizeFirst(value.toString())));
				groupAdapter.setGroups(ServiceLocator.getInstance().getStopListManager().getStopGroups());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
		});
		builder.create().show();
	}

	private void showAddStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.insert_stop);
		builder.setMessage(getString(R.string.add_stop_hint) + " " + getString(R.string.add_stop_hint_alternative));
		EditText input = (EditText) getLayoutInflater().inflate(R.layout.input_edit_text, null);
		input.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(5),
				DigitsKeyListener.getInstance()
		});

		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(R.string.stop_hint);
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			Editable value = input.getText();
			if (value.toString().length() > 0) {
				AppUtils.setKeyboardVisible(getApplicationContext(), input, false);
				// Stops already in favourites are rejected with a toast; new ones go to
				// AddStopController, held as the pending task.
				if (ServiceLocator.getInstance().getStopListManager().findStop(value.toString()) == null) {
					pendingTask = new AddStopController(MainActivity.this, result -> {
						// After adding, a permission rationale dialog appears only when the system
						// wants one and favourites are sorted by location.
						if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
								&& sortMode == FavouriteStopAdapter.SortMode.LOCATION_SORT) {
							ConfirmDialogFragment fr = ConfirmDialogFragment.newInstance(getString(R.string.give_permission_rationale_stops), getString(R.string.enable_location), 10);
							fr.show(getSupportFragmentManager(), "permission_dialog_stops");
						}
					});
					((AddStopController) pendingTask).addStop(value.toString());
					AppUtils.logSelectContent("FAVOURITE_STOP", "ADD_ID");
				} else {
					Toast.makeText(getApplicationContext(), R.string.stop_already_in, Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
		});

		Dialog dialog = builder.create();
		dialog.setOnShowListener(dialogInterface -> {
			//show keyboard once the dialog is visible
			input.post(() -> AppUtils.setKeyboardVisible(getApplicationContext(), input, true));
		});

		dialog.show();
	}

	/**
	 * Lists the directions with their stop letter in parentheses when present, for example
	 * "Towards X (B)"; the picked index loads the line. An empty list shows a toast and clears the
	 * helper.
	 */
	private void showBusDirections(String line, ArrayList<LineDirection> directions) {
		if (directions != null && line != null) {
			if (directions.size() > 0) {
				String[] items = new String[directions.size()];
				for (int i = 0; i < directions.size(); i++) {
					String label = directions.get(i).getDescription();
					String letter = directions.get(i).getStopLetter();
					if (letter != null && letter.length() > 0) {
						label = label + " (" + letter + ")";
					}
					items[i] = label;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.bus_direction_title));
				builder.setItems(items, (dialogInterface, which) -> {
					dialogInterface.dismiss();
					loadBusLine(line, directions, which);
				});
				// Cancelling clears the helper so no stale task stays registered.
				builder.setOnCancelListener(dialogInterface -> setUtilsHelper(null));
				if (!isFinishing()) {
					builder.create().show();
				}
			} else {
				Toast.makeText(this, R.string.no_bus_found, Toast.LENGTH_LONG).show();
				setUtilsHelper(null);
			}
		}
	}

	/**
	 * Reads the alert flags from remote config once it is loaded. The test flag, when on, limits
	 * alerts to test calls; when off, the normal flag decides.
	 */
	private void checkAlerts(boolean test) {
		AppUtils.logMessage("test " + test);
		if (remoteConfigLoaded) {
			FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			boolean testEnabled = remoteConfig.getBoolean("alert_message_enabled_test");
			boolean enabled = remoteConfig.getBoolean("alert_message_enabled");
			if (testEnabled && test || (!testEnabled && enabled)) {
				String json = remoteConfig.getString("alert_message");
				try {
					JsonObject alert = new JsonParser().parse(json).getAsJsonObject();
					String message = "";
					String id;
					// Without "warning_msg" both the message and the id are empty, and
					// showGenMessage shows nothing.
					if (alert.has("warning_msg")) {
						message = alert.get("warning_msg").getAsString();
						id = alert.get("warning_id").getAsString();
					} else {
						id = "";
					}
					showGenMessage(id, message, test);
				} catch (Exception e) {
					AppUtils.logMessage("error parsing alert message");
				}
			}
		}
	}

	private void loadBusLine(String line, ArrayList<LineDirection> directions, int selectedIndex) {
		// Packs the line, all its directions and the chosen index into the task parameters.
		BusLineParams params = new BusLineParams();
		params.directions = directions;
		params.selectedIndex = selectedIndex;
		params.busLine = line;
		BusLineTask task = new BusLineTask(true);
		task.setActivity(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		setUtilsHelper(task);
	}

	/**
	 * Switches the list adapter and background for the mode, attaches the drag helper only in
	 * custom sort, and stores 0, 1 or 2 when persist is true.
	 */
	private void setSortMode(FavouriteStopAdapter.SortMode mode, boolean persist) {
		sortMode = mode;
		int storedMode = 0;
		switch (sortMode) {
			case LOCATION_SORT:
				favouritesList.setBackgroundColor(AppUtils.resolveThemeColor(this, R.attr.app_background));
				favouritesList.setAdapter(favouritesAdapter);
				// Passing null detaches the helper, so location-sorted stops cannot be dragged.
				itemTouchHelper.attachToRecyclerView(null);
				favouritesAdapter.updateStops(ServiceLocator.getInstance(this).getStopListManager().getStops(), true, sortMode);
				updateAddressLine();
				break;
			case CUSTOM_SORT:
				favouritesList.setBackgroundColor(AppUtils.resolveThemeColor(this, R.attr.app_background));
				favouritesList.setAdapter(favouritesAdapter);
				updateAddressLine();
				itemTouchHelper.attachToRecyclerView(favouritesList);
				favouritesAdapter.updateStops(ServiceLocator.getInstance(this).getStopListManager().getStops(), true, sortMode);
				storedMode = 1;
				break;
			case GROUP_SORT:
				favouritesList.setBackgroundColor(AppUtils.resolveThemeColor(this, R.attr.cards_background));
				favouritesList.setAdapter(groupAdapter);
				groupAdapter.setGroups(ServiceLocator.getInstance(this).getStopListManager().getStopGroups());
				updateAddressLine();
				storedMode = 2;
				break;
		}
		if (persist) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("favourite_sort", storedMode).commit();
		}
	}

	/**
	 * Preselects the second choice when the stop has a stored latitude, otherwise the first;
	 * StopLocationClickListener applies the choice.
	 */
	private void showSetPositionDialog(StopListManager.StopItem favItem) {
		if (ServiceLocator.getInstance().getLocationHelper().isLocationAvailable()) {
			if (ServiceLocator.getInstance().getLocationHelper().getLocation() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.menu_set_pos_title));
				builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.menu_set_pos_embed),
								getString(R.string.menu_set_pos_net)},
						favItem.latitude != 0.0 ? 1 : 0, new StopLocationClickListener(this, favItem));
				builder.create().show();
			} else {
				showLocationWait();
			}
		} else {
			showLocationDisabledDialog();
		}
	}

	/**
	 * Applies the mode to the views: search shows the search bar and locks the drawer; ordinary
	 * clears the query, closes the suggestions adapter and restores the title and refresh state.
	 */
	private void setViewMode(ViewMode mode) {
		AppUtils.logMessage(mode.name());
		viewMode = mode;
		View searchContent = findViewById(R.id.search_content);
		switch (mode) {
			case SEARCH:
				searchContent.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.VISIBLE);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				drawerToggle.setDrawerIndicatorEnabled(false);
				titleContainer.setVisibility(View.GONE);
				drawerToggle.setDrawerIndicatorEnabled(false);
				toolbar.setContentInsetStartWithNavigation(0);
				searchBar.requestFocus();
				AppUtils.setKeyboardVisible(this, searchBar, true);
				// A leftover query reopens its dropdown after layout; failures from showDropDown
				// are ignored.
				if (searchBar.getText().length() > 0) {
					searchBar.post(() -> {
						try {
							searchBar.showDropDown();
						} catch (Exception ignored) {
						}
					});
				}
				setRefreshing(false);
				drawerLayout.setDrawerLockMode(1);
				break;
			case ORDINARY:
				searchBar.setText("");
				searchBar.setVisibility(View.GONE);
				drawerToggle.setDrawerIndicatorEnabled(true);
				AppUtils.setKeyboardVisible(this, searchBar, false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				searchBar.clearFocus();
				searchSuggestionsAdapter.close();
				searchContent.setVisibility(View.GONE);
				// The refresh state comes back from locationInProgress, since entering search mode
				// forced it off.
				setRefreshing(locationInProgress);
				drawerLayout.setDrawerLockMode(0);
				drawerToggle.syncState();
				titleContainer.setVisibility(View.VISIBLE);
				updateTitleBar();
				toolbar.setContentInsetStartWithNavigation(AppUtils.dpToPx(this, 72.0F));
				break;
		}
		supportInvalidateOptionsMenu();
		updateFab();
	}

	/**
	 * Reuses the cached adapter for the type and hands it the current result, so the new view
	 * shows the same search without running it again.
	 */
	private void setNearbyType(AbstractStopInfoRetriever.StopType type) {
		AppUtils.noOp();
		LineDirectionAdapter adapter = nearbyViewFactory.getOrCreate(type, this, stopListener);
		if (nearbyAdapter.getSearchResult() != null) {
			adapter.setSearchResult(nearbyAdapter.getSearchResult());
		}
		nearbyAdapter = adapter;
		nearbyType = type;
		updateEmptyNearbyMessage();
		RecyclerView nearstops = (RecyclerView) getNearbyPageView().findViewById(R.id.NearStops);
		// A new layout manager is set along with the adapter when the type changes.
		nearstops.setLayoutManager(new LinearLayoutManager(this));
		nearstops.setHasFixedSize(true);
		nearstops.setAdapter(nearbyAdapter);
		updateCardBackground();
		nearbyAdapter.notifyDataSetChanged();
		supportInvalidateOptionsMenu();
		updateFab();
	}

	/**
	 * Request code 3 brings the picked address back to onActivityResult, where fromInput chooses
	 * the field.
	 */
	private void openJourneyAddress(boolean isFrom, boolean showPosition, String address) {
		Intent intent = new Intent(this, JourneyAddressActivity.class);
		try {
			intent.putExtra("journey_input_is_from", isFrom);
			intent.putExtra("journey_input_show_pos", showPosition);
			intent.putExtra("journey_input_address", address);
			startActivityForResult(intent, 3);
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	/**
	 * Returns the first address line, or an empty string for a null address or an empty line.
	 */
	private static String formatAddress(Address address) {
		if (address != null) {
			String addressLine = address.getAddressLine(0);
			if (addressLine != null && addressLine.length() > 0) {
				//collapse house number ranges like "12-14" to "12"
				Matcher matcher = Pattern.compile("((\\d+)-\\d+)").matcher(addressLine);
				try {
					// Only the first range is collapsed, but replace swaps every occurrence of
					// that range text.
					if (matcher.find() && matcher.groupCount() > 1) {
						addressLine = addressLine.replace(matcher.group(1), matcher.group(2));
					}
					return addressLine;
				} catch (Exception e) {
					AppUtils.reportError(e);
					return addressLine;
				}
			}
		}
		return "";
	}

	/**
	 * Maps picker place types to planner address types; HOME, WORK and COORDS all become COORDS,
	 * and unknown types throw only in debug builds.
	 */
	private static DataRetriever.JourneyPlannerInput.AddressType toPlannerType(JourneyAddressActivity.PlaceType placeType) {
		DataRetriever.JourneyPlannerInput.AddressType type = DataRetriever.JourneyPlannerInput.AddressType.NOT_SET;
		switch (placeType) {
			case ADDRESS:
				type = DataRetriever.JourneyPlannerInput.AddressType.TEXT;
				break;
			case CURRENT_POS:
				type = DataRetriever.JourneyPlannerInput.AddressType.MY_POS;
				break;
			case HOME:
				type = DataRetriever.JourneyPlannerInput.AddressType.COORDS;
				break;
			case WORK:
				type = DataRetriever.JourneyPlannerInput.AddressType.COORDS;
				break;
			case STATION:
				type = DataRetriever.JourneyPlannerInput.AddressType.ID;
				break;
			case COORDS:
				type = DataRetriever.JourneyPlannerInput.AddressType.COORDS;
				break;
			default:
				if (AppUtils.isDebugEnabled()) {
					throw new RuntimeException("Invalid id " + placeType);
				}
				break;
		}
		return type;
	}

	/**
	 * Builds the toolbar, the pager with all three pages, the button, the drawer and the search
	 * bar; the pager adapter's constructor runs the page setup methods, which set the adapters
	 * used later.
	 */
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.pager);

		//the toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		titleView = (TextView) toolbar.findViewById(R.id.title);
		subtitleView = (TextView) toolbar.findViewById(R.id.subtitle);
		titleContainer = toolbar.findViewById(R.id.title_container);
		// The title container opens the nearby type popup when tapped.
		titleContainer.setOnClickListener(new NearbyTypeClickListener());

		// Resolves the theme's selectable background resource once, for reuse by the nearby title.
		TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
		selectableBackground = typedArray.getResourceId(0, 0);
		typedArray.recycle();

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		pagerAdapter = new MainPagerAdapter();
		mainPager = (ViewPager) findViewById(R.id.mainpager);
		mainPager.setAdapter(this.pagerAdapter);
		mainPager.setPageMargin(3);
		mainPager.setPageMarginDrawable(new ColorDrawable(AppUtils.resolveThemeColor(this, R.attr.primary_text_black)));
		UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(this.mainPager);
		indicator.setSelectedColor(0xFFFFC039);

		fab = (FloatingActionButton) findViewById(R.id.fab_gen);
		// On favourites the button adds a stop only in custom or location sort; on nearby it opens
		// the map.
		fab.setOnClickListener(view -> {
			switch (mainPager.getCurrentItem()) {
				case 1:
					if (sortMode == FavouriteStopAdapter.SortMode.CUSTOM_SORT || sortMode == FavouriteStopAdapter.SortMode.LOCATION_SORT) {
						showAddStopDialog();
					}
					break;
				case 2:
					openNearbyMap();
					break;
			}
		});

		indicator.setOnPageChangeListener(new PageChangeListener(MainActivity.this));
		// The start page comes from the "homeScreen" preference, parsed as an integer page index
		// with "1" as the default.
		String homePag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("homeScreen", "1");
		setupNavigationDrawer();
		// After recreation the pager keeps its page, so the preferred start page is applied only
		// on a fresh launch.
		if (savedInstanceState == null) {
			mainPager.setCurrentItem(Integer.parseInt(homePag));
		}
		setupSearchBar();
	}

	/**
	 * Edits a stop's note up to the resource's character limit, saves the updated stop and reloads
	 * favourites.
	 */
	private void showEditRemark(final StopListManager.StopItem favItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.edit_stop);
		int maxChars = getResources().getInteger(R.integer.max_note_chars);
		EditText input = (EditText) getLayoutInflater().inflate(R.layout.input_edit_text, null);
		input.setText(favItem.note);
		input.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(maxChars)
		});
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			AppUtils.setKeyboardVisible(getApplicationContext(), input, false);
			// Doubled hash characters are collapsed to single ones before saving.
			favItem.note = input.getText().toString().replace("##", "#");

			ServiceLocator.getInstance().getStopListManager().updateStop(favItem);
			favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(),
					true,
					sortMode);
		});
		builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
		});

		builder.create().show();
	}

	/**
	 * Looks up the favourite by id and ignores the action if it is gone; the code is mapped
	 * through FavouriteMenuAction.fromCode.
	 */
	private void onFavouriteMenuSelected(int action, String id) {
		StopListManager.StopItem favItem = ServiceLocator.getInstance().getStopListManager().findStop(id);
		if (favItem != null) {
			FavouriteMenuAction menuAction = FavouriteMenuAction.fromCode(action);
			AppUtils.logSelectContent("FAVOURITE_ITEM_CTX_MENU", menuAction.toString());
			switch (menuAction) {
				case MENU_ADD_REMARK:
					showEditRemark(favItem);
					break;
				case MENU_SET_POS:
					showSetPositionDialog(favItem);
					break;
				case MENU_SET_TAG:
					openStopTag(favItem);
					break;
				case MENU_SHOW_POS:
					showStopDetails(favItem);
					break;
				case MENU_REMOVE:
					confirmRemoveStop(favItem);
					break;
			}
		}
	}

	/**
	 * Handles nearby popup actions for a stop id; a null id is ignored.
	 */
	private void onNearbyMenuSelected(NearbyMenuAction action, String id) {
		if (id != null) {
			String idText = String.valueOf(id);
			AppUtils.logSelectContent("NEARBY_CTX_MENU", action.toString());
			switch (action) {
				case ADD_FAVOURITES:
					// Adds the stop only when it is not already a favourite; its name and letter
					// come from the nearby adapter's entry for the id.
					if (ServiceLocator.getInstance().getStopListManager().findStop(id) == null) {
						//add to favourites
						LineDirection lineDirection = nearbyAdapter.findLineDirection(id);
						String stopName = lineDirection.getDestinationName();
						if (stopName != null) {
							StopListManager.StopItem newFav = new StopListManager.StopItem();
							newFav.id = id;
							newFav.origName = stopName;
							if (lineDirection.getStopLetter() != null) {
								newFav.marker = lineDirection.getStopLetter();
							}

							newFav.note = "";
							AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
							AbstractStopInfoRetriever.StopDetails stopDetails = stopInfoRetriever.getStopDetails(AppUtils.stripLeadingZeros(idText));
							stopInfoRetriever.close();

							// The current device position is stored as the stop's coordinates only
							// when the retriever has no details for it.
							if (stopDetails == null) {
								Location loc = ServiceLocator.getInstance().getLocationHelper().getLocation();
								if (loc != null) {
									newFav.latitude = loc.getLatitude();
									newFav.longitude = loc.getLongitude();
								}
							}

							ServiceLocator.getInstance().getStopListManager().addStop(newFav);
							nearbyAdapter.refresh();

							favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(), true, sortMode);

						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.stop_already_in, Toast.LENGTH_LONG).show();
					}
					break;
				case ADD_GROUPS:
					Intent intent;
					// With no groups yet the user is sent to create one; otherwise to pick from
					// the existing ones.
					if (ServiceLocator.getInstance().getStopListManager().getStopGroups().size() == 0) {
						intent = new Intent(this, EditGroupActivity.class);
					} else {
						intent = new Intent(this, AddGroupActivity.class);
					}

					intent.putExtra("stop_id", idText);
					try {
						startActivity(intent);
					} catch (Exception e) {
						AppUtils.reportError(e);
					}

					break;
				case SHOW_ON_MAP:
					// Map and street view actions pass the id padded by padNumericCode.
					showNearbyStops(AppUtils.padNumericCode(idText));
					break;
				case SHOW_STREET_VIEW:
					openStreetView(AppUtils.padNumericCode(idText));
					break;
			}
		}
	}

	private void openStreetView(String id) {
		try {
			AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
			AbstractStopInfoRetriever.StopDetails stopDetails = stopInfoRetriever.getStopDetails(id);
			stopInfoRetriever.close();
			if (stopDetails != null) {
				double[] coords = new double[2];
				// Coordinates of -1.0 mark a stop without a position, and then nothing opens.
				if ((stopDetails.longitude != -1.0) && (stopDetails.latitude != -1.0)) {
					coords[0] = stopDetails.latitude;
					coords[1] = stopDetails.longitude;
					Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
					intent.putExtra("coords", coords);
					StringBuilder title = new StringBuilder();
					title.append(AppUtils.toTitleCase(stopDetails.name.toLowerCase()));
					if (stopDetails.indicator != null && stopDetails.indicator.length() > 0) {
						title.append(" (");
						title.append(stopDetails.indicator);
						title.append(")");
					}
					intent.putExtra("title", title.toString());
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			AppUtils.reportError(e);
		}
	}

	/**
	 * Whole kilometres switch to km with three decimals, for example 1500 gives "1.500 km"; less
	 * than 1000 gives the metre count, for example "850" followed by the meters string.
	 */
	private static String formatDistance(Context context, int dist) {
		String distance;
		if ((dist / 1000) > 0) { //at least one kilometer
			distance = String.format("%.3f km", (double) dist / 1000.0);
		} else {
			distance = String.format("%d", dist) + " " + context.getString(R.string.meters);
		}

		return distance;
	}

	/**
	 * Opens arrivals for all stops of a group, with the group id set on the loader before loading.
	 */
	private void openStopGroup(final long groupId, final ArrayList<String> ids, String name) {
		ArrivalsLoader loader = new ArrivalsLoader(MainActivity.this);
		pendingTask = loader;
		loader.setGroupId(groupId);

		loader.load(ids, name);
	}

	private void onQuickMenuSelected(QuickMenuItem action) {
		AppUtils.logSelectContent("DRAWER_MENU", action.toString());
		switch (action) {
			case QUICKMENU_SEARCH:
				// Pending posts are cleared and search opens after 200 ms.
				mainHandler.removeCallbacksAndMessages(null);
				mainHandler.postDelayed(() -> startSearch(), 200);
				break;
			case QUICKMENU_FAVOURITE:
				mainPager.setCurrentItem(1, false);
				break;
			case QUICKMENU_TICKETS:
				openTickets();
				break;
			case QUICKMENU_NEARBY:
				mainPager.setCurrentItem(2, false);
				break;
			case QUICKMENU_JOURNEY:
				mainPager.setCurrentItem(0, false);
				break;
			case QUICKMENU_SETTINGS:
				openSettings();
				break;
			case QUICKMENU_FAQ:
				openFaq();
				break;
			case QUICKMENU_SHARE:
				shareApp();
				break;
			case QUICKMENU_RATE:
				AppRater appRater = new AppRater(this);
				appRater.showIfDue();
				break;
			case QUICKMENU_EMAIL_PROBUS:
				AppUtils.sendFeedbackEmail(this);
				break;
			case QUICKMENU_NIGHTMODE:
				// Toggles the stored night mode and recreates the activity so the theme change
				// applies.
				AppPrefs.setNightMode(this, !AppPrefs.isNightMode(this));
				recreate();
				break;
			case QUICKMENU_NEW_VERSION:
				AppUtils.openStoreListing(this);
				break;
		}
	}

	/**
	 * Shows a remote message once per id: the id is stored after showing, unless this is a test,
	 * and a message already showing under the "gen_message" tag is not stacked.
	 */
	private void showGenMessage(String id, String message, boolean test) {
		if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(message) && !isFinishing()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String storedId = prefs.getString("boot_message_id", "0");
			//show only one time
			if ((id.compareToIgnoreCase(storedId) != 0) || test) {
				if (getSupportFragmentManager().findFragmentByTag("gen_message") == null) {
					Bundle b = new Bundle();
					b.putString("message", message);
					BootMessageDialog dialog = new BootMessageDialog();
					dialog.setArguments(b);
					dialog.show(getSupportFragmentManager(), "gen_message");

					if (!test) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("boot_message_id", id);
						editor.commit();
					}
				}
			}
		}
	}

	/**
	 * Copies both planner fields' tags, hints and texts plus the time choice and options into the
	 * state object saved by onSaveInstanceState.
	 */
	private void savePlannerState(JourneyPlannerState ctg) {
		View view = getJourneyPlannerView();
		final TextView a = (TextView) view.findViewById(R.id.start_point_street);
		ctg.fromAddress = (JourneyAddressActivity.Result) a.getTag(R.id.address_tag_address);
		ctg.fromHint = a.getHint().toString();
		ctg.fromText = a.getText().toString();
		final TextView b = (TextView) view.findViewById(R.id.end_point_street);
		ctg.toAddress = (JourneyAddressActivity.Result) b.getTag(R.id.address_tag_address);
		ctg.toHint = b.getHint().toString();
		ctg.toText = b.getText().toString();
		ctg.departure = plannerTimeState.departureMode == DateTimePickerDialog.DateTimeSelection.TravelTimeMode.LEAVE;
		ctg.time = plannerTimeState.time;
		ctg.options = plannerOptions;
	}

	/**
	 * Lists direction descriptions; DirectionChoiceListener handles the pick with the selected
	 * value, CancelListener handles cancel, and an empty list shows a toast and clears the helper.
	 */
	void showDirectionsPicker(final ArrayList<LineDirection> directions, final String selected) {
		if (directions.size() > 0) {
			CharSequence[] platforms = new CharSequence[directions.size()];
			for (int i = 0; i < directions.size(); i++) {
				platforms[i] = directions.get(i).getDescription();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(getString(R.string.bus_direction_title));
			builder.setItems(platforms, new DirectionChoiceListener(this, directions, selected));
			builder.setOnCancelListener(new CancelListener(this));

			builder.create().show();

		} else {
			Toast.makeText(this, R.string.no_bus_found, Toast.LENGTH_LONG).show();
			setUtilsHelper(null);
		}
	}

	enum ViewMode {ORDINARY, SEARCH}

	/**
	 * Routes group actions: arrivals for all stops of a group, and an edit-or-remove popup for a
	 * group.
	 */
	private class GroupListener implements FavouriteGroupsAdapter.GroupActionListener {

		@Override
		public void onArrivalsRequested(long groupId, ArrayList<String> ids) {
			MainActivity.this.openStopGroup(groupId, ids, "bus");
		}

		@Override
		public void onDeleteGroup(View view, long groupId) {
			AppUtils.logMessage("groupID: " + groupId);
			PopupMenu popup = new PopupMenu(MainActivity.this, view);
			popup.getMenu().add(0, 0, 0, getString(R.string.edit_group));
			popup.getMenu().add(0, 1, 0, getString(R.string.remove_group));
			popup.setOnMenuItemClickListener(menuItem -> {
				int itemId = menuItem.getItemId();
				if (itemId == 0) {
					try {
						Intent intent = new Intent(MainActivity.this, EditGroupActivity.class);
						intent.putExtra("group_id", groupId);
						startActivity(intent);
					} catch (Exception e) {
						AppUtils.reportError(e);
					}
				} else if (itemId == 1) {
					RemoveGroupDialog.newInstance(groupId).show(getSupportFragmentManager(), "remove_group_dialog");
				}
				return true;
			});
			popup.show();
		}

		@Override
		public void onGroupClicked(long groupId) {
		}
	}

	/**
	 * Routes favourite item actions: taps open arrivals, the menu offers remark, remove, position
	 * update and details, and reordering replaces the stored list.
	 */
	private class StopListListener implements org.calrera.StopListListener {

		@Override
		public void onStopClick(String id) {
			if (id.length() > 0) {
				MainActivity.this.openStopByCode(id, "bus");
			}
		}

		@Override
		public void onStopMenu(View view, String id) {
			// The menu opens only for a non-empty id when the stored list is non-empty and its
			// first stop has an id.
			if (id.length() > 0 && ServiceLocator.getInstance().getStopListManager().getStops().size() > 0
					&& ServiceLocator.getInstance().getStopListManager().getStops().get(0).id != null) {
				PopupMenu popup = new PopupMenu(MainActivity.this, view);
				popup.getMenu().add(0, FavouriteMenuAction.MENU_ADD_REMARK.ordinal(), 0, getString(R.string.menu_add_remark));
				popup.getMenu().add(0, FavouriteMenuAction.MENU_REMOVE.ordinal(), 0, getString(R.string.menu_remove));
				popup.getMenu().add(0, FavouriteMenuAction.MENU_SET_POS.ordinal(), 0, getString(R.string.menu_update));
				popup.getMenu().add(0, FavouriteMenuAction.MENU_SHOW_POS.ordinal(), 0, getString(R.string.menu_show_pos));
				popup.setOnMenuItemClickListener(menuItem -> {
					try {
						MainActivity.this.onFavouriteMenuSelected(menuItem.getItemId(), id);
					} catch (Exception e) {
						AppUtils.reportError(e);
					}
					return true;
				});
				popup.show();
			}
		}

		@Override
		public void onStopsReordered(ArrayList<StopListManager.StopItem> stops) {
			ServiceLocator.getInstance().getStopListManager().replaceStops(stops);
		}
	}

	/**
	 * Creates all three pages up front and keeps them, in planner, favourites, nearby order, so
	 * every page index used in the activity maps to a fixed view.
	 */
	private class MainPagerAdapter extends PagerAdapter {
		private ArrayList<View> pages = new ArrayList<>();

		public MainPagerAdapter() {
			AppUtils.noOp();
			pages.add(createJourneyPlannerView());
			pages.add(createFavouritesView());
			pages.add(createNearbyView());
		}

		private View createNearbyView() {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nearby, null);
			MainActivity.this.setupNearbyPage(view);
			return view;
		}

		private View createJourneyPlannerView() {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.journey_planner, null);
			MainActivity.this.setupJourneyPlanner(view);
			return view;
		}

		private View createFavouritesView() {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.favourites, null);
			MainActivity.this.setupFavourites(view);
			return view;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(pages.get(position), 0);
			return pages.get(position);
		}

		public View getView(int position) {
			return pages.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			MainActivity.this.nearbyAdapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
