/*
 * Turns arrival data for one stop into a flat list of rows for a RecyclerView: waiting-time rows,
 * an optional header and separator that split a chosen route from the others, and a footer naming
 * the data source. updateResults rebuilds that list. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then read each row's view type to pick a layout and a binder. setFilter and
 * setLoading change fields that only take effect on the next updateResults or bind. Row clicks go
 * to the listener with the stop code, throttled to one per second.
 */
package org.calrera;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.calrera.WaitingTimeResults.WaitingTime;
import org.calrera.adapters.WaitingTimeAdapter.WaitingTimeListener;
import org.calrera.adapters.WaitingTimeListContract;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class WaitingTimeAdapter implements WaitingTimeListContract {

    /**
     * Puts due arrivals first, then the rest by minutes ascending, with -1 last. For example, due
     * A, B at 5, C at -1 and D at 2 sort to A, D, B, C.
     */
    private Comparator waitingTimeComparator = (o1, o2) -> {
        WaitingTime wt1 = (WaitingTime) o1;
        WaitingTime wt2 = (WaitingTime) o2;
        if (wt1.due && !wt2.due)
            return -1; // due entries first
        if (wt2.due && !wt1.due)
            return 1;
        if (wt1.due && wt2.due)
            return 0; // both due
        Integer status1 = wt1.minutes;
        Integer status2 = wt2.minutes;
       // Entries without minutes (-1) at the end
        if (status1== -1)
        {
            return status2==-1?0:1;
        } else if (status2==-1)
        {
            return status1==-1?0: -1;
        } else
            return status1.compareTo(status2);
    };

    /**
     * VIEW_SELECTED_ROUTE and VIEW_TYPE_SEPARATOR rows share the separator layout and differ only
     * in the text set by bindSeparator.
     */
    private static final int VIEW_TYPE_ITEM = 0, VIEW_SELECTED_ROUTE = 1, VIEW_TYPE_SEPARATOR= 2, VIEW_TYPE_FOOTER = 3;

    /**
     * One list row. waitingTime is null for header, separator and footer rows, and endOfSelection
     * marks the last row of the chosen-route group.
     */
    private static class ListItem
    {
        public int viewType;
        public WaitingTime waitingTime;
        public boolean endOfSelection = false;

        public ListItem(WaitingTime waitingTime, int viewType) {
            this.waitingTime = waitingTime;
            this.viewType = viewType;
        }
    }

    /**
     * Unit labels, chosen per row by the minute count.
     */
    private SpannableString minutesText= null;
    private SpannableString minuteText= null;
    /**
     * Text sizes in sp for the expected-time view, read from integer resources in the constructor.
     */
    private int shortTextSize=-1, mediumTextSize = -1, longTextSize = -1, dueTextSize=-1;
    private String vehicleIdLabel=null;
    private LayoutInflater inflater=null;
    private Context context=null;
    private WaitingTimeListener listener = null;
    /**
     * Time of the last accepted click, shared by all rows.
     */
    private long lastClickTime = 0L;
    private ArrayList<ListItem> items =  new ArrayList<>();
    /**
     * Route set by setFilter whose rows are pulled to the top; the match ignores case.
     */
    private String selectedRouteId = null;
    private String dataProvider = null;
    private String stopId = null;
    /**
     * Set by setLoading. It switches expected times to clock times and hides the minute label.
     */
    private boolean compact = false;


    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        TextView infoView;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            this.infoView = itemView.findViewById(R.id.info);
        }}
   public static class FooterViewHolder extends RecyclerView.ViewHolder {
       TextView agencyInfoView;
       public FooterViewHolder(View itemView) {
           super(itemView);
           this.agencyInfoView = itemView.findViewById(R.id.agency_info);}
       }
    public static class WaitingTimeViewHolder extends RecyclerView.ViewHolder {
        TextView waitingTimeView;
        TextView lineView;
        TextView destinationView;
        TextView expectedTimeView;
        TextView minutesView;
        View separatorView;

        public WaitingTimeViewHolder(View itemView) {
            super(itemView);

            this.waitingTimeView = itemView.findViewById(R.id.WaitingTime);
            this.lineView = itemView.findViewById(R.id.BusLine);
            this. destinationView = itemView.findViewById(R.id.Destination);
            this.expectedTimeView = itemView.findViewById(R.id.ExpectedTime);
            this.minutesView = itemView.findViewById(R.id.expected_mins);
            this.separatorView = itemView.findViewById(R.id.separator);
        }
    }

    WaitingTimeAdapter(Context context, WaitingTimeListener listener)
    {
        this.context = context;
        this.listener = listener;
        // All labels and sizes are resolved once here and reused on every bind.
        this.inflater  = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        minutesText = new SpannableString(this.context.getString(R.string.minutes));
        minuteText = new SpannableString(this.context.getString(R.string.minute));
        shortTextSize = context.getResources().getInteger(R.integer.waiting_expected_time_0);
        mediumTextSize = context.getResources().getInteger(R.integer.waiting_expected_time_1);
        longTextSize = context.getResources().getInteger(R.integer.waiting_expected_time_2);
        dueTextSize = context.getResources().getInteger(R.integer.waiting_expected_time_3);
        vehicleIdLabel = context.getString(R.string.vehicle_id);

    }
    @Override
    public int getItemCount() {
        return items !=null ? items.size(): 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType)
        {
            case VIEW_TYPE_ITEM: {

                view = inflater.inflate(R.layout.waiting_time_item, parent, false);
                viewHolder = new WaitingTimeViewHolder(view);
                break; }
            case VIEW_TYPE_FOOTER:
            {
                view = inflater.inflate(R.layout.waiting_time_footer,parent,false);
                viewHolder = new FooterViewHolder(view);
                break;
            }
            // Any type other than item or footer, that is the selected-route header and the plain
            // separator, gets the separator layout.
            default:
            {
                view = inflater.inflate(R.layout.waiting_time_separator, parent,false);
                viewHolder = new SeparatorViewHolder(view);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The casts rely on onCreateViewHolder having built the holder that matches this same view
        // type.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_FOOTER:
            {
                bindFooter(holder);
                break;
            }
            case VIEW_TYPE_ITEM:
            {
                bindWaitingTime((WaitingTimeViewHolder)holder,position);
                break;
            }
            default:
                bindSeparator((SeparatorViewHolder)holder,position);
        }
    }

    private void bindFooter(RecyclerView.ViewHolder holder) {
        FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
        // The footer text appears only when updateResults stored a non-empty data source name.
        // That name fills the data_powered format after a bold green prefix.
        if (dataProvider!=null && dataProvider.length()>0)
        {
            String prefix =  context.getString(R.string.data_provided_label);
            SpannableStringBuilder content;
            content = new SpannableStringBuilder(AppUtils.bold(AppUtils.colored(context.getResources().getColor(R.color.nice_green),prefix)));
            content.append(" ").append(String.format(context.getString(R.string.data_powered),dataProvider));
            footerViewHolder.agencyInfoView.setVisibility(View.VISIBLE);
            footerViewHolder.agencyInfoView.setText(content, TextView.BufferType.SPANNABLE);
        } else
        {
            footerViewHolder.agencyInfoView.setVisibility(View.GONE);
        }
    }

    private void bindSeparator(SeparatorViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType==VIEW_SELECTED_ROUTE)
        {
            holder.infoView.setText(R.string.selected_route);
        } else
        {
            holder.infoView.setText(R.string.other_route);
        }
    }

    private void bindWaitingTime(WaitingTimeViewHolder holder, final int position)
    {

        WaitingTime t  = items.get(position).waitingTime;
        if (t==null) return;
        holder.lineView.setText(t.lineName);
        holder.destinationView.setVisibility(View.VISIBLE);
        holder.waitingTimeView.setVisibility(View.VISIBLE);
        // The typeface is reset on each bind because holders are recycled across rows.
        holder.waitingTimeView.setTypeface(null,Typeface.NORMAL);
        // waitingTimeView receives the destination text, and destinationView the vehicle id label
        // and registration.
        TextView waitingTimeView = holder.waitingTimeView;
        if (t.registration.length()==0)
        {
            holder.destinationView.setVisibility(View.GONE);
        } else
        {
            holder.destinationView.setText(vehicleIdLabel +" "+  t.registration);
        }

        // With an empty destination the view keeps the text from its previous binding.
        if (t.destination.length()>0)
        {
            waitingTimeView.setText(t.destination);
        }
        // A non-empty displayText means a prediction exists; the branches below choose its text,
        // unit and size.
        boolean setTime = t.displayText.length() > 0;
        if (setTime) {
            holder.expectedTimeView.setVisibility(View.VISIBLE);
            String expectedTime;
            // Below 150 minutes the time is shown. Normally that is the prediction text; in
            // compact mode it is the expected clock time as HH:mm unless the arrival is due. From
            // 150 on, only [...] appears, with no unit.
            if (t.minutes < 150) {
                if (!compact) {
                    expectedTime = t.displayText;
                } else {
                    if (!t.due)
                    {
                        String madeUpDataFormat="HH:mm";
                        SimpleDateFormat timeFormat = new SimpleDateFormat(madeUpDataFormat);
                        expectedTime = timeFormat.format(t.expectedDate);

                    } else
                    {
                        expectedTime = t.displayText;
                    }

                }
                // The singular label is used only for exactly 1 minute.
                holder.minutesView.setText(t.minutes == 1 ? minuteText : minutesText);
            } else {
                expectedTime = "[...]";
                holder.minutesView.setText("");
            }
            holder.expectedTimeView.setText(expectedTime);
            if (t.due) {

                // Size depends on the rendered length. A due text longer than 3 characters uses
                // the long size; a shorter one uses one sp below the medium size.
                if (holder.expectedTimeView.length() > 3) {
                    holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, longTextSize);
                } else {
                    holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize - 1);
                }
                holder.minutesView.setVisibility(View.GONE);
            } else {

                holder.minutesView.setVisibility(compact ? View.GONE : View.VISIBLE);

                // Outside compact mode, texts longer than 3 characters get the medium size and
                // shorter ones such as 12 get the short size. Compact mode always uses the due
                // size.
                if (!compact) {

                    if (holder.expectedTimeView.length() > 3) {
                        holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);

                    } else {
                        holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, shortTextSize);
                    }
                } else {
                    holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dueTextSize);
                }
            }
        } else {
            holder.minutesView.setText("");
            // Without a prediction, the placeholder [...] is shown only for a row with a
            // non-negative request index that is neither due nor marked as having no estimate.
            if (t.requestIndex < 0 || t.noEstimate || t.due)
            {
                holder.expectedTimeView.setVisibility(View.GONE);
            } else
            {
                holder.expectedTimeView.setVisibility(View.VISIBLE);
                holder.expectedTimeView.setText("[...]");
                holder.expectedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
            }

        }

        holder.itemView.setOnClickListener(v -> {
            // mis-clicking prevention, using threshold of 1000 ms
            long now = SystemClock.elapsedRealtime();
            // Because lastClickTime is an adapter field, a tap on any row within 1000 ms of the
            // last accepted one is ignored. elapsedRealtime is not affected by wall-clock changes.
            if (now - lastClickTime < 1000)
            {
                return;
            }
            lastClickTime = now;
            // The stop code saved by updateResults is passed along with the tapped arrival.
            listener.onItemSelected(stopId, t);
        });

        // The last row of the chosen-route group hides its bottom divider, so the group ends at
        // the separator row instead.
        holder.separatorView.setVisibility(items.get(position).endOfSelection?View.GONE : View.VISIBLE);

    }

    /**
     * Only the first stop in the results is used; an empty arrivals list leaves the list empty.
     */
    @Override
    public void updateResults(WaitingTimeResults results, ArrayList<String> actuallySelectedRoutes)
    {
        // The list is cleared first, so an empty result shows nothing; stopId and dataProvider
        // then keep their earlier values.
        items.clear();
        if (results.arrivals.isEmpty())
            return;
        stopId = results.arrivals.get(0).stopCode;
        ArrayList<WaitingTimeResults.WaitingTime> elements = results.arrivals.get(0).times;
        ArrayList<WaitingTimeResults.WaitingTime> allowed = new ArrayList<>();
        for (WaitingTimeResults.WaitingTime w : elements)
        {
            // Lines named in actuallySelectedRoutes are left out. This match is case-sensitive,
            // unlike the selectedRouteId match below.
            if (!actuallySelectedRoutes.contains(w.lineName))
                allowed.add(w);
        }
        elements =allowed;

        try {
            // Sorting before the split keeps both groups in comparator order, since removal
            // through the iterator preserves the order of what remains. A failure while sorting is
            // reported, and building continues.
            Collections.sort(elements,waitingTimeComparator);
        } catch (Exception ex)
        { AppUtils.reportError(ex); }
        dataProvider = results.dataSource;
        if (selectedRouteId!=null)
        {
            for (Iterator<WaitingTimeResults.WaitingTime> it = elements.iterator(); it.hasNext();)
            {
                WaitingTimeResults.WaitingTime w = it.next();
                if (w.lineName.compareToIgnoreCase(selectedRouteId)==0)
                {
                    items.add(new ListItem(w,VIEW_TYPE_ITEM));
                    it.remove();
                }
            }
            // The header and separator appear only when both groups are non-empty. With selected
            // route 73 and sorted rows 73 at 2, 38 at 4 and 73 at 9 minutes, items become: header,
            // 73 at 2, 73 at 9 marked endOfSelection, separator, 38 at 4, footer. If every row
            // matches, the rows appear without a header or separator.
            if (items.size()>0 && elements.size() > 0)
            {
                items.get(items.size()-1).endOfSelection = true;
                items.add(0,new ListItem(null,VIEW_SELECTED_ROUTE));
                if (elements.size()>0)
                    items.add(new ListItem(null,VIEW_TYPE_SEPARATOR));
            }
        }

        for (WaitingTimeResults.WaitingTime w : elements)
        {
            items.add(new ListItem(w,VIEW_TYPE_ITEM));
        }
        // The footer is added only when at least one row exists.
        if (items.size()>0)
            items.add(new ListItem(null,VIEW_TYPE_FOOTER));

    }


    /**
     * Takes effect on the next updateResults, which is where rows are grouped.
     */
    @Override
    public void setFilter(String routeId) {    this.selectedRouteId = routeId;  }

    /**
     * Stores the compact flag read by bindWaitingTime; rows already on screen change only when
     * they are rebound.
     */
    @Override
    public void setLoading(boolean elementsCompacted) {   this.compact = elementsCompacted;  }
}
