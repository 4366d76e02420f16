/*
 * Applies a date picked in a dialog to the timetable screen and, when route, line and destination
 * are all known, starts a background reload for that date. Only day, month and year are replaced;
 * the time of day comes from Calendar.getInstance at the moment of picking.
 */
package org.calrera;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.widget.DatePicker;

import java.util.Calendar;

class DateSetListener  implements DatePickerDialog.OnDateSetListener {
    final TimeTableActivity activity;
    final TimeTableActivity leakSafeActivity;

    DateSetListener(TimeTableActivity activity, TimeTableActivity leakSafeActivity) {
        this.activity = activity;
        this.leakSafeActivity = leakSafeActivity;
    }

    public void onDateSet(DatePicker d, int y, int mo, int day) {
        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.DAY_OF_MONTH, day);
        newDate.set(Calendar.MONTH, mo);
        newDate.set(Calendar.YEAR, y);

        Calendar curDate = Calendar.getInstance();
        curDate.setTime(activity.selectedDate);
        int curDay = curDate.get(Calendar.DAY_OF_MONTH);
        int curMonth = curDate.get(Calendar.MONTH);
        int curYear = curDate.get(Calendar.YEAR);
        // Picking the date already shown returns early, so no reload is started and selectedDate
        // keeps its time of day.
        if (curDay == day && curMonth == mo && curYear == y)
            return;

        activity.selectedDate = newDate.getTime();
        if (null != activity.routeId && null != activity.destination
                && null != activity.busLine) {

            // A new task is built for each pick because an AsyncTask runs only once; it is
            // registered with the activity and given the date before it starts on the shared
            // thread pool.
            TimeTableActivity.LeakSafeHandler handler = new TimeTableActivity.LeakSafeHandler();
            handler.setActivity(leakSafeActivity);
            activity.setUtilsHelper(handler);
            handler.setDepartureTime(activity.selectedDate);
            handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.routeId,
                    activity.busLine, activity.destination);
        }

    }
}
