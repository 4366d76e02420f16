/*
 * Supplies the rows of a RecyclerView that lists arrival times at a DLR station, through the
 * WaitingTimeListContract methods. updateResults keeps the times of the first Arrivals entry, and
 * getItemCount and onBindViewHolder read that list, so no rows appear until updateResults has been
 * called. Each bound row shows the destination, the platform and the expected time. Font sizes
 * come from three integer resources read once in the constructor. Clicks go to a
 * WaitingTimeItemClickListener built with this adapter and the row's entry.
 */
package org.calrera;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.adapters.WaitingTimeAdapter;
import org.calrera.adapters.WaitingTimeListContract;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class DlrWaitingTimeAdapter implements WaitingTimeListContract {
    /**
     * Singular and plural minute labels loaded from string resources in the constructor; the
     * singular one is used only when minutes is exactly 1.
     */
    private SpannableString MINUTES_ABBR = null;
    private SpannableString MINUTE_ABBR = null;
    /**
     * Text sizes in sp from integer resources, -1 until the constructor runs; each bound row picks
     * two of them by due state and one by text length.
     */
    private int SMALL_FONT = -1;
    private int MED_FONT = -1;
    private int BIG_FONT = -1;
    private LayoutInflater inflater = null;
    private Context context = null;
    WaitingTimeAdapter.WaitingTimeListener callback = null;
    long lastUpdated = 0;
        /**
         * Times for the station being shown; null until updateResults runs, which getItemCount
         * reports as zero rows.
         */
        private ArrayList<WaitingTimeResults.WaitingTime> waitingTimes = null;

    DlrWaitingTimeAdapter(String emptyListMessage, Context context,
                        WaitingTimeAdapter.WaitingTimeListener callback) {
        this.context = context;
        this.callback = callback;
        // The inflater is fetched once here and reused for every row created.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MINUTES_ABBR = new SpannableString(this.context.getString(R.string.minutes));
        MINUTE_ABBR = new SpannableString(this.context.getString(R.string.minute));
        SMALL_FONT = context.getResources().getInteger(R.integer.waiting_expected_time_0);
        MED_FONT = context.getResources().getInteger(R.integer.waiting_expected_time_1);
        BIG_FONT = context.getResources().getInteger(R.integer.waiting_expected_time_2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.stations_waiting_time_item, parent, false);
        return new DlrWaitingTimeAdapter.WaitingTimeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final WaitingTimeViewHolder h = (WaitingTimeViewHolder) holder;
        // Position indexes straight into waitingTimes, whose size getItemCount reported; a null
        // entry skips binding, so the recycled row keeps whatever it last showed.
        WaitingTimeResults.WaitingTime result = waitingTimes.get(position);
        if (result != null) {
            h.stationType.setImageResource(R.drawable.journey_dlr);
            // Reset to normal first, because a recycled row may still be bold from an earlier due
            // entry.
            h.upperText.setTypeface(null, Typeface.NORMAL);
            if (result.destination.length() >= 0) {
                h.upperText.setText(result.destination);
                if (result.due) {
                    h.upperText.setTypeface(null, Typeface.BOLD);
                }
            }
            // An empty platform leaves lowerText as the layout or the previous binding left it.
            if (result.platform.length() > 0) {
                h.lowerText.setText(result.platform);
            }
            if (result.displayText.length() > 0) {
                h.expectedTime.setVisibility(View.VISIBLE);
                String expectedTime = "";
                // Waits of 150 minutes or more show the placeholder "[...]" with no unit; for
                // example, minutes 1 shows displayText with the singular label and minutes 5 shows
                // it with the plural label.
                if (result.minutes < 150) {
                    expectedTime = result.displayText;
                    h.expectedMins.setText(result.minutes == 1 ? MINUTE_ABBR : MINUTES_ABBR);
                } else {
                    h.expectedMins.setText("");
                    expectedTime = "[...]";
                }
                h.expectedTime.setText(expectedTime);

                // Size depends on the text just set: more than three characters, such as the five
                // of "[...]", gets one step larger than shorter text. Due rows use the medium/big
                // pair and hide the unit; other rows use the small/medium pair and show it.
                if (result.due) {
                    // In station
                    if (h.expectedTime.length() > 3)
                        h.expectedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, BIG_FONT);
                    else
                        h.expectedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, MED_FONT);
                    h.expectedMins.setVisibility(View.GONE);
                } else {
                    h.expectedMins.setVisibility(View.VISIBLE);
                    // Waiting to arrive
                    if (h.expectedTime.length() > 3)
                        h.expectedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, MED_FONT);
                    else
                        h.expectedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, SMALL_FONT);
                }

            } else {
                // No display text hides both the time and its unit label.
                h.expectedTime.setVisibility(View.GONE);
                h.expectedMins.setVisibility(View.GONE);
            }

            // A new listener is made on each bind so that a click refers to the entry now shown in
            // this recycled row.
            h.itemView.setOnClickListener(new WaitingTimeItemClickListener(DlrWaitingTimeAdapter.this, result));

        }
    }

    @Override
    public int getItemCount() {
        return waitingTimes != null ? waitingTimes.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so there is a single view type.
        return 0;
    }

    @Override
    public void updateResults(final WaitingTimeResults results, ArrayList<String> routes) {
        // Only the first Arrivals group is shown, and no groups gives an empty list. The list is
        // held by reference, so later changes to it appear on the next bind.
        waitingTimes = results.arrivals.isEmpty() ? new ArrayList<>() : results.arrivals.get(0).times;
    }

        @Override
        public void setFilter(final String filterText) {
    }

        @Override
        public void setLoading(boolean value) {
    }

    /**
     * Holds the five child views of one row, looked up once when the row is inflated so that binds
     * need no further findViewById calls.
     */
    static public class WaitingTimeViewHolder extends RecyclerView.ViewHolder {
        TextView upperText;
        ImageView stationType;
        TextView lowerText;
        TextView expectedTime;
        TextView expectedMins;

        public WaitingTimeViewHolder(View v) {
            super(v);

            upperText = (TextView) v.findViewById(R.id.upperText);
            stationType = (ImageView) v.findViewById(R.id.station_type);
            lowerText = (TextView) v.findViewById(R.id.lowerText);
            expectedTime = (TextView) v.findViewById(R.id.ExpectedTime);
            expectedMins = (TextView) v.findViewById(R.id.expected_mins);
        }
    }
}
