/*
 * Lists place autocomplete suggestions in a RecyclerView, each as a primary and a secondary text
 * line. setItems copies a new list into the adapter's own list and refreshes, and clear empties
 * it. Rows flagged as attribution show the powered-by-Google drawable and take no clicks; every
 * other row forwards clicks to the listener given at construction. PlaceAutocomplete is the
 * suggestion model, which is written to and read back from a Parcel in a fixed field order.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class PlacesAutoCompleteAdapter extends RecyclerView.Adapter<PlacesAutoCompleteAdapter.AddressViewHolder> {
    /**
     * Owned by the adapter; setItems copies into it, so later changes to the caller's list do not
     * show here.
     */
    private ArrayList<PlaceAutocomplete> items = new ArrayList<>();
    private Context context = null;
    private AddressClickListener clickListener = null;
    private Drawable poweredByGoogleIcon = null;

    public PlacesAutoCompleteAdapter(Context context, AddressClickListener clickListener) {
        this.context = context;
        // Resolved once from the theme and reused for every attribution row.
        poweredByGoogleIcon = AppUtils.resolveThemeDrawable(context, R.attr.powered_by_google);
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(PlacesAutoCompleteAdapter.AddressViewHolder holder, int position) {
        holder.primaryLine.setText(items.get(position).primaryText);
        holder.secondaryLine.setText(items.get(position).secondaryText);
        if (items.get(position).attribution) {
            holder.primaryLine.setCompoundDrawablesWithIntrinsicBounds(poweredByGoogleIcon, null, null, null);
            // Rows are recycled, so the listener must be cleared here or an attribution row would
            // keep one from an earlier binding.
            holder.itemView.setOnClickListener( null );
        } else {
            // Clears the icon a recycled row may still carry from an attribution binding.
            holder.primaryLine.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
            // The listener gets the clicked row view, not a position or item; callers must map it
            // back themselves.
            holder.itemView.setOnClickListener( view -> clickListener.onClick(view) );
        }

    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PlacesAutoCompleteAdapter.AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.search_address_item, parent, false);
        return new AddressViewHolder(view);
    }

    public PlaceAutocomplete getItem(int index) {
        // Returns null when the list is empty or index is at or past its size.
        return items.size() > 0 && index < items.size() ? items.get(index) : null;
    }

    public void setItems(ArrayList<PlaceAutocomplete> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public static class PlaceAutocomplete implements Parcelable {

        public String placeId;
        public CharSequence primaryText;
        public CharSequence secondaryText;
        public LatLng latLng;
        /**
         * False unless a caller sets it; true marks the row that shows attribution instead of a
         * selectable place.
         */
        public boolean attribution = false;

        public PlaceAutocomplete(String placeId, CharSequence primaryText, CharSequence secondaryText) {
            this.placeId = placeId;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is placeId, primary text, secondary text, attribution byte, then latLng;
            // the Parcel constructor must read in exactly this order.
            dest.writeString(this.placeId);
            // TextUtils.writeToParcel keeps text spans, which CHAR_SEQUENCE_CREATOR restores on
            // read.
            TextUtils.writeToParcel(this.primaryText, dest, flags);
            TextUtils.writeToParcel(this.secondaryText, dest, flags);
            dest.writeByte(this.attribution ? (byte) 1 : (byte) 0);
            // writeParcelable also handles a null latLng, which readParcelable reads back as null.
            dest.writeParcelable(this.latLng, flags);
        }

        protected PlaceAutocomplete(Parcel in) {
            this.placeId = in.readString();
            this.primaryText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.secondaryText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.attribution = in.readByte() != 0;
            this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        }

        /**
         * Parcelable requires this static CREATOR; it is built from PlaceAutocompleteCreator.
         */
        public static final Parcelable.Creator<PlaceAutocomplete> CREATOR = new PlaceAutocompleteCreator();
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView primaryLine;
        private TextView secondaryLine;

        public AddressViewHolder(View itemView) {
            super(itemView);

            primaryLine = itemView.findViewById(R.id.address_line_1);
            secondaryLine = itemView.findViewById(R.id.address_line_2);
        }
    }

    public interface AddressClickListener {
        void onClick(View v);
    }
}
