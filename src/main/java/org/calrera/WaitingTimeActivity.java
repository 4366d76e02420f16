/*
 * Shows live waiting times for a single stop or a group of stops, starting from results handed
 * over in the launching intent and refreshing them through a background WaitingTimesTask that the
 * menu, a pull-to-refresh gesture or an auto-refresh countdown can start. The fields results,
 * stopIdList, stopIds, lastUpdated and remainingSeconds tie these paths together: each successful
 * refresh updates the adapter, header, line names and update time, then restarts the countdown.
 * Tapping an arrival offers a route or a timetable; both paths may run a LineDirectionsTask whose
 * callback posts a message to MessageHandler, which picks or asks for a direction and then starts
 * a BusLineArrivalsTask or hands the choice to DirectionClickListener. A running refresh, the
 * current progress task and the filter string survive configuration changes through SavedState,
 * and onResume works out from lastUpdated how much of the refresh interval is left.
 */
package org.calrera;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.calrera.activities.BaseActivity;
import org.calrera.adapters.WaitingTimeAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AdBannerManager;
import org.calrera.utils.AppPrefs;
import org.calrera.utils.ProgressTask;

public class WaitingTimeActivity extends BaseActivity {

    static {
        // Runs once, when the class is loaded, and switches on AppCompat's loading of vector
        // drawables through resources for the whole process, so it holds before any instance
        // inflates its views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Fallback interval, used when the "bus_refresh_time" preference is absent; it also seeds
     * refreshTimeSeconds and remainingSeconds before onResume reads the preferences.
     */
    private static int defaultRefreshSeconds = 30;

    private WaitingTimeAdapter adapter = null;

    private EmptyRecyclerView resultsView = null;
    /**
     * The results now on screen: set from the intent extras in initViews and replaced by each
     * successful refresh; reloadStops hands this object to the adapter.
     */
    WaitingTimeResults results = null;

    /**
     * Copied by WaitingTimesTask before its background step and passed to getWaitingTimes; this
     * class assigns it nowhere else, so it stays "bus".
     */
    private String transportMode = "bus";
    /**
     * Locality and direction come from the first arrivals entry, and only when that entry has a
     * stop name; toggleFavourite copies each into a new favourite only when it is non-empty.
     */
    private String stopLocality = "";
    private String stopDirection = "";
    /**
     * Stays null until results give a stop name; toggleFavourite does nothing while it is null.
     */
    private String stopName = null;
    /**
     * Union of the routes of all arrivals entries; null until the first error-free results, and
     * the filter menu entry is added only when it is non-null.
     */
    private ArrayList<String> lineNames = null;

    /**
     * Non-null while a refresh runs, so refresh() starts no second task; onPostExecute sets it
     * back to null. Across a configuration change the running task is handed to the new instance
     * through SavedState.
     */
    private WaitingTimesTask refreshTask = null;
    /**
     * Set when a retained task is reattached in onCreate, so the next onPrepareOptionsMenu shows
     * the spinner on the refresh item; that method clears it after using it once.
     */
    private boolean refreshPending = false;

    /**
     * Created first in onCreate because task callbacks post their direction lists here; onDestroy
     * drops any messages still queued.
     */
    private MessageHandler handler = null;
    /**
     * Comma-separated line names that were left unchecked in the filter dialog. It is used as the
     * filter when the stop is not a saved favourite and is carried through SavedState.
     */
    private String stopIds = "";

    /**
     * Its lifecycle follows the activity: resume in onResume, pause in onPause, destroy in
     * onDestroy.
     */
    private AdBannerManager locationTracker = null;

    SwipeRefreshLayout swipeRefresh = null;
    /**
     * Time of the last error-free results. onResume subtracts it from the current time to decide
     * whether to refresh at once or how many seconds are left on the countdown; null means a full
     * interval.
     */
    private Date lastUpdated = null;

    /**
     * Read from the extras, passed to adapter.setFilter, and put back into the intent each time a
     * refresh succeeds.
     */
    private String priorityLine = null;
    private Toolbar toolbar = null;

    private boolean isFavourite = false;
    /**
     * True only for a single stop whose results came without an error; it decides whether the star
     * item is added to the menu.
     */
    private boolean favouriteAllowed = false;

    private boolean autoRefreshEnabled = true;
    /**
     * Read from preferences in onResume; shown in the interval menu item, e.g. 30 gives "(30s)".
     */
    private int refreshTimeSeconds = defaultRefreshSeconds;

    /**
     * Seconds left when the countdown is next started. onResume sets -1 when it forces a refresh
     * at once, and onPostExecute resets it to the full interval.
     */
    private int remainingSeconds = refreshTimeSeconds;
    /**
     * Non-null while a countdown runs; startAutoRefresh creates none while it is set, and
     * stopAutoRefresh cancels it and sets it back to null.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Shown only while auto-refresh is enabled.
     */
    TextView stopTimeView = null;

    /**
     * Recreated on every onPrepareOptionsMenu; WaitingTimesTask swaps its action view to the
     * spinner layout before fetching and back to none afterwards.
     */
    private MenuItem refreshMenuItem = null;

    /**
     * True when the results carry more than one stop id; the favourite and filter paths then
     * switch from the saved stop to the stop group.
     */
    private boolean multipleStops = false;
    private ArrayList<String> stopIdList = new ArrayList<>();
    /**
     * -1 unless the extras are read; Bundle.getLong returns 0 for an absent key, so an intent with
     * extras but no group id leaves 0 here.
     */
    private long groupId = -1;

    /**
     * Loaded from AppPrefs in initViews, saved back through AppPrefs when toggled, and passed to
     * adapter.setExpanded.
     */
    private boolean viewAsTimetable = false;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logMessage("request code " + requestCode);
        // Request code 1 is the one openSettings uses. onActivityResult runs before onResume, so
        // clearing lastUpdated makes that onResume start a full countdown with the interval just
        // chosen instead of subtracting elapsed time.
        if (requestCode == 1) {
            // back from the settings: forget the last update time
            lastUpdated = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onCreate(savedInstanceState);
        // The handler must exist before any task is started, since the direction callbacks post to
        // it.
        handler = new MessageHandler(this);

        // Holds the SavedState built by onRetainCustomNonConfigurationInstance of the instance
        // destroyed by a configuration change; it is null on a fresh start.
        SavedState mData = (SavedState) getLastCustomNonConfigurationInstance();
        if (mData != null) {
            WaitingTimesTask lastTask = mData.task;
            ProgressTask utilsHelper = mData.utilsHelper;
            if (lastTask != null) {
                refreshTask = lastTask;
                // Reattaching points the task's weak reference at this instance so onPostExecute
                // updates the new views; refreshPending makes the rebuilt menu show the spinner.
                refreshTask.attach(this);
                refreshPending = true;
            }
            if(utilsHelper != null) {
                // The progress task retained from the previous instance gets this activity and
                // shows its dialog again.
                setUtilsHelper(utilsHelper);
                getUtilsHelper().setActivity(this);
                getUtilsHelper().showProgressDialog();
            }
            // Restored before initViews, because reloadStops falls back to stopIds when the stop
            // is not a saved favourite.
            stopIds = mData.stopIds;
        }

        // Reads the intent extras, builds the adapter and fills the derived state; this has to
        // happen before onResume, which uses stopTimeView.
        this.initViews(savedInstanceState);
        ((ProbusApp) getApplication()).setResumeFlag(true);

        locationTracker = new AdBannerManager(this);
    }

    @Override
    public void onDestroy() {
        AppUtils.noOp();
        // A null token removes every queued message and callback, so no direction dialog is built
        // for this destroyed instance.
        handler.removeCallbacksAndMessages(null);
        if(getUtilsHelper() != null) {
            // Dismissing the dialog and detaching the activity keeps the progress task from
            // holding a window of this instance.
            getUtilsHelper().dismissProgressDialog();
            getUtilsHelper().clearActivity();
        }
        locationTracker.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String eventId = "";

        // Item ids match those set in onPrepareOptionsMenu: 0 filter, 1 refresh, 2 favourite, 3
        // auto-refresh toggle, 4 refresh interval, 5 clock/countdown view.
        switch (item.getItemId()) {
            case 1:
                eventId = "ACTION_REFRESH";
                // The spinner is shown at once; onPostExecute removes it. If a refresh is already
                // running, refresh() starts nothing and that task clears the spinner when it ends.
                MenuItemCompat.setActionView(item, R.layout.refresh);
                this.refresh();
                break;

            case 2:
                eventId = "ACTION_FAVOURITE";
                // toggleFavourite returns the new state, and the icon is set here because the menu
                // is not rebuilt at this point.
                isFavourite = toggleFavourite();
                item.setIcon(isFavourite ? R.drawable.ic_star : R.drawable.ic_star_border);
                break;

            case 3:
                eventId = "ACTION_AUTOREFRESH";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The stored flag is flipped with the same key and default that onResume reads, so
                // the choice survives a restart.
                boolean checked = prefs.getBoolean("bus_refresh", false);
                prefs.edit().putBoolean("bus_refresh", !checked).apply();
                autoRefreshEnabled = !checked;
                item.setChecked(checked);
                // The countdown resumes from the current remainingSeconds rather than a full
                // interval.
                if(autoRefreshEnabled) {
                    startAutoRefresh();
                } else {
                    stopAutoRefresh();
                }
                // The countdown text is visible only while auto-refresh is on.
                stopTimeView.setVisibility(autoRefreshEnabled ? View.VISIBLE : View.GONE);
                break;

            case 4:
                eventId = "ACTION_AUTOREFRESH_TIME";
                openSettings();
                break;

            case 0:
                eventId = "ACTION_FILTER";
                showFilterDialog();
                break;

            case 5:
                eventId = "ACTION_VIEW_AS_TIMETABLE";
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The new mode is saved through AppPrefs, so initViews picks it up on the next
                // creation, and the adapter switches at once.
                viewAsTimetable = !viewAsTimetable;
                AppPrefs.setBusTimeAsTimetable(this, viewAsTimetable);
                adapter.setExpanded(viewAsTimetable);
                break;

            default:
                break;
        }

        // Logged for every handled item; unknown ids log an empty event id.
        AppUtils.logSelectContent("WAITING_TIME", eventId);
        return true;
    }

    @Override
    public void onPause() {
        AppUtils.noOp();
        locationTracker.pause();
        // The countdown is dropped while paused; onResume rebuilds it from lastUpdated.
        stopAutoRefresh();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tempItem;

        // The menu is rebuilt from scratch each time, so the items always reflect the current
        // favourite, refresh and filter state.
        menu.clear();
        if (favouriteAllowed) {
            int stringId = isFavourite ? R.string.remove_favourites : R.string.add_favourites;
            int iconId = isFavourite ? R.drawable.ic_star : R.drawable.ic_star_border;
            tempItem = menu.add(0, 2, 0, stringId).setIcon(iconId);
            MenuItemCompat.setShowAsAction(tempItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        refreshMenuItem = menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh);
        MenuItemCompat.setShowAsAction(refreshMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The spinner is shown once for a reattached task, then later rebuilds show the plain icon
        // until WaitingTimesTask changes it.
        if (refreshPending) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh);
            refreshPending = false;
        } else {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        tempItem = menu.add(0, 3, 0, getString(R.string.enable_refresh)).setCheckable(true).setChecked(autoRefreshEnabled);
        MenuItemCompat.setShowAsAction(tempItem, 0);

        // For example a refreshTimeSeconds of 45 gives the label suffix " (45s)".
        String extra = " (" + Integer.toString(refreshTimeSeconds) + "s)";
        menu.add(0, 4, 0, getString(R.string.enable_refresh_time) + extra);
        MenuItemCompat.setShowAsAction(tempItem, 0);

        // The filter entry needs the line names from error-free results; before those arrive there
        // is nothing to filter.
        if (lineNames != null) {
            tempItem = menu.add(0, 0, 0, getString(R.string.bus_filter));
            MenuItemCompat.setShowAsAction(tempItem, 0);
        }

        // The title names the mode the item would switch to, not the current one.
        tempItem = menu.add(0, 5, 0, getString(viewAsTimetable ? R.string.bus_time_view_countdown : R.string.bus_time_view_clock));
        MenuItemCompat.setShowAsAction(tempItem, 0);

        return true;
    }

    @Override
    public void onResume() {
        AppUtils.noOp();
        super.onResume();
        locationTracker.resume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Same key and default as the toggle in onOptionsItemSelected.
        autoRefreshEnabled = prefs.getBoolean("bus_refresh", false);
        stopTimeView.setVisibility(autoRefreshEnabled ? View.VISIBLE : View.GONE);

        String timeString = prefs.getString("bus_refresh_time", Integer.toString(defaultRefreshSeconds));
        // The preference must hold a decimal integer string; Integer.parseInt throws
        // NumberFormatException otherwise.
        refreshTimeSeconds = Integer.parseInt(timeString);

        if(lastUpdated != null) {
            Date now = new Date();
            // Elapsed whole seconds, truncated. With a 30 s interval and an update 12 s ago,
            // remainingSeconds becomes 18 and the countdown runs 18000 ms; 45 s ago forces a
            // refresh now.
            long diffSeconds = (now.getTime() - lastUpdated.getTime()) / 1000;
            if (diffSeconds > refreshTimeSeconds) {
                // force a refresh now
                remainingSeconds = -1;
                refresh();
            } else {
                remainingSeconds = refreshTimeSeconds - (int) diffSeconds;
                startAutoRefresh();
            }
        } else {
            // No earlier update time, as on a first resume or after returning from settings, so a
            // full interval is counted.
            remainingSeconds = refreshTimeSeconds;
            startAutoRefresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        AppUtils.noOp();
        // Everything the next instance needs after a configuration change is bundled here and read
        // back in onCreate.
        final SavedState mData = new SavedState();
        mData.task = this.refreshTask;
        mData.utilsHelper = this.getUtilsHelper();
        mData.stopIds = stopIds;
        mData.priorityLine = priorityLine;
        return mData;
    }

    /**
     * Collects the routes of every arrivals entry and drops duplicates through a HashSet, so the
     * order of the returned list follows the set, not the input. For entries with routes [12, N3]
     * and [12] the list holds 12 and N3 in either order; an empty input gives an empty list, not
     * null.
     */
    private static ArrayList<String> mergeLineNames(ArrayList<WaitingTimeResults.Arrivals> results) {
        ArrayList<String> out = new ArrayList<>();
        for (WaitingTimeResults.Arrivals item : results) {
            out.addAll(item.routes);
        }
        // remove duplicates
        HashSet<String> uniqueOut = new HashSet<>(out);
        out.clear();
        out.addAll(uniqueOut);
        return out;
    }

    /**
     * Fetches the directions of a bus line and posts them as message 2, for which MessageHandler
     * shows a direction chooser; when the task yields null no message is sent.
     */
    private void loadBusLines(final String busLine) {
        // The task calls back with its activity; the result goes through the handler so the
        // chooser dialog is built on the main thread.
        LineDirectionsTask task = new LineDirectionsTask((a, output) -> {
            if (output != null) {
                Message msg = new Message();
                msg.what = 2;
                Bundle data = new Bundle();
                data.putParcelableArrayList("org.calrera.params", output);
                data.putString("org.calrera.busline", busLine);
                msg.setData(data);
                ((WaitingTimeActivity) a).handler.sendMessage(msg);
            }
        });

        task.setActivity(this);
        // The task becomes the current progress helper, which lets
        // onRetainCustomNonConfigurationInstance carry it across a configuration change.
        setUtilsHelper(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, busLine);
    }

    /**
     * Splits on commas; "12,N3" gives [12, N3], and TextUtils.split returns an empty array for an
     * empty string, so an unset filter adds nothing.
     */
    private static String[] splitStopIds(String ids) {
        return TextUtils.split(ids, ",");
    }

    /**
     * Picks the filter list and hands it to the adapter with the current results: for a single
     * stop the saved favourite's filter, or stopIds when it is not saved; for a group with a known
     * id the group's route filters; otherwise an empty list. The single-stop path needs stopIdList
     * to hold at least one id.
     */
    private void reloadStops() {
        ArrayList<String> stopIdsList = new ArrayList<>();

        StopListManager manager = ServiceLocator.getInstance(this).getStopListManager();
        if (!multipleStops) {
            String stopId = stopIdList.get(0);
            if (stopId != null) {
                StopListManager.StopItem currentStop = manager.findStop(stopId);
                // if the stop is in favourites it may contain a per-stop filter
                String[] filters = currentStop != null ? splitStopIds(currentStop.filter) : splitStopIds(stopIds);
                Collections.addAll(stopIdsList, filters);
            }
        } else if(groupId != -1) {
            StopListManager.StopGroup group = manager.getStopGroup(groupId);
            if(group != null) {
                stopIdsList = group.getRouteFilters();
            }
        }

        adapter.setResults(results, stopIdsList);
    }

    final void refresh() {
        AppUtils.noOp();
        // Only one refresh runs at a time; further requests while a task exists are ignored.
        if (refreshTask == null) {
            // set to true so that we see the loading circle
            swipeRefresh.setRefreshing(true);

            refreshTask = new WaitingTimesTask();
            refreshTask.attach(this);

            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows the current device time, not a time from the results, in day/month/two-digit-year and
     * 24-hour form with seconds.
     */
    private void updateLastUpdatedText() {
        Date now = new Date();
        TextView lastUpdate = (TextView) WaitingTimeActivity.this.findViewById(R.id.stop_time);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        String dateString = df.format(now);
        lastUpdate.setText(getString(R.string.last_update) + " " + dateString);
    }

    /**
     * Works only for a single stop whose name is known. An unsaved stop is added with its id,
     * name, current filter and, when non-empty, direction and locality, and true is returned; a
     * saved stop is removed and false is returned, as it is when nothing is done.
     */
    private boolean toggleFavourite() {
        boolean currentlyFavourite = false;
        if (!multipleStops) {
            String stopId = stopIdList.get(0);
            if (stopId != null && stopName != null) {
                StopListManager manager = ServiceLocator.getInstance().getStopListManager();
                StopListManager.StopItem stop = manager.findStop(stopId);

                if (stop == null) {
                    stop = new StopListManager.StopItem();

                    stop.id = stopId;
                    stop.origName = stopName;
                    stop.note = "";
                    stop.filter = stopIds; // if there is a per-stop filter
                    if (stopDirection != null && stopDirection.length() > 0) {
                        stop.towards = stopDirection;
                    }
                    if (stopLocality != null && stopLocality.length() > 0) {
                        stop.marker = stopLocality;
                    }

                    // try to work out stop location
                    AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
                    // When the stop details lookup returns null, the current location, if the
                    // location helper has one, is stored as the stop position instead.
                    AbstractStopInfoRetriever.StopDetails stopDetails = stopInfoRetriever.getStopDetails(stopId);
                    stopInfoRetriever.close();
                    if (stopDetails == null) {
                        // the StopInfoRetriever failed, so the stop location is unknown
                        // use instead the current location if available
                        Location currentLocation = ServiceLocator.getInstance().getLocationHelper().getLocation();
                        if (currentLocation != null) {
                            stop.latitude = currentLocation.getLatitude();
                            stop.longitude = currentLocation.getLongitude();
                        }
                    }

                    ServiceLocator.getInstance().getStopListManager().addStop(stop);
                    AppUtils.showCenteredToast(this, R.string.favourite_added);
                    currentlyFavourite = true;
                } else {
                    ServiceLocator.getInstance().getStopListManager().removeStop(stopId);
                    AppUtils.showCenteredToast(this, R.string.favourite_removed);
                }
            }
        }

        return currentlyFavourite;
    }

    /**
     * Lists every known line name, checked by default, and unchecks those in the saved filter; on
     * "Set" the unchecked names become the new filter. For lines [12, N3, 453] with filter "N3"
     * the boxes start as [true, false, true]; if the user then unchecks 12, the single-stop filter
     * becomes "12,N3".
     */
    private void showFilterDialog() {
        if (lineNames == null || lineNames.size() <= 0) {
            return;
        }

        final CharSequence[] items = new CharSequence[lineNames.size()];
        for (int i = 0; i < lineNames.size(); ++i) {
            String line = lineNames.get(i);
            items[i] = line;
        }
        final boolean[] checked = new boolean[items.length];
        for (int i = 0; i < items.length; ++i) {
            checked[i] = true;
        }

        final StopListManager manager = ServiceLocator.getInstance().getStopListManager();
        // The saved filter is looked up the same way as in reloadStops: the favourite's filter or
        // stopIds for one stop, the group's route filters for several.
        String[] filters = null;
        if (!multipleStops) {
            StopListManager.StopItem currentStop = manager.findStop(stopIdList.get(0));
            // if the stop is in favourites it may contain a per-stop filter
            if (currentStop != null) {
                filters = splitStopIds(currentStop.filter);
            } else {
                filters = splitStopIds(stopIds);
            }
        } else {
            StopListManager.StopGroup currentGroup = manager.getStopGroup(groupId);
            filters = currentGroup.getRouteFilters().toArray(new String[currentGroup.getRouteFilters().size()]);
        }

        // Each line name is compared with every filter entry, so a name found anywhere in the
        // filter ends up unchecked.
        if (filters.length > 0) {
            for (int i = 0; i < items.length; ++i) {
                for (int j = 0; j < filters.length; ++j) {
                    if (items[i].equals(filters[j])) {
                        checked[i] = false;
                    }
                }
            }
        }

        if (items.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.filter_stops);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (!multipleStops) {
                        String result = "";
                        for (int i = 0; i < items.length; ++i) {
                            if (checked[i] == false) {
                                // Unchecked names are joined with a trailing comma, which is cut
                                // off below, so an empty selection yields "".
                                result += items[i] + ",";
                            }
                        }
                        if (result.length() > 0) {
                            result = result.substring(0, result.length() - 1);
                        }
                        StopListManager.StopItem currentStop = manager.findStop(stopIdList.get(0));
                        if (currentStop != null) {
                            // A saved favourite gets the new filter stored; stopIds is updated in
                            // any case so the filter holds for this screen even for an unsaved
                            // stop.
                            currentStop.filter = result;
                            manager.updateStop(currentStop);
                        }
                        stopIds = result;
                    } else {
                        if (groupId != -1) {
                            StopListManager.StopGroup currentGroup = manager.getStopGroup(groupId);
                            ArrayList<String> routeFilters = new ArrayList<String>();

                            for (int i = 0; i < items.length; ++i) {
                                if (checked[i] == false) {
                                    // For a group the unchecked names are stored as a list on the
                                    // group rather than as a joined string.
                                    routeFilters.add(items[i].toString());
                                }
                            }
                            currentGroup.setRouteFilters(routeFilters);
                            manager.updateStopGroup(currentGroup);
                        }
                    }


                    // The adapter is given the new filter, and the menu is rebuilt.
                    reloadStops();
                    WaitingTimeActivity.this.supportInvalidateOptionsMenu();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // AlertDialog writes each toggle into the checked array it was given, so the "Set"
            // handler reads the user's choices from that same array and this listener needs no
            // action.
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which, boolean isChecked) {
                    // no action
                }
            });

            AlertDialog waitTimeFilter = builder.create();
            waitTimeFilter.show();
        }
    }

    private void openSettings() {
        Intent prefsIntent = new Intent(this, SettingsActivity.class);
        try {
            // Request code 1 is what onActivityResult checks to clear lastUpdated; any failure to
            // start settings is reported rather than thrown.
            startActivityForResult(prefsIntent, 1);
        } catch (Exception ex) {
            AppUtils.reportError(ex);
        }
    }

    /**
     * Starts a countdown of remainingSeconds, in milliseconds, ticking every second, but only when
     * auto-refresh is on and no countdown runs, so repeated calls never stack timers.
     */
    private void startAutoRefresh() {
        AppUtils.logMessage("enabled " + autoRefreshEnabled + " running " + (countDownTimer != null));
        if (autoRefreshEnabled && countDownTimer == null) {
            countDownTimer = (new WaitingTimeCountdown(this, remainingSeconds * 1000, 1000)).start();
        }
    }

    private void stopAutoRefresh() {
        if (countDownTimer != null) {
            // Nulling the field after cancelling lets the next startAutoRefresh create a new
            // countdown.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void showRouteForTime(final String stopId, final WaitingTimeResults.WaitingTime time) {
        // An empty direction means only the line number is known, so the user is asked to choose a
        // direction.
        if (time.direction.length() > 0) {
            // the line id is known, so the matching direction can be selected
            selectDirection(stopId, time.direction, time.lineName);
        } else {
            // only the line number is known, without the direction
            loadBusLineArrivals(stopId, time.lineName);
        }
    }

    /**
     * Builds the screen, then reads the extras: results, priority line and group id. From the
     * results it derives the adapter, the stop list, line names, stop details, the favourite state
     * and the empty-view message.
     */
    private void initViews(final Bundle savedInstanceState) {
        setContentView(R.layout.waiting_time);

        viewAsTimetable = AppPrefs.isBusTimeAsTimetable(this);

        // Set the support Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set the support Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.waiting_time);

        // Set the support Navigation Icon OnClickListener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow simply closes this screen.
                WaitingTimeActivity.this.finish();
            }
        });

        // Find pull to refresh
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh goes through refresh(), so a gesture during a running task starts
        // nothing new.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // activity will be notified when the AsyncTask is complete
                refresh();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.progress_color_1, R.color.progress_color_2,
                R.color.progress_color_3, R.color.progress_color_4);
        swipeRefresh.setProgressBackgroundColor(R.color.progress_light_gray);

        // Bottom Shadow
        final View bottomShadow = findViewById(R.id.shadow);

        // RecyclerView
        resultsView = (EmptyRecyclerView) findViewById(R.id.WaitingTimeResult);
        resultsView.setLayoutManager(new LinearLayoutManager(WaitingTimeActivity.this));
        resultsView.setHasFixedSize(true);
        // The scroll listener receives the bottom shadow view.
        resultsView.addOnScrollListener(new WaitingTimeScrollListener(this, bottomShadow));

        stopTimeView = (TextView) findViewById(R.id.stop_time_2);

        // Empty RecycleView View
        View emptyView = findViewById(R.id.EmptyView);
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.EmptyMessage);
        emptyTextView.setText(R.string.no_buses);
        // The empty view shows whenever the adapter has no rows; the callback on its visibility
        // does nothing.
        resultsView.setEmptyView(emptyView, shown -> {
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            WaitingTimeResults results = extras.getParcelable("org.calrera.waitingTimes");
            this.results = results;
            priorityLine = extras.getString("org.calrera.priorityLine");
            // Bundle.getLong gives 0 for an absent key.
            groupId = extras.getLong("org.calrera.groupID");
            if (results != null) {

                // Tapping an arrival builds a menu of "show route" plus "timetable" when that
                // feature flag is on; the item index goes to handleContextChoice, where 0 is route
                // and 1 is timetable. No dialog appears for a null time or an empty line name.
                adapter = new WaitingTimeAdapter(
                        results.type,
                        WaitingTimeActivity.this,
                        (stopID, waitingTime) -> {
                            CharSequence colors[] = new CharSequence[]{};
                            if (ServiceLocator.getInstance().getFeatureFlags().isTimetableEnabled()) {
                                colors = new CharSequence[]{WaitingTimeActivity.this.getString(R.string.show_route), WaitingTimeActivity.this.getString(R.string.timetable)};
                            } else {
                                colors = new CharSequence[]{WaitingTimeActivity.this.getString(R.string.show_route)};
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(WaitingTimeActivity.this);
                            if (waitingTime != null && waitingTime.lineName.length() > 0) {
                                builder.setTitle(getString(R.string.route_label) + " " + waitingTime.lineName);
                                builder.setItems(colors, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Errors in the chosen action are reported instead of
                                            // closing the app.
                                            handleContextChoice(which, stopID, waitingTime);
                                        } catch (Exception ex) {
                                            AppUtils.reportError(ex);
                                        }
                                    }
                                });

                                AlertDialog waitTimeContextDialog = builder.create();
                                waitTimeContextDialog.show();
                            }
                        }
                );

                adapter.setExpanded(viewAsTimetable);
                adapter.setFilter(priorityLine);
                resultsView.setAdapter(adapter);

                // More than one stop id in the results switches the screen to group mode.
                multipleStops = results.stopIds.size() > 1;
                stopIdList = results.stopIds;

                if (results.error == null) {
                    // The first entry supplies the header details for a single stop; an empty
                    // list, as for a code the service does not know, gives an empty entry.
                    WaitingTimeResults.Arrivals arrivals = results.arrivals.isEmpty() ? new WaitingTimeResults.Arrivals() : results.arrivals.get(0);

                    // Computed from all entries, not only the first, so a group offers every route
                    // it serves in the filter.
                    lineNames = mergeLineNames(results.arrivals);

                    stopName = arrivals.stopName;
                    // Treated as the time of the last update, so onResume counts the interval from
                    // when this screen was created.
                    lastUpdated = new Date();

                    if (stopName != null) {
                        stopLocality = arrivals.stopLetter;
                        stopDirection = arrivals.towards;
                    }

                    // The adapter receives the results only when the first entry has times or any
                    // line names exist.
                    if (arrivals.times.size() > 0 || lineNames.size() > 0) {
                        reloadStops();
                    }

                    // Favouriting is offered only for a single stop.
                    favouriteAllowed = !multipleStops;
                } else {
                    // results are empty, show error message
                    TextView emptyTextView2 = (TextView) emptyView.findViewById(R.id.EmptyMessage);
                    String message = getString(R.string.network_unreachable);
                    RetrieverException.ErrorType errType = results.error.getErrorType();
                    // Only an internal site failure gets the service-down text; every other error
                    // type keeps the network-unreachable message.
                    switch (errType) {
                        case INTERNAL_SITE_FAILURE:
                            message = getString(R.string.service_down);
                            break;
                        default:
                            // keep default
                            break;
                    }

                    emptyTextView2.setText(message);

                    favouriteAllowed = false;
                }

                // The star starts filled when the stop is already saved; this needs the results to
                // carry at least one stop id.
                if (!multipleStops) {
                    StopListManager manager = ServiceLocator.getInstance().getStopListManager();
                    isFavourite = manager.findStop(stopIdList.get(0)) != null;
                }
            } else {
                AppUtils.logMessage("this should never happen");
            }
        }

        // Added only for one stop and only on a fresh creation; after a configuration change the
        // fragment manager restores the existing header, and adding another would duplicate it.
        if (!multipleStops && savedInstanceState == null) {
            // Add HeaderFragment to Header
            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.add(R.id.header_placeholder, HeaderFragment.newInstance(extras));
            fragTransaction.commit();
        }

        // set the text string showing last update and date
        updateLastUpdatedText();
    }

    /**
     * Fetches the directions of a bus line and posts them as message 0, for which MessageHandler
     * asks the user to pick a direction and then starts a BusLineArrivalsTask; a null result sends
     * no message.
     */
    private void loadBusLineArrivals(final String stopId, final String busLine) {
        LineDirectionsTask task = new LineDirectionsTask((a, output) -> {
            // we use a handler because we need to use a dialog on the UI thread
            Message msg = new Message();
            msg.what = 0;
            if (output != null) {
                Bundle data = new Bundle();
                data.putParcelableArrayList("org.calrera.params", output);
                data.putString("org.calrera.busline", busLine);
                data.putString("org.calrera.stopid", stopId);
                msg.setData(data);
                ((WaitingTimeActivity) a).handler.sendMessage(msg);
            }
        });

        task.setActivity(this);
        setUtilsHelper(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, busLine);
    }

    /**
     * Item 0 shows the route and item 1 the timetable, matching the order of the context dialog;
     * only these indexes are logged.
     */
    private void handleContextChoice(int item, String stopId, WaitingTimeResults.WaitingTime time) {
        String eventId = "";
        switch (item) {
            case 0:
                showRouteForTime(stopId, time);
                eventId = "SHOW_ROUTE";
                break;
            case 1:
                showTimetable(time);
                eventId = "SHOW_TIMETABLE";
                break;
            default:
                break;
        }

        if (eventId.length() > 0) {
            AppUtils.logSelectContent("WAITING_TIME_CONTEXT", eventId);
        }
    }

    private void showTimetable(final WaitingTimeResults.WaitingTime time) {
        // With a direction the TimetableTask receives direction, line name and destination, in
        // that order; without one the user picks a direction first through message 2.
        if (time.direction != null && time.direction.length() > 0) {
            TimetableTask task = new TimetableTask();
            task.setActivity(this);
            setUtilsHelper(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    time.direction, time.lineName, time.destination);
        } else {
            // no line id: let the user pick a direction of the line
            loadBusLines(time.lineName);
        }
    }

    /**
     * Looks up the directions of a bus line and selects the one whose line id equals
     * lineIdPattern, or index 0 when none matches. For ids [A, B, C] and pattern B, index 1 is
     * sent; for pattern X, index 0. Message 1 then starts the arrivals query without asking.
     */
    private void selectDirection(final String stopId, final String lineIdPattern, final String busLine) {
        if (lineIdPattern != null && busLine != null) {

            LineDirectionsTask task = new LineDirectionsTask((a, output) -> {
                // we use a handler because we need to use a dialog on the UI thread
                Message msg = new Message();
                msg.what = 1;

                Bundle data = new Bundle();

                int selected = 0;
                // A null output is treated as an empty list, so the handler shows the no-bus message.
                if (output == null) {
                    output = new ArrayList<>();
                }
                for (int i = 0; i < output.size(); ++i) {
                    String testId = output.get(i).getLineId();
                    if (testId != null && testId.equals(lineIdPattern)) {
                        selected = i;
                        break;
                    }
                }

                // The direction count travels with the list, and MessageHandler uses it to set the
                // query's count.
                data.putInt("org.calrera.counter", output.size());
                data.putParcelableArrayList("org.calrera.params", output);
                data.putString("org.calrera.busline", busLine);
                data.putString("org.calrera.stopid", stopId);
                data.putInt("org.calrera.selected", selected);
                msg.setData(data);
                ((WaitingTimeActivity) a).handler.sendMessage(msg);
            });

            task.setActivity(this);
            setUtilsHelper(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, busLine);
        }
    }

    private void updateHeader(WaitingTimeResults results) {
        // The header fragment exists only in single-stop mode, so a group refresh updates no
        // header.
        HeaderFragment stopInfoFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header_placeholder);
        if (stopInfoFragment != null) {
            stopInfoFragment.updateDetails(results);
        }
    }

    /**
     * Carries the live task, the progress helper, the filter string and the priority line from an
     * instance destroyed by a configuration change to the next one.
     */
    private static class SavedState {
        WaitingTimesTask task = null;
        public ProgressTask utilsHelper = null;
        String stopIds = "";
        String priorityLine = null;
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed instance in memory.
     * Message 0 shows a direction chooser and starts arrivals for the choice, 1 starts arrivals
     * for a preselected direction, and 2 shows a chooser handled by DirectionClickListener.
     */
    static class MessageHandler extends Handler {

        WeakReference<WaitingTimeActivity> activityRef = null;

        public MessageHandler(WaitingTimeActivity activity) {
            activityRef = new WeakReference<WaitingTimeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppUtils.noOp();
            WaitingTimeActivity activity = activityRef.get();
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0: {
                    final ArrayList<LineDirection> directions = data.getParcelableArrayList("org.calrera.params");
                    final String busLine = data.getString("org.calrera.busline");
                    final String stopId = data.getString("org.calrera.stopid");

                    // A null or empty list gives a toast and clears the progress helper so nothing
                    // stays retained.
                    if (directions != null && directions.size() > 0) {
                        final CharSequence[] items = new CharSequence[directions.size()];
                        for (int i = 0; i < directions.size(); ++i) {
                            LineDirection item = directions.get(i);
                            items[i] = item.getDescription();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getApplicationContext().getString(R.string.bus_direction_title));

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The chosen index and the full direction list go into the query,
                                // with count set to the number of directions.
                                BusLineParams queryInfo = new BusLineParams();
                                queryInfo.directions = directions;
                                queryInfo.selectedIndex = item;
                                queryInfo.busLine = busLine;
                                queryInfo.stopId = stopId;
                                queryInfo.count = directions.size();

                                // The chooser is dismissed before the arrivals task starts and
                                // shows its own progress dialog.
                                dialog.dismiss();

                                BusLineArrivalsTask arrivalsTask = new BusLineArrivalsTask(true);
                                arrivalsTask.setActivity(activity);
                                activity.setUtilsHelper(arrivalsTask);
                                arrivalsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryInfo);
                            }
                        });
                        // The cancel listener receives both this handler and the activity.
                        builder.setOnCancelListener(new WaitingTimeCancelListener(this, activity));

                        final AlertDialog waitTimeLineDirection = builder.create();
                        waitTimeLineDirection.show();

                    } else {
                        Toast.makeText(activity, R.string.no_bus_found, Toast.LENGTH_LONG).show();
                        activity.setUtilsHelper(null);
                    }
                    break;
                }

                case 1: {
                    final ArrayList<LineDirection> directions = data.getParcelableArrayList("org.calrera.params");
                    final String busLine = data.getString("org.calrera.busline");
                    final String stopId = data.getString("org.calrera.stopid");
                    final int selDirection = data.getInt("org.calrera.selected");
                    final int counter = data.getInt("org.calrera.counter");


                    // A null task output arrives here as an empty list.
                    if (directions.size() > 0) {
                        final BusLineParams queryInfo = new BusLineParams();
                        queryInfo.directions = directions;
                        queryInfo.selectedIndex = selDirection;
                        queryInfo.busLine = busLine;
                        queryInfo.stopId = stopId;
                        if (counter > 0) {
                            queryInfo.count = directions.size();
                        } else {
                            // A zero counter sets a count of one.
                            queryInfo.count = 1;
                        }

                        final BusLineArrivalsTask arrivalsTask = new BusLineArrivalsTask(true);
                        arrivalsTask.setActivity(activity);
                        activity.setUtilsHelper(arrivalsTask);
                        arrivalsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryInfo);
                    } else {
                        Toast.makeText(activity, R.string.no_bus_found, Toast.LENGTH_LONG).show();
                        activity.setUtilsHelper(null);
                    }
                    break;
                }

                case 2: {
                    final ArrayList<LineDirection> directions = data.getParcelableArrayList("org.calrera.params");
                    final String busLine = data.getString("org.calrera.busline");

                    if (directions.size() > 0) {
                        final CharSequence[] items = new CharSequence[directions.size()];
                        for (int i = 0; i < directions.size(); ++i) {
                            LineDirection item = directions.get(i);
                            items[i] = item.getDescription();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getApplicationContext().getString(R.string.bus_direction_title));
                        // Each pick goes to DirectionClickListener with this handler, the
                        // direction list, the activity and the bus line.
                        builder.setItems(items, new DirectionClickListener(this, directions, activity, busLine));
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the chooser clears the progress helper, so no
                                // finished task is retained.
                                activity.setUtilsHelper(null);
                            }
                        });

                        final AlertDialog waitTimeLineDirection = builder.create();
                        waitTimeLineDirection.show();
                    } else {
                        Toast.makeText(activity, R.string.no_bus_found, Toast.LENGTH_LONG).show();
                        activity.setUtilsHelper(null);
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * Fixes the progress-dialog flag of the base task to true; callers supply the listener that
     * receives the directions.
     */
    private static class LineDirectionsTask extends PageLoadTask<WaitingTimeActivity> {
        public LineDirectionsTask(LineDirectionsListener listener) {
            super(true, listener);
        }
    }

    private static class BusLineArrivalsTask extends BusLineLoadTask<WaitingTimeActivity> {
        /**
         * Callers here always pass true, so the arrivals query shows a progress dialog.
         */
        public BusLineArrivalsTask(boolean showProgressDialog) {
            super(showProgressDialog);
        }
    }

    static class TimetableTask extends TimetableLoadTask<WaitingTimeActivity> {
        /**
         * The timetable query always shows a progress dialog.
         */
        public TimetableTask() {
            super(true);
        }
    }

    /**
     * Fetches fresh waiting times for the current stops off the main thread. It reads the activity
     * only through a weak reference, copies the stop list and mode before the background step, and
     * on completion updates adapter, header, filters, timestamps and countdown.
     */
    private static class WaitingTimesTask extends AsyncTask<Void, Void, WaitingTimesTask.RetrievalResult> {
        private WeakReference<WaitingTimeActivity> activityRef = null;
        private ArrayList<String> stopIdList = null;
        private String transportMode = "bus";

        /**
         * Exactly one of these fields is set: results on success, error on failure.
         */
        class RetrievalResult {
            WaitingTimeResults results = null;
            RetrieverException error = null;
        }

        public void attach(WaitingTimeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {

            // The activity may already be gone; then nothing is read and the background step uses
            // the defaults.
            WaitingTimeActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.refreshMenuItem != null) {
                    MenuItemCompat.setActionView(activity.refreshMenuItem, R.layout.refresh);
                }

                // stop autorefresh
                activity.stopAutoRefresh();

                stopIdList = activity.stopIdList;
                transportMode = activity.transportMode;
            }
        }

        @Override
        protected RetrievalResult doInBackground(Void... unused) {
            RetrievalResult result = new RetrievalResult();
            try {
                DataRetriever dataRetriever = ServiceLocator.getInstance().getDataRetriever();
                String locale = AppUtils.currentLanguage(activityRef.get());
                result.results = dataRetriever.getWaitingTimes(stopIdList, transportMode, locale);
            } catch (RetrieverException ex) {
                // query failed
                result.error = ex;
                AppUtils.reportError(ex);
            } catch (Exception ex) {
                // query failed
                result.error = new RetrieverException(RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT);
                AppUtils.reportError(ex);
            } finally {
                if (result.results != null) {
                    // The results are stamped with the ids that were requested, so results stored
                    // in the intent keep the stop list.
                    result.results.stopIds = stopIdList;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(RetrievalResult result) {
            super.onPostExecute(result);

            WaitingTimeActivity activity = activityRef.get();
            if (activity != null) {


                // A cancelled task leaves the views alone, but refreshTask is still cleared below.
                if (!isCancelled()) {

                    if (result.error != null) {
                        // query failed, unless the empty view already shows the error
                        if (!activity.resultsView.isEmptyViewShowing()) {
                            Toast.makeText(
                                    activity,
                                    R.string.network_unreachable,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The intent is replaced so later reads of getIntent in this activity see
                        // the newest results with the same priority line and group.
                        Intent intent = new Intent(activity,
                                WaitingTimeActivity.class);
                        intent.putExtra("org.calrera.waitingTimes",
                                result.results);
                        intent.putExtra("org.calrera.priorityLine", activity.priorityLine);
                        intent.putExtra("org.calrera.groupID", activity.groupId);
                        activity.setIntent(intent);
                        activity.results = result.results;

                        ArrayList<String> stopFilter = new ArrayList<>();
                        // Same filter choice as reloadStops: the favourite's filter or stopIds for
                        // one stop, the group's route filters for a group.
                        if (!activity.multipleStops) {
                            // find saved filter
                            StopListManager manager = ServiceLocator.getInstance().getStopListManager();
                            StopListManager.StopItem currentStop = manager.findStop(activity.stopIdList.get(0));
                            String[] filters = currentStop != null ? splitStopIds(currentStop.filter) : splitStopIds(activity.stopIds);
                            Collections.addAll(stopFilter, filters);
                        } else if (activity.groupId != -1) {
                            // the group's saved filter, as reloadStops applies it
                            StopListManager.StopGroup group = ServiceLocator.getInstance().getStopListManager().getStopGroup(activity.groupId);
                            if (group != null)
                                stopFilter = group.getRouteFilters();
                        }

                        // Refreshed so the filter dialog lists the lines in the new results.
                        activity.lineNames = mergeLineNames(result.results.arrivals);

                        activity.adapter.setResults(result.results, stopFilter);

                        activity.updateHeader(result.results);

                        // update the last update text
                        activity.updateLastUpdatedText();

                        // cache current date time
                        activity.lastUpdated = new Date();

                        if (!activity.multipleStops) {
                            // A single stop that first failed and now succeeds gains the star
                            // item; the menu is rebuilt only when that flag changes.
                            if (!activity.favouriteAllowed) {
                                activity.favouriteAllowed = true;
                                activity.supportInvalidateOptionsMenu();
                            }
                        }
                    }

                    // The spinners are cleared after success and failure alike.
                    activity.swipeRefresh.setRefreshing(false);
                    if (activity.refreshMenuItem != null) {
                        MenuItemCompat.setActionView(activity.refreshMenuItem, (View) null);
                    }

                    if (activity.autoRefreshEnabled) {
                        // reset remaining seconds to nominal refresh interval
                        // and initiate timer
                        activity.remainingSeconds = activity.refreshTimeSeconds;
                        activity.startAutoRefresh();
                    }
                }

                // Clearing the task lets the next refresh() start a new one.
                activity.refreshTask = null;
            }
        }
    }
}
