/*
 * Feeds a RecyclerView with recent journeys, showing each entry as a prefixed start line and a
 * prefixed end line. setEntries replaces the list and redraws it; onCreateViewHolder inflates the
 * row layout, and ViewHolder caches its four views for onBindViewHolder to fill. Row clicks and
 * overflow-button clicks go to listener objects built around this adapter. The constructor
 * resolves the inflater and both prefix strings once, before any row is bound.
 */
package org.calrera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever;

public class AddressPicker extends RecyclerView.Adapter<AddressPicker.ViewHolder> {

    /**
     * Null until setEntries is called; getItemCount then reports zero, so no row is bound before
     * entries arrive.
     */
    ArrayList<RecentJourneys.Entry> entries = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private String startPrefix = null;
    private String endPrefix = null;

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public void onBindViewHolder(AddressPicker.ViewHolder holder, final int position) {

        DataRetriever.JourneyPlannerInput.JourneyAddress from = entries.get(position).from;
        DataRetriever.JourneyPlannerInput.JourneyAddress to = entries.get(position).to;
        holder.fromView.setText(startPrefix + " " + describeAddress(context, from));
        holder.toView.setText(endPrefix + " " + describeAddress(context, to));

        // Both clickable views carry the row position as a tag, available to the click listeners
        // created below.
        holder.itemView.setTag(position);
        holder.moreView.setTag(position);

        // The divider is hidden on the last row only: with three entries, rows 0 and 1 show it and
        // row 2 does not.
        holder.dividerView.setVisibility(position == getItemCount()-1 ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(new ResultItemClickListener(this));
        holder.moreView.setOnClickListener(new ItemClickListener(this));

    }

    @Override
    public AddressPicker.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.journey_recent_item, parent, false);
        AddressPicker.ViewHolder vh = new AddressPicker.ViewHolder(v);
        return vh;
    }

    /**
     * HOME and WORK addresses show their localized labels instead of the stored text; any other
     * type shows the address lower-cased with Locale.US and then passed through toTitleCase.
     */
    private static String describeAddress(Context context, DataRetriever.JourneyPlannerInput.JourneyAddress address) {
        if (address.type == DataRetriever.JourneyPlannerInput.AddressType.HOME) {
            return context.getString(R.string.home);
        }
        else if (address.type == DataRetriever.JourneyPlannerInput.AddressType.WORK) {
            return context.getString(R.string.work);
        }
        else {
            return AppUtils.toTitleCase(address.address.toLowerCase(Locale.US));
        }
    }

    public void setEntries(ArrayList<RecentJourneys.Entry> list)  {
        this.entries = list;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id, so ids shift whenever entries are inserted or
        // removed.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView fromView;
        TextView toView;
        View moreView;
        View dividerView;

        public ViewHolder(View view) {
            super(view);
            fromView = (TextView) view.findViewById(R.id.from);
            toView = (TextView) view.findViewById(R.id.to);
            moreView = view.findViewById(R.id.journey_more);
            dividerView = view.findViewById(R.id.divider);
        }

    }

    /**
     * Receiver for row events; it is package-visible, so other classes in this package that are
     * handed this adapter can reach it.
     */
    JourneyListener listener = null;

    public AddressPicker(Context context, JourneyListener listener) {

        this.listener = listener;

        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        startPrefix = context.getString(R.string.route_planner_start_point_prefix);
        endPrefix = context.getString(R.string.route_planner_end_point_prefix);
    }


    public interface JourneyListener {
        void onItemClick(View view, int position);
        void onJourneySelected(RecentJourneys.Entry entry);
    }


}
