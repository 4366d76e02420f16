/*
 * Bus-stop flavour of LineDirectionAdapter: it selects the BUS_STOP ids and binds each kept
 * direction to one list row. A row shows the stop letter or a bus icon, destination name, padded
 * stop id, title-cased direction, the stop index as metres, the locality with bullet separators,
 * and a star when the stop is a favourite. Clicks on the row's more button and on the row itself
 * go to the StopActionListener obtained from the base class. After the base class rebuilds the
 * rows, applyLineDirections also calls notifyDataSetChanged so the list redraws.
 */
package org.calrera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;

public class NearbyBusStopsAdapter extends LineDirectionAdapter<NearbyBusStopsAdapter.BusStopViewHolder>
{
    private String bullet;
    private Drawable busIcon;

    NearbyBusStopsAdapter(Context context, StopActionListener listener)
    {
        super(context, listener);

        // The icon and bullet text are loaded once here and reused for every row.
        busIcon = context.getResources().getDrawable(R.drawable.nearby_mini_bus);
        // ImageSpan draws the drawable using its bounds, so they are set to the intrinsic size;
        // with no bounds set the icon would have no size.
        busIcon.setBounds(0, 0, busIcon.getIntrinsicWidth(), busIcon.getIntrinsicHeight());
        bullet = context.getString(R.string.bullet);
    }

    @Override
    public void onBindViewHolder(BusStopViewHolder holder, int position)
    {
        LineDirection lineDirection = this.lineDirections.get(position);

        if (holder.stopMarkerView != null)
        {
            // With no stop letter, a one-character "A" is shown and its single character [0,1) is
            // replaced by the bus icon through an ImageSpan.
            if (lineDirection.getStopLetter() == null || lineDirection.getStopLetter().length() <= 0)
            {
                Spannable busIconText = new SpannableString("A");
                busIconText.setSpan(new ImageSpan(busIcon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.stopMarkerView.setText(busIconText, TextView.BufferType.SPANNABLE);
            }
            else
            {
                holder.stopMarkerView.setVisibility(View.VISIBLE);
                holder.stopMarkerView.setText(lineDirection.getStopLetter());
            }
        }

        if (lineDirection.getDestinationName() != null)
        {
            holder.busLineView.setText(lineDirection.getDestinationName());
        }

        if (lineDirection.getStopId() != null)
        {
            // The stop id is shown padded; the click handler strips the leading zeros again before
            // passing it on.
            holder.stopIdView.setText(AppUtils.padNumericCode(lineDirection.getStopId()));
        }
        else
        {
            holder.stopIdView.setText("");
        }

        if (lineDirection.getDirection() != null)
        {
            holder.addressView.setText(AppUtils.toTitleCase(lineDirection.getDirection().toLowerCase()));
        }
        else
        {
            holder.addressView.setText("");
        }

        // The stop index is displayed as a distance, with -1 meaning none; for example 120 shows
        // "120 m".
        if (lineDirection.getStopIndex() != -1)
        {
            holder.distanceView.setText(Integer.toString(lineDirection.getStopIndex()) + " m");
        }
        else
        {
            holder.distanceView.setText("");
        }

        if (lineDirection.getLocality() != null && lineDirection.getLocality().length() > 0)
        {
            // Each comma becomes a spaced bullet and the whole text is upper-cased; for example
            // "oak road,high st" becomes "OAK ROAD <bullet> HIGH ST" with the bullet from
            // resources.
            holder.busesView.setText(lineDirection.getLocality().replace(",", " " + this.bullet + " ").toUpperCase());
        }
        else
        {
            holder.busesView.setText("");
        }

        // The flag comes from the same position as the direction. Passing 0 when the stop is not a
        // favourite clears a star left on a recycled row.
        holder.busLineView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
            (this.favouriteFlags.get(position) ? R.drawable.ic_star_orange_list : 0), 0);

        holder.busLineView.setCompoundDrawablePadding(8);

        // The stop id is kept as the view's tag, so the click handler reads it from the clicked
        // view; exceptions from the listener are reported, not thrown.
        holder.moreButton.setTag(lineDirection.getStopId());
        holder.moreButton.setOnClickListener(v -> {
            String stopCode = (String) v.getTag();
            try
            {
                getListener().onStopClick(AppUtils.stripLeadingZeros(stopCode));
            }
            catch (Exception e)
            {
                AppUtils.reportError(e);
            }
        });

        // listener is loaded through adapter
        holder.itemView.setOnClickListener((View v) -> getListener().onViewClick(v));

    }

    @Override
    protected void applyLineDirections(AbstractStopInfoRetriever.NearbySearchResult result)
    {
        // The base class rebuilds rows and flags first, so the redraw sees the new data.
        super.applyLineDirections(result);

        notifyDataSetChanged();
    }

    @Override
    protected AbstractStopInfoRetriever.StopType getStopType()
    {
        return AbstractStopInfoRetriever.StopType.BUS_STOP;
    }


    @Override
    public BusStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = this.inflater.inflate(R.layout.nearby_bus_stops_list_item, parent, false);
        return new BusStopViewHolder(view);
    }

    /**
     * Caches the row's views; stopMarkerView may be missing from the layout, which is why binding
     * checks it for null.
     */
    public static class BusStopViewHolder extends RecyclerView.ViewHolder
    {
        TextView busLineView;
        TextView stopIdView;
        TextView addressView;
        TextView distanceView;
        TextView busesView;
        TextView stopMarkerView;
        ImageButton moreButton;


        public BusStopViewHolder(View view)
        {
            super(view);

            this.busLineView = view.findViewById(R.id.BusLine);
            this.stopIdView = view.findViewById(R.id.StopId);
            this.addressView = view.findViewById(R.id.Address);
            this.distanceView = view.findViewById(R.id.Distance);
            this.busesView = view.findViewById(R.id.Buses);
            this.stopMarkerView = view.findViewById(R.id.StopMarker);
            this.moreButton = view.findViewById(R.id.More);

        }

    }

}
