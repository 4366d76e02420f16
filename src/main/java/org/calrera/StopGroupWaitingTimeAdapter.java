/*
 * Turns WaitingTimeResults into a flat RecyclerView list of separator, arrival and footer rows.
 * updateResults copies each group's waiting times into ArrivalEntry objects (skipping hidden
 * lines), sorts them by group and then by how soon they arrive, and emits a separator before the
 * first entry of each group, one arrival row per entry and a trailing footer. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all dispatch on the viewType stored in each ListItem, so
 * the items list is the single source for every row. Row clicks are debounced to one per second
 * and passed to the listener together with the group's stop code.
 */
package org.calrera;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.calrera.adapters.WaitingTimeAdapter;
import org.calrera.adapters.WaitingTimeListContract;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class StopGroupWaitingTimeAdapter implements WaitingTimeListContract
{
    /**
     * index is the position of the source group in results.arrivals; the three strings are copied from
     * that group.
     */
    private static class ArrivalEntry
    {
        ArrivalEntry(WaitingTimeResults.WaitingTime w, int i)
        {
            waitingTime = w;
            index = i;
        }

        WaitingTimeResults.WaitingTime waitingTime;
        int index;
        String groupKey;
        String lineLabel;
        String destination;
    }

    /**
     * One list row; arrival is null for the footer, and a separator shares the ArrivalEntry of the
     * first arrival in its group.
     */
    private static class ListItem
    {
        public ListItem(ArrivalEntry a, int v)
        {
            arrival = a;
            viewType = v;
        }
        public ArrivalEntry arrival;
        public int viewType;
        public boolean isLastInGroup = false;
    }

    // Item view types used by the list
    private interface ViewType
    {
        /**
         * Value 2 is unused; onCreateViewHolder and onBindViewHolder handle Separator, and any
         * other unlisted value, through their default branch.
         */
        int Arrival = 0;
        int Separator = 1;
        int Footer = 3;
    }

    /**
     * Entries are ordered by group index first. Within a group, entries with due set sort first and tie
     * among themselves. The rest are ordered by minutes ascending,
     * with -1 placed last.
     */
    private Comparator arrivalComparator = (object1, object2) -> {

        ArrivalEntry a1 = (ArrivalEntry) object1;
        ArrivalEntry a2 = (ArrivalEntry) object2;

        WaitingTimeResults.WaitingTime w1 = a1.waitingTime;
        WaitingTimeResults.WaitingTime w2 = a2.waitingTime;

        if(a1.index != a2.index) return Integer.compare(a1.index, a2.index);
        if(w1.due && !w2.due) return -1;
        else if(w2.due && !w1.due) return 1;
        else if(w1.due && w2.due) return 0;


        Integer i1 = w1.minutes;
        Integer i2 = w2.minutes;

        // The -1 default covers i1 set and i2 equal to -1, which puts the entry with minutes
        // first. Examples: 5 vs 2 gives a positive result, so 2 sorts first; 5 vs -1 gives -1; -1
        // vs -1 gives 0.
        int result = -1;
        if (i1 == -1)
        {
            result = (i2 != -1) ? 1 : 0;
        }
        else
        {
            if (i2 != -1)
                result = i1.compareTo(i2);
        }

        return result;

    };

    /**
     * The unit labels, text sizes and vehicle label are read once in the constructor and reused by
     * every bind.
     */
    private SpannableString minutesText = null;
    private SpannableString minuteText = null;
    /**
     * Text sizes in sp for the expected-time view, read from integer resources; Low is used for
     * the shortest text and High for long due text.
     */
    private int expectedTimeLow = -1;
    private int expectedTimeMid = -1;
    private int expectedTimeHigh = -1;
    private String vehicleIdLabel = null;

    private LayoutInflater inflater = null;
    private Context context = null;

    private WaitingTimeAdapter.WaitingTimeListener listener = null;

    /**
     * One timestamp shared by all rows, so the one-second debounce applies across rows, not per
     * row.
     */
    private long lastClickTime = 0;

    private ArrayList<ListItem> items = new ArrayList<>();
    private String dataPoweredBy = null;

    StopGroupWaitingTimeAdapter(Context context, WaitingTimeAdapter.WaitingTimeListener listener)
    {
        this.context = context;
        this.listener = listener;

        inflater =  (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        minutesText = new SpannableString(this.context.getString(R.string.minutes));
        minuteText = new SpannableString(this.context.getString(R.string.minute));

        expectedTimeLow = context.getResources().getInteger(R.integer.waiting_expected_time_0);
        expectedTimeMid = context.getResources().getInteger(R.integer.waiting_expected_time_1);
        expectedTimeHigh = context.getResources().getInteger(R.integer.waiting_expected_time_2);

        vehicleIdLabel = context.getString(R.string.vehicle_id);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // Separator is not a case of its own: it falls to default along with any unknown type.
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;
        switch (viewType)
        {
            case ViewType.Arrival:
                view = inflater.inflate(R.layout.group_waiting_time_item, parent, false);
                viewHolder = new WaitingTimeViewHolder(view);
                break;


            case ViewType.Footer:
                view = inflater.inflate(R.layout.waiting_time_footer, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;


            default:
                view = inflater.inflate(R.layout.group_waiting_time_separator, parent, false);
                viewHolder = new SeparatorViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int type = getItemViewType(position);
        switch (type)
        {
            // Label order in the switch does not matter; Separator and any unknown type reach the
            // default branch.
            default:
                bindSeparator((SeparatorViewHolder) holder, position);
                break;
            case ViewType.Arrival:
                bindWaitingTime((WaitingTimeViewHolder) holder, position);
                break;
            case ViewType.Footer:
                bindFooter(holder);
                break;
        }
    }

    private void bindFooter(RecyclerView.ViewHolder holder)
    {
        FooterViewHolder viewHolder = (FooterViewHolder) holder;

        String agencyInfo = null;
        // A null or empty source hides the footer text; otherwise the source is formatted into the
        // data_powered string.
        if(dataPoweredBy != null && dataPoweredBy.length() > 0)
        {
            agencyInfo = String.format(context.getString(R.string.data_powered), dataPoweredBy);
            viewHolder.agencyInfoView.setVisibility(View.VISIBLE);
            viewHolder.agencyInfoView.setText(agencyInfo);
        }
        else
        {
            viewHolder.agencyInfoView.setVisibility(View.GONE);
        }
    }


    private void bindSeparator(SeparatorViewHolder holder, int position)
    {
        ArrivalEntry arrival = items.get(position).arrival;

        if(getItemViewType(position) == ViewType.Separator)
        {

            // Example: lineLabel "K" and destination "Oak Road" give "(K) Oak Road"; with no label
            // the destination appears alone.
            String text = "";

            if(arrival.lineLabel != null)
                text += "(" + arrival.lineLabel + ") ";

            text += arrival.destination;

            holder.infoView.setText(text);

        }

    }


    private void bindWaitingTime(WaitingTimeViewHolder holder, int position)
    {

        WaitingTimeResults.WaitingTime waitingTime = items.get(position).arrival.waitingTime;

        if(waitingTime != null)
        {

            // destinationView shows the vehicle label and registration, while waitingTimeView
            // shows the destination.
            holder.busLineView.setText(waitingTime.lineName);
            holder.destinationView.setVisibility(View.VISIBLE);
            holder.waitingTimeView.setVisibility(View.VISIBLE);
            holder.waitingTimeView.setTypeface(null, Typeface.NORMAL);

            TextView waitingTimeView = holder.waitingTimeView;

            // registration and destination must not be null, or length() throws.
            if (waitingTime.registration.length() == 0)
                holder.destinationView.setVisibility(View.GONE);
            else
                holder.destinationView.setText(vehicleIdLabel + " " + waitingTime.registration);

            if (waitingTime.destination.length() > 0)
                waitingTimeView.setText(waitingTime.destination);


            // Example: minutes 12 with displayText "12", not due, shows "12" with the plural unit
            // at the Low size; minutes 150 shows "[...]", which is 5 characters, so it uses the
            // Mid size.
            if (waitingTime.displayText.length() > 0)
            {
                holder.expectedTimeView.setVisibility(View.VISIBLE);
                String expectedTime = "[...]";

                // For minutes of 150 or more the placeholder is shown instead of the minutes. Exactly 1
                // uses the singular unit label.
                if(waitingTime.minutes < 150)
                {
                    expectedTime = waitingTime.displayText;
                    holder.expectedMinsView.setText(waitingTime.minutes == 1 ? minuteText : minutesText);
                }
                else
                {
                    holder.expectedMinsView.setText("");
                }


                holder.expectedTimeView.setText(expectedTime);

                if(waitingTime.due)
                {
                    // Text longer than 3 characters drops one size step: for due entries from Mid to
                    // High, otherwise from Low to Mid.
                    if(holder.expectedTimeView.length() > 3)
                        holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, expectedTimeHigh);
                    else
                        holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, expectedTimeMid);

                    // Due entries hide the minutes unit entirely.
                    holder.expectedMinsView.setVisibility(View.GONE);
                }
                else
                {
                    holder.expectedMinsView.setVisibility(View.VISIBLE);
                    if(holder.expectedTimeView.length() > 3)
                        holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, expectedTimeMid);
                    else
                        holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, expectedTimeLow);
                }

            }
            else
            {
                holder.expectedMinsView.setText("");
                // With no expected time, the placeholder is shown only when requestIndex is at least 0 and
                // neither noEstimate nor due is set.
                if (waitingTime.requestIndex >= 0 && !waitingTime.noEstimate && !waitingTime.due)
                {
                    holder.expectedTimeView.setVisibility(View.VISIBLE);
                    holder.expectedTimeView.setText("[...]");
                    holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, expectedTimeMid);
                }
                else
                {
                    holder.expectedTimeView.setVisibility(View.GONE);
                }
            }

            // The lambda captures position at bind time and looks the item up again at click time.
            // A click that comes less than 1000 ms after the last accepted click, on any row, is
            // dropped.
            holder.itemView.setOnClickListener(view -> {

                long time = SystemClock.elapsedRealtime();
                if (time - lastClickTime < 1000)
                {
                    return;
                }
                lastClickTime = time;

                listener.onItemSelected(items.get(position).arrival.groupKey, waitingTime);
            });

            // Both branches give GONE, so the separator view is hidden on every row whatever
            // isLastInGroup holds.
            holder.separatorView.setVisibility(items.get(position).isLastInGroup ? View.GONE : View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }




    /**
     * Empty: the filter is ignored by this adapter.
     */
    @Override
    public void setFilter(String filter)
    {

    }

    /**
     * Empty: loading state is not shown by this adapter.
     */
    @Override
    public void setLoading(boolean loading)
    {

    }


    @Override
    public void updateResults(WaitingTimeResults results, ArrayList<String> hiddenBusServices)
    {

        // The list is rebuilt from scratch on every call; this method does not notify the
        // RecyclerView itself.
        items.clear();

        ArrayList<ArrivalEntry> arrivalEntries = new ArrayList<>();

        for(int arrivalsIndex = 0; arrivalsIndex < results.arrivals.size(); arrivalsIndex++)
        {
            WaitingTimeResults.Arrivals a = results.arrivals.get(arrivalsIndex);

            for(WaitingTimeResults.WaitingTime wt: a.times)
            {
                // Lines are hidden by exact match between their line name and an entry in
                // hiddenBusServices.
                if(hiddenBusServices.contains(wt.lineName))
                    continue;

                ArrivalEntry arrivalEntry = new ArrivalEntry(wt, arrivalsIndex);
                arrivalEntry.groupKey = a.stopCode;
                arrivalEntry.lineLabel = a.stopLetter;
                arrivalEntry.destination = a.stopName;

                arrivalEntries.add(arrivalEntry);
            }
        }

        // If sorting throws, the error is reported and the entries are used in whatever order the
        // sort left them.
        try
        {
            Collections.sort(arrivalEntries, arrivalComparator);
        }
        catch (Exception e)
        {
            AppUtils.reportError(e);
        }

        // With no groups, no rows are added and no footer is added either.
        if(results.arrivals.size() > 0)
        {
            String key = "";
            for (int j = 0; j < arrivalEntries.size(); j++)
            {

                // Keys are compared by reference. Because the sort keeps groups together and
                // entries of one group share their stop code object, each group starts exactly one
                // separator. Example: group S1 with times 7 and 2, then S2 with 4, gives Separator
                // S1, 2, 7, Separator S2, 4.
                if(arrivalEntries.get(j).groupKey != key)
                {
                    items.add(new ListItem(arrivalEntries.get(j), ViewType.Separator));
                    items.add(new ListItem(arrivalEntries.get(j), ViewType.Arrival));

                    key = arrivalEntries.get(j).groupKey;
                }
                else
                {
                    items.add(new ListItem(arrivalEntries.get(j), ViewType.Arrival));
                }
            }

        }

        // Stored so bindFooter can show the source when the footer row is bound.
        this.dataPoweredBy = results.dataSource;

        if(items.size() > 0 && arrivalEntries.size() > 0)
        {
            // Marks the last arrival row before the footer is appended, so this is the last
            // arrival of the final group.
            items.get(items.size() - 1).isLastInGroup = true;
        }

        // The footer is added only when at least one row exists.
        if(items.size() > 0) {
            items.add(new ListItem(null, ViewType.Footer));
        }

    }

    /**
     * Holds the text view for a group's "(letter) name" header row.
     */
    public static class SeparatorViewHolder extends RecyclerView.ViewHolder
    {
        TextView infoView;

        public SeparatorViewHolder(View view)
        {
            super(view);
            this.infoView = view.findViewById(R.id.info);
        }
    }

    /**
     * Holds the text view for the footer's data source line.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder
    {
        TextView agencyInfoView;

        public FooterViewHolder(View view)
        {
            super(view);
            this.agencyInfoView = view.findViewById(R.id.agency_info);
        }
    }


    /**
     * Holds the views for one arrival row.
     */
    public static class WaitingTimeViewHolder extends RecyclerView.ViewHolder
    {

        TextView busLineView;

        TextView destinationView;

        TextView waitingTimeView;
        TextView expectedTimeView;
        TextView expectedMinsView;
        View separatorView;


        public WaitingTimeViewHolder(View view)
        {
            super(view);
            this.waitingTimeView = (TextView) view.findViewById(R.id.WaitingTime);
            this.busLineView = (TextView) view.findViewById(R.id.BusLine);
            this.destinationView = (TextView) view.findViewById(R.id.Destination);
            this.expectedTimeView = (TextView) view.findViewById(R.id.ExpectedTime);
            this.expectedMinsView = (TextView) view.findViewById(R.id.expected_mins);
            this.separatorView = view.findViewById(R.id.separator);
        }
    }
}
