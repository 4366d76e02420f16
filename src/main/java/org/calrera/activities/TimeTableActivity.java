/*
 * Shows the timetable for one bus line, destination and date, taken from a timetable parcel in the
 * launching intent, and lets the user pick another date to reload it. onCreate and onNewIntent
 * copy the intent extras into busLine, destination, stops, directions and date. loadTimeTable
 * later packs those fields into a request that runs on the thread pool executor. The date field is
 * shared state: it is restored from saved instance state, replaced by the intent timetable's date,
 * preselected in the date picker, and compared in setDate so that an unchanged pick does not
 * reload. An AutoRefresher follows the activity's pause, resume and destroy calls.
 */
package org.calrera.activities;

import lifecycle.ModelProvider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import compat.ColorCompat;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.SingleDateSelector;
import com.google.android.material.datepicker.b_2;
import com.google.android.material.datepicker.t_2;
import com.google.android.material.datepicker.u_2;

import res.ScrollRunner;
import res.TypedValueCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.calrera.EmptyRecyclerView;
import org.calrera.ProbusApp;
import org.calrera.StopID;
import org.calrera.TimeTable;
import org.calrera.TimeTableRequest;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.sal.AlertDetails;

import ui.BaseActivity;
import ui.DateChangeListener;
import ui.NavClickListener;
import ui.ShadowScrollListener;
import ui.TimeTableTask;

import observers.TaskRunnable;

import adapters.TimeTableAdapter;
import adapters.TimeTableEntry;

import actionbar.ActionBarHelper;

import text.StringFormatter;

import tasks.AutoRefresher;

import viewmodel.TimeTableLiveData;
import viewmodel.TimeTableViewModel;

public class TimeTableActivity extends BaseActivity {

	/**
	 * Item id of the date action, matched in onOptionsItemSelected.
	 */
	public static final int MENU_DATE = 0;
	public AutoRefresher refresher;
	public TimeTableAdapter adapter;
	public StopID[] stops;
	public String busLine, destination;
	public AlertDetails alertDetails;
	public String[] directions;
	/**
	 * Starts as now, then is overwritten by saved state, by the intent's timetable or by a picked
	 * date.
	 */
	public Date date = new Date();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Falls back to the current value, which is now, when the key is absent.
			date = new Date(savedInstanceState.getLong("current-date", date.getTime()));
			// The fragment manager restores the picker under the tag it was shown with, so a
			// DateChangeListener is added again to reach this new activity instance.
			u_2 frag = (u_2) getSupportFragmentManager().findFragmentByTag("date-picker");
			if (frag != null) {
				frag.h.add(new DateChangeListener(this, 1));
			}
		}

		setContentView(R.layout.timetable);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportToolbar(toolbar);
		ActionBarHelper aBar = this.actionBarHelper();
		aBar.setHomeButtonEnabled(true);
		aBar.setShowTitleEnabled(true);
	    aBar.setTitle(R.string.timetable);
		toolbar.setNavigationOnClickListener(new NavClickListener(this, 0));
		View shadow = findViewById(R.id.shadow);
		refresher = new AutoRefresher(this);
		TimeTable tt = null;
		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			TextView destinationName = (TextView) this.findViewById(R.id.Destination);

			// The timetable's date wins over the restored date. Without a timetable the label
			// shows today, while the date field keeps what was restored.
			tt = bundle.getParcelable("org.calrera.timetable");
			if (tt != null) {
				this.date = tt.date;
				this.showDate(date);
			} else {
				this.showDate(new Date());
			}
			destination = bundle.getString("org.calrera.dest");
			busLine = bundle.getString("org.calrera.busLine");
			stops = (StopID[]) bundle.getParcelableArray("org.calrera.stopID");
			directions = bundle.getStringArray("org.calrera.directions");

			// destination and busLine are dereferenced here and in showBusNumber, so any extras
			// bundle must carry both strings.
			String name = StringFormatter.formatName(destination.toLowerCase(Locale.UK));
			destinationName.setText(name);
			showBusNumber(busLine);
		}

		adapter = new TimeTableAdapter(this);

		RecyclerView list = findViewById(R.id.TimeTable);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		list.setLayoutManager(layoutManager);

		list.setHasFixedSize(true);
		list.setAdapter(adapter);
		// The view is inflated without a parent and added over the whole content with full-size
		// params.
		RelativeLayout emptyView = (RelativeLayout) ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_view, null, false);
		addContentView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		((EmptyRecyclerView) list).setEmptyView(emptyView, null);

		TextView emptyMessage = emptyView.findViewById(R.id.EmptyMessage);
		emptyMessage.setText(getString(R.string.info_not_available));
		list.j(new ShadowScrollListener(shadow, 2, this));

		if (tt != null) {
			adapter.setTimeTable(tt);
			Calendar calendarHour = Calendar.getInstance();
			int hour = calendarHour.get(Calendar.HOUR_OF_DAY);
			// scroll to the rows of the current hour
			for (int i = 0; i < adapter.getItemCount(); i++) {
				if (adapter.getItemViewType(i) == 1 && ((TimeTableEntry) adapter.rows.get(i)).hour == hour) {
					// The target is two rows past the first entry of the current hour. For
					// example, with the first hour-14 entry at row 5 of 20 rows, ScrollRunner gets
					// 7. If fewer than three rows remain from the match, the match itself is used.
					int visiblePos = i + 2 < adapter.getItemCount() ? i + 2 : i;
					list.postDelayed(new ScrollRunner(visiblePos, 2, list), 200);
					break;
				}
			}
		}

		TextView moreDirections = (TextView) findViewById(R.id.MoreDirections);

		// The arrow and click handler appear only with two or more directions. With null or a
		// single direction the view is hidden.
		if (directions != null && directions.length > 1) {
			moreDirections.setOnClickListener(new NavClickListener(this, 1));
			moreDirections.setCompoundDrawablesWithIntrinsicBounds(null, null, TypedValueCache.load(getResources(),
					R.drawable.ic_arrow_drop_down_black_24dp, getTheme()), null);
		} else {
			moreDirections.setVisibility(View.GONE);
		}

		int color = ColorCompat.getColor(this, R.color.bus_route_text_header);
		// SRC_IN keeps each drawable's shape but fills it with the header colour. Null slots are
		// skipped.
		for (Drawable drawable : moreDirections.getCompoundDrawables()) {
			if (drawable != null) {
				PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
				drawable.setColorFilter(colorFilter);
			}
		}

		((ProbusApp) getApplication()).timeTableOpened = true;

		// Only when a bus line came in are a fresh TimeTableLiveData over the app repository and
		// its observer set up, with this activity as owner.
		if (busLine != null) {
			TimeTableViewModel tViewModel = (TimeTableViewModel) new ModelProvider(this).get(TimeTableViewModel.class);
			tViewModel.times = new TimeTableLiveData(ProbusApp.instance.repository);
			tViewModel.times.observe(this, new TaskRunnable(this, 28));
		}
    }

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The single action is always shown in the bar.
		MenuItem item = menu.add(0, MENU_DATE, 0, R.string.date);
		item.setIcon(R.drawable.date);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}


	/**
	 * Dates are compared as exact millis, so picking the instant already shown does nothing. Any
	 * other value replaces date and reloads for the current destination.
	 */
	public static void setDate(TimeTableActivity tt, Long alertDate) {
		if (tt.date.getTime() != alertDate) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(alertDate);
			tt.date = new Date(alertDate);
			tt.loadTimeTable(tt.destination);
		}
	}

	@Override
	public final void onDestroy() {
		// Releases the refresher together with the activity.
		refresher.destroy();
		super.onDestroy();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			TextView destinationName = (TextView) this.findViewById(R.id.Destination);
			TimeTable tt = bundle.getParcelable("org.calrera.timetable");
			if (tt != null) {
				this.date = tt.date;
				this.showDate(date);
			} else {
				this.showDate(new Date());
			}
			destination = bundle.getString("org.calrera.dest");
			busLine = bundle.getString("org.calrera.busLine");
			stops = (StopID[]) bundle.getParcelableArray("org.calrera.stopID");
			directions = bundle.getStringArray("org.calrera.directions");
			String name = StringFormatter.formatName(destination.toLowerCase(Locale.UK));

			destinationName.setText(name);
			showBusNumber(busLine);
			if (tt != null) {
				adapter.setTimeTable(tt);
			}
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DATE) {
			// Preselects the date currently shown.
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// The selectable window starts today and ends two months after the current date, so the
			// 10th of one month allows up to the 10th two months later.
			Calendar cEnd = Calendar.getInstance();
			cEnd.setTime(date);
			cEnd.add(Calendar.MONTH, 2);

			b_2 constraintsBuilder = new b_2();
			constraintsBuilder.a = Calendar.getInstance().getTimeInMillis();
			constraintsBuilder.b = cEnd.getTimeInMillis();
			CalendarConstraints constraints = constraintsBuilder.a();

			t_2 pickerBuilder = new t_2(new SingleDateSelector());
			pickerBuilder.d = c.getTimeInMillis();
			pickerBuilder.c = R.string.select_date;
			pickerBuilder.b = constraints;
			pickerBuilder.e = 0;
			u_2 datePicker = pickerBuilder.a();
			datePicker.h.add(new DateChangeListener(this, 0));
			// Shown under the tag that onCreate looks up after recreation.
			datePicker.show(getSupportFragmentManager(), "date-picker");
		}
		// Returns true for every item, not only the date action.
		return true;
	}

	@Override
	public final void onPause() {
		// Pauses the refresher before the base class pauses; onResume resumes it after.
		refresher.pause();
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		refresher.resume();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as epoch millis and read back in onCreate.
		outState.putLong("current-date", date.getTime());
	}

	public final void loadTimeTable(String dest) {
		// Does nothing unless both destination and busLine are set. The dest argument, not the
		// destination field, goes into the request, and the task is kept in the inherited task
		// field.
		if (destination != null && busLine != null) {
			TimeTableTask timeTableTask = new TimeTableTask(2);
			timeTableTask.attach(this);
			task = timeTableTask;
			TimeTableRequest req = new TimeTableRequest();
			req.busLine = busLine;
			req.destination = dest;
			req.directions = directions;
			req.stops = stops;
			req.date = date;
			// The thread pool executor lets this run alongside other AsyncTasks instead of waiting
			// on the default serial executor.
			timeTableTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
		}
	}

	public final void showBusNumber(String busLine) {
		TextView busNumber = (TextView) this.findViewById(R.id.BusNumber);
		busNumber.setText(busLine);
		Drawable bg;
		// Any line starting with N in either case, so "n29" as well as "N29", gets the night
		// shape; all others get the day shape.
		if (busLine.toUpperCase().startsWith("N")) {
			bg = TypedValueCache.load(getResources(), R.drawable.bus_number_shape_night, null);
		} else {
			bg = TypedValueCache.load(getResources(), R.drawable.bus_number_shape_day, null);
		}
		busNumber.setBackground(bg);
	}

	public final void showDate(Date date) {
		// Two-digit day and month and a four-digit year, whatever the device locale.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
		TextView dateText = (TextView) this.findViewById(R.id.TimeTableDate);
		dateText.setText(dateFormatter.format(date));
	}

}
