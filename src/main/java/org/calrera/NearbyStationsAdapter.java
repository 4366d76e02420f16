/*
 * Shows nearby stations in a RecyclerView as one card per transport type. After the base class
 * fills lineDirections, applyLineDirections buckets each entry by the integer from getChanges into
 * stationGroups, and adapter position i maps to the i-th key of that SparseArray. Each card takes
 * its type name and icon from that key and holds one inflated sub-row per station with name,
 * distance and coloured line badges. Rebuilding the groups and calling notifyDataSetChanged
 * redraws every card after each search.
 */
package org.calrera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

public class NearbyStationsAdapter extends LineDirectionAdapter<NearbyStationsAdapter.StationViewHolder> {

    /**
     * Display names keyed by the same type code that keys stationGroups; a code outside 1 to 4
     * finds no name and the card's type text shows empty.
     */
    private SparseArray<String> transportNames = new SparseArray<>();
    /**
     * SparseArray keeps its keys sorted, so cards appear in ascending code order: codes 3 and 1
     * show Underground first, then Overground.
     */
    SparseArray<StationGroup> stationGroups = new SparseArray<>();
    /**
     * Icons keyed by the index of the route name they were loaded from, and read back with the
     * group's type code.
     */
    private SparseArray<Drawable> transportIcons = new SparseArray<>();

    NearbyStationsAdapter(Context context, StopActionListener stopActionListener) {
        super(context, stopActionListener);
        loadTransportIcons();
        initTransportNames();
    }

    private void initTransportNames() {
        transportNames.put(1, "Underground");
        transportNames.put(2, "National Rail");
        transportNames.put(3, "Overground");
        transportNames.put(4, "DLR");
    }

    /**
     * Looks up a drawable resource named by each route name, querying keys 0 up to size minus 1. A
     * name with no drawable is logged and gets no icon, so its card shows no image. The retriever
     * is closed once the loop ends.
     */
    private void loadTransportIcons() {
        AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
        SparseArray<String> routeNames = stopInfoRetriever.getRouteNames();
        for (int i = 0; i < routeNames.size(); i++) {
            String resName = routeNames.get(i);
            // getIdentifier returns 0 when no drawable has that name, which the resId > 0 check
            // catches.
            int resId = context.getResources().getIdentifier(resName,
                    "drawable", context.getPackageName());
            if (resId > 0) {
                Drawable drawable = context.getResources().getDrawable(resId);
                transportIcons.put(i, drawable);
            } else {
                AppUtils.logMessage("no resource found id:" + i);
            }
        }
        stopInfoRetriever.close();
    }

    @Override
    protected void applyLineDirections(AbstractStopInfoRetriever.NearbySearchResult result) {
        super.applyLineDirections(result);

        // Cleared first so that groups from an earlier search do not mix with the new result.
        stationGroups.clear();
        for (LineDirection direction : lineDirections) {
            // Entries with the same getChanges value land in one group in their original list
            // order.
            int type = direction.getChanges();
            if (stationGroups.get(type) == null) {
                StationGroup group = new StationGroup();
                group.lineDirections.add(direction);
                stationGroups.put(type, group);
            } else {
                stationGroups.get(type).lineDirections.add(direction);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    protected AbstractStopInfoRetriever.StopType getStopType() {
        return AbstractStopInfoRetriever.StopType.STATIONS;
    }

    @Override
    public int getItemCount() {
        // One row per type group, not per station.
        return stationGroups.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int i) {
        // valueAt and keyAt share index i, so group, name and icon all come from the same type.
        StationGroup group = stationGroups.valueAt(i);
        ArrayList<LineDirection> lineDirections = group.lineDirections;
        bindSubItems(holder.stationContainer, lineDirections);
        // Only the first card shows the top margin view; reused holders get it hidden again.
        holder.marginTopView.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        holder.stationTypeView.setText(transportNames.get(stationGroups.keyAt(i)));
        holder.stationImage.setImageDrawable(transportIcons.get(stationGroups.keyAt(i)));

        // A new listener is set on each bind, replacing any left on a reused holder.
        holder.itemView.setOnClickListener(new OwnerClickListener(this));
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i ) {
        View itemView = inflater.inflate(R.layout.nearby_stations_list_item, viewGroup, false);
        return new StationViewHolder(itemView);
    }

    /**
     * An ordered list of stations sharing one type code; only this adapter can create it.
     */
    static class StationGroup {
        ArrayList<LineDirection> lineDirections = new ArrayList<>();

        private StationGroup() {}
    }

    /**
     * Looks up a card's views once per inflated item; the container and image are found inside the
     * stations card.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {

        View stationCard;
        TextView stationTypeView;
        View marginTopView;
        LinearLayout stationContainer;
        ImageView stationImage;

        public StationViewHolder(View v) {
            super(v);
            stationCard = v.findViewById(R.id.stations_card);
            stationTypeView = (TextView) v.findViewById(R.id.station_type);
            marginTopView = v.findViewById(R.id.station_marginTop);
            stationContainer = (LinearLayout) stationCard.findViewById(R.id.stations_container);
            stationImage = (ImageView) stationCard.findViewById(R.id.station_img);
        }
    }

    /**
     * Builds a one-character spannable whose placeholder character is covered by the span from
     * createBadgeSpan, coloured with the line's colour and labelled with its name minus " Line".
     * Example: a display name such as "Central Line" gives the label " Central ".
     */
    private Spannable buildLineLabel(Context context, TflDataRetriever.TubeLine type) {
        int bgColor = type.getColor();
        Spannable span = new SpannableString("a");

        // light line colours get dark text
        int fgColor = type == TflDataRetriever.TubeLine.CIRCLE
                || type == TflDataRetriever.TubeLine.HAMMERSMITH
                || type == TflDataRetriever.TubeLine.WATERLOO? Color.BLACK : Color.WHITE;
        span.setSpan(AppUtils.createBadgeSpan(context, fgColor, bgColor,
                    " " + type.getDisplayName().replaceAll(" Line", "") + " "), 0, 1, 0);

        return span;
    }

    /**
     * Rebuilds the container on every bind: old rows are removed, then one row is inflated per
     * station in the group.
     */
    private void bindSubItems(View vg, ArrayList<LineDirection> lineDirections) {
        LinearLayout ll = (LinearLayout)vg;
        ll.removeAllViews();
        // One builder is shared by all rows and cleared before each row's badges are appended.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < lineDirections.size(); i++) {
            LineDirection lineDirection = lineDirections.get(i);
            View child = LayoutInflater.from(context).inflate(R.layout.nearby_stations_list_subitem, ll, false);
            TextView stationDescrView = (TextView) child.findViewById(R.id.station_descr);
            TextView stationNameView = (TextView) child.findViewById(R.id.station_name);
            TextView stationDistView = (TextView) child.findViewById(R.id.station_distance);
            // Name and distance are set only when present; a null name or a stop index of -1
            // leaves the layout's default text. Otherwise the index is shown with " m", so 350
            // gives "350 m".
            if (lineDirection.getDestinationName() != null)
                stationNameView.setText(lineDirection.getDestinationName());

            if (lineDirection.getStopIndex() != -1)
                stationDistView.setText(Integer.toString(lineDirection.getStopIndex()) + " m");

            if (lineDirection.getStopLetter() != null) {

                // getStopLetter is parsed as comma-separated numeric line ids: "1,4" gives two
                // badges. A non-numeric part is reported and skipped; if none parse, the
                // description keeps its default text.
                String[] lines = TextUtils.split(lineDirection.getStopLetter(), ",");
                builder.clear();
                for (String line : lines) {
                    try {
                        TflDataRetriever.TubeLine type = TflDataRetriever.TubeLine.fromLineId(Integer.parseInt(line));
                        builder.append(buildLineLabel(context, type)).append(" ");
                    } catch (NumberFormatException e) {
                        AppUtils.reportError(e);
                    }
                }
                if (builder.length() > 0)
                    stationDescrView.setText(builder, TextView.BufferType.SPANNABLE);
            } else
                stationDescrView.setVisibility(View.GONE);

            child.setOnClickListener(new WaitingTimesClickListener(this));
            // Each row is tagged with the group's type code, taken from entry 0 since all entries
            // share it, and with its index within the group.
            if (lineDirections.size() > 0) {
                child.setTag(R.integer.station_type_id, lineDirections.get(0).getChanges());
                child.setTag(R.integer.station_type_pos_id, i);
            }
            ll.addView(child);
        }
    }
}
