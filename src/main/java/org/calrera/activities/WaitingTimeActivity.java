/*
 * Shows the arrival times for one bus stop, which arrive as a parcel in the launching intent, in a
 * swipe-to-refresh list whose lines can be filtered and ordered by priority. The options menu
 * rebuilt in onPrepareOptionsMenu and handled in onOptionsItemSelected drives a manual refresh, a
 * line filter, a favourite toggle, an auto-refresh toggle and the settings screen. lastUpdate
 * decides whether a refresh fetches new data, and the first entry of stopIds is the key for
 * favourites and filters. Background tasks pass from one activity instance to the next through the
 * retained state, so a rotation does not lose a running fetch.
 */
package org.calrera.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.calrera.EmptyRecyclerView;
import org.calrera.FavouritesManager;
import org.calrera.LineRequest;
import org.calrera.ProbusApp;
import org.calrera.RetrieverException;
import org.calrera.StopHeaderFragment;
import org.calrera.StopID;
import org.calrera.StopInfoDatabase;
import org.calrera.StopListManager$StopItem;
import org.calrera.StopRepository;
import org.calrera.TrackRequest;
import org.calrera.WaitingTimeResults;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.sal.AbstractStopInfoRetriever$StopInfo;

import adapters.WaitingTimeAdapter;

import common.AutoRefresher;
import common.InsetDividerDecoration;

import dialogs.HelpDialog;

import filters.LineFilter;

import observers.StopDataObserver;

import ui.BaseActivity;
import ui.DismissClickListener;
import ui.LineTask;
import ui.PostedAction;
import ui.RefreshCountDownTimer;
import ui.RetainedState;
import ui.RouteCallback;
import ui.ShadowScrollListener;
import ui.TimetableCallback;
import ui.TrackBusTask;
import ui.VehicleRequest;
import ui.VehicleRouteCallback;
import ui.VehicleRouteTask;
import ui.VehicleTask;
import ui.WaitingTimeRetriever;

import utils.Utils;

import viewmodels.FavouritesViewModel;
import viewmodels.StopLiveData;
import viewmodels.StopViewModel;

import views.EmptyViewAction;

public class WaitingTimeActivity extends BaseActivity
{
    public static final int UNSET_VALUE = 0;

    /**
     * Created in onCreate only when the intent carries results, so code reached without them must
     * not assume it exists.
     */
    public WaitingTimeAdapter adapter;
    public AutoRefresher autoRefresher;

    public MenuItem refreshItem;
    public WaitingTimeResults results;
    public String priorityLine;

    /**
     * Stays empty unless the first arrival has a stop name, in which case it takes that arrival's
     * code.
     */
    public String stopCode = "";
    public WaitingTimeRetriever retrieverTask;
    public TextView stopTimeView;
    /**
     * Distinct line names from the arrivals, set only in onCreate's no-error path with at least
     * one arrival; a non-null value is what adds the filter item to the menu.
     */
    public ArrayList busNames;
    /**
     * Set when a fetch is started or handed over, and consumed once by onPrepareOptionsMenu to
     * show the progress view on the refresh item.
     */
    public boolean pendingRefresh = false;
    public SwipeRefreshLayout swipeContainer;
    /**
     * Time of the last successful data; null means unknown, which makes refreshIfStale always
     * start a retrieval and onResume start a full countdown.
     */
    public Date lastUpdate;
    public CountDownTimer refreshTimer;
    /**
     * Comma-terminated list of hidden line names, used when the stop is not a favourite; a
     * favourite stores its own list instead.
     */
    public String hiddenStops = "";
    public boolean favourite = false;
    public boolean hasStop = false;
    public boolean autoRefreshEnabled = true;
    public int refreshIntervalSeconds = 30;
    /**
     * Seconds left before the next automatic refresh, recomputed in onResume from the elapsed
     * time; a value of -1 marks an overdue refresh.
     */
    public int countdownSeconds = refreshIntervalSeconds;
    public ArrayList stopIds = new ArrayList();
    public String stopName;
    /**
     * Replaced in onCreate whenever extras exist; Bundle.getLong gives 0 rather than -1 when the
     * key is absent.
     */
    public long groupId = -1L;

    public final Handler handler = new Handler();

    public ArrayList stopList = null;

    /**
     * Flattens the line names of every arrival and removes duplicates through a HashSet, so the
     * result order is not the arrival order; for example, names 12, 12 and N5 give two entries in
     * no fixed order.
     */
    public static ArrayList uniqueArrivals(ArrayList<WaitingTimeResults.Arrivals> details)
    {
        final ArrayList list = new ArrayList<>();
        for (WaitingTimeResults.Arrivals detail: details)
            list.addAll(detail.lineNames);

        HashSet hs = new HashSet(list);
        list.clear();
        list.addAll(hs);
        return list;
    }

    public final void showHelpDialog() {
        final HelpDialog fragment = new HelpDialog();
        final FragmentManager manager = getSupportFragmentManager();
        // Looks up the tag first so repeated taps on help do not stack several copies of the
        // dialog.
        if (manager.findFragmentByTag("help_dialog") == null) {
            final BackStackRecord transaction = new BackStackRecord(manager);
            transaction.add(fragment, "help_dialog");
            transaction.g();
        }
    }

    public final void startAutoRefresh() {
        // A running timer is left alone so that resume and toggle paths cannot start a second one;
        // the countdown is converted to milliseconds, so 18 seconds gives an 18000 ms timer.
        if (autoRefreshEnabled && refreshTimer == null)
        {
            refreshTimer = new RefreshCountDownTimer(this, countdownSeconds * 1000);
            refreshTimer.start();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the settings screen opened from menu item 4; clearing lastUpdate makes
        // onResume start a full countdown with the interval that may have just changed.
        if (requestCode == 1)
        {
            lastUpdate = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A non-null value means a configuration change handed over the previous instance's tasks,
        // which must be re-pointed at this activity before they deliver results.
        RetainedState prev = (RetainedState) getLastCustomNonConfigurationInstance();
        if (prev != null)
        {
            if (prev.retriever != null)
            {
                retrieverTask = prev.retriever;
                // The retriever reaches the activity only through this weak reference, so it is
                // swapped to the new instance, and pendingRefresh makes the menu show that a fetch
                // is still running.
                retrieverTask.activityRef = new WeakReference<>(this);
                pendingRefresh = true;
            }
            if (prev.task != null)
            {
                task = prev.task;
                task.attach(this);

                // The callbacks are built with an activity reference, so they are rebuilt for this
                // instance from the line name and stop id saved in
                // onRetainCustomNonConfigurationInstance, keeping the same callback kind as
                // before.
                if (prev.task instanceof VehicleTask)
                    ((VehicleTask) task).callback = new VehicleRouteCallback(prev.lineName, prev.stopId, this);
                else if (prev.task instanceof LineTask)
                {
                    if (((LineTask) prev.task).callback instanceof RouteCallback)
                        ((LineTask) task).callback = new RouteCallback(prev.lineName, prev.stopId, this);
                    else
                        ((LineTask) task).callback = new TimetableCallback(this, prev.lineName);
                }
                task.restore();
            }

            hiddenStops = prev.hiddenLines;
        }

        setContentView(R.layout.waiting_time);

        autoRefresher = new AutoRefresher(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.waiting_time);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Lookup the swipe container view
        swipeContainer = findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(this::onRefresh);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.progress_color_1, R.color.progress_color_2,
                R.color.progress_color_3, R.color.progress_color_4);
        swipeContainer.setProgressBackgroundColorSchemeResource(R.color.progress_light_gray);

        View shadow = findViewById(R.id.shadow);
        EmptyRecyclerView recyclerView = findViewById(R.id.WaitingTimeResult);
        // The recycler's EmptyView shows emptyView while the adapter has no rows; the error branch
        // below can later replace its text.
        recyclerView.setLayoutManager(new LinearLayoutManager(1));
        recyclerView.setHasFixedSize(true);

        InsetDividerDecoration dividerItemDecoration = new InsetDividerDecoration(this, Utils.dpToPx(this, 16.0F));
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.main_list_divider);
        // The divider decoration cannot draw without a drawable, so a missing resource fails at
        // once instead of leaving the list without dividers.
        if (divider == null)
            throw new IllegalArgumentException("Drawable cannot be null.");
        dividerItemDecoration.drawable = divider;
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.j(new ShadowScrollListener(shadow, 3, this));

        stopTimeView = findViewById(R.id.stop_time_2);

        TextView emptyView = findViewById(R.id.EmptyMessage);
        emptyView.setText(R.string.no_buses);
        recyclerView.setEmptyView(emptyView, new EmptyViewAction(15));

        final Bundle args = getIntent().getExtras();
        if (args != null)
        {
            results = (WaitingTimeResults) args.getParcelable("org.calrera.waitingTimes");

            priorityLine = args.getString("org.calrera.priorityLine");
            groupId = args.getLong("org.calrera.groupID");

            if (results != null)
            {
                ArrayList<WaitingTimeResults.Arrivals> entries = results.arrivals;

                final String stopCodeString = results.stopCode;
                adapter = new WaitingTimeAdapter(stopCodeString, this, this::onResultAction);
                // The timetable mode is read from preferences each time the screen is created;
                // refresh is needed because the mode changes how rows are shown, while the
                // priority line below is set without its own refresh.
                final boolean alt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bus_time_as_timetable", false);
                LineFilter timetableFilter = adapter.filter;
                if (timetableFilter != null)
                {
                    timetableFilter.setTimetableMode(alt);
                    adapter.refresh();
                }
                LineFilter priorityFilter = adapter.filter;
                if (priorityFilter != null)
                    priorityFilter.setPriorityLine(priorityLine);

                recyclerView.setAdapter(adapter);

                RetrieverException error = results.error;
                // Without an error, the stop id, name and code come from the first arrival; with
                // an error they come from the parcel's stopIds and the extras instead.
                if (error == null)
                {
                    // With no error but an empty list, the stop fields keep their defaults.
                    // hasStop stays false because no stop id is known, so the favourite item is hidden.
                    if (entries.size() > 0)
                    {
                        ArrayList<StopID> ids = new ArrayList<>();
                        ids.add(entries.get(0).stopId);
                        stopIds = ids;

                        busNames = uniqueArrivals(entries);
                        stopName = entries.get(0).stopName;

                        // A timestamp of zero or less leaves lastUpdate null, so the first refresh
                        // always fetches.
                        if (results.timestamp > 0)
                            lastUpdate = new Date(results.timestamp);

                        if (stopName != null)
                        {
                            stopCode = entries.get(0).stopCode;
                        }

                        // filter out unwanted lines
                        if (entries.get(0).times.size() > 0 || busNames.size() > 0) {
                            applyStopFilter();
                        }
                    }
                    // hasStop controls whether the favourite item appears in the menu, and it
                    // guarantees that stopIds has a first element when that item is selected.
                    hasStop = !stopIds.isEmpty();
                }
                else
                {
                    stopIds = results.stopIds;
                    stopName = args.getString("org.calrera.stopName");

                    String noNetwork = getString(R.string.network_unreachable);
                    // An error type that maps to 1 shows the no-result message, and every other
                    // value shows the network-unreachable message.
                    int errorCode = s.h_2.c(error.type);
                    emptyView.setText(errorCode == 1 ? getString(R.string.no_result_found) : noNetwork);
                    hasStop = false;
                }

                // Marks the screen as a favourite when the favourites manager already holds the
                // first stop, which sets the filled star in the menu.
                if (stopIds.size() > 0 && stopIds.get(0)!=null)
                    favourite = ProbusApp.instance.favourites.getStop((StopID) stopIds.get(0)) != null;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The header fragment is added only on a fresh start, because after recreation the
        // fragment manager restores the one already added.
        if (savedInstanceState == null)
        {
            final BackStackRecord transaction = new BackStackRecord(fragmentManager);
            StopHeaderFragment fragment = new StopHeaderFragment();
            fragment.setArguments(args);
            transaction.add(R.id.header_placeholder, fragment);
            transaction.commit();
        }

        findViewById(R.id.help).setOnClickListener(view -> showHelpDialog());

        updateLastUpdatedText();

        ((ProbusApp) getApplication()).waitingTimeShown = true;

        ((ProbusApp) getApplication()).refreshEvents.observe(this, updateType -> onRefresh());

        // Stop info is looked up only for a known stop with a non-empty code; the database is
        // closed straight after the single read, and an empty code is passed on when no info is
        // found.
        if (stopIds.size() > 0 && stopIds.get(0) != null && !TextUtils.isEmpty(((StopID) stopIds.get(0)).code))
        {
            StopInfoDatabase db = ProbusApp.instance.openStopInfoDatabase();
            AbstractStopInfoRetriever$StopInfo info = db.getStopInfo((StopID) stopIds.get(0));
            db.close();
            String fiveDigitCode = info != null ? info.code : "";
            final StopID arg = (StopID) stopIds.get(0);

            StopViewModel viewModel = new ViewModelProvider(this).get(StopViewModel.class);
            StopRepository db1 = ProbusApp.instance.repository;
            viewModel.stopData = new StopLiveData(db1);
            viewModel.stopData.observe(this, new StopDataObserver(this, arg, fiveDigitCode, 8));
        }

        // A result from the header fragment under this key also triggers a full refresh.
        fragmentManager.setFragmentResultListener("header_result", this,
                (requestKey, result) -> onRefresh());
    }

    private void onRefresh()
    {
        // Clearing lastUpdate makes refreshIfStale treat the data as stale, so the request always
        // starts a retrieval instead of being limited by the ten-second check.
        lastUpdate = null;
        if (autoRefresher != null)
            autoRefresher.pause();

        pendingRefresh = true;
        // Rebuilds the menu so onPrepareOptionsMenu can show the progress view from
        // pendingRefresh.
        ActivityCompat.invalidateOptionsMenu(this);
        refreshIfStale();
    }

    @Override
    public final void onDestroy() {
        // The task is detached before release, so a task that is still running no longer calls
        // back into this destroyed instance.
        if (task != null) {
            task.detach();
            task.release();
        }
        autoRefresher.destroy();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        String event = "";
        switch (item.getItemId())
        {
            // Menu ids match those given in onPrepareOptionsMenu: 0 filter, 1 refresh, 2
            // favourite, 3 auto-refresh toggle, 4 settings.
            case 1:
                // The progress view is set only when refreshIfStale returns true, that is when
                // data older than ten seconds was refetched; with lastUpdate null a retrieval
                // starts but false is returned.
                if (refreshIfStale())
                    item.setActionView(R.layout.refresh);
                event = "ACTION_REFRESH";
                break;
            case 0:
                if (busNames != null && busNames.size() > 0)
                {
                    int len = busNames.size();
                    CharSequence[] itemsArray = new CharSequence[len];
                    for (int i = 0; i < busNames.size(); i++)
                        itemsArray[i] = (CharSequence) busNames.get(i);

                    // All lines start checked, and then any line named in the hidden list is
                    // unchecked, so a checked line means a visible line.
                    final boolean[] checkedItems = new boolean[itemsArray.length];
                    for (int i = 0; i < len; i++)
                        checkedItems[i] = true;

                    FavouritesManager db = ProbusApp.instance.favourites;
                    StopListManager$StopItem stopItem = db.getStop((StopID) stopIds.get(0));
                    String[] unwantedLines = null;
                    // A favourite keeps its own hidden list, which takes precedence over the list
                    // held by the activity for a stop that is not a favourite.
                    if (stopItem != null)
                        unwantedLines = TextUtils.split(stopItem.hiddenLines, ",");
                    else
                        unwantedLines = TextUtils.split(hiddenStops, ",");

                    if (unwantedLines.length > 0)
                    {
                        for (int i = 0; i < len; i++)
                            for (String unwantedLine : unwantedLines)
                                if (itemsArray[i].equals(unwantedLine))
                                {
                                    checkedItems[i] = false;
                                    break;
                                }
                    }

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog);
                    builder.setTitle(R.string.filter_stops);
                    builder.setCancelable(true);

                    // The dialog writes the user's toggles into checkedItems, which is why the
                    // empty listener on the multi-choice items is enough. Each unchecked line is
                    // added with a trailing comma, so hiding 12 and N5 saves "12,N5,".
                    builder.setPositiveButton(R.string.set, (dialog, id) ->
                    {
                        String newList = "";
                        for (int i = 0; i < itemsArray.length; i++)
                            if (checkedItems[i] == false)
                                newList += itemsArray[i] + ",";

                        // The favourite is looked up again because it may have been added or
                        // removed while the dialog was open; the filter is applied again only when
                        // the list has changed.
                        StopListManager$StopItem stopItem1 = db.getStop((StopID) stopIds.get(0));
                        if (stopItem1 != null)
                        {
                            if (!newList.equals(stopItem1.hiddenLines))
                            {
                                stopItem1.hiddenLines = newList;
                                db.update(stopItem1);
                                applyStopFilter();
                            }
                        }
                        else if (!newList.equals(hiddenStops))
                        {
                            hiddenStops = newList;
                            applyStopFilter();
                        }

                    });
                    builder.setNegativeButton(R.string.cancel, new DismissClickListener(11));
                    builder.setMultiChoiceItems(itemsArray, checkedItems, (dialog, which, isChecked) -> { });
                    builder.create().show();
                }
                event = "ACTION_FILTER";
                break;
            case 2:
                // Item 2 exists only when hasStop is true, so stopIds has a first element here; if
                // the id or name is null, nothing is stored and the icon falls back to the empty
                // star.
                boolean added = false;

                FavouritesViewModel viewModel = new ViewModelProvider(this).get(FavouritesViewModel.class);

                StopID stopId = (StopID) stopIds.get(0);
                if (stopId != null && stopName != null)
                {
                    FavouritesManager db = ProbusApp.instance.favourites;
                    StopListManager$StopItem stopItem = db.getStop(stopId);
                    if (stopItem == null)
                    { // add
                        StopListManager$StopItem item1 = new StopListManager$StopItem();
                        item1.stopId = stopId;
                        item1.name = stopName;
                        item1.note = "";
                        // The hidden lines chosen while the stop was not a favourite are carried
                        // into the new favourite, so the filter survives the switch.
                        item1.hiddenLines = hiddenStops;
                        if (stopCode != null && stopCode.length() > 0)
                            item1.stopCode = stopCode;

                        // Opened only for this one lookup and closed at once; the description
                        // stays unset when the stop has no stored info.
                        StopInfoDatabase db1 = ProbusApp.instance.openStopInfoDatabase();
                        AbstractStopInfoRetriever$StopInfo stopInfo = db1.getStopInfo(stopId);
                        db1.close();

                        if (stopInfo != null)
                            item1.description = stopInfo.description;

                        viewModel.addFavourite(item1);
                        Utils.showToast(this, R.string.favourite_added);
                        added = true;
                    }
                    else
                    { //remove
                        viewModel.removeFavourite(stopId);
                        Utils.showToast(this, R.string.favourite_removed);
                        added = false;
                    }
                }

                favourite = added;
                item.setIcon(added ? R.drawable.ic_star : R.drawable.ic_star_border);
                event = "ACTION_FAVOURITE";
                break;
            case 3:
                // enable refresh
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Flips the stored preference and keeps autoRefreshEnabled equal to the new value,
                // so the timer is started or cancelled to match.
                boolean refresh = pref.getBoolean("bus_refresh", false);

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("bus_refresh", !refresh).apply();

                autoRefreshEnabled = !refresh;
                item.setChecked(refresh);

                if (autoRefreshEnabled)
                    startAutoRefresh();
                else if (refreshTimer != null)
                {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                stopTimeView.setVisibility(autoRefreshEnabled ? View.VISIBLE : View.GONE);
                event = "ACTION_AUTOREFRESH";
                break;
            case 4:
                // sub menu enable refresh
                Intent preferenceIntent = new Intent(WaitingTimeActivity.this, SettingsActivity.class);
                try
                {
                    startActivityForResult(preferenceIntent, 1);
                }
                catch (Exception ex)
                {
                }
                event = "ACTION_AUTOREFRESH_TIME";
                break;
        }

        Utils.logEvent("WAITING_TIME", event);
        return true;
    }

    @Override
    public final void onPause() {
        // The countdown is cancelled while the screen is hidden; onResume reads autoRefreshEnabled
        // again from preferences, so clearing it here does not change the user's setting.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        autoRefreshEnabled = false;
        autoRefresher.pause();

        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch on every call, so favourite state, refresh progress and
        // the interval label always reflect the current fields.
        menu.clear();
        if (hasStop)
        {
            MenuItem favouriteItem;
            if (favourite)
                favouriteItem = menu.add(0, 2, 0, R.string.remove_favourites).setIcon(R.drawable.ic_star);
            else
                favouriteItem = menu.add(0, 2, 0, R.string.add_favourites).setIcon(R.drawable.ic_star_border);
            favouriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        refreshItem = menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // pendingRefresh is consumed here, so the progress view shows once per request until the
        // menu is rebuilt again.
        if (pendingRefresh)
        {
            refreshItem.setActionView(R.layout.refresh);
            pendingRefresh = false;
        }
        else
        {
            refreshItem.setActionView(null);
        }


        MenuItem itemAutorefresh = menu.add(0, 3, 0, getString(R.string.enable_refresh)).setCheckable(true).setChecked(autoRefreshEnabled);
        itemAutorefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Appends the interval to the settings label, so a 30-second interval gives the suffix "
        // (30s)".
        String preferenceAutorefresh = " (" +
                refreshIntervalSeconds +
                "s)";

        menu.add(0, 4, 0, getString(R.string.enable_refresh_time) + preferenceAutorefresh);
        itemAutorefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if (busNames != null)
        {
            menu.add(0, 0, 0, getString(R.string.bus_filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        autoRefresher.resume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        autoRefreshEnabled = pref.getBoolean("bus_refresh", false);
        stopTimeView.setVisibility(autoRefreshEnabled ? View.VISIBLE : View.GONE);

        // The interval is stored as a string preference, with 30 seconds as the default.
        String refreshIntervalString = pref.getString("bus_refresh_time", Integer.toString(30));
        refreshIntervalSeconds = Integer.parseInt(refreshIntervalString);
        if (lastUpdate != null)
        {
            long timeDiffMillis = new Date().getTime() - lastUpdate.getTime();
            // Integer division truncates, so 45 s elapsed with a 30 s interval is overdue and
            // posts a delayed action, while 12 s elapsed leaves an 18 s countdown and 30.9 s
            // leaves a countdown of zero.
            if (timeDiffMillis/1000 > refreshIntervalSeconds)
            {
                countdownSeconds = -1;
                handler.postDelayed(new PostedAction(this, 2), 200);
            }
            else
            {
                countdownSeconds = refreshIntervalSeconds - (int) (timeDiffMillis/1000);
                startAutoRefresh();
            }
        }
        else
        {
            countdownSeconds = refreshIntervalSeconds;
            startAutoRefresh();
        }

        ProbusApp application = (ProbusApp) getApplication();
        // A stale-config flag in preferences makes the application reload its config each time
        // this screen resumes, for as long as the flag stays set.
        if (PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext())
                .getBoolean("CONFIG_STALE", false))
            application.reloadConfig();
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance()
    {
        // Captures what onCreate needs to hand over running work: the retriever, the current task,
        // the hidden lines, and the line name and stop id from the task's callback, so a new
        // callback can be built.
        RetainedState state = new RetainedState();
        state.retriever = retrieverTask;
        state.task = task;
        state.hiddenLines = hiddenStops;

        if (task instanceof VehicleTask)
        {
            Object callback = ((VehicleTask) task).callback;
            // With no vehicle callback, lineName and stopId stay unset in the retained state.
            if (callback != null)
            {
                state.lineName = ((VehicleRouteCallback) callback).lineName;
                state.stopId = ((VehicleRouteCallback) callback).stopId;
            }
        }
        else if (task instanceof LineTask)
        {
            if (((LineTask) task).callback instanceof RouteCallback)
            {
                RouteCallback callback = (RouteCallback) ((LineTask) task).callback;
                state.lineName = callback.lineName;
                state.stopId = callback.stopId;
            }
            else
            {
                // A line task whose callback is not a route callback is taken to hold a timetable
                // callback, which carries only a line name.
                state.lineName = ((TimetableCallback) ((LineTask) task).callback).lineName;
            }
        }
        return state;
    }


    public final void applyStopFilter()
    {
        // Hidden lines come from the favourite when the first stop is one, otherwise from
        // hiddenStops; a null stop id leaves the list empty. Callers must have set adapter,
        // results and a non-empty stopIds.
        ArrayList<String> unwantedLines = new ArrayList<>();
        ProbusApp app = (ProbusApp) getApplication();
        FavouritesManager db = app.favourites;
        StopID id = (StopID) stopIds.get(0);
        if (id != null)
        {
            StopListManager$StopItem stopItem = db.getStop(id);
            if (stopItem != null)
                Collections.addAll(unwantedLines, TextUtils.split(stopItem.hiddenLines, ","));
            else
                Collections.addAll(unwantedLines, TextUtils.split(hiddenStops, ","));
        }

        LineFilter filter = adapter.filter;
        // Nothing is filtered for an empty result, and the adapter is refreshed only after the
        // filter has changed its data.
        if (filter != null && results.arrivals.size() > 0)
        {
            filter.apply(results, unwantedLines);
            adapter.refresh();
        }
    }

    public final void onResultAction(int type, StopID stopId, WaitingTimeResults.WaitingTime eventDetail)
    {
        String event = "";
        // Type 0 shows a route and type 1 shows a timetable; any other type starts nothing and
        // logs nothing.
        switch (type)
        {
            case 0:
                // With a vehicle id, the route of that vehicle is fetched, but only when the line,
                // vehicle and stop are all known; without one, the route of the whole line is
                // fetched for this stop.
                if (!TextUtils.isEmpty(eventDetail.vehicleId)) // vehicle id
                {
                    String lineName = eventDetail.lineName;
                    String vehicleId = eventDetail.vehicleId;

                    if (lineName != null && vehicleId != null && stopId != null)
                    {
                        VehicleRouteTask task = new VehicleRouteTask();
                        task.attach(this);
                        // Each new task replaces the field, so onDestroy and the retained state
                        // always see the most recent one.
                        this.task = task;

                        VehicleRequest params = new VehicleRequest();
                        params.lineName = lineName;
                        params.vehicleId = vehicleId;
                        params.stopId = stopId;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }
                }
                else // fetch the journey for this line and display to the user as a 'route'
                {
                    String lineName = eventDetail.lineName;
                    LineTask task = new LineTask(new RouteCallback(lineName, stopId, this));
                    task.attach(this);
                    this.task = task;

                    LineRequest params = new LineRequest();
                    params.lineName = lineName;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                event = "SHOW_ROUTE";
                break;

            case 1:
                // With a vehicle id, the bus is tracked by line and destination without a stop;
                // otherwise the line's timetable is fetched.
                if (!TextUtils.isEmpty(eventDetail.vehicleId)) // vehicle id
                {
                    TrackBusTask task = new TrackBusTask(4);
                    task.attach(this);
                    this.task = task;

                    TrackRequest params = new TrackRequest();
                    params.lineName = eventDetail.lineName;
                    params.destination = eventDetail.destination;
                    params.stopId = null;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                else
                {
                    String lineName = eventDetail.lineName;
                    LineTask task = new LineTask(new TimetableCallback(this, lineName));
                    task.attach(this);
                    this.task = task;

                    LineRequest params = new LineRequest();
                    params.lineName = lineName;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                event = "SHOW_TIMETABLE";
                break;

        }

        if (event.length() > 0)
            Utils.logEvent("WAITING_TIME_CONTEXT", event);
    }

    public final boolean refreshIfStale()
    {
        // Data counts as stale after ten seconds, so 15 s since the last update starts a retrieval
        // and returns true, while 8 s only stops the spinner and rewrites the label.
        boolean needUpdate = false;
        if (lastUpdate != null)
        {
            long diffSeconds = (new Date().getTime() - lastUpdate.getTime()) / 1000;
            if (diffSeconds > 10)
            {
                startRetrieval();
                needUpdate = true;
            }
            else
            {
                swipeContainer.setRefreshing(false);
                updateLastUpdatedText();
            }
        }
        else
        {
            startRetrieval();
        }
        return needUpdate;
    }

    public final void updateLastUpdatedText()
    {
        TextView stopTime = findViewById(R.id.stop_time);
        // The label shows the current clock time when this runs, in day/month/year order, not the
        // time stored in lastUpdate.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        String date = sdf.format(new Date());
        String text = getString(R.string.last_update) + " " +
                date;
        stopTime.setText(text);
    }

    public final void startRetrieval()
    {
        // While retrieverTask is non-null, no second retrieval starts, so repeated refresh
        // requests do not run overlapping fetches.
        if (retrieverTask == null)
        {
            swipeContainer.setRefreshing(true);
            retrieverTask = new WaitingTimeRetriever();
            // The retriever runs on the shared thread pool and reaches the activity only through a
            // weak reference, which onCreate swaps over after a configuration change.
            retrieverTask.activityRef = new WeakReference<>(this);
            retrieverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


}
