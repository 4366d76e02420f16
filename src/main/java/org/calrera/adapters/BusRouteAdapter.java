/*
 * Shows the stops of a bus route as a RecyclerView list. setLines wraps each LineDirection in a
 * RouteItem and works out per-stop flags for favourites, the highlighted stop, and whether every
 * stop ID is non-numeric. onBindViewHolder turns those flags into the route indicator, star,
 * highlight and alert icon. refreshFavourites, highlightStops and updateDirections later change
 * flags on the same items and redraw the whole list. Clicks go to the RouteClickListener given at
 * construction.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.calrera.AppUtils;
import org.calrera.LineDirection;
import org.calrera.StopListManager;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.RouteView;

public class BusRouteAdapter extends RecyclerView.Adapter<BusRouteAdapter.RouteViewHolder> {

    /**
     * Holds the rows in display order, one RouteItem per LineDirection passed to setLines,
     * reordered by stop index only when sorting is enabled.
     */
    private ArrayList<RouteItem> lines = new ArrayList<>();
    private Context context = null;
    private LayoutInflater inflater = null;
    private RouteClickListener listener = null;

    public static class RouteViewHolder extends RecyclerView.ViewHolder {
        TextView markerView;
        ImageView alertView;
        TextView lineView;
        TextView stopIdView;
        TextView addressView;
        TextView busesView;
        ImageView busImageView;
        ImageView busOrPosView;
        RouteView routeIndicator;
        ImageButton moreButton;
        View container;

        public RouteViewHolder(View itemView) {
            super(itemView);
            container =  itemView.findViewById(R.id.container);
            lineView = (TextView) itemView.findViewById(R.id.BusLine);
            stopIdView = (TextView) itemView.findViewById(R.id.StopId);
            addressView = (TextView) itemView.findViewById(R.id.Address);
            busesView = (TextView) itemView.findViewById(R.id.Buses);
            busImageView = (ImageView) itemView.findViewById(R.id.bus_image);
            busOrPosView = (ImageView) itemView.findViewById(R.id.bus_or_pos);
            markerView = (TextView) itemView.findViewById(R.id.StopMarker);
            routeIndicator = (RouteView) itemView.findViewById(R.id.route_indicator);
            moreButton = (ImageButton) itemView.findViewById(R.id.More);
            alertView = (ImageView) itemView.findViewById(R.id.alert_info);
        }
    }

    /**
     * Keeps per-row state beside the LineDirection so that binding needs no favourite lookups; the
     * flags start false and are set by setLines, refreshFavourites and highlightStops.
     */
    private static class RouteItem {
        LineDirection line;
        boolean inFavourites = false;
        boolean matchesQuery = false;
        boolean inStopSet = false;
    }

    /**
     * The stop type picks the layout: "underground" in any letter case selects the simple row
     * layout, whose rows skip the stop ID, address and locality.
     */
    public BusRouteAdapter(Context ctx, String stopType, RouteClickListener clk) {
        // Field initializers run before this body, so these assignments are the values the adapter
        // starts with.
        sortEnabled = false;
        context = ctx;
        inflater = LayoutInflater.from(context);
        listener = clk;
        simpleLayout = stopType.compareToIgnoreCase("underground") == 0;
        busIcon = context.getResources().getDrawable(R.drawable.nearby_mini_bus);
        // An ImageSpan draws its drawable inside the drawable's bounds, so the bounds are set
        // here, once, to the intrinsic size before any row uses the icon.
        busIcon.setBounds(0, 0, busIcon.getIntrinsicWidth(), busIcon.getIntrinsicHeight());
        bulletText = context.getString(R.string.bullet);
    }

    /**
     * Orders items by ascending stop index; setLines uses it only while sortEnabled is true.
     */
    private Comparator comparator = (Comparator<RouteItem>) (lhs, rhs) -> lhs.line.getStopIndex() - rhs.line.getStopIndex();
    private boolean sortEnabled = false;

    private boolean simpleLayout = false;
    private Drawable busIcon = null;
    private String bulletText = null;

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {

        RouteItem item = lines.get(position);
        LineDirection line = item.line;

        // set the route indicator's position (first, last or middle stop)
        if (position == 0) {
            // The first row always gets the top cap, even in a one-row list where it is also the
            // last row.
            holder.routeIndicator.setPosition(RouteView.RoutePosition.TOP);
        }
        else if (position == getItemCount()-1) {
            holder.routeIndicator.setPosition(RouteView.RoutePosition.BOTTOM);
        }
        else {
            holder.routeIndicator.setPosition(RouteView.RoutePosition.CENTER);
        }

        if (holder.busOrPosView != null) {
            // The bus-or-position marker appears only on the selected direction, which
            // updateDirections can change after binding.
            holder.busOrPosView.setVisibility(line.isSelected() ? View.VISIBLE : View.GONE);
        }

        // Shows the stop letter, if available (e.g. "A" in a multi-stop scenario)
        // If not, show a bus icon
        if (holder.markerView != null) {
            if (line.getStopLetter() != null && line.getStopLetter().length()>0 ) {
                holder.markerView.setVisibility(View.VISIBLE);
                holder.markerView.setText(line.getStopLetter());
            }
            else {
                // The placeholder letter gives the span one character to cover; the ImageSpan over
                // index 0 to 1 draws the bus icon in its place.
                Spannable spNumero = new SpannableString("A");
                spNumero.setSpan(new ImageSpan(busIcon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.markerView.setText(spNumero, TextView.BufferType.SPANNABLE);
            }
        }

        // Bus line (e.g. "Bus 136")
        if (line.getDestinationName() != null) {
            holder.lineView.setText( AppUtils.toTitleCase(line.getDestinationName().toLowerCase()) );
        }

        // The "!" on a circle, for alerts
        if (holder.alertView != null) {
            holder.alertView.setVisibility(item.inStopSet ? View.VISIBLE : View.GONE);
            if (item.inStopSet) {
                holder.alertView.setTag(line);
                // The click reports the stop name, or the stop ID when the name is null or empty,
                // together with the destination name.
                holder.alertView.setOnClickListener(v -> {
                    String stopName = line.getStopName();
                    if (TextUtils.isEmpty(stopName)) {
                        stopName = line.getStopId();
                    }
                    listener.onAlertClick(stopName, line.getDestinationName());
                });
            }
        }

        // Simple-layout rows have no stop ID, address or locality fields to fill.
        if (!simpleLayout) {
            if (line.getStopId() != null) {
                holder.stopIdView.setText(AppUtils.padNumericCode(line.getStopId()));
            } else {
                holder.stopIdView.setText("");
            }

            if (line.getDirection() != null) {
                holder.addressView.setText(AppUtils.toTitleCase(line.getDirection()));
            } else {
                holder.addressView.setText("");
            }

            if (line.getLocality() != null && line.getLocality().length() > 0) {
                holder.busesView.setVisibility(View.VISIBLE);
                // Commas in the locality become the bullet string with a space on each side, and
                // then the whole text is upper-cased, so "Acton,Ealing" becomes "ACTON", bullet,
                // "EALING".
                holder.busesView.setText(line.getLocality().replace(",", " " + bulletText + " ").toUpperCase());
            } else {
                holder.busesView.setVisibility(View.GONE);
                holder.busesView.setText("");
            }

            // Address and stop ID are shown first, then hidden when hideEmptyFields is set and the
            // address is empty.
            holder.addressView.setVisibility(View.VISIBLE);
            // Visibility is reset to visible on every bind because a recycled holder may have been
            // hidden for an earlier row.
            holder.stopIdView.setVisibility(View.VISIBLE);
            // hideEmptyFields is true only when setLines found no all-digit stop ID; in that case
            // a row with an empty address drops its address, stop ID and locality lines.
            if (hideEmptyFields) {
                if (holder.addressView.getText().length() == 0) {
                    holder.addressView.setVisibility(View.GONE);
                    holder.stopIdView.setVisibility(View.GONE);
                    holder.busesView.setVisibility(View.GONE);
                }
            }
        }

        // draw the star icon on the list item, if the stop is in the favourites
        holder.lineView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.inFavourites ? R.drawable.ic_star_orange_list : 0, 0);
        // The padding is in pixels and separates the star from the destination text.
        holder.lineView.setCompoundDrawablePadding(5);

        // The tag carries the stop ID to the click handler, which reads it back from the view
        // rather than from the bound item.
        holder.moreButton.setTag(line.getStopId());

        // if this stop matches the highlighted stop ID, highlight the triangle display accordingly
        holder.routeIndicator.setTriangle(item.matchesQuery);

        if (holder.container != null) {
            // A zero color clears the highlight that a recycled row may still show; only the row
            // that matches the highlighted stop ID gets the theme color.
            holder.container.setBackgroundColor(item.matchesQuery ? AppUtils.resolveThemeColor(context, R.attr.bus_route_highlight) : 0);
        }

        holder.moreButton.setOnClickListener(v -> {
            String stopId = (String) v.getTag();
            try {
                // The displayed ID may be zero-padded, so leading zeros are stripped before the
                // listener gets it; any exception from the listener is reported instead of thrown.
                listener.onMoreClick(v,AppUtils.stripLeadingZeros(stopId));
            }
            catch (Exception e) {
                AppUtils.reportError(e);
            }
        });

        holder.itemView.setOnClickListener(v -> listener.onRouteClick(v));
    }

    /**
     * Checks each item again against the current favourites, so stars reflect stops added or
     * removed since setLines, then redraws all rows.
     */
    public void refreshFavourites() {
        StopListManager stopListMgr = ServiceLocator.getInstance().getStopListManager();
        for (RouteItem item : lines) {
            item.inFavourites = stopListMgr.findStop(item.line.getStopId()) != null;
        }
        notifyDataSetChanged();
    }

    private boolean hideEmptyFields = false;

    @Override
    public int getItemCount() {
        return lines != null ? lines.size() : 0;
    }

    @Override
    public long getItemId(int pos) {
        // The row position doubles as the item ID.
        return pos;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = simpleLayout ? inflater.inflate(R.layout.bus_route_list_item_simple, parent, false) :
                inflater.inflate(R.layout.bus_route_list_item, parent, false);
        return new RouteViewHolder(view);
    }

    /**
     * Rebuilds every item from the given list. highlightStopID is compared ignoring case, so
     * "490g" marks the stop with ID "490G"; a null value leaves no row highlighted.
     */
    public void setLines(ArrayList<LineDirection> list, String highlightStopID) {
        lines.clear();

        StopListManager stopListMgr = ServiceLocator.getInstance().getStopListManager();
        int numNonNumericStopIds = 0;
        for(int i = 0; i < list.size(); i++) {
            RouteItem item = new RouteItem();
            item.line = list.get(i);
            // An exception while reading one stop's flags is reported, and that item is still
            // added with whatever flags were set before the exception.
            try {
                String stopId = list.get(i).getStopId();
                if (!TextUtils.isDigitsOnly(stopId)) {
                    numNonNumericStopIds++;
                }
                if (highlightStopID != null) {
                    item.matchesQuery = stopId.compareToIgnoreCase(highlightStopID) == 0;
                }
                item.inFavourites = stopListMgr.findStop(stopId) != null;
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
            lines.add(item);
        }
        // True when no stop ID is all digits; an empty list also gives true, since 0 >= 0. With
        // three stops of which two are non-numeric, 2 >= 3 is false and empty fields stay visible.
        hideEmptyFields = (numNonNumericStopIds >= list.size());
        if (sortEnabled) {
            Collections.sort(lines, comparator);
        }
        notifyDataSetChanged();
    }

    /**
     * Flags each item whose stop name or stop ID is in the set. Flags are only set here, never
     * cleared, so a stop stays flagged after it leaves the set until setLines rebuilds the items.
     */
    public void highlightStops(Set<String> stopsSet) {
        for(int i = 0; i < lines.size(); i++) {
            RouteItem item = lines.get(i);
            String stopId = item.line.getStopId();
            if (stopsSet.contains( item.line.getStopName())) {
                item.inStopSet = true;
            }
            else if (stopsSet.contains( stopId )) {
                item.inStopSet = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the selected state by index, so list must be in the same order as the items and at
     * least as long.
     */
    public void updateDirections(ArrayList<LineDirection> list) {
        for(int i = 0; i < lines.size(); i++) {
            lines.get(i).line.setSelected(list.get(i).isSelected());
        }
        notifyDataSetChanged();
    }

    public interface RouteClickListener {
        void onMoreClick(View view, String stopId);
        void onRouteClick(View view);
        void onAlertClick(String stopName, String lineName);
    }

    /**
     * Returns the first line whose stop ID matches ignoring case, or null when none does.
     */
    public LineDirection findLine(String stope_id) {
        int i;
        for (i = 0; i < lines.size(); i++)
            if (lines.get(i).line.getStopId().compareToIgnoreCase(stope_id) == 0)
                return lines.get(i).line;
        return null;
    }
}
