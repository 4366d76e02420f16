/*
 * Backs a list with one row per hour of the loaded TimeTable. setTimeTable swaps the data and
 * refreshes the list. getView fills each row with the two-digit hour and that hour's minutes as a
 * space-separated line, and gives the row for the current hour the highlight colour. Before a
 * timetable is set the list is empty.
 */
package org.calrera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class TimeTableAdapter
        extends BaseAdapter {

    private TimeTable timeTable = null;
    private Context context = null;
    private LayoutInflater li = null;

    public TimeTableAdapter(Context _context) {
        context = _context;
        li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Passing null empties the list, since getCount then returns 0.
     */
    public void setTimeTable(TimeTable tt) {
        timeTable = tt;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        if (timeTable != null)
            return timeTable.getHours().length;
        else
            return 0;
    }

    @Override
    public Object getItem(int pos) {
        return timeTable != null ? timeTable.getHours()[pos]
                : 0;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        // Rows are inflated once and reused; the holder kept in the tag saves repeated
        // findViewById calls.
        if (convertView == null) {
            v = li.inflate(R.layout.timetable_item, null);
            TimeTableItemHolder holder = new TimeTableItemHolder();
            holder.hourView = (TextView) v.findViewById(R.id.Hour);
            holder.minutesView = (TextView) v.findViewById(R.id.Minutes);
            holder.rowContainer = v.findViewById(R.id.MainContainer);
            v.setTag(holder);
        } else {
            v = convertView;
        }

        TimeTableItemHolder holder = (TimeTableItemHolder) v.getTag();
        Calendar c = Calendar.getInstance();
        // Current hour on the 24-hour clock, read on each bind, so the highlight follows the clock
        // as rows are redrawn.
        int curHour = c.get(Calendar.HOUR_OF_DAY);

        Integer h = (Integer) getItem(position);
        // Only non-negative hours fill the row.
        if (h >= 0) {
            holder.hourView.setText(twoDigits(h));

            String lineText = "";
            int[] mins = timeTable.getMinutes(h);

            for (int i = 0; i < mins.length; i++) {
                // Minutes 5 and 30 give "05 30 ".
                lineText += twoDigits(mins[i]) + " ";
            }
            holder.minutesView.setText(lineText);
            // A colour is set in both branches, so a reused row loses any highlight it carried
            // from another hour.
            if (h == curHour)
                holder.rowContainer.setBackgroundColor(AppUtils.resolveThemeColor(
                        context, R.attr.timetable_highlight));
            else
                holder.rowContainer.setBackgroundColor(AppUtils.resolveThemeColor(
                        context, R.attr.app_background));

        }

        return v;
    }

    /**
     * Pads one-digit values with a leading zero: 7 gives "07", while 12 stays "12".
     */
    private String twoDigits(int val) {

        String s = Integer.toString(val);
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    private class TimeTableItemHolder {
        boolean highlighted = false;
        TextView hourView;
        TextView minutesView;

        View rowContainer;
    }

}
