/*
 * Shows tabbed news and status pages in a view pager, with a refresh action that starts a
 * `StatusTask` held by a `TaskFragment`. The fragment is found by its tag "task_fragment", or
 * added if missing, so an existing fragment is reused by the recreated activity. Its `running`
 * flag and `task` field are the shared state that the menu, `onDestroy` and each page's `onResume`
 * read and update. The selected tab index is saved and restored across restarts.
 */
package org.calrera.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.b0_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.datepicker.q_2;
import com.google.android.material.tabs.TabLayout;

import helpers.LifecycleTracker;

import org.calrera.StatusTask;
import org.calrera.TaskFragment;
import org.calrera.TaskHost;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

import ui.BaseActivity;
import ui.StatusAdapter;
import ui.StatusListener;

public class NewsOrStatusActivity extends BaseActivity implements TaskHost {
    public static final int UNSET = 0;
    public LifecycleTracker lifecycleTracker;
    /**
     * When true, the refresh item shows the `R.layout.refresh` action view instead of its icon.
     */
    public boolean refreshing = false;
    public TaskFragment taskFragment = null;
    public NewsPagerAdapter pagerAdapter = null;
    /**
     * Set when the activity is recreated from saved state and cleared by the news page's first
     * `onResume`.
     */
    public boolean restoreTab = false;
    public int currentTab = 0;

    @Override
    @SuppressWarnings({"UnusedParameters"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            restoreTab = true;
            // Applied below through `setCurrentItem` before the tabs are linked to the pager.
            currentTab = savedInstanceState.getInt("new_status_activity_tab");
        }
        setContentView(R.layout.news_or_status);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new q_2(this, 11));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.status_update);

        pagerAdapter = new NewsPagerAdapter(this, getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentTab);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        FragmentManager sfm = getSupportFragmentManager();
        this.taskFragment = (TaskFragment) sfm.findFragmentByTag("task_fragment");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            FragmentTransaction trans = sfm.beginTransaction();
            trans.add(taskFragment, "task_fragment");
            trans.commit();
        } else {
            // The fragment from the previous instance is handed this activity before any task
            // results arrive.
            taskFragment.onAttach(this);
        }

        lifecycleTracker = new LifecycleTracker(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem item = menu.add(0, 0, 0, R.string.refresh);
        item.setIcon(R.drawable.ic_action_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (refreshing) {
            item.setActionView(R.layout.refresh);
        } else {
            item.setActionView(null);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        lifecycleTracker.destroy();
        // `cancel(false)` lets a running task finish its background work without interruption;
        // clearing the reference stops it from being reused.
        if (taskFragment != null && taskFragment.running) {
            if (taskFragment.running) {
                AsyncTask t = taskFragment.task;
                if (t != null) {
                    t.cancel(false);
                    taskFragment.task = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unused")
    public boolean onOptionsItemSelected(final MenuItem mi) {
        switch (mi.getItemId()) {
            // Item 0 is the refresh item; it replaces any previous task reference with a new
            // `StatusTask` on the thread pool and marks the fragment as running.
            case 0:
                if (taskFragment != null) {
                    taskFragment.task = new StatusTask(taskFragment);
                    taskFragment.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    taskFragment.running = true;
                }
                break;
            case 1:
                // A failed launch of the feed screen is ignored.
                Intent intent = new Intent(this, TwitterFeedReaderActivity.class);
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                }
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        lifecycleTracker.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleTracker.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ViewPager pager = findViewById(R.id.pager);
        // Read back in `onCreate` under the same key.
        outState.putInt("new_status_activity_tab", pager.getCurrentItem());
    }

    /**
     * One pager page, showing either status or news depending on its "status" argument.
     */
    public static class StatusFragment extends b0_2 implements StatusListener {
        public static final int UNSET = 0;
        public TextView headerView = null;
        public StatusAdapter statusAdapter = null;
        public boolean statusMode = false;//True if fragment shows tube status, false if it shows news

        public void showLoading() {
            if (getActivity() != null) {
                // Clears the empty-view message and shows the progress banner; it does nothing
                // once the fragment is detached.
                View v = getView().findViewById(R.id.status_empty);
                TextView tv = v.findViewById(R.id.message);
                tv.setText("");
                View progress = getView().findViewById(R.id.bannerProgress);
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The arguments must contain "status"; a missing bundle would throw here.
            statusMode = getArguments().getBoolean("status");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View parent = inflater.inflate(R.layout.tube_status_fragment, container, false);

            statusAdapter = new StatusAdapter(getActivity(), this);

            ListView list = parent.findViewById(R.id.status_list);

            list.setEmptyView(parent.findViewById(R.id.status_empty));
            // Added as a non-selectable header above the adapter's rows.
            headerView = (TextView) inflater.inflate(R.layout.tube_status_header_list, null, false);
            list.addHeaderView(headerView, null, false);
            list.setAdapter(statusAdapter);

            return parent;
        }


        @Override
        @SuppressWarnings("unused")
        public void onResume(){
            super.onResume();
            // Only the news page starts a fetch when it resumes, and only when no task is already
            // running.
            if(getActivity() != null && !statusMode){
                //Only re-fetch for news tab
                NewsOrStatusActivity activity = (NewsOrStatusActivity)getActivity();
                if(activity.taskFragment != null){
                    TaskFragment taskFragment = activity.taskFragment;
                    if(!taskFragment.running){
                        if(!taskFragment.running || activity.restoreTab) {
                            taskFragment.task = new StatusTask(taskFragment);
                            taskFragment.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            taskFragment.running = true;
                        }
                    }
                }

                // Cleared on every news-page resume, so later resumes depend only on the `running`
                // flag.
                activity.restoreTab = false;
            }
        }
    }
}
