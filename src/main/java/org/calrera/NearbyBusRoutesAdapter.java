/*
 * Shows bus routes near a place, one row per route with its id and up to two destinations. Results
 * arrive through applyRoutes, which lets the superclass handle them and then has the RecyclerView
 * redraw every row. getItemCount and onBindViewHolder both read the inherited routes list.
 * onCreateViewHolder inflates a row, and RouteViewHolder looks up its four views once, so binding
 * only sets text, a tag and click listeners.
 */
package org.calrera;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;

public class NearbyBusRoutesAdapter extends LineDirectionAdapter<NearbyBusRoutesAdapter.RouteViewHolder> {

    public NearbyBusRoutesAdapter(Context context, StopActionListener listener) {
        super(context, listener);
    }

    @Override
    public int getItemCount() {
        // Copying the field into a local makes the null check and size() use the same list; with
        // no routes yet, the list shows no rows.
        ArrayList<AbstractStopInfoRetriever.RouteInfo> routes = this.routes;
        if (routes != null) {
            return routes.size();
        } else {
            return 0;
        }
    }

    @Override
    protected void applyRoutes(AbstractStopInfoRetriever.NearbySearchResult nearbySearchResult) {
        super.applyRoutes(nearbySearchResult);
        // Without this full refresh, the list would keep showing rows from the previous result.
        notifyDataSetChanged();
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.nearby_bus_routes_list_item, parent, false);
        return new RouteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RouteViewHolder holder, final int position) {

        AbstractStopInfoRetriever.RouteInfo routeById = routes.get(position);

        holder.routeName.setText(routeById.routeId);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The first stopIds entry fills the first line; with no entries, the line is set blank so
        // a recycled row keeps no old text.
        if (routeById.stopIds.size() > 0) {
            String towards = context.getString(R.string.towards);
            builder.append(towards).append(" ").append(routeById.stopIds.get(0));
            // Only the label is coloured: with a six-character label, the span covers 0 to 6 and
            // the appended entry keeps the default colour.
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_text_black)),
                    0, towards.length(), 0);
            holder.terminusOne.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            holder.terminusOne.setText("");
        }

        if (routeById.stopIds.size() > 1) {
            // The builder is reused, so both its text and the earlier span must be removed, or the
            // second line would begin with the first line's content.
            builder.clear();
            builder.clearSpans();
            String towards = context.getString(R.string.or);
            builder.append(towards).append(" ").append(routeById.stopIds.get(1));
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_text_black)),
                    0, towards.length(), 0);
            holder.terminusTwo.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            holder.terminusTwo.setText("");
        }

        // The route id rides on the button's tag, so a click handler can read from the view which
        // route was tapped.
        holder.moreButton.setTag(routeById.routeId);
        holder.moreButton.setOnClickListener(new TagClickListener(this));
        holder.itemView.setOnClickListener(new ViewClickListener(this));
    }

    public static class RouteViewHolder extends RecyclerView.ViewHolder {
        TextView routeName;
        TextView terminusOne;
        TextView terminusTwo;
        ImageButton moreButton;

        public RouteViewHolder(View view) {
            super(view);
            routeName = (TextView) view.findViewById(R.id.route);
            terminusOne = (TextView) view.findViewById(R.id.terminus_1);
            terminusTwo = (TextView) view.findViewById(R.id.terminus_2);
            moreButton = (ImageButton) view.findViewById(R.id.more);
        }
    }

    @Override
    protected AbstractStopInfoRetriever.StopType getStopType() {
        return AbstractStopInfoRetriever.StopType.ROUTE;
    }
}
