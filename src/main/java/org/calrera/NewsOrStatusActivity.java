/*
 * Shows line status in two tabs, current and this weekend, each a StatusFragment that lists a bus
 * entry plus every tube line except UNKNOWN. Loading runs in a RetainedTaskFragment that is found
 * or added under the tag "task_fragment". The weekend tab's onResume calls refreshData, and the
 * task reports back through onTaskStarted, onResults and onError, which route each result to tab 0
 * or tab 1 by its isNow flag. The shared refreshing flag switches the refresh menu item to a
 * progress view. forceRefresh, set after recreation, is passed to the next started task, and the
 * selected tab is saved and restored across recreation.
 */
package org.calrera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.calrera.activities.AlertsActivity;
import org.calrera.activities.BaseActivity;
import org.calrera.favourites.AlertsDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AlertDetails;

public class NewsOrStatusActivity extends BaseActivity implements RetainedTaskFragment.TaskCallbacks
{
    /**
     * True while a fetch is in progress, and onCreateOptionsMenu reads it to pick the refresh
     * item's action view; change it only through setRefreshing, which also rebuilds the menu.
     */
    private boolean refreshing = false;
    private RetainedTaskFragment taskFragment = null;
    private StatusPagerAdapter pagerAdapter = null;
    /**
     * Set in onCreate only when restoring saved state, consumed by the next refreshData call and
     * cleared there whether or not a task was actually started.
     */
    private boolean forceRefresh = false;  // force refresh flag
    /**
     * Tab shown once initViews runs: 0 by default, or the index saved by onSaveInstanceState.
     */
    private int selectedTab = 0;

    /**
     * Supplies the two StatusFragment pages and keeps its own position-to-fragment map, so the
     * activity can reach a page to push loading state, results or errors into it.
     */
    private static class StatusPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        /**
         * Maps page position to fragment; getItem and instantiateItem fill it, and getFragment
         * reads it.
         */
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        private Context appContext = null;

        public StatusPagerAdapter(Context context, FragmentManager fm)
        {
            super(fm);

            // Keeps the application context rather than the activity passed in; only the page
            // titles use it.
            appContext = context.getApplicationContext();
        }

        /**
         * We override this method in order to maintain our own references to the
         * fragments.
         *
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            AppUtils.noOp();
            // Recording the fragment returned here also covers fragments restored by the fragment
            // manager after recreation, which never pass through getItem().
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * The number of views to display.
         */
        @Override
        public int getCount()
        {
            // Fixed at two pages: 0 is current status and 1 is this weekend, matching getPageTitle
            // and the isNow routing in onResults and onError.
            return 2;
        }

        /**
         * Construct a new fragment to be displayed at position i.
         */
        @Override
        public Fragment getItem(int i)
        {
            AppUtils.noOp();

            StatusFragment sf;
            // Only position 0 gets the current-status fragment; every other position gets a
            // weekend one.
            if (i == 0) {sf = StatusFragment.newInstance(true);}
            else {sf = StatusFragment.newInstance(false);}

            // Keyed by the map's current size, not by i, so a fragment may be stored under a
            // different position than the one asked for and the returned get(i) can differ from
            // sf; instantiateItem() overwrites the entry with the right key afterwards.
            fragments.put(fragments.size(), sf);
            return fragments.get(i);
        }

        /**
         * Returns null for a position whose fragment has not been instantiated yet, so callers
         * must check before use.
         */
        public Fragment getFragment(int pos)
        {
            return fragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            CharSequence[] data = null;
            data = new CharSequence[] {appContext.getString(R.string.now).toUpperCase(),
                                       appContext.getString(R.string.this_weekend)};
            // The position indexes the two-element array, so it must stay below getCount; the
            // first title is uppercased a second time here with no change in result.
            return data[position].toString().toUpperCase();
       }
    }

    /**
     * One tab's list, made of a header with the last update time, a StatusListAdapter of lines,
     * and an empty view whose message is cleared while loading and set on error.
     */
    public static class StatusFragment extends Fragment implements StatusListAdapter.OnInfoClickListener
    {
        private TextView updatedView = null;
        private StatusListAdapter adapter = null;
        private boolean isNow = false;  // whether to display now or this weekend's status info

        /**
         * Return a new StatusFragment.
         */
        public static StatusFragment newInstance(boolean isNow)
        {
            StatusFragment f = new StatusFragment();

            // Supply the tab type as an argument.
            Bundle args = new Bundle();
            // Stored under "status", the key onCreate reads back; arguments survive recreation, so
            // a fragment restored by the fragment manager keeps its tab type.
            args.putBoolean("status", isNow);
            f.setArguments(args);

            return f;
        }

        public void showLoading()
        {
            // Skipped while detached from an activity, because the views it changes come from
            // getView.
            if (getActivity() != null)
            {
                ((TextView)getView().findViewById(R.id.status_empty).findViewById(R.id.message)).setText("");
                getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            isNow = getArguments().getBoolean("status");

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            AppUtils.noOp();

            View view = inflater.inflate(R.layout.tube_status_fragment, container, false);
            // The fragment itself is the click listener and receives adapter positions through
            // onInfoClicked.
            adapter = new NewsOrStatusActivity.StatusListAdapter(getActivity(), this);
            final ListView list = view.findViewById(R.id.status_list);
            list.setEmptyView(view.findViewById(R.id.status_empty));

            // add header
            updatedView = (TextView)inflater.inflate(R.layout.tube_status_header_list, null, false);
            // Passing false makes the header unselectable; because the header sits outside the
            // adapter, positions seen by the adapter and by onInfoClicked exclude it.
            list.addHeaderView(updatedView, null, false);  // header used for "last-updated" text

            list.setAdapter(adapter);

            return view;
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Only one of the two fragments starts a load, and refreshData does nothing while a
            // task is running, so resuming a tab does not start a second fetch during an active
            // one.
            if (getActivity() != null)
            {
                if (!this.isNow) // the "this weekend" tab triggers the refresh
                    ((NewsOrStatusActivity)getActivity()).refreshData();
            }
        }

        /**
         * Rebuilds the list from line statuses keyed by line id, then stamps the header with the
         * local time the results arrived, in 24-hour HH:mm form.
         */
        public void showStatus(SparseArray<TflDataRetriever.LineStatus> statusByLineid)
        {
            if (getActivity() == null)
                return;

            adapter.updateLines(statusByLineid, this.isNow);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String timeString = sdf.format(new Date());
            updatedView.setText(getString(R.string.updated_at) + " " + timeString);
        }

        @Override
        public void onInfoClicked(int pos)
        {
            // pos is the adapter index stored as a tag on the tapped status view in getView, so it
            // maps straight into the sorted lines list.
            StatusListAdapter.LineStatus ls = (StatusListAdapter.LineStatus) (adapter.getItem(pos));
            // special handling for bus alerts
            if (ls.lineId == 65280)
            {
                try
                {
                    // The bus row has no disruptions of its own, so it opens the bus-only alerts
                    // screen instead, asking for weekend alerts when this is the weekend tab.
                    Intent i = new Intent(getActivity(), AlertsActivity.class);
                    i.putExtra(AlertsActivity.EXTRA_TITLE, getString(R.string.bus_alerts));
                    i.putExtra(AlertsActivity.EXTRA_JUST_BUSES, true);
                    i.putExtra(AlertsActivity.EXTRA_SHOW_WEEKEND, !this.isNow);
                    startActivity(i);
                }
                catch (Exception ex) {AppUtils.reportError(ex);}
            }
            else if
            (ls.disruptions != null && ls.disruptions.size() > 0 && TflDataRetriever.TubeLine.fromLineId(ls.lineId) != TflDataRetriever.TubeLine.UNKNOWN)
            {
                // show dialog with status information
                showAlerts(ls);
            }
        }

        /**
         * Replaces the empty-view message with the network-unreachable text and hides the progress
         * indicator, whatever the error type.
         */
        public void showError(RetrieverException rex)
        {
            if (getActivity() == null)
                return;

            ((TextView)getView().findViewById(R.id.status_empty).findViewById(R.id.message)).setText(R.string.network_unreachable);
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
        }

        /**
         * Converts each disruption of the line into an AlertDetail and shows them all together in
         * one dialog tagged "stop_alert".
         */
        public void showAlerts(StatusListAdapter.LineStatus status)
        {
            ArrayList<AlertDetails.AlertDetail> alertDetails = new ArrayList<AlertDetails.AlertDetail>();
            for (TflDataRetriever.LineStatus.LineDisruption sd : status.disruptions)
            {
                AlertDetails.AlertDetail ad = new AlertDetails.AlertDetail();
                // A time range is set only when both dates exist; if either is missing, the alert
                // keeps AlertDetail's own defaults for start and end.
                if (sd.startDate != null && sd.endDate != null)
                {
                    ad.start = sd.startDate.getTime();
                    ad.end = sd.endDate.getTime();
                }
                ad.routes = new ArrayList<>();
                ad.stopids = new ArrayList<>();
                // A null or empty category leaves the header at its default.
                if (!TextUtils.isEmpty(sd.category))
                    ad.header = sd.category;
                ad.description = sd.description;
                alertDetails.add(ad);
            }

            AlertsDialogFragment dialogFragment = AlertsDialogFragment.newInstance(alertDetails);
            dialogFragment.show(getFragmentManager(), "stop_alert");
        }
    }

    /**
     * Puts both tabs into the loading state; a tab whose fragment is not instantiated yet is
     * skipped.
     */
    private void showLoading()
    {
        AppUtils.noOp();

        StatusFragment sf = (StatusFragment)pagerAdapter.getFragment(0);
        if (sf != null)
            sf.showLoading();

        sf = (StatusFragment)pagerAdapter.getFragment(1);
        if (sf != null)
            sf.showLoading();
    }

    /**
     * Builds the toolbar, pager and tabs, then finds or creates the retained task fragment; it
     * runs after selectedTab has been restored, so the pager opens on the saved tab.
     */
    private void initViews()
    {
        setContentView(R.layout.news_or_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The navigation arrow closes the activity directly instead of going through the options
        // menu.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.status_update);

        pagerAdapter = new StatusPagerAdapter(this, getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(selectedTab);
        TabLayout tabs = findViewById(R.id.tabs);
        // Tab titles come from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);

        // setup retained fragment for long-lived data
        FragmentManager fm = getSupportFragmentManager();
        // This is the same tag used by add below, so a fragment retained from a previous instance
        // of the activity is found again.
        taskFragment = (RetainedTaskFragment) fm.findFragmentByTag("task_fragment");

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (taskFragment == null)
        {
            taskFragment = new RetainedTaskFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(taskFragment, "task_fragment");
            // commit is asynchronous, so the new fragment cannot yet be found by tag when this
            // method returns.
            ft.commit();
        }
        else
        {
            taskFragment.onAttach(this);
        }
    }

    /**
     * Called when the retained task begins: every instantiated tab shows its progress view, and
     * the refresh item switches to its progress action view.
     */
    @Override
    public void onTaskStarted()
    {
        showLoading();
        setRefreshing(this, true);
    }

    /**
     * Starts a load only when the task fragment exists and is idle; forceRefresh is passed once
     * and then reset, so only the first load after recreation is forced.
     */
    public void refreshData()
    {
        if (taskFragment != null)
        {
            if (!taskFragment.isRunning())
            {
                AppUtils.logMessage("retrieve data");
                taskFragment.startTask(forceRefresh);
            }
        }
        forceRefresh = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.noOp();

        if (savedInstanceState != null)
        {
            // A restored instance forces its next load; onDestroy cancels any running task, so the
            // restored screen fetches again rather than waiting on the old task.
            forceRefresh = true;
            // This key is shared with onSaveInstanceState.
            selectedTab = savedInstanceState.getInt("new_status_activity_tab");
        }

        initViews();
    }

    /**
     * Rebuilt from scratch on every invalidation, which setRefreshing triggers. Id 1 opens
     * TwitterFeedReaderActivity and id 0 refreshes, and the refresh item shows the progress layout
     * while refreshing is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        MenuItemCompat.setShowAsAction(
                menu.add(0, 1, 0, R.string.timetable).setIcon(R.drawable.ic_twitter),
                MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem item = menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (refreshing)
            MenuItemCompat.setActionView(item, R.layout.refresh);
        else
            MenuItemCompat.setActionView(item, (View) null);

        return true;
    }

    @Override
    public void onDestroy()
    {
        AppUtils.noOp();

        if (taskFragment != null)
        {
            // A task still running when the activity is destroyed, including destruction for a
            // configuration change, is cancelled here; forceRefresh explains how the next instance
            // reloads.
            if (taskFragment.isRunning())
            {
                taskFragment.cancelTask();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case (0):
                // A manual refresh always forces the load and, unlike refreshData, does not first
                // check isRunning.
                if (taskFragment != null)
                    taskFragment.startTask(true);
                break;
            case (1):
                Intent i = new Intent(this, TwitterFeedReaderActivity.class);
                // A failure to start the feed screen is reported rather than thrown.
                try {startActivity(i);}
                catch(Exception ex) {AppUtils.reportError(ex);}
                break;
            default:
        }


        return true;
    }

    @Override
    public void onResume()
    {
        AppUtils.noOp();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        ViewPager pager = findViewById(R.id.pager);
        // Saves the pager's current tab so that onCreate can reopen the same tab after recreation.
        outState.putInt("new_status_activity_tab", pager.getCurrentItem());
    }

    /**
     * Static and given the activity explicitly; it sets the flag and invalidates the menu
     * together, so the refresh item stays in step with the flag.
     */
    private static void setRefreshing(NewsOrStatusActivity activity, boolean val)
    {
        activity.refreshing = val;
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onResults(SparseArray<TflDataRetriever.LineStatus> statusByLineId, boolean isNow)
    {
        // Results for the current period go to tab 0 and weekend results to tab 1.
        StatusFragment sf;
        if (isNow)
            sf = (StatusFragment)pagerAdapter.getFragment(0);
        else
            sf = (StatusFragment)pagerAdapter.getFragment(1);

        // If that tab has no fragment yet, the results are dropped and refreshing stays set.
        if (sf != null)
        {
            sf.showStatus(statusByLineId);
            NewsOrStatusActivity.setRefreshing(this, false);
        }

    }

    /**
     * Uses the same routing as onResults, then shows the error in that tab and clears the
     * refreshing flag.
     */
    @Override
    public void onError(RetrieverException rex, boolean isNow)
    {
        StatusFragment sf;
        if (isNow)
            sf = (StatusFragment)pagerAdapter.getFragment(0);
        else
            sf = (StatusFragment)pagerAdapter.getFragment(1);

        sf.showError(rex);
        NewsOrStatusActivity.setRefreshing(this, false);
    }

    /**
     * Holds the bus row plus one row per tube line, ordered by updateLines; each row's status view
     * reports taps with that row's adapter position.
     */
    private static class StatusListAdapter extends BaseAdapter
    {
        /**
         * Replaced wholesale on each updateLines call.
         */
        private ArrayList<LineStatus> lines = new ArrayList<LineStatus>();
        private Context context = null;
        private LayoutInflater inflater = null;
        private Drawable infoIcon = null;
        private Drawable blueInfoIcon = null;
        private OnInfoClickListener clickListener;

        interface OnInfoClickListener
        {
            public void onInfoClicked(int position);
        }

        private static class ViewHolder
        {
            TextView statusView;
            TextView nameView;
            View greenLed;
            ImageView infoIcon;
        }

        public StatusListAdapter(Context context, OnInfoClickListener clickListener)
        {
            super();
            this.context = context;
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.clickListener = clickListener;
            // Both info icons are loaded once and shared by every row.
            blueInfoIcon = this.context.getResources().getDrawable(R.drawable.status_info_blue);
            infoIcon = this.context.getResources().getDrawable(R.drawable.status_info);

        }

        @Override
        public int getCount()
        {
            return lines.size();
        }

        @Override
        public Object getItem(int position)
        {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Recycles rows through ViewHolder. The click listener is set only once per inflated view
         * and reads the position from the view's tag, which every bind rewrites, so a recycled
         * view always reports its current row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                // create new view
                convertView = inflater.inflate(R.layout.tube_status_list_item, parent, false);
                holder = new StatusListAdapter.ViewHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.tube_name);
                holder.statusView = (TextView)convertView.findViewById(R.id.tube_status);
                holder.greenLed = convertView.findViewById(R.id.tube_green_led);
                holder.infoIcon = (ImageView)convertView.findViewById(R.id.tube_info);
                holder.statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer)v.getTag();
                        clickListener.onInfoClicked(pos);
                    }
                });


                convertView.setTag(holder);
            }
            else
            {
                // reuse existing view
                holder = (ViewHolder)convertView.getTag();
            }

            LineStatus ls = lines.get(position);
            holder.nameView.setText(ls.name);
            holder.nameView.setBackgroundColor(ls.color);
            holder.statusView.setText(ls.statusText);
            holder.greenLed.setVisibility(ls.goodService ? View.VISIBLE : View.GONE);
            // Exactly one of the green indicator and the info icon is visible: green for good
            // service, the info icon otherwise.
            holder.infoIcon.setVisibility(ls.goodService ? View.GONE : View.VISIBLE);
            holder.statusView.setTag(position);
            holder.statusView.setTypeface(null, ls.highlighted ? Typeface.BOLD : Typeface.NORMAL);

            // Disrupted rows are styled by highlighted: white text, the first selector and the
            // plain icon, or blue text, the second selector and the blue icon. Good-service rows
            // take their colours from theme attributes.
            if (!ls.goodService)
            {
                if (!ls.highlighted)
                {
                    holder.statusView.setTextColor(Color.WHITE);
                    holder.statusView.setBackgroundResource(R.drawable.tube_status_selector_1);
                    holder.infoIcon.setImageDrawable(infoIcon);
                }
                else
                {
                    holder.statusView.setTextColor(0xFF0D47A1);
                    holder.statusView.setBackgroundResource(R.drawable.tube_status_selector_2);
                    holder.infoIcon.setImageDrawable(blueInfoIcon);
                }
            }
            else
            {
                holder.statusView.setTextColor(AppUtils.resolveThemeColor(context, R.attr.status_update_status_foreground));
                holder.statusView.setBackgroundColor(AppUtils.resolveThemeColor(context, R.attr.status_update_status_background));
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        /**
         * Per-row view model, built by updateLines from a TubeLine and its optional status entry.
         */
        public static class LineStatus
        {
            int color = 0xFFFFFFFF;
            String name = null;
            String statusText = null;
            List<TflDataRetriever.LineStatus.LineDisruption> disruptions = null;
            /**
             * Stays false for lines without a status entry, so those rows show the info icon and
             * sort with the disrupted lines.
             */
            boolean goodService = false;
            boolean highlighted = false;
            /**
             * 65280 marks the synthetic bus row, which both the comparator and onInfoClicked
             * single out; -1 is only the unset default.
             */
            int lineId = -1;
        }

        // bus entry first, then lines with disruptions, then lines with good service
        private Comparator lineComparator = new Comparator<LineStatus>()
        {
            @Override
            public int compare(LineStatus lhs, LineStatus rhs)
            {
                if (lhs.lineId == 65280 && rhs.lineId != 65280)
                    return -1;

                if (rhs.lineId == 65280 && lhs.lineId != 65280)
                    return 1;

                if (!lhs.goodService && rhs.goodService)
                    return -1;

                if (lhs.goodService && !rhs.goodService)
                    return 1;

                // Ties return 0, and Collections.sort is stable, so rows within a group keep
                // TubeLine enum order. Example: with enum order A, B, C, where A has good service,
                // B is disrupted and C has no status, the result is Bus, B, C, A.
                return 0;
            }
        };

        /**
         * Rebuilds every row from scratch: the bus row first, then every TubeLine except UNKNOWN,
         * then sorts the rows and notifies the list.
         */
        public void updateLines(SparseArray<TflDataRetriever.LineStatus> statuses, boolean isNow)
        {
            lines.clear();
            StatusListAdapter.LineStatus ls = new StatusListAdapter.LineStatus();
            ls.color = 0xFFE53935;
            ls.name = "Bus";
            // The bus row always shows the travel-info prompt and never has good service, so it
            // shows the info icon and white text.
            ls.statusText = context.getString(R.string.see_travel_info);
            ls.lineId = 65280;
            lines.add(ls);

            for (TflDataRetriever.TubeLine lt : TflDataRetriever.TubeLine.values())
            {
                if (lt == TflDataRetriever.TubeLine.UNKNOWN)
                    continue;

                ls = new StatusListAdapter.LineStatus();
                ls.color = lt.getColor();
                // Removes every "Line" substring and trims, so a display name such as "North Line"
                // becomes "North".
                ls.name = lt.getDisplayName().replace("Line", "").trim();
                ls.statusText = "";

                // note: some lines may have no status entry
                ls.lineId = lt.getId();
                // A missing entry leaves the defaults: blank status text, no good service, no
                // highlight and no disruptions.
                TflDataRetriever.LineStatus lsi = statuses.get(ls.lineId);
                if (lsi != null)
                {
                    ls.statusText = lsi.statusDescription;
                    ls.goodService = lsi.goodService;
                    // minorDelays drives the highlighted style, which is bold text with blue
                    // colouring.
                    ls.highlighted = lsi.minorDelays;
                    ls.disruptions = lsi.disruptions;
                }
                lines.add(ls);
            }

            Collections.sort(lines, lineComparator);

            // Makes the list redraw with the new rows and their new order.
            notifyDataSetChanged();
        }
    }
}
