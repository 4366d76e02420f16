/*
 * Shows a timetable passed ready-made in the launching intent, with its date, destination and line
 * above a list. initViews reads the extras, fills the adapter and scrolls to the row for the
 * current hour. onNewIntent refreshes the same views when the activity is reused. A toolbar date
 * item opens a picker seeded with selectedDate, and its result goes to DateSetListener. The ad
 * banner manager follows pause, resume and destroy.
 */
package org.calrera;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AdBannerManager;

public class TimeTableActivity extends BaseActivity {

    /**
     * Subclass that fixes the TimetableLoadTask constructor argument to true for this activity.
     */
    static class LeakSafeHandler extends TimetableLoadTask<TimeTableActivity> {
        public LeakSafeHandler() {
            super(true);
        }
    }

    private final int tabIndex = 0;
    private TimeTableAdapter adapter = null;
    String routeId = null, busLine =null, destination = null;
    private AdBannerManager lifecycle;

    /**
     * The date the picker opens on. It starts as now and is replaced by the timetable's date when
     * one is given.
     */
    Date selectedDate = new Date();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onCreate(savedInstanceState);
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu item has id 0 and is always shown as an icon in the action bar;
        // onOptionsItemSelected matches on that id.
        MenuItem mi = menu.add(0, 0, 0, R.string.date);
        mi.setIcon(R.drawable.date);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 0) {
            showDatePicker();
        }
        // Returns true for every item, marking the selection as handled.
        return true;
    }

    private void showDatePicker() {
        DateSetListener listener = new DateSetListener(this, this);
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.selectedDate);
        int year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, and DatePickerDialog takes the same form, so the value
        // passes through unchanged.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        Dialog dialog = new DatePickerDialog(this, listener, year, month, day);
        dialog.show();
    }

    private void initViews()
    {
        setContentView(R.layout.timetable);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.timetable);
        // The toolbar's up arrow simply finishes the activity.
        toolbar.setNavigationOnClickListener(view -> finish());
        View shadow = findViewById(R.id.shadow);
        lifecycle = new AdBannerManager(this);

        TimeTable table = null;
        Bundle extras = getIntent().getExtras();
        // Without extras, the date label, destination and line number are never set.
        if (extras != null) {

            TextView dest = findViewById(R.id.Destination);
            TextView busLineTV = findViewById(R.id.BusNumber);
            table = extras.getParcelable("org.calrera.timetable");
            if (table != null) {
                // The table's date may be null; in that case selectedDate keeps today's date, since
                // both updateDateLabel and the date picker need a non-null date.
                if (table.getDate() != null) {
                    selectedDate = table.getDate();
                }
                updateDateLabel(selectedDate);
            } else {
                updateDateLabel(new Date());
            }
            routeId = extras.getString("org.calrera.routeId");
            destination = extras.getString("org.calrera.dest");
            busLine = extras.getString("org.calrera.busLine");

            // Both strings are expected whenever extras are present, and they are shown in upper
            // case.
            dest.setText(destination.toUpperCase());
            busLineTV.setText(busLine.toUpperCase());
        }

        ListView listView = findViewById(R.id.TimeTable);
        adapter = new TimeTableAdapter(this);
        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The empty view is inflated and added over the content, then attached to the list so it
        // appears only while the adapter is empty.
        RelativeLayout emptyView = (RelativeLayout) inflater.inflate(R.layout.empty_view, null, false);
        addContentView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
        TextView messageView = (TextView) emptyView.findViewById(R.id.EmptyMessage);
        messageView.setText(getString(R.string.info_not_available));
        // The shadow view is handed to ScrollVisibilityListener together with the list's scroll
        // events.
        listView.setOnScrollListener(new ScrollVisibilityListener(this, shadow));
        if (table != null) {
            adapter.setTimeTable(table);
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Finds the first row whose item equals the current hour of day. For example, at 14:20
            // with rows for hours 6 to 23, row 8 holds 14.
            for (int i = 0; i < adapter.getCount(); i++) {
                Integer value = (Integer) adapter.getItem(i);
                if (value==hour) {
                    // The scroll is posted so it runs after the list has laid out its rows; the
                    // return stops at the first match.
                    listView.post(new ListScrollRunnable(this,listView,i));
                    return;
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        AppUtils.noOp();

        // The view lookups and label update are repeated because the activity is reused with new
        // extras. Unlike initViews, this path neither changes selectedDate nor scrolls to the
        // current hour.
        Bundle extras = intent.getExtras();
        if (extras!=null)
        {
            TextView dest = findViewById(R.id.Destination);
            TextView busLineTV = findViewById(R.id.BusNumber);
            TimeTable table = extras.getParcelable("org.calrera.timetable");
            // As in initViews, a missing timetable or date falls back to today's date.
            updateDateLabel(table != null && table.getDate() != null ? table.getDate() : new Date());
            routeId = extras.getString("org.calrera.routeId");
            destination = extras.getString("org.calrera.dest");
            busLine = extras.getString("org.calrera.busLine");
            dest.setText(destination.toUpperCase());
            busLineTV.setText(busLine.toUpperCase());
            if (table != null) {
                adapter.setTimeTable(table);
            }
        }
    }
    private void updateDateLabel(Date date)
    {
        // Formats the date as day, month and four-digit year. Italian puts the label before the
        // date; other languages put it after.
        final String dateString = new SimpleDateFormat("dd/MM/yyyy").format(date);
        TextView dateLabel = findViewById(R.id.TimeTableDate);
        if (AppUtils.currentLanguage(this).compareTo("it")==0) {
            dateLabel.setText(getString(R.string.time_label) + " " + dateString);
        } else
            dateLabel.setText( dateString+ " "+getString(R.string.time_label));
    }

    @Override
    public void onDestroy() {
        AppUtils.noOp();
        lifecycle.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity and resumed after it.
        lifecycle.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.resume();
    }

}
