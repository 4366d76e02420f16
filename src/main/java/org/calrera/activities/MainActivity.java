/*
 * Runs the app's main screen: a three-page ViewPager (journey planner at index 0, favourites at 1,
 * nearby at 2) plus a search mode drawn over the pager. onCreate restores saved and retained
 * state, wires up the toolbar, drawer, search bar and list adapters, and then starts a stop-list
 * load unless a retained task was handed over. Background work runs as tasks on the thread-pool
 * executor; they are attached to the activity and held in currentTask, nearbyTask or locationTask,
 * so onRetainCustomNonConfigurationInstance can pass them to the next instance and onDestroy can
 * cancel them. The screenMode and favouriteSortMode integers decide which views, menu entries, FAB
 * icon and address line appear, so each change to either is followed by the matching update
 * methods.
 */
package org.calrera.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import animation.AnimatorEndListener;

import adapters.CustomOrderAdapter;
import adapters.FavouritesAdapter;
import adapters.ItemsAdapter;
import adapters.NearbyAdapter;
import adapters.SearchResultsAdapter;
import adapters.SearchSuggestionsAdapter;

import badges.BadgeDrawable;
import badges.BadgeState;

import billing.BillingManager;
import billing.BillingRefreshTask;
import billing.SubscriptionRefreshListener;
import billing.SubscriptionViewModel;
import billing.SubscriptionsDialog;

import broadcast.LocalBroadcastManager;

import checks.Preconditions;

import colors.ColorCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.internal.consent_sdk.zzj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.badge.BadgeState$State;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.viewpagerindicator.UnderlinePageIndicator;

import compat.ActionBarHelper;
import compat.BillingClient;

import consent.ConsentErrorListener;
import consentdebug.ConsentDebugSettingsBuilder;
import consentparams.ConsentDebugSettings;
import consentparams.ConsentRequestParameters;

import dialogs.MaterialAlertDialogBuilder;

import drawables.DrawerArrowDrawable;

import drawerlayout.DrawerLayoutParams;

import enums.ModeMapper;

import executors.MainThreadExecutor;

import favourites.MainActionListener;
import favourites.SortBottomSheet;

import helpers.AppHelpers;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listeners.NearbyRefreshListener;

import loaders.LocationTask;

import location.FavouriteItemDecoration;
import location.LocationTracker;

import mainscreen.AddressSearchCallback;
import mainscreen.AddressSearchTask;
import mainscreen.BaseActivity;
import mainscreen.ChildClickListener;
import mainscreen.ClearButtonWatcher;
import mainscreen.DialogButtonListener;
import mainscreen.DialogShowListener;
import mainscreen.FabVisibilityListener;
import mainscreen.FavouriteMenuItem;
import mainscreen.GroupClickListener;
import mainscreen.InsertStopListener;
import mainscreen.LocationRunnable;
import mainscreen.MainCallback;
import mainscreen.NearbyCloseListener;
import mainscreen.NearbyMenuAction;
import mainscreen.NearbyStopsTask;
import mainscreen.PageChangeListener;
import mainscreen.PlayServicesUpdateListener;
import mainscreen.QuickMenuItem;
import mainscreen.RefreshCallback;
import mainscreen.RemoveStopListener;
import mainscreen.RetainedState;
import mainscreen.RouteSearchCallback;
import mainscreen.RoutesSearchTask;
import mainscreen.SearchEditorActionListener;
import mainscreen.SearchItemClickListener;
import mainscreen.SearchShowListener;
import mainscreen.StopNoteDialogListener;
import mainscreen.StopSearchCallback;
import mainscreen.StopSearchTask;
import mainscreen.StopsLoadTask;
import mainscreen.ViewClickListener;

import model.LocationType;
import model.NearbyType;
import model.SearchFilter;
import model.TravelDirection;

import org.calrera.AddressSearchInput;
import org.calrera.EmptyRecyclerView;
import org.calrera.IntentActions;
import org.calrera.JourneyOptions;
import org.calrera.ProbusApp;
import org.calrera.RoutesSearchInput;
import org.calrera.StopCache;
import org.calrera.StopDetailsLoader;
import org.calrera.StopID;
import org.calrera.StopInfoRetriever;
import org.calrera.StopListManager$StopItem;
import org.calrera.StopSearchInput;
import org.calrera.StopsSearchInput;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.sal.AbstractStopInfoRetriever$NearbySearchResult;
import org.calrera.sal.AbstractStopInfoRetriever$StopInfo;
import org.calrera.sal.DataRetriever$JourneyPlannerInput;

import permissions.PermissionListener;
import permissions.PermissionRationaleDialog;

import permissionsupport.ActivityCompat;

import providers.ViewModelProvider;

import remoteconfig.RemoteConfig;

import resources.ResourcesCompat;

import settings.OptionsProvider;
import settings.UpdateManager;

import state.StateHolder;

import taskapi.ConsentTask;

import tasks.ProbusTask;

import tasksupport.RequestBuilder;
import tasksupport.TaskExecutors;
import tasksupport.TaskListenerEntry;

import text.StringJoiner;

import tinting.DrawableCompat;

import ui.ActionBarDrawerToggle;
import ui.AlertParams;
import ui.DrawerToggleDelegate;
import ui.MainBroadcastReceiver;
import ui.NearbyAdapterFactory;
import ui.TitleClickListener;

import util.AppUtils;

import viewmodels.FavouritesViewModel;
import viewmodels.SharedViewModel;

import widgets.ScrollListener;
import widgets.ToolbarState;

/**
 * The activity handles suggestion, favourite-action, permission and subscription callbacks; both
 * suggestion callbacks return false, so the search view keeps its default handling.
 */
public class MainActivity extends BaseActivity implements SearchView.OnSuggestionListener, MainActionListener, PermissionListener, SubscriptionRefreshListener {

    /**
     * This shared handler is built with the no-argument constructor, so it binds to the looper of
     * the thread that first loads the class. It posts the address-line reveal and the delayed
     * location runnable used in onResume.
     */
    public static final Handler mainHandler = new Handler();

    /**
     * Holds the journey time as a pair: first is a TravelDirection and second is the chosen Date,
     * which may be null. updateTimeText and onSaveInstanceState both read it.
     */
    public StateHolder timeSelection;
    public FavouritesViewModel favouriteStore;
    public SharedViewModel sharedViewModel;
    public Drawable dropDownArrow;
    public TextView originView;
    public TextView destinationView;
    public BadgeDrawable favouriteBadge;
    /**
     * Created lazily by requestConsentUpdate. Its first slot holds this Activity and its second
     * the consent-information object, so it stays null until consent has been requested at least
     * once.
     */
    public StateHolder consentManager;
    public SubscriptionViewModel subscriptionViewModel;
    public ItemsAdapter itemsAdapter;
    public FavouritesAdapter favouritesAdapter;
    public CustomOrderAdapter customOrderAdapter;
    /**
     * Held so that onRetainCustomNonConfigurationInstance can pass a running nearby search to the
     * next instance and onDestroy can cancel it.
     */
    public NearbyStopsTask nearbyTask;
    // 1: by activity, 2: manual, 3: custom order, 4: by tag
    public int favouriteSortMode = 1;
    /**
     * switchNearbyType replaces this adapter wholesale. Its result field carries the last nearby
     * search across type switches and is saved in onSaveInstanceState.
     */
    public NearbyAdapter nearbyAdapter = null;
    public NearbyType nearbyType = NearbyType.BUS_STOP;
    public HashMap cache = new HashMap<>();
    /**
     * onCreate registers this receiver twice, once with the local broadcast manager for the app's
     * own action and once with the system for location-mode changes. onDestroy unregisters it from
     * both.
     */
    public final MainBroadcastReceiver broadcastReceiver = new MainBroadcastReceiver(this);
    public LocationTask locationTask = null;
    public MainPagerAdapter pagerAdapter = null;
    public ViewPager mainPager = null;
    /**
     * Restored from the "jplanner_state" bundle entry that onSaveInstanceState writes.
     */
    public JourneyPlannerState journeyPlannerState = null;
    public DrawerLayout drawerLayout = null;
    public AutoCompleteTextView searchBar = null;
    public SearchResultsAdapter searchResultsAdapter = null;
    // 1: main screen, 2: search screen
    public int screenMode = 1;
    /**
     * Survives configuration changes through RetainedState. setScreenMode(1) copies it into
     * refreshing when leaving search mode.
     */
    public boolean refreshPending = false;
    public NavigationView navigationView = null;
    public Toolbar toolbar = null;
    public TextView titleView = null;
    public View titleContainer = null;
    public ActionBarDrawerToggle drawerToggle = null;
    /**
     * onCreateOptionsMenu reads this flag to decide whether the refresh item appears with its
     * progress action view.
     */
    public boolean refreshing = false;
    /**
     * Creates a fresh NearbyAdapter for each NearbyType in switchNearbyType.
     */
    public final NearbyAdapterFactory nearbyAdapterFactory = new NearbyAdapterFactory(25);
    /**
     * Stays -1 until onCreate resolves the theme's selectableItemBackground. It is applied to the
     * title container only on the nearby page, where the title opens a type chooser.
     */
    public int titleBackgroundRes = -1;
    /**
     * A value of -1 means no nearby search has run yet. Otherwise it holds the fix time, in
     * milliseconds, of the location used for the last search, and refreshNearbyLocation uses it to
     * throttle searches.
     */
    public long lastNearbyTime = -1L;
    public SearchSuggestionsAdapter searchSuggestionsAdapter = null;
    public long lastRefreshTime = 0L;
    public FloatingActionButton fab = null;
    /**
     * When true, nearby results belong to an address the user picked, so refreshNearbyLocation
     * stops following the device position and the empty message skips the location-disabled text.
     */
    public boolean customNearbySearch = false;
    public String customNearbyAddress = null;
    public FavouriteItemDecoration favouriteDecoration = null;
    public final OptionsProvider settingsHelper = new OptionsProvider(this);
    public final MainScreenHelper screenHelper = new MainScreenHelper(this);
    public EmptyRecyclerView resultsList = null;
    /**
     * Holds the time of the latest permission request or result. requestLocationPermission and
     * onRequestPermissionsResult read the same clock, so their difference is the time between
     * asking and getting an answer.
     */
    public long lastPermissionTime = androidx.datastore.preferences.protobuf.h_2.e();
    /**
     * On its own this flag does not enable subscriptions: isSubscriptionsEnabled also requires the
     * remote-config switch.
     */
    public boolean subscriptionsAvailable = false;
    /**
     * Passed to every adapter the factory builds, so each nearby type reports data changes to the
     * same listener.
     */
    public final NearbyRefreshListener nearbyDataListener = new NearbyRefreshListener(this, 29);

    /**
     * Home and work addresses show localized labels. Any other type shows its text lower-cased and
     * passed through AppUtils.capitalize.
     */
    public static String addressLabel(MainActivity activity, DataRetriever$JourneyPlannerInput.Address address) {
        if (address.type == LocationType.HOME) {
            return activity.getString(R.string.home);
        } else if (address.type == LocationType.WORK) {
            return activity.getString(R.string.work);
        } else {
            return AppUtils.capitalize(address.text.toLowerCase());
        }
    }

    /**
     * Builds the first address line and collapses the first house-number range in it. For "12-14
     * High Street", group 1 is "12-14" and group 2 is "12", giving "12 High Street". Every
     * occurrence of that exact range is replaced, a second, different range is left alone, and a
     * null or empty line gives "".
     */
    public static String formatAddressLine(Address address) {
        String text = address.getAddressLine(0);
        if (text != null && text.length() > 0) {
            // shorten house number ranges such as "12-14" to the first number
            Matcher matcher = Pattern.compile("((\\d+)-\\d+)").matcher(text);
            try {
                if (matcher.find() && matcher.groupCount() > 1) {
                    text = text.replace(matcher.group(1), matcher.group(2));
                }
            } catch (Exception ignored) {
            }
        } else {
            text = "";
        }
        return text;
    }

    /**
     * Maps the integer address-type codes used by the journey picker. Codes 2, 3 and 6 all become
     * COORDS, so converting back cannot tell which of them was used, and codes outside 1–6 give
     * NOT_SET.
     */
    public static LocationType toLocationType(int addressType) {
        if (addressType == 0) {
            throw null;
        }
        switch (addressType) {
            case 1:
                return LocationType.MY_POS;
            case 2:
                return LocationType.COORDS;
            case 3:
                return LocationType.COORDS;
            case 4:
                return LocationType.TEXT;
            case 5:
                return LocationType.ID;
            case 6:
                return LocationType.COORDS;
        }
        return LocationType.NOT_SET;
    }

    /**
     * Works only on stops that are currently favourites; for any other StopID it does nothing. An
     * unknown menu id falls back to FavouriteMenuItem.UNKNOWN, which is logged and then matches no
     * branch. The switch tests enum ordinals (0 edit note, 1 show coordinates, 2 remove, 3 set
     * tag), so reordering FavouriteMenuItem changes which action runs.
     */
    public static void handleFavouriteMenuClick(MainActivity activity, final int itemId, final StopID id) {
        final StopListManager$StopItem favourite = ProbusApp.instance.stopListManager.find(id);

        if (favourite != null) {
            FavouriteMenuItem ctxItem = (FavouriteMenuItem) FavouriteMenuItem.byId.get(itemId);
            if (ctxItem == null) {
                ctxItem = FavouriteMenuItem.UNKNOWN;
            }
            AppUtils.logEvent("FAVOURITE_ITEM_CTX_MENU", ctxItem.toString());
            switch (ctxItem.ordinal()) {
                case 0: {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity,
                            R.style.ThemeOverlay_App_MaterialAlertDialog);
                    builder.w(R.string.edit_stop);

                    // The note field is capped at the max_note_chars resource and prefilled with
                    // the current note, so the dialog edits the note rather than replacing it.
                    final int maxChars = activity.getResources().getInteger(R.integer.max_note_chars);
                    View layout = activity.getLayoutInflater().inflate(R.layout.input_edit_text, null);
                    final TextInputEditText textInput = (TextInputEditText) layout.findViewById(R.id.input_text);
                    textInput.setText(favourite.note);
                    textInput.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(maxChars)
                    });
                    builder.y(layout);
                    // The OK listener gets the input field and the favourite, so it can read the
                    // edited text when the button is pressed and store it on that stop.
                    builder.u(android.R.string.ok, new StopNoteDialogListener(activity,
                                    textInput,
                                    favourite, 1)
                    );
                    builder.r(android.R.string.cancel, new DialogButtonListener(6));
                    builder.f().show();
                    break;
                }

                case 2: {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity,
                            R.style.ThemeOverlay_App_MaterialAlertDialog);
                    builder.w(R.string.warning);
                    builder.o(R.string.remove_stop);
                    // Removal happens only from the OK listener; cancel just closes the dialog.
                    builder.u(android.R.string.ok, new RemoveStopListener(activity, favourite, 1));
                    builder.r(android.R.string.cancel, new DialogButtonListener(7));
                    builder.f().show();
                    break;
                }

                case 3: {
                    // The tag editor receives the stop's StopID under "stopID". Any failure to
                    // start it is swallowed, so the menu action then does nothing.
                    Intent intent = new Intent(activity, SetTagActivity.class);
                    try {
                        intent.putExtra("stopID", favourite.stopId);
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    break;
                }

                case 1: {
                    // Prints up to seven fraction digits and drops trailing zeros; for example,
                    // 51.50000001 is printed as 51.5.
                    final NumberFormat f = new DecimalFormat("##.#######");

                    // Coordinates from the stop database take priority over the ones saved with
                    // the favourite. The retriever is closed before the message is built, so it is
                    // not held open while the dialog is on screen.
                    StopInfoRetriever stopInfoRetriever = ProbusApp.instance.openStopInfoRetriever();
                    AbstractStopInfoRetriever$StopInfo stopInfo = stopInfoRetriever.getStopInfo(favourite.stopId);
                    stopInfoRetriever.close();
                    String message;
                    double lat;
                    double lon;
                    lat = favourite.latitude;
                    lon = favourite.longitude;
                    if (stopInfo != null) {
                        lat = stopInfo.latitude;
                        lon = stopInfo.longitude;
                        message = StringJoiner
                                .p(activity.getString(R.string.stored_latitude) + ": " + f.format(lat),
                                        "\n")
                                .append(activity.getString(R.string.stored_longitude))
                                .append(": ")
                                .append(f.format(lon))
                                .toString();
                    } else {
                        // With no database entry, a saved position of exactly 0,0 counts as
                        // unknown and both lines show location_not_detected instead of numbers.
                        if (lat == 0 && lon == 0) {
                            message = StringJoiner
                                    .p(activity.getString(R.string.stored_latitude) + ": "
                                                    + activity.getString(R.string.location_not_detected),
                                            "\n")
                                    .append(activity.getString(R.string.stored_longitude))
                                    .append(": ")
                                    .append(activity.getString(R.string.location_not_detected))
                                    .toString();
                        } else {
                            message = StringJoiner
                                    .p(activity.getString(R.string.stored_latitude) + ": " + f.format(lat),
                                            "\n")
                                    .append(activity.getString(R.string.stored_longitude))
                                    .append(": ")
                                    .append(f.format(lon))
                                    .toString();
                        }
                    }

                    // The device's current position is appended after a blank line. A distance
                    // line follows only when the stop's latitude is non-zero, using the distance
                    // units from settings.
                    Location myLoc = (Location) ProbusApp.instance.locationTracker.location;
                    if (myLoc != null) {
                        message = StringJoiner.p(message, "\n\n")
                                .append(activity.getString(R.string.latitude))
                                .append(": ")
                                .append(f.format(myLoc.getLatitude()))
                                .append("\n")
                                .append(activity.getString(R.string.longitude))
                                .append(": ")
                                .append(f.format(myLoc.getLongitude()))
                                .toString();
                        if (lat != 0) {
                            message = StringJoiner.p(message, "\n\n")
                                    .append(activity.getString(R.string.distance))
                                    .append(": ")
                                    .append(AppUtils.formatDistance(AppHelpers.getDistanceUnits(activity),
                                            ProbusApp.instance.locationTracker.distanceTo(lat, lon),
                                            false))
                                    .toString();
                        }
                    }

                    // The ID suffix is added only when the stop has a non-empty id. A stop named
                    // "Park Road" with id "123" gets the title "PARK ROAD (ID 123)".
                    final String idInfo = favourite.stopId.id.isEmpty() ? "" :
                            StringJoiner.m(new StringBuilder(" (ID "), favourite.stopId.id, ")");
                    String title = favourite.name.toUpperCase() + idInfo;
                    MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(activity,
                            R.style.ThemeOverlay_App_MaterialAlertDialog);
                    builder2.p(message);
                    builder2.x(title);
                    ((AlertParams) builder2.i).cancelable = true;
                    builder2.u(android.R.string.ok, new DialogButtonListener(5));
                    builder2.f().show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A null StopID makes this a no-op. The action is logged and then dispatched by enum ordinal,
     * so the order of NearbyMenuAction constants decides what each menu entry does.
     */
    public static void handleNearbyContextMenu(MainActivity activity, NearbyMenuAction action, StopID stopID) {
        if (stopID != null) {
            AppUtils.logEvent("NEARBY_CTX_MENU", action.toString());
            switch (action.ordinal()) {
                case 0: {
                    // A stop that is already a favourite is not added twice; the user sees
                    // stop_already_in instead.
                    if (ProbusApp.instance.stopListManager.find(stopID) == null) {
                        AbstractStopInfoRetriever$StopInfo stopItem = activity.nearbyAdapter.getStopInfo(stopID);
                        // A stop with no name is skipped without any message.
                        if (stopItem.name != null) {
                            StopListManager$StopItem stop = new StopListManager$StopItem();
                            stop.stopId = stopID;
                            stop.name = stopItem.name;
                            if (stopItem.indicator != null) {
                                stop.indicator = stopItem.indicator;
                            }
                            stop.note = "";
                            if (!TextUtils.isEmpty(stopItem.details)) {
                                stop.details = stopItem.details;
                            }
                            // -1 marks a missing coordinate. When either value is -1, the
                            // favourite keeps its default position, which the coordinate dialog
                            // later shows as not detected if both stay 0.
                            if (stopItem.longitude != -1. && stopItem.latitude != -1.) {
                                stop.latitude = stopItem.latitude;
                                stop.longitude = stopItem.longitude;
                            }
                            // After the insert, the nearby adapter reloads its favourite set and
                            // redraws, so the stop's favourite mark updates without a new search.
                            activity.favouriteStore.addFavourite(stop);
                            NearbyAdapter adapter = activity.nearbyAdapter;
                            adapter.refreshFavourites();
                            adapter.g();
                            Toast.makeText(activity.getApplicationContext(), R.string.favourite_added, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.stop_already_in, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 1:
                    new ArrayList<>();
                    throw null;
                case 2:
                    activity.openNearStopMap(stopID);
                    break;
                case 3:
                    // Opening Street View needs a stored stop with both coordinates. Any
                    // exception, including a failure to open the retriever or start the activity,
                    // abandons the action silently.
                    try {
                        StopInfoRetriever retriever = ProbusApp.instance.openStopInfoRetriever();
                        AbstractStopInfoRetriever$StopInfo stopInfo = retriever.getStopInfo(stopID);
                        retriever.close();
                        if (stopInfo != null) {
                            // The coordinates are passed as a two-element array ordered latitude
                            // then longitude.
                            final double[] coords = new double[2];
                            if (stopInfo.longitude != -1. &&
                                    stopInfo.latitude != -1.) {
                                coords[0] = stopInfo.latitude;
                                coords[1] = stopInfo.longitude;

                                Intent intent = new Intent(activity, StreetViewActivity.class);
                                intent.putExtra("coords", coords);
                                StringBuilder title = new StringBuilder();
                                title.append(AppUtils.capitalize(stopInfo.name.toLowerCase()));
                                // The indicator is appended in parentheses only when it is
                                // non-empty, so a stop with indicator "B" gets a title ending in "
                                // (B)".
                                if (stopInfo.indicator != null &&
                                        stopInfo.indicator.length() > 0) {
                                    title.append(" (");
                                    title.append(stopInfo.indicator);
                                    title.append(")");
                                }
                                intent.putExtra("title", title.toString());
                                activity.startActivity(intent);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
    }

    /**
     * Builds an adapter for the new type and feeds it the previous adapter's search result, so
     * switching type regroups the existing data without a new search. The field is replaced before
     * the empty message and the RecyclerView are updated because both read the current adapter.
     */
    public static void switchNearbyType(MainActivity activity, NearbyType type) {
        NearbyAdapter newAdapter = activity.nearbyAdapterFactory.create(type, activity,
                activity.nearbyDataListener);
        AbstractStopInfoRetriever$NearbySearchResult result = activity.nearbyAdapter.result;
        if (result != null) {
            newAdapter.result = result;
            newAdapter.loadItems(result);
            newAdapter.loadGroups(result);
        }

        activity.nearbyAdapter = newAdapter;
        activity.nearbyType = type;
        activity.updateNearbyEmptyMessage();
        RecyclerView nearStops = (RecyclerView) activity.pagerAdapter.getPageView(2)
                .findViewById(R.id.NearStops);
        nearStops.setAdapter(activity.nearbyAdapter);
        activity.updateNearbyBackground();
        activity.q();
        activity.updateFabIcon();
    }

    /**
     * A custom-address search freezes the nearby list until it is closed. Without permission, the
     * progress spinner is hidden. With permission but no fix, nothing changes and the spinner
     * state is left as it was.
     */
    public static void refreshNearbyLocation(MainActivity activity, boolean force) {
        if (!activity.customNearbySearch) {
            if (AppUtils.hasLocationPermission(activity)) {
                if (ProbusApp.instance.locationTracker.hasLocation()) {
                    Location location = (Location) ProbusApp.instance.locationTracker.location;
                    // results younger than a minute are kept unless a refresh is forced
                    if (activity.lastNearbyTime != -1L && !force && location.getTime() - activity.lastNearbyTime <= 60000L) {
                        activity.showNearbyProgress(false);
                    } else {
                        // The fix time is recorded before the task runs, so a second call during
                        // the search is throttled too.
                        activity.lastNearbyTime = location.getTime();
                        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                        NearbyStopsTask task = new NearbyStopsTask(false, 1);
                        task.flags = 0;
                        // The task is stored before it is attached and started, so retain and
                        // destroy handling can reach it while it runs.
                        activity.nearbyTask = task;
                        task.attach(activity);
                        activity.nearbyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{position});
                    }
                }
            } else {
                activity.showNearbyProgress(false);
            }
        }
    }

    /**
     * Converts a LocationType to an address-type code by enum ordinal. Ordinals not listed, such
     * as 0, 1 and 4, give 4, which toLocationType reads back as TEXT.
     */
    public static int locationTypeToId(LocationType type) {
        switch (type.ordinal()) {
            case 2:
                return 5;
            case 3:
                return 6;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 1;
            default:
                return 4;
        }
    }

    /**
     * Returns the fixed version label and, for premium users, adds a space and the localized
     * premium name.
     */
    public final String buildVersionTitle(boolean premium) {
        return "v1.0.41" + (premium ? " " + getString(R.string.premium_name) : "");
    }

    /**
     * Only fine location is requested. The timestamp is taken just before the request so that
     * onRequestPermissionsResult can measure how quickly the answer came back.
     */
    public final void requestLocationPermission(int requestCode) {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
        lastPermissionTime = androidx.datastore.preferences.protobuf.h_2.e();
        ActivityCompat.a(this, permissions, requestCode);
    }

    /**
     * Does nothing before the pager exists and hides the button in search mode. On favourites it
     * shows the add icon only when there are favourites and the order is not custom; on nearby it
     * shows the map icon only for bus stops or stations with at least one item; on the journey
     * page it is hidden.
     */
    public final void updateFabIcon() {
        if (mainPager != null) {
            if (screenMode == 1) {
                switch (mainPager.getCurrentItem()) {
                    case 1:
                        if (favouriteSortMode == 3) {
                            fab.d();
                        } else {
                            fab.setImageResource(R.drawable.ic_add_white);
                            if (favouritesAdapter.items.size() > 0) {
                                if (fab.f()) {
                                    fab.e(new FabVisibilityListener(0), true);
                                } else {
                                    fab.h(true);
                                }
                            } else {
                                fab.d();
                            }
                        }
                        break;
                    case 0:
                        fab.d();
                        break;
                    case 2:
                        fab.setImageResource(R.drawable.map_mode);
                        if (nearbyType == NearbyType.BUS_STOP || nearbyType == NearbyType.STATION) {
                            if (nearbyAdapter.d() > 0) {
                                if (fab.f()) {
                                    fab.e(new FabVisibilityListener(1), true);
                                } else {
                                    fab.h(true);
                                }
                            } else {
                                fab.d();
                            }
                        } else {
                            fab.d();
                        }
                        break;
                }
            } else {
                fab.d();
            }
        }
    }

    /**
     * The callback keeps the label, and onRetainCustomNonConfigurationInstance reads it back so a
     * rotated activity can rebuild the callback. The task becomes currentTask, so it is retained
     * and cancelled with the activity.
     */
    public final void searchAddress(String query, String label, SearchFilter filter) {
        final AddressSearchCallback callback = new AddressSearchCallback(this, label);
        final AddressSearchTask task = new AddressSearchTask();
        task.callback = callback;
        task.attach(this);
        currentTask = task;
        final AddressSearchInput input = new AddressSearchInput();
        input.query = query;
        // Only the query and the filter's region are sent; nothing else from the SearchFilter
        // reaches the task.
        input.region = filter.region;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AddressSearchInput[]{input});
    }

    /**
     * Mode 1 and mode 2 share the favourites adapter; mode 2 also hands the list to the item
     * decoration and mode 1 clears it. Mode 3 switches to the custom-order adapter on the cards
     * background, and mode 4 uses the favourites adapter without touching the decoration.
     */
    public final void setFavouriteSort(int sortMode, boolean updateList) {
        this.favouriteSortMode = sortMode;
        if (sortMode == 0) {
            throw null;
        }
        int sortVal;
        switch (sortMode) {
            case 1:
                resultsList.setBackgroundColor(ColorCompat.getColor(this, R.color.app_background));
                resultsList.setAdapter(favouritesAdapter);
                favouriteDecoration.g(null);
                // When the user chooses mode 1, a location-permission rationale appears if
                // permission is missing. onCreate passes updateList false, so restoring the mode
                // never prompts.
                if (updateList) {
                    showLocationPermissionRationale(0);
                }
                sortVal = 0;
                break;
            case 2:
                resultsList.setBackgroundColor(ColorCompat.getColor(this, R.color.app_background));
                resultsList.setAdapter(favouritesAdapter);
                favouriteDecoration.g(resultsList);
                sortVal = 1;
                break;
            case 3:
                resultsList.setBackgroundColor(ColorCompat.getColor(this, R.color.cards_background));
                resultsList.setAdapter(customOrderAdapter);
                sortVal = 2;
                break;
            case 4:
                resultsList.setAdapter(favouritesAdapter);
                resultsList.setBackgroundColor(ColorCompat.getColor(this, R.color.app_background));
                sortVal = 3;
                break;
            default:
                // An unknown mode is saved as 0, which onCreate reads back as mode 1.
                sortVal = 0;
                break;
        }
        // The address line depends on the sort mode, so it is refreshed before the list is
        // reloaded.
        updateAddressLine();

        if (updateList) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("favourite_sort", sortVal)
                    .apply();
            // Custom order has its own adapter, so the favourites adapter is not refilled for it.
            if (favouriteSortMode == 3) {
                return;
            }
            favouritesAdapter.setItems(((ProbusApp) getApplication()).stopListManager.getFavourites(),
                    favouriteSortMode);
        }
    }

    /**
     * Reads recent queries from the suggestion content provider's "suggest_text_1" column and
     * sorts them into routes and stops for the expandable results list. Any exception, such as a
     * null cursor, is swallowed and leaves the previous results in place.
     */
    public final void loadSearchSuggestions() {
        try {
            Cursor cursor = getContentResolver().query(
                    Uri.parse("content://org.calrera.london.bus.SuggestionProvider/search_suggest_query"),
                    null,
                    null,
                    new String[]{null},
                    null);
            String[] queries;
            int queryColumn = cursor.getColumnIndexOrThrow("suggest_text_1");
            cursor.moveToFirst();
            int numQ = cursor.getCount();
            queries = new String[numQ];
            int pos = 0;
            while (!cursor.isAfterLast()) {
                queries[pos] = cursor.getString(queryColumn);
                cursor.moveToNext();
                ++pos;
            }
            cursor.close();

            ArrayList<String> routes = new ArrayList<String>();
            ArrayList<StopID> stops = new ArrayList<StopID>();
            if (numQ > 0) {
                for (String q : queries) {
                    // A "stop:" entry becomes a stop: "stop:(a,b)" builds a StopID from the two
                    // comma-separated parts, and "stop:123" builds one with an empty first part.
                    // These entries are not counted against the limit of eight.
                    if (q.startsWith("stop:")) {
                        String[] bits = TextUtils.split(q, ":");
                        if (bits.length > 1) {
                            if (bits[1].startsWith("(") && bits[1].endsWith(")")) {
                                // "(type,code)" form
                                String sID = bits[1];
                                StopID stopID = null;
                                if (sID.startsWith("(")
                                        && sID.endsWith(")")) {
                                    String stripped = sID.substring(1,
                                            sID.length() - 1);

                                    if (!stripped.isEmpty()) {
                                        String[] split = TextUtils.split(stripped, ",");
                                        if (split.length > 0) {
                                            stopID = new StopID(split[0], split[1]);
                                        }
                                    }
                                }
                                if (stopID != null) {
                                    stops.add(stopID);
                                }
                                continue;
                            }
                            stops.add(new StopID("", bits[1]));
                            continue;
                        }
                    }
                    // A "route:" entry adds the text after the colon as a route, also without the
                    // limit of eight.
                    if (q.startsWith("route:")) {
                        String[] bits = TextUtils.split(q, ":");
                        if (bits.length > 1) {
                            routes.add(bits[1]);
                            continue;
                        }
                    }
                    // Plain queries are matched by shape. Exactly five digits, such as "12345",
                    // counts as a stop while fewer than eight stops are listed; otherwise,
                    // optional digits followed by one to four word characters, such as "73" or
                    // "N29", counts as a route while fewer than eight routes are listed.
                    if (Pattern.compile("^\\d{5}$").matcher(q).find()) {
                        if (stops.size() < 8) {
                            stops.add(new StopID("", q));
                        }
                    } else if (Pattern.compile("^\\d*\\w{1,4}$").matcher(q).find() && routes.size() < 8) {
                        routes.add(q);
                    }
                }
            }
            searchResultsAdapter.setResults(routes, stops);
            ExpandableListView resultsView = (ExpandableListView) findViewById(R.id.results);
            // Every group is expanded so both routes and stops are visible without tapping their
            // headers.
            for (int i = 0; i < searchResultsAdapter.groups.size(); ++i) {
                resultsView.expandGroup(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the check on menu items 2, 3 and 4, then checks the one for the current page (page 0
     * item 4, page 1 item 2, page 2 item 3). Group 3, which holds the ad-free entry, is hidden for
     * premium users, and the version label in the header is refreshed.
     */
    public final void updateNavigationMenu() {
        NavigationView view = navigationView;
        if (view != null) {
            view.getMenu().findItem(2).setChecked(false);
            navigationView.getMenu().findItem(3).setChecked(false);
            navigationView.getMenu().findItem(4).setChecked(false);
            boolean premium = new OptionsProvider(26).isPremium();
            navigationView.getMenu().setGroupVisible(3, !premium);
            ((TextView) navigationView.p.i.getChildAt(0).findViewById(R.id.app_version))
                    .setText(buildVersionTitle(premium));
            switch (mainPager.getCurrentItem()) {
                case 0:
                    navigationView.getMenu().findItem(4).setChecked(true);
                    break;
                case 1:
                    navigationView.getMenu().findItem(2).setChecked(true);
                    break;
                case 2:
                    navigationView.getMenu().findItem(3).setChecked(true);
                    break;
            }
            navigationView.invalidate();
        }
    }

    /**
     * The label and ids travel with the query in the task input, and the task becomes currentTask
     * so a configuration change can hand it over.
     */
    public final void searchRoutes(String query, String[] ids, String label) {
        RoutesSearchTask task = new RoutesSearchTask(1);
        task.attach(this);
        currentTask = task;
        RoutesSearchInput input = new RoutesSearchInput();
        input.query = query;
        input.label = label;
        input.extra = null;
        input.ids = ids;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RoutesSearchInput[]{input});
    }

    /**
     * Counts the journey options that differ from their defaults. With two changed options the
     * badge is shown with the number 2; with none it is hidden.
     */
    public final void updateFavouriteBadge() {
        if (favouriteBadge != null) {
            int n = ((JourneyOptions) new OptionsProvider(26).getJourneyOptions()).countChangedOptions();
            if (n > 0) {
                BadgeDrawable badge = favouriteBadge;
                Boolean visible = Boolean.TRUE;
                BadgeState badgeState = badge.l;
                badgeState.a.A = visible;
                badgeState.b.A = visible;
                badge.setVisible(visible, false);

                BadgeDrawable numberBadge = favouriteBadge;
                int number = Math.max(0, n);
                BadgeState numberState = numberBadge.l;
                BadgeState$State current = numberState.b;
                // The number is written to both badge states and the badge redrawn only when the
                // count changed, which avoids redrawing on every call.
                if (current.r != number) {
                    numberState.a.r = number;
                    current.r = number;
                    if (!numberState.a()) {
                        numberBadge.j.e = true;
                        numberBadge.g();
                        numberBadge.j();
                        numberBadge.invalidateSelf();
                    }
                }
            } else {
                BadgeDrawable badge = favouriteBadge;
                Boolean visible = Boolean.FALSE;
                BadgeState badgeState = badge.l;
                badgeState.a.A = visible;
                badgeState.b.A = visible;
                badge.setVisible(visible, false);
            }
        }
    }

    /**
     * Both fields open through the same listener class with different ids, which select origin or
     * destination handling.
     */
    public final void bindAddressFields() {
        originView.setOnClickListener(new ViewClickListener(this, 12));
        destinationView.setOnClickListener(new ViewClickListener(this, 13));
    }

    /**
     * Stores the flag read by onCreateOptionsMenu, then calls q().
     */
    public final void setRefreshing(boolean v) {
        refreshing = v;
        q();
    }

    /**
     * The empty message is refreshed first because updateNearbyEmptyMessage returns its TextView.
     * With show true the message is hidden and the spinner shown; with show false it is the other
     * way round.
     */
    public final void showNearbyProgress(boolean show) {
        updateNearbyEmptyMessage().setVisibility(show ? View.GONE : View.VISIBLE);
        ((ProgressBar) pagerAdapter.getPageView(2).findViewById(R.id.empty_nearby_progress))
                .setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the action button first, then chooses the message. Without location permission, the
     * button becomes a grant button. A recoverable Play Services error shows an update button
     * carrying the status code. Otherwise the text says to enable location if it is off (unless a
     * custom address is in use), gives a per-type no-result message if there is a fix, and falls
     * back to enable_network.
     */
    public final TextView updateNearbyEmptyMessage() {
        View page = pagerAdapter.getPageView(2);
        Button button = (Button) page.findViewById(R.id.button);
        button.setVisibility(View.GONE);
        TextView messageView = (TextView) page.findViewById(R.id.empty_nearby_message);
        String message;
        if (AppUtils.hasLocationPermission(this)) {
            int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            // A non-recoverable Play Services status is treated as available, so only errors the
            // user can fix produce the update button.
            if (playServicesStatus == 0
                    || !GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus)) {
                playServicesStatus = 0;
            }
            if (playServicesStatus == 0) {
                if (!ProbusApp.instance.locationTracker.isLocationEnabled() && !customNearbySearch) {
                    message = getString(R.string.enable_network);
                } else if (ProbusApp.instance.locationTracker.hasLocation()) {
                    switch (nearbyType.ordinal()) {
                        case 0:
                            message = getString(R.string.near_stops_no_result);
                            break;
                        case 1:
                            message = getString(R.string.near_routes_no_result);
                            break;
                        case 2:
                            message = getString(R.string.near_stations_no_result);
                            break;
                        default:
                            message = "";
                            break;
                    }
                } else {
                    message = getString(R.string.enable_network);
                }
            } else {
                message = getString(R.string.play_services_error);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.update_play_services);
                button.setOnClickListener(new PlayServicesUpdateListener(this, playServicesStatus));
            }
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.grant);
            button.setOnClickListener(new ViewClickListener(this, 0));
            message = getString(R.string.no_location_permission);
        }
        messageView.setText(message);
        return messageView;
    }

    /**
     * Looks up a single stop as a bus stop. The loader is kept in locationTask, so it is retained
     * across rotation and cancelled in onDestroy.
     */
    public final void showStopDetails(StopID id) {
        ArrayList<StopID> ids = new ArrayList<StopID>();
        ids.add(id);

        StopsSearchInput input = new StopsSearchInput();
        input.stopIds = ids;
        input.transportType = "bus";
        StopDetailsLoader loader = new StopDetailsLoader(this);
        locationTask = loader;
        loader.load(input);
    }

    public final void searchStop(String query) {
        StopSearchTask task = new StopSearchTask(new StopSearchCallback(this, query));
        task.attach(this);
        currentTask = task;
        StopSearchInput input = new StopSearchInput();
        input.query = query;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new StopSearchInput[]{input});
    }

    /**
     * Premium users skip consent entirely. The consent holder is created on first use, and the
     * same callback object is passed to the success path wrapper and to the error listener, so
     * both outcomes reach it.
     */
    public final void requestConsentUpdate() {
        OptionsProvider helper = new OptionsProvider(26);
        if (!helper.isPremium()) {
            if (consentManager == null) {
                consentManager = new StateHolder(this);
            }
            StateHolder manager = consentManager;
            androidx.fragment.app.d_2 r = new androidx.fragment.app.d_2(12, this, helper);
            ConsentDebugSettings debugSettings = new ConsentDebugSettingsBuilder((Activity) manager.first).a();
            RequestBuilder requestBuilder = new RequestBuilder(1);
            requestBuilder.k = debugSettings;
            ConsentRequestParameters parameters = new ConsentRequestParameters(requestBuilder);
            ((zzj) manager.second).requestConsentInfoUpdate((Activity) manager.first, parameters,
                    new androidx.fragment.app.d_2(21, manager, r), new ConsentErrorListener(r));
            ((zzj) consentManager.second).canRequestAds();
        }
    }

    /**
     * Marks the nearby list as tied to a picked address, which stops refreshNearbyLocation from
     * following the device. The close listener receives the banner and its shadow so it can hide
     * both. The banner text is the bold nearby_location label, a space, and the address.
     */
    public final void showNearbyAddressBanner(final View v, String address) {
        customNearbyAddress = address;
        customNearbySearch = true;
        View view = v.findViewById(R.id.nearby_address_container);
        view.setVisibility(View.VISIBLE);
        View shadow = v.findViewById(R.id.shadow);
        shadow.setVisibility(View.VISIBLE);
        v.findViewById(R.id.nearby_close)
                .setOnClickListener(new NearbyCloseListener(this,
                        view,
                        shadow));
        TextView nearbyAddress = (TextView) v.findViewById(R.id.nearby_address);
        SpannableStringBuilder bc = new SpannableStringBuilder(getString(R.string.nearby_location));
        bc.setSpan(new StyleSpan(Typeface.BOLD), 0, bc.length(), 0);
        bc.append(" ").append(address);
        nearbyAddress.setText(bc, TextView.BufferType.SPANNABLE);
    }

    /**
     * Request code 3 comes back to onActivityResult. The view id sent here returns in
     * Result.viewId and is used there to find which TextView on page 0 receives the address. A
     * failure to start is swallowed.
     */
    public final void openJourneyAddressPicker(int addressViewId, boolean isOrigin, boolean showMyPos, String query) {
        Intent intent = new Intent(this, JourneyAddressActivity.class);

        try {
            intent.putExtra("journey_input_id",
                    addressViewId);
            intent.putExtra("journey_input_is_from",
                    isOrigin);
            intent.putExtra("journey_input_show_pos",
                    showMyPos);
            intent.putExtra("journey_input_address",
                    query);

            startActivityForResult(intent, 3);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cause 0 uses request code 11 with the short text, cause 1 uses 12 with the tickets text, and
     * anything else uses 11 with the full location text. The dialog appears only when permission
     * is missing, and the tag lets the fragment manager find it.
     */
    public final void showLocationPermissionRationale(int cause) {
        int requestCode;
        int messageId;
        switch (cause) {
            case 0:
                requestCode = 11;
                messageId = R.string.give_permission_rationale_short;
                break;
            case 1:
                requestCode = 12;
                messageId = R.string.location_permission_rationale_tickets;
                break;
            default:
                requestCode = 11;
                messageId = R.string.give_permission_rationale_location;
                break;
        }
        if (!AppUtils.hasLocationPermission(this)) {
            PermissionRationaleDialog.newInstance(requestCode,
                    getString(messageId),
                    getString(R.string.location_permission))
                    .show(h.a(), "permission_dialog_location");
        }
    }

    /**
     * Needs at least one nearby stop; otherwise nothing opens. The map receives the stop list, the
     * formatted current address when known, and optionally the stop to highlight.
     */
    public final void openNearStopMap(StopID id) {
        ArrayList stops = nearbyAdapter.stops;
        if (stops != null && stops.size() > 0) {
            Intent intent = new Intent(getApplicationContext(), NearStopMapActivity.class);
            intent.putExtra("org.calrera.lines", stops);
            Address address = (Address) ProbusApp.instance.locationTracker.address;
            if (address != null) {
                intent.putExtra("org.calrera.lines.me", AppUtils.formatAddress(address));
            }
            if (id != null) {
                intent.putExtra("org.calrera.show", id);
            }
            try {
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs only when subscriptions are enabled. The fragment-tag check keeps a double tap from
     * stacking two dialogs. After the dialog is added, billing products are reloaded with the
     * special-offer flag so the dialog can show prices.
     */
    public final void showSubscriptionsDialog(boolean highlightSpecialOffer) {
        if (isSubscriptionsEnabled()) {
            FragmentController fragments = h;
            if (fragments.a().B("subscriptions_dialog") == null) {
                final SubscriptionsDialog subscriptionsDialog = new SubscriptionsDialog();
                subscriptionsDialog.highlightOffer = highlightSpecialOffer;
                FragmentManager fragmentManager = fragments.a();
                androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                transaction.c(0, subscriptionsDialog, "subscriptions_dialog", 1);
                transaction.g();
                BillingManager billingManager = subscriptionViewModel.billingManager;
                BillingClient billingClient = billingManager.billingClient;
                if (billingClient == null) {
                    Preconditions.K("billingClient");
                    throw null;
                }
                billingClient.D(new BillingRefreshTask(billingManager,
                        highlightSpecialOffer, 0));
            }
        }
    }

    /**
     * Requires both the local availability flag and the "subscriptions_enabled" remote-config
     * value.
     */
    public final boolean isSubscriptionsEnabled() {
        boolean available = subscriptionsAvailable;
        RemoteConfig config = RemoteConfig.c();
        return available && config.b("subscriptions_enabled");
    }

    /**
     * A screen_view event is logged only when the mode actually changes. The name comes from the
     * target mode and page: switching to mode 1 while on page 2 logs "Nearby". onResume calls this
     * with the current mode to reapply the UI without logging.
     */
    public final void setScreenMode(int mode) {
        StringJoiner.x(mode);
        if (screenMode != mode) {
            int pos = mainPager.getCurrentItem();
            String screenName = mode == 2
                    ? "Search"
                    : pos == 0
                    ? "Journey Planner"
                    : pos == 2 ? "Nearby"
                    : "Favourite";
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            FirebaseAnalytics analytics = ((ProbusApp) getApplication()).analytics;
            analytics.a.zza("screen_view", bundle);
        }

        screenMode = mode;
        final View searchContent = findViewById(R.id.search_content);
        if (mode == 0) {
            throw null;
        }
        switch (mode) {
            case 1: {
                // Leaving search clears the query and hides the bar before the drawer indicator is
                // restored.
                searchBar.setText("");
                searchBar.setVisibility(View.GONE);
                ActionBarDrawerToggle toggle = drawerToggle;
                // show the drawer indicator again
                if (!toggle.d) {
                    DrawerArrowDrawable arrow = toggle.c;
                    View drawer = toggle.b.e(Gravity.START);
                    // The accessibility description depends on whether the start drawer is open.
                    int description = drawer != null && DrawerLayout.n(drawer) ? toggle.f : toggle.e;
                    boolean warned = toggle.h;
                    DrawerToggleDelegate delegate = toggle.a;
                    if (!warned && !delegate.b()) {
                        Log.w("ActionBarDrawerToggle",
                                "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                        toggle.h = true;
                    }
                    delegate.i(arrow, description);
                    toggle.d = true;
                }
                n().o0(false);
                searchBar.clearFocus();

                // close search results cursor
                SearchSuggestionsAdapter suggestions = searchSuggestionsAdapter;
                try {
                    if (suggestions.getCursor() != null) {
                        suggestions.getCursor().close();
                    }
                    suggestions.database.close();
                } catch (Exception ignored) {
                }

                // Any refresh that was pending while search hid the spinner is shown again.
                setRefreshing(refreshPending);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerToggle.f();
                titleContainer.setVisibility(View.VISIBLE);
                updateTitleForPage();
                // A 72 dp inset leaves room for the navigation icon beside the title.
                toolbar.setContentInsetStartWithNavigation(AppUtils.dpToPx(this, 72f));
                searchContent.animate()
                        .alpha(0)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setListener(new AnimatorEndListener(1, this, searchContent));
                break;
            }
            case 2: {
                // Alpha is set to zero before the view is made visible, so the fade-in does not
                // flash at full opacity.
                searchContent.setAlpha(0);
                searchContent.setVisibility(View.VISIBLE);
                searchContent.animate()
                        .alpha(1)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setListener(new SearchShowListener(this));
                searchBar.setVisibility(View.VISIBLE);
                n().o0(true);
                titleContainer.setVisibility(View.GONE);
                Toolbar bar = toolbar;
                bar.d();
                // reset the toolbar content insets
                ToolbarState insets = bar.A;
                insets.h = false;
                insets.e = 0;
                insets.a = 0;
                insets.f = 0;
                insets.b = 0;
                toolbar.setNavigationIcon(null);
                setRefreshing(false);
                // The drawer is locked closed so a swipe cannot open it over the search screen.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
            }
        }
        q();
        updateFabIcon();
    }

    /**
     * On the journey and nearby pages the line behaves as mode 1; on favourites it follows the
     * sort mode. ModeMapper.c turns the mode into the case index. Each hidden case returns before
     * the final step, and a visible line that is not yet shown is revealed by a runnable posted to
     * the main handler.
     */
    public final void updateAddressLine() {
        TextView addressLine = (TextView) findViewById(R.id.address_line);
        boolean nearby = mainPager.getCurrentItem() == 2 || mainPager.getCurrentItem() == 0;
        int mode = nearby ? 1 : favouriteSortMode;
        switch (ModeMapper.c(mode)) {
            case 0: {
                // The address case needs a tracker, a resolved address and non-empty formatted
                // text; if any is missing, the line is hidden.
                LocationTracker locationTracker = ((ProbusApp) getApplication()).locationTracker;
                if (locationTracker == null) {
                    addressLine.setVisibility(View.GONE);
                    return;
                }
                Address address = (Address) locationTracker.address;
                if (address == null) {
                    addressLine.setVisibility(View.GONE);
                    return;
                }
                String text = AppUtils.formatAddress(address);
                if (TextUtils.isEmpty(text)) {
                    addressLine.setVisibility(View.GONE);
                    return;
                }
                addressLine.setText(getString(R.string.nearby_location) + " " + text);
                addressLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_pos_tiny, 0, 0, 0);
                addressLine.setGravity(Gravity.LEFT);
                break;
            }

            case 1: {
                // The hint is hidden when the favourites list is empty, since there is nothing to
                // reorder.
                if (favouritesAdapter != null &&
                        (favouritesAdapter.items.size() == 0)) {
                    addressLine.setVisibility(View.GONE);
                    return;
                }
                addressLine.setText(getString(R.string.custom_order_hint));
                addressLine.setGravity(Gravity.CENTER_HORIZONTAL);
                addressLine.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            }

            case 2: {
                if (customOrderAdapter != null &&
                        (customOrderAdapter.d() == 0)) {
                    addressLine.setVisibility(View.GONE);
                    return;
                }
                addressLine.setText(getString(R.string.custom_order_hint));
                addressLine.setGravity(Gravity.CENTER_HORIZONTAL);
                addressLine.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            }
            case 3:
                addressLine.setVisibility(View.GONE);
                return;
        }

        if (!addressLine.isShown()) {
            mainHandler.post(new com.vungle.ads.internal.ui.i_2(1, this, addressLine));
        }
    }

    @Override
    public final void onSubscriptionSelected(String productId, boolean offer) {
        subscriptionViewModel.purchase(this, productId, offer);
    }

    /**
     * Any direction other than ARRIVE_BY counts as leaving. A null date falls back to now for the
     * day comparison. A time today reads like "<leaving> <today>, 18:05", tomorrow uses the
     * tomorrow label, and any other day uses "EEE. dd MMM, HH:mm" in the app language,
     * capitalized.
     */
    public final void updateTimeText(View olgView) {
        TextView timeSelText = (TextView) olgView.findViewById(R.id.time_to);

        boolean isDeparture = (TravelDirection) timeSelection.first
                != TravelDirection.ARRIVE_BY;
        StringBuilder timeToText = new StringBuilder();
        timeToText.append(getString(isDeparture ?
                R.string.route_planner_date_leaving : R.string.route_planner_date_arriving));
        timeToText.append(" ");
        Calendar selTime = Calendar.getInstance();
        Date selectedTime = (Date) timeSelection.second;
        if (selectedTime != null) {
            selTime.setTime(selectedTime);
        }
        Calendar now = Calendar.getInstance();

        if (now.get(Calendar.DAY_OF_YEAR) == selTime.get(Calendar.DAY_OF_YEAR)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
            timeToText.append(getString(R.string.today));
            timeToText.append(", ");
            timeToText.append(format.format((Date) timeSelection.second));
        } else {
            now.add(Calendar.DAY_OF_YEAR, 1);
            if (now.get(Calendar.DAY_OF_YEAR) == selTime.get(Calendar.DAY_OF_YEAR)) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                timeToText.append(getString(R.string.tomorrow));
                timeToText.append(", ");
                timeToText.append(format.format((Date) timeSelection.second));
            } else {
                SimpleDateFormat format = new SimpleDateFormat("EEE. dd MMM, HH:mm", new Locale(AppUtils.getLanguage(this)));
                String timeAndDate = format.format((Date) timeSelection.second);
                timeToText.append(AppUtils.capitalize(timeAndDate));
            }
        }
        timeSelText.setText(timeToText);
    }

    /**
     * Does nothing until requestConsentUpdate has created the consent holder.
     */
    @Override
    public final void onConsentStatusChanged() {
        StateHolder manager = consentManager;
        if (manager == null) {
            return;
        }
        manager.showPrivacyOptions(this, new MainCallback(this, 11));
    }

    /**
     * Returns early when the origin has no address tag yet. Type 1 is the current position, whose
     * hint depends on having both permission and a fix. The destination hint is updated only when
     * the origin is not the current position.
     */
    public final void updateJourneyHints() {
        boolean hasAvailableLocation = AppUtils.hasLocationPermission(this) &&
                ((ProbusApp) getApplication()).locationTracker.hasLocation();
        JourneyAddressActivity.Result from = (JourneyAddressActivity.Result) originView.getTag(R.id.address_tag_address);
        if (from == null) return;
        // type 1 is the current position
        if (from.type == 1) {
            originView.setHint(hasAvailableLocation ? R.string.route_planner_point_current : R.string.route_planner_choose_origin);
        } else {
            originView.setHint(R.string.route_planner_choose_origin);
            JourneyAddressActivity.Result destAddress = (JourneyAddressActivity.Result) destinationView.getTag(R.id.address_tag_address);
            if (destAddress != null) {
                if (destAddress.type == 1) {
                    destinationView.setHint(hasAvailableLocation ? R.string.route_planner_point_current : R.string.route_planner_choose_dest);
                } else {
                    destinationView.setHint(R.string.route_planner_choose_dest);
                }
            }
        }
    }

    /**
     * Acts only while the nearby page is shown. Stations use the cards background and other types
     * use the app background.
     */
    public final void updateNearbyBackground() {
        int p = mainPager.getCurrentItem();
        if (p == 2) {
            View v = pagerAdapter.getPageView(p);
            if (nearbyType == NearbyType.STATION) {
                v.setBackgroundColor(ColorCompat.getColor(this, R.color.cards_background));
            } else {
                v.setBackgroundColor(ColorCompat.getColor(this, R.color.app_background));
            }
        }
    }

    @Override
    public final void onTermsRequested() {
        Intent intent = new Intent(this, TermsActivity.class);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The nearby page gets a drop-down arrow, a type-specific title and the clickable background.
     * The journey and favourites pages clear the arrow and use a transparent background.
     */
    public final void updateTitleForPage() {
        switch (mainPager.getCurrentItem()) {
            case 0:
                titleView.setText(R.string.route_planner);
                titleContainer.setBackgroundColor(0x00000000);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case 2:
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownArrow, null);
                switch (nearbyType.ordinal()) {
                    case 0:
                        titleView.setText(R.string.nearby_bus_stops);
                        break;
                    case 1:
                        titleView.setText(R.string.nearby_routes);
                        break;
                    case 2:
                        titleView.setText(R.string.nearby_stations);
                        break;
                }
                titleContainer.setBackgroundResource(titleBackgroundRes);
                break;
            case 1:
                titleView.setText(R.string.favourites);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                titleContainer.setBackgroundColor(0x00000000);
                break;
        }
    }

    /**
     * The permission is requested only when the dialog asks for it to be shown; otherwise the call
     * is ignored.
     */
    @Override
    public final void onPermissionRequested(int requestCode, boolean forceShow) {
        if (forceShow) {
            requestLocationPermission(requestCode);
        }
    }

    @Override
    public final void onSubscriptionRefresh() {
        subscriptionViewModel.refreshPurchases(true);
    }

    /**
     * Results without data are ignored for every request code, including cancelled pickers. Code 1
     * is a picked nearby location, code 2 a return from journey options, and code 3 the address
     * picker started by openJourneyAddressPicker.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    LatLng coords = (LatLng) data.getParcelableExtra("coords");
                    String address = data.getStringExtra("address");
                    // A picked location starts the same kind of nearby task as
                    // refreshNearbyLocation, at the returned coordinates, and shows the banner
                    // that switches the list to custom-address mode.
                    NearbyStopsTask task = new NearbyStopsTask(false, 1);
                    task.flags = 0;
                    nearbyTask = task;
                    task.attach(this);
                    nearbyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{coords});
                    showNearbyAddressBanner(pagerAdapter.getPageView(2), address);
                }
                break;
            }

            case 2: {
                updateFavouriteBadge();
                break;
            }

            case 3: {
                if (resultCode == RESULT_OK) {
                    JourneyAddressActivity.Result result =
                            (JourneyAddressActivity.Result) data.getParcelableExtra("org.calrera.result");
                    // A result without a view id cannot be matched to a field, so it is dropped.
                    if (result.viewId == View.NO_ID) {
                        return;
                    }
                    TextView textSetter = (TextView) pagerAdapter.getPageView(0)
                            .findViewById(result.viewId);
                    // The full Result is stored as a tag on the field; updateJourneyHints and
                    // onSaveInstanceState read it from there.
                    textSetter.setTag(R.id.address_tag_address, result);
                    switch (ModeMapper.c(result.type)) {
                        case 0:
                            if (AppUtils.hasLocationPermission(this)) {
                                textSetter.setText("");
                                textSetter.setHint(R.string.route_planner_point_current);
                            } else {
                                // If current position was chosen without permission, the field is
                                // left unchanged and request code 13 asks for it.
                                requestLocationPermission(13);
                            }
                            break;
                        case 1:
                            textSetter.setText(R.string.home);
                            break;
                        case 2:
                            textSetter.setText(R.string.work);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            textSetter.setText(result.text);
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the application's lifecycle observer to this activity's lifecycle.
        getLifecycle().a(((ProbusApp) getApplication()).getLifecycleObserver());

        // Each billing LiveData gets a MainCallback with its own index, and the observers are tied
        // to this activity's lifecycle.
        subscriptionViewModel = (SubscriptionViewModel) new ViewModelProvider(this).z(SubscriptionViewModel.class);
        subscriptionViewModel.billingManager.subscriptionStatus.d(this, new MainCallback(this, 3));
        subscriptionViewModel.billingManager.purchaseState.d(this, new MainCallback(this, 4));
        subscriptionViewModel.billingManager.productDetails.d(this, new MainCallback(this, 5));
        subscriptionViewModel.billingManager.billingErrors.d(this, new MainCallback(this, 6));
        subscriptionViewModel.billingManager.pendingNotices.d(this, new MainCallback(this, 7));

        // Read before the views exist but used near the end, once currentTask and the other fields
        // can take the handed-over tasks.
        RetainedState retainer = (RetainedState) getLastCustomNonConfigurationInstance();

        dropDownArrow = ResourcesCompat.a(getResources(), R.drawable.ic_arrow_drop_down_black_24dp, null);
        if (dropDownArrow != null) {
            // The drop-down arrow is tinted white before updateTitleForPage puts it in the title.
            DrawableCompat.g(dropDownArrow, Color.WHITE);
        }

        // restore things not related to UI
        if (savedInstanceState != null) {
            // Only non-view state is restored here; the nearby result is restored later, after the
            // adapters exist.
            journeyPlannerState = (JourneyPlannerState) savedInstanceState.getParcelable("jplanner_state");

            nearbyType = (NearbyType) savedInstanceState.getSerializable("nearby_type");
            screenMode = savedInstanceState.getBoolean("search_mode") ? 2 : 1;
            lastNearbyTime = savedInstanceState.getLong("last_nearby_time");
            customNearbySearch = savedInstanceState.getBoolean("custom_nearby_search");
            customNearbyAddress = savedInstanceState.getString("custom_nearby_address");
        }

        timeSelection = new StateHolder(24);

        // Maps the stored value back to a mode: 1 to 2, 2 to 3, 3 to 4, and 0 or any unknown value
        // to 1. This mirrors the write in setFavouriteSort.
        int storedSort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("favourite_sort", 0);
        int sortMode;
        switch (storedSort) {
            case 1:
                sortMode = 2;
                break;
            case 2:
                sortMode = 3;
                break;
            case 3:
                sortMode = 4;
                break;
            default:
                sortMode = 1;
                break;
        }
        favouriteSortMode = sortMode;

        setContentView(R.layout.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        p(toolbar);
        titleView = (TextView) toolbar.findViewById(com.unity3d.ads.R.id.title);

        titleContainer = toolbar.findViewById(R.id.title_container);
        titleContainer.setOnClickListener(new TitleClickListener(this));

        // Resolves the theme's selectable background to a resource id, or 0 if the theme lacks it,
        // and recycles the array immediately.
        TypedArray a0 = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        titleBackgroundRes = a0.getResourceId(0, 0);
        a0.recycle();

        final ActionBarHelper actionBar = n();
        actionBar.n0(true);
        actionBar.p0(false);

        pagerAdapter = new MainPagerAdapter(this);

        mainPager = (ViewPager) findViewById(R.id.mainpager);
        mainPager.setAdapter(pagerAdapter);

        // Pages are separated by a 3-pixel margin drawn in the primary text colour.
        mainPager.setPageMargin(3);
        mainPager.setPageMarginDrawable(new ColorDrawable(ColorCompat.getColor(this, R.color.primary_text_black)));

        UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mainPager);
        indicator.setSelectedColor(-16327);

        fab = (FloatingActionButton) findViewById(R.id.fab_gen);
        fab.setOnClickListener(new ViewClickListener(this, 1));

        indicator.setOnPageChangeListener(new PageChangeListener(this, 1));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "homeScreen" preference is a page index stored as a string. The default "1" opens
        // favourites, and it is applied only on a fresh start.
        String homeScreen = sharedPref.getString("homeScreen", "1");

        // Navigation Drawer
        int drawerWidth = (int) (AppUtils.dpToPx(this, 170.0F) * 16 / 9.0F);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        ViewGroup.MarginLayoutParams nvLParams = (DrawerLayoutParams) navigationView.getLayoutParams();
        nvLParams.width = drawerWidth;
        navigationView.setLayoutParams(nvLParams);

        navigationView.setNavigationItemSelectedListener(new MainCallback(this, 9));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Drawable shadow = ColorCompat.getDrawable(drawerLayout.getContext(), R.drawable.drawer_shadow);
        if (!DrawerLayout.T) {
            drawerLayout.I = shadow;
            drawerLayout.s();
            drawerLayout.invalidate();
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.a(drawerToggle);
        drawerToggle.g = new ViewClickListener(this, 4);
        drawerToggle.f();

        boolean premium = new OptionsProvider(26).isPremium();

        // the version number TextView
        TextView versionInfo = (TextView) navigationView.p.i.getChildAt(0).findViewById(R.id.app_version);
        versionInfo.setText(buildVersionTitle(premium));

        // The update entry (group 2, id 13) starts hidden. Hiding group 2 happens before the
        // group-2 quick items are added below, so those items stay visible.
        MenuItem item = navigationView.getMenu().add(2, 13, 0, R.string.update_available);
        item.setIcon(R.drawable.ic_system_update_black_24dp);
        item.setActionView(R.layout.menu_updateapp_item);
        navigationView.getMenu().setGroupVisible(2, false);

        item = navigationView.getMenu().add(3, 14, 0, R.string.ad_free);
        item.setIcon(R.drawable.quality_reward_svgrepo_com);
        item.setActionView(R.layout.menu_updateapp_item);
        Chip goChip = (Chip) item.getActionView().findViewById(R.id.actionName);
        goChip.setText(R.string.go);

        // The ad-free entry (group 3, id 14) is hidden for premium users; updateNavigationMenu
        // reapplies this on each drawer open.
        navigationView.getMenu().setGroupVisible(3, !premium);

        ArrayList<QuickMenuItem> menuItems1 = new ArrayList<QuickMenuItem>();
        menuItems1.add(QuickMenuItem.QUICKMENU_FAVOURITE);
        menuItems1.add(QuickMenuItem.QUICKMENU_NEARBY);
        menuItems1.add(QuickMenuItem.QUICKMENU_JOURNEY);

        ArrayList<QuickMenuItem> menuItems2 = new ArrayList<QuickMenuItem>();
        menuItems2.add(QuickMenuItem.QUICKMENU_TICKETS);

        ArrayList<QuickMenuItem> menuItems3 = new ArrayList<QuickMenuItem>();
        menuItems3.add(QuickMenuItem.QUICKMENU_SETTINGS);
        menuItems3.add(QuickMenuItem.QUICKMENU_FAQ);
        menuItems3.add(QuickMenuItem.QUICKMENU_RATE);
        menuItems3.add(QuickMenuItem.QUICKMENU_SHARE);
        menuItems3.add(QuickMenuItem.QUICKMENU_EMAIL_PROBUS);

        // Only group 0, the page shortcuts, is checkable. Order values run on from one group to
        // the next, giving 1–3, 4 and 5–9, so the groups appear in that order.
        for (int i = 0; i < menuItems1.size(); ++i) {
            item = navigationView.getMenu().add(0, menuItems1.get(i).id, i + 1, menuItems1.get(i).title);
            if (menuItems1.get(i).icon != -1) {
                item.setIcon(menuItems1.get(i).icon);
            }
            item.setCheckable(true);
        }
        for (int i = 0; i < menuItems2.size(); ++i) {
            item = navigationView.getMenu().add(1, menuItems2.get(i).id, menuItems1.size() + i + 1, menuItems2.get(i).title);
            item.setIcon(menuItems2.get(i).icon);
            item.setCheckable(false);
        }
        for (int i = 0; i < menuItems3.size(); ++i) {
            item = navigationView.getMenu().add(2, menuItems3.get(i).id, menuItems2.size() + menuItems1.size() + i + 1, menuItems3.get(i).title);
            item.setIcon(menuItems3.get(i).icon);
            item.setCheckable(false);
        }

        // The start page is applied only on a fresh start; after recreation the pager keeps the
        // page it had.
        if (savedInstanceState == null) {
            mainPager.setCurrentItem(Integer.parseInt(homeScreen));
        }

        ImageButton searchBarClose = (ImageButton) findViewById(R.id.searchBarClose);
        ImageButton searchBackArrow = (ImageButton) findViewById(R.id.searchBackArrow);

        searchSuggestionsAdapter = new SearchSuggestionsAdapter(this, new MainCallback(this, 8));

        searchBar = (AutoCompleteTextView) findViewById(R.id.searchBar);
        searchBarClose.setOnClickListener(new ViewClickListener(this, 2));
        searchBackArrow.setOnClickListener(new ViewClickListener(this, 3));
        searchBar.addTextChangedListener(new ClearButtonWatcher(searchBarClose));
        searchBar.setAdapter(searchSuggestionsAdapter);
        searchBar.setOnEditorActionListener(new SearchEditorActionListener(this, 1));
        searchBar.setOnItemClickListener(new SearchItemClickListener(this));

        // The results list shows the empty view when there are no results and reports child
        // clicks, group clicks and scrolls to its own listeners.
        searchResultsAdapter = new SearchResultsAdapter(MainActivity.this);

        ExpandableListView resultsView = (ExpandableListView) findViewById(R.id.results);
        resultsView.setEmptyView(findViewById(R.id.empty_search));
        resultsView.setAdapter(searchResultsAdapter);

        resultsView.setOnChildClickListener(new ChildClickListener(this));
        resultsView.setOnGroupClickListener(new GroupClickListener());

        resultsView.setOnScrollListener(new ScrollListener(this, 1));

        // Applies the restored mode with updateList false, so nothing is written back to
        // preferences and no permission prompt appears.
        setFavouriteSort(favouriteSortMode, false);

        // Restores the last nearby result into the adapter, which must already exist at this
        // point. Search suggestions are reloaded if the activity was in search mode.
        if (savedInstanceState != null) {
            NearbyAdapter adapter = nearbyAdapter;
            AbstractStopInfoRetriever$NearbySearchResult nearbyResult =
                    (AbstractStopInfoRetriever$NearbySearchResult) savedInstanceState.getParcelable("nearby_stations");
            adapter.result = nearbyResult;
            adapter.loadItems(nearbyResult);
            adapter.loadGroups(nearbyResult);
            nearbyAdapter.g();
            if (screenMode == 2) {
                loadSearchSuggestions();
            }
        }

        // A handed-over task is reattached and resumed, and its callback is rebuilt for this
        // activity with the label or query saved in onRetainCustomNonConfigurationInstance. A
        // stop-search task keeps its kind, so a route search gets a RouteSearchCallback again.
        if (retainer != null) {
            if (retainer.task != null) {
                currentTask = retainer.task;
                currentTask.attach(this);
                currentTask.resume();
                if (retainer.task instanceof AddressSearchTask) {
                    ((AddressSearchTask) retainer.task).callback
                            = new AddressSearchCallback(this, retainer.addressLabel);
                } else if (retainer.task instanceof StopSearchTask) {
                    final StopSearchTask t = (StopSearchTask) retainer.task;
                    if (t.callback instanceof StopSearchCallback) {
                        t.callback = new StopSearchCallback(this, retainer.searchQuery);
                    } else {
                        t.callback = new RouteSearchCallback(this, retainer.searchQuery);
                    }
                }
            }
            if (retainer.detailsTask != null) {
                locationTask = retainer.detailsTask;
                // The details loader holds the activity through a weak reference, which is pointed
                // at the new instance before it reattaches.
                locationTask.activityRef = new WeakReference<>(this);
                locationTask.reattach();
            }
            if (retainer.nearbyTask != null) {
                nearbyTask = retainer.nearbyTask;
                nearbyTask.attach(this);
            }
            refreshPending = retainer.refreshPending;
        }

        int versionCodeNow = -1;
        try {
            versionCodeNow = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // clear the cached stops once when upgrading to version 58
        if (versionCodeNow > getSharedPreferences("welcome_screen", 0).getInt("version", 0) && versionCodeNow == 58) {
            StopCache stopCache = ProbusApp.instance.stopCache;
            stopCache.entries.clear();
            stopCache.save();
        }

        favouriteStore = (FavouritesViewModel) new ViewModelProvider(this).z(FavouritesViewModel.class);
        sharedViewModel = (SharedViewModel) new ViewModelProvider(this).z(SharedViewModel.class);
        SharedViewModel.events.d(this, new MainCallback(this, 0));

        // Load the stop list
        if (currentTask == null) {
            StopsLoadTask task = new StopsLoadTask();
            task.attach(this);
            currentTask = task;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            FavouritesViewModel.favourites.d(this, new MainCallback(this, 1));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION);
        LocalBroadcastManager.a(this).b(broadcastReceiver, filter);

        IntentFilter modeFilter = new IntentFilter();
        modeFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, modeFilter);

        ((ProbusApp) getApplication()).updateEvents.d(this, new MainCallback(this, 2));

        // Records only whether any favourites exist, as the user property "yes" or "no".
        int favCount = ((ProbusApp) getApplication()).stopListManager.count();
        FirebaseAnalytics analytics = ((ProbusApp) getApplication()).analytics;
        analytics.a.zzb("Favourite_count", (favCount > 0) ? "yes" : "no");
    }

    /**
     * Search mode shows an empty menu. In main mode the refresh item appears only while
     * refreshing, with a progress action view, and the news and sort-settings items are removed on
     * the journey and nearby pages.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (screenMode == 1) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_refresh);
            if (!refreshing) {
                menu.removeItem(R.id.menu_refresh);
            } else {
                item.setActionView(R.layout.refresh);
            }
            ViewPager pager = mainPager;
            if (pager != null) {
                int currentItem = pager.getCurrentItem();
                if (currentItem == 0 || currentItem == 2) {
                    menu.removeItem(R.id.menu_news);
                    menu.removeItem(R.id.menu_settings);
                }
            }
        }
        return true;
    }

    /**
     * Cancels the nearby and details tasks, unregisters the receiver from both managers, and
     * detaches the current task before cancelling it, so it cannot call back into a finished
     * activity. Exceptions are swallowed so super.onDestroy always runs.
     */
    @Override
    public final void onDestroy() {
        MainBroadcastReceiver mainBroadcastReceiver = this.broadcastReceiver;
        try {
            final ProbusTask task = nearbyTask;
            if (task != null) {
                task.cancelTask();
            }
            final LocationTask locationTask2 = locationTask;
            if (locationTask2 != null) {
                locationTask2.cancel();
            }

            LocalBroadcastManager.a(this).d(mainBroadcastReceiver);
            unregisterReceiver(mainBroadcastReceiver);

            final ProbusTask task2 = currentTask;
            if (task2 != null) {
                task2.detach();
                currentTask.cancelTask();
            }
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    /**
     * Back leaves search mode, or closes an open drawer, before the default handling runs. The
     * menu key toggles the drawer in main mode and is consumed in search mode, refreshing the
     * drawer's checked items before opening it.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode != KeyEvent.KEYCODE_MENU) {
                handled = super.onKeyDown(keyCode, event);
            } else if (screenMode == 1) {
                if (DrawerLayout.n(navigationView)) {
                    drawerLayout.c(navigationView, true);
                } else {
                    updateNavigationMenu();
                    drawerLayout.r(navigationView);
                }
            }
        } else if (screenMode == 2) {
            setScreenMode(1);
        } else {
            if (DrawerLayout.n(navigationView)) {
                drawerLayout.c(navigationView, true);
            } else {
                handled = super.onKeyDown(keyCode, event);
                // Each back press that reaches the default handling counts as a launch unless the
                // user opted out. The first such press records the first-launch time.
                OptionsProvider rater = new OptionsProvider(this, 28);
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("apprater", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (!sharedPreferences.getBoolean("dontshowagain", false)) {
                        long launchCount = sharedPreferences.getLong("launch_count", 0L) + 1L;
                        editor.putLong("launch_count", launchCount);
                        long firstLaunch = sharedPreferences.getLong("date_firstlaunch", 0L);
                        if (firstLaunch == 0L) {
                            firstLaunch = System.currentTimeMillis();
                            editor.putLong("date_firstlaunch", firstLaunch);
                        }
                        editor.apply();
                        // ask for a rating after 30 launches and 15 days
                        if (launchCount >= 30L && System.currentTimeMillis() >= firstLaunch + 1296000000L) {
                            rater.showRateDialog(true);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return handled;
    }

    /**
     * News opens the alerts screen for all transport, search loads suggestions before switching
     * mode, and settings opens the sort sheet preselected through ModeMapper. Every item counts as
     * handled, but only these three are logged.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String cause = null;
        if (itemId == R.id.menu_news) {
            try {
                final Intent intent = new Intent(this, NewsOrStatusActivity.class);
                intent.putExtra("AlertsActivityalerts_title", getString(R.string.news_and_info));
                intent.putExtra("AlertsActivityalerts_just_buses", false);
                this.startActivity(intent);
            } catch (Exception ignored) {
            }
            cause = "NEWS";
        } else if (itemId == R.id.menu_search) {
            loadSearchSuggestions();
            setScreenMode(2);
            cause = "SEARCH";
        } else if (itemId == R.id.menu_settings) {
            if (!isFinishing()) {
                FragmentController fragments = h;
                // The tag check keeps repeated taps from stacking sort sheets, and nothing is
                // shown once the activity is finishing.
                if (fragments.a().B("fav_bottom_sheet") == null) {
                    int currentSortId = favouriteSortMode;
                    SortBottomSheet sortBottomSheet = new SortBottomSheet();
                    Bundle data = new Bundle();
                    data.putInt("selection", ModeMapper.c(currentSortId));
                    sortBottomSheet.setArguments(data);
                    sortBottomSheet.showNow(fragments.a(), "fav_bottom_sheet");
                }
            }
            cause = "SORT";
        }

        if (cause != null) {
            AppUtils.logEvent("ACTIONBAR", cause);
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * For codes 11 and 13, a denial that arrives less than 500 ms after the request is treated as
     * an answer given without a dialog, and the app settings page opens. A request at 10,000
     * answered at 10,200 gives 200 ms, so settings open. Code 14 reloads purchases without the
     * special offer.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        long now = androidx.datastore.preferences.protobuf.h_2.e();

        switch (requestCode) {
            case 11:
            case 13: {
                if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    // denied within 500 ms of the request: send the user to the app settings
                    if ((now - lastPermissionTime > 0)
                            && (now - lastPermissionTime < 500)) {
                        AppUtils.openAppSettings(this);
                    }
                }
                break;
            }
            case 14: {
                subscriptionViewModel.refreshPurchases(false);
                break;
            }
        }
        // The result time replaces the request time, so a later result is not measured against
        // this one.
        lastPermissionTime = now;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (AppUtils.hasLocationPermission(this)) {
            setRefreshing(false);
            final LocationTracker locationTracker = ProbusApp.instance.locationTracker;
            Location myLoc = (Location) locationTracker.location;
            boolean enabled = locationTracker.isLocationEnabled();
            boolean waitingForLocation;
            if (enabled) {
                // When location is enabled, the tracker is poked after 100 ms and a fix counts as
                // on its way. When it is disabled and no fix exists, the spinner stops and the
                // empty message explains why.
                mainHandler.postDelayed(new LocationRunnable(locationTracker, 0), 100L);
                waitingForLocation = true;
            } else {
                if (myLoc == null) {
                    setRefreshing(false);
                    updateNearbyEmptyMessage();
                }
                waitingForLocation = false;
            }
            updateAddressLine();
            // Because waitingForLocation is true whenever location is enabled, this clears
            // refreshPending only when location is off but an old fix is still held and the app is
            // returning to the main screen.
            if (myLoc != null && !waitingForLocation && locationTracker.hasLocation()
                    && ((ProbusApp) getApplication()).returningToMain) {
                refreshPending = false;
            }
            if (!enabled) {
                setRefreshing(false);
            }
        }

        updateNavigationMenu();
        updateTitleForPage();
        updateJourneyHints();
        // Returning to the main screen forces search mode closed. Otherwise the current mode is
        // reapplied, and the return flag is reset so it affects only one resume.
        if (((ProbusApp) getApplication()).returningToMain && screenMode == 2) {
            setScreenMode(1);
        } else {
            setScreenMode(screenMode);
        }
        ((ProbusApp) getApplication()).returningToMain = false;

        UpdateManager updateManager = AppHelpers.getUpdateManager(this);
        ConsentTask infoTask = updateManager.requestUpdateInfo();
        RefreshCallback refreshCallback = new RefreshCallback(this, updateManager, 0);
        MainThreadExecutor executor = TaskExecutors.a;
        ((RequestBuilder) infoTask.c).c(new TaskListenerEntry(executor, refreshCallback));
        infoTask.l();

        NearbyAdapter adapter = this.nearbyAdapter;
        // The nearby list redraws only when the distance-units setting changed while the activity
        // was away.
        int units = AppHelpers.getDistanceUnits(adapter.context);
        if (units != adapter.distanceUnits) {
            adapter.distanceUnits = units;
            adapter.g();
        }
    }

    /**
     * Packs the running tasks and the pending-refresh flag for the next instance. A cancelled
     * nearby task is left out. The address label or search query is copied from the task's
     * callback so onCreate can rebuild a callback bound to the new activity.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        RetainedState retained = new RetainedState();
        retained.detailsTask = null;
        retained.nearbyTask = null;
        retained.task = null;
        retained.refreshPending = false;
        AsyncTask task = nearbyTask;
        if (task != null && !task.isCancelled()) {
            retained.nearbyTask = nearbyTask;
        }
        retained.detailsTask = locationTask;
        retained.task = currentTask;
        DrawerLayout.n(navigationView);
        retained.refreshPending = refreshPending;
        ProbusTask retainedTask = retained.task;
        if (retainedTask instanceof AddressSearchTask) {
            retained.addressLabel = ((AddressSearchCallback) ((AddressSearchTask) retainedTask).callback).label;
        } else if (retainedTask instanceof StopSearchTask) {
            Object callback = ((StopSearchTask) retainedTask).callback;
            if (callback instanceof StopSearchCallback) {
                retained.searchQuery = ((StopSearchCallback) callback).query;
            } else {
                retained.searchQuery = ((RouteSearchCallback) callback).query;
            }
        }
        return retained;
    }

    /**
     * Captures the journey fields from their views and tags, the time selection, and the nearby
     * state. onCreate reads back every key except "search_has_focus".
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final JourneyPlannerState state = new JourneyPlannerState();
        if (originView != null) {
            state.from = (JourneyAddressActivity.Result) originView.getTag(R.id.address_tag_address);
            state.fromHint = originView.getHint().toString();
            state.fromText = originView.getText().toString();
        }

        if (destinationView != null) {
            state.to = (JourneyAddressActivity.Result) destinationView.getTag(R.id.address_tag_address);
            state.toHint = destinationView.getHint().toString();
            state.toText = destinationView.getText().toString();
        }

        if (timeSelection != null) {
            // Only LEAVING is saved as true, so any other direction comes back as not leaving.
            state.leaving = (TravelDirection) timeSelection.first == TravelDirection.LEAVING;
            state.time = (Date) timeSelection.second;
        }
        outState.putParcelable("jplanner_state", state);
        outState.putSerializable("nearby_type", nearbyType);
        outState.putBoolean("search_mode", screenMode == 2);
        outState.putLong("last_nearby_time", lastNearbyTime);
        outState.putParcelable("nearby_stations", nearbyAdapter.result);
        outState.putBoolean("custom_nearby_search", customNearbySearch);
        outState.putString("custom_nearby_address", customNearbyAddress);
        outState.putBoolean("search_has_focus", searchBar.hasFocus());
    }

    @Override
    public final boolean onSearchRequested() {
        loadSearchSuggestions();
        setScreenMode(2);
        return true;
    }

    /**
     * Location updates stop whenever the activity is no longer visible; onResume pokes the tracker
     * again.
     */
    @Override
    public final void onStop() {
        super.onStop();
        LocationTracker locationTracker = ProbusApp.instance.locationTracker;
        ((LocationManager) locationTracker.locationManager).removeUpdates((LocationListener) locationTracker.locationListener);
    }

    /**
     * The input accepts at most five digits and shows the phone keypad. The show listener receives
     * the field, and the OK listener reads it to insert the stop.
     */
    public final void showInsertStopDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this,
                R.style.ThemeOverlay_App_MaterialAlertDialog);
        builder.w(R.string.insert_stop);
        builder.p(getString(R.string.add_stop_hint) + " " + getString(R.string.add_stop_hint_alternative));

        View view = getLayoutInflater().inflate(R.layout.input_edit_text, null);
        final EditText textInput = (EditText) view.findViewById(R.id.input_text);
        textInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(5),
                DigitsKeyListener.getInstance()
        });
        textInput.setInputType(InputType.TYPE_CLASS_PHONE);
        textInput.setHint(R.string.stop_hint);
        builder.y(view);
        builder.u(android.R.string.ok,
                new InsertStopListener(this, textInput, 0)
        );
        builder.r(android.R.string.cancel, new DialogButtonListener(2));

        Dialog dialog = builder.f();

        dialog.setOnShowListener(new DialogShowListener(this, textInput));
        dialog.show();
    }

    @Override
    public final boolean onSuggestionClick(int position) {
        return false;
    }

    @Override
    public final boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Parcelable snapshot of the journey planner. The creator must read the fields in exactly this
     * order: the to text comes before the to hint, leaving is a single byte, and a null time is
     * written as -1.
     */
    public static class JourneyPlannerState implements Parcelable {
        public static final Parcelable.Creator<JourneyPlannerState> CREATOR = new JourneyPlannerStateCreator();
        public JourneyAddressActivity.Result from;
        public String fromHint;
        public String fromText;
        public JourneyAddressActivity.Result to;
        public String toText;
        public String toHint;
        public boolean leaving;
        public Date time;

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(from, flags);
            dest.writeString(fromHint);
            dest.writeString(fromText);
            dest.writeParcelable(to, flags);
            dest.writeString(toText);
            dest.writeString(toHint);
            dest.writeByte(leaving ? (byte) 1 : (byte) 0);
            dest.writeLong(time != null ? time.getTime() : -1L);
        }

        @Override
        public final int describeContents() {
            return 0;
        }
    }

    /**
     * Asks for confirmation before a group is removed; only the delete button runs the removal
     * listener, and cancel just closes the dialog.
     */
    public static class ConfirmRemoveGroupDialog extends DialogFragment {

        public static final int DIALOG_ID = 0;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog);
            builder.o(R.string.ask_remove_group);
            builder.u(R.string.delete_button,
                    new com.vungle.ads.internal.presenter.q_2(this, 2)
            );
            builder.r(android.R.string.cancel, new DialogButtonListener(8));
            return builder.f();
        }
    }
}
