/*
 * Feeds a RecyclerView with the steps of one planned journey. setJourneys flattens the legs into
 * alternating stop rows (summary DetailsItems) and leg rows, and adds a closing stop row for the
 * final arrival. bindJourneyItem draws each stop row as a timeline node. It draws each leg row as
 * a mode icon, line badges built in the shared journeyText builder, and a stops/duration or
 * distance label. Tapping a leg's time label inserts or removes a BulletItem of stop names right
 * after it, tapping a walking leg's destination hands its path points to the LatLngListener, and
 * the warning chip opens a dialog of the disruptions kept in its tag.
 */
package org.calrera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class JourneyDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LatLngListener listener;

    interface LatLngListener{
        void onPointsSelected(ArrayList<LatLng> points);
    }

    /**
     * Caches the inflater, the plural and singular strings, and both unfold icons tinted with the
     * theme's secondary text color, so binding does no resource lookups for them.
     */
    public JourneyDetailsAdapter(Context ctx, LatLngListener listener){
        this.listener = listener;
        context = ctx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        waitingMinuteText = context.getString(R.string.waiting_minute);
        waitingMinutesText = context.getString(R.string.waiting_minutes);
        stopsText = context.getString(R.string.stops);
        stopText = context.getString(R.string.stop);
        unfoldMoreIcon = ctx.getResources().getDrawable(R.drawable.ic_unfold_more_black_24dp);
        unfoldLessIcon = ctx.getResources().getDrawable(R.drawable.ic_unfold_less_black_24dp);

        DrawableCompat.setTint(unfoldMoreIcon, AppUtils.resolveThemeColor(context, R.attr.secondary_text_black));
        DrawableCompat.setTint(unfoldLessIcon, AppUtils.resolveThemeColor(context, R.attr.secondary_text_black));
        setHasStableIds(false);
    };

    /**
     * Common base of the two row kinds; isSubItem alone decides the view type (1 for DetailsItem,
     * 2 for BulletItem).
     */
    class AdapterItem {
        // true for the list of stops shown under an expanded item
        boolean isSubItem = false;

        AdapterItem(boolean isSubItem){
            this.isSubItem = isSubItem;
        }
    };

    /**
     * One row for a leg: isSummary marks a stop row that shows only departure stop and time, and
     * isExpanded records whether a BulletItem of this leg's stops sits directly after it in items.
     */
    public class DetailsItem extends AdapterItem {
        TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails journeyDetails;
        boolean isSummary = false, isExpanded = false;
        public DetailsItem(TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails journeyDetails, boolean isSummary, boolean isExpanded){
            super(false);
            this.journeyDetails = journeyDetails;
            this.isSummary = isSummary;
            this.isExpanded = isExpanded;
        }
    };

    /**
     * Row of stop names inserted under an expanded leg row; it holds the leg's own stopNames list
     * rather than a separate list.
     */
    public class BulletItem extends AdapterItem {
        ArrayList<String> bullets;

        BulletItem(ArrayList<String> bullets){
            super(true);
            this.bullets = bullets;
        }
    };

    /**
     * Listeners are attached once per holder and look up the item by getAdapterPosition at click
     * time, because a recycled holder is rebound to other positions.
     */
    private class JourneyViewHolder extends RecyclerView.ViewHolder {

        public TextView startText, destinationText, timeText, startTimeText, simpleTimeText;
        public ImageView motIcon, arrowIcon;
        public View trunkView, dividerView, nodeView, verticalLine, circleView, routeIndicator;
        public Chip warningChip;
        public View destinationContainer;

        public JourneyViewHolder(View view) {
            super(view);
            startText = view.findViewById(R.id.journey_start);
            destinationText = view.findViewById(R.id.journey_destination);
            startTimeText = view.findViewById(R.id.journey_time_start);
            motIcon = view.findViewById(R.id.journey_mot);
            timeText = view.findViewById(R.id.journey_time);
            simpleTimeText = view.findViewById(R.id.journey_time_simple);
            nodeView = view.findViewById(R.id.node);
            trunkView = view.findViewById(R.id.trunk);
            dividerView = view.findViewById(R.id.journey_divider);
            warningChip = view.findViewById(R.id.journey_warning);
            verticalLine = view.findViewById(R.id.vline);
            circleView = view.findViewById(R.id.lcircle);
            routeIndicator = view.findViewById(R.id.route_indicator);
            destinationContainer = view.findViewById(R.id.journey_destination_container);
            arrowIcon = view.findViewById(R.id.destination_arrow);

            timeText.setOnClickListener(view1 -> {
                int pos = getAdapterPosition();
                // A click can arrive while the holder is detached or mid-animation, when
                // getAdapterPosition returns NO_POSITION (-1); such clicks are ignored.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Bullet rows and stop rows ignore the tap; only leg rows with at least one stop
                // name can expand.
                if (items.get(pos).isSubItem){
                    // do nothing
                }else {
                    DetailsItem item = (DetailsItem) items.get(pos);
                    if (item.isSummary) {
                        // do nothing
                    } else {
                        if (item.journeyDetails.stopNames.size() > 0) {
                            if (!item.isExpanded) {
                                item.isExpanded = true;
                                // The stop list goes directly after the leg, so collapsing can
                                // find it at pos + 1.
                                items.add(pos + 1, new BulletItem(item.journeyDetails.stopNames));
                                notifyItemInserted(pos + 1);
                                dividerView.setVisibility(View.GONE);
                            } else {
                                item.isExpanded = false;
                                // Removing pos + 1 relies on the invariant that an expanded leg is
                                // always followed by its BulletItem: expansion is the only place
                                // BulletItems are added and setJourneys rebuilds the list with
                                // every leg collapsed.
                                items.remove(pos + 1);
                                notifyItemRemoved(pos + 1);
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            ((TextView) view1).setCompoundDrawablesWithIntrinsicBounds(item.isExpanded ? unfoldLessIcon : unfoldMoreIcon, null, null, null);
                        }
                    }
                }
            });
            warningChip.setOnClickListener(view1 -> {
                // The tag is the disruption list set in bindJourneyItem, or null for rows without
                // disruptions, in which case the tap does nothing.
                ArrayList<TflDataRetriever.InfoTexts.InfoText> texts = (ArrayList<TflDataRetriever.InfoTexts.InfoText>) view1.getTag();
                if (texts!=null)
                    showInfos(texts);
            });
            warningChip.setOnCloseIconClickListener(view1 -> {
                ArrayList<TflDataRetriever.InfoTexts.InfoText> texts = (ArrayList<TflDataRetriever.InfoTexts.InfoText>) view1.getTag();
                if (texts!=null)
                    showInfos(texts);
            });
            // Only walking legs react, since bindJourneyItem marks this container clickable only
            // for FOOT_PATH and turns it off for every other leg row.
            destinationContainer.setOnClickListener(view1 -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (items.get(pos).isSubItem){
                    // do nothing
                }else {
                    DetailsItem item = (DetailsItem) items.get(pos);
                    listener.onPointsSelected(item.journeyDetails.pathPoints);
                }
            });
        }

    }

    private class BulletViewHolder extends RecyclerView.ViewHolder {

        public TextView infoText;

        public BulletViewHolder(View view) {
            super(view);
            infoText = view.findViewById(R.id.info);
        }

    }

    /**
     * Flat row list in display order, null until setJourneys runs; getItemCount reports 0 for null
     * so nothing is bound before then.
     */
    private ArrayList<AdapterItem> items = null;

    @Override
    public int getItemCount() {
        return items != null ?  items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any BulletItem gets type 2 and every DetailsItem type 1; onCreateViewHolder and
        // onBindViewHolder route all non-1 types to the bullet layout.
        if (items.get(position).isSubItem){
            return 2;
        }else{
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)){
            case 1:{
                bindJourneyItem(holder, position);
                break;
            }
            default:{
                bindBulletItem(holder, position);
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType){
            case 1:{
                View view;
                view = inflater.inflate(R.layout.journey_details_item, parent, false);
                holder = new JourneyViewHolder(view);
                break;
            }
            default: {
                View view;
                view = inflater.inflate(R.layout.journey_details_sub_item, parent, false);
                holder = new BulletViewHolder(view);
                break;
            }
        }
        return holder;
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    }

    /**
     * Because holders are recycled, every view property set in one branch here must also be set in
     * the other branches, or the previous row's state shows through.
     */
    private void bindJourneyItem(RecyclerView.ViewHolder viewHolder, int pos){
        JourneyViewHolder holder = (JourneyViewHolder)viewHolder;
        TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails journeyDetails = ((DetailsItem) items.get(pos)).journeyDetails;
        // The divider is hidden under an expanded leg so the bullet row appears attached to it.
        holder.dividerView.setVisibility(((DetailsItem) items.get(pos)).isExpanded ? View.GONE : View.VISIBLE);
        boolean hasInfos = false;
        if (((DetailsItem) items.get(pos)).isSummary) {
            String text = journeyDetails.departureStop;
            // A platform is added after the stop name in parentheses, for example "Victoria (" +
            // stop string + " 4)".
            if (!TextUtils.isEmpty(journeyDetails.departurePlatform)){
                text+=" (";
                text+=context.getString(R.string.stop) + " " + journeyDetails.departurePlatform;
                text+=")";
            }
            holder.startText.setText(text);
            holder.nodeView.setVisibility(View.VISIBLE);
            holder.trunkView.setVisibility(View.GONE);
            // The last row is the final arrival: a 12dp node and a 30dp bottom margin on the
            // vertical line.
            if (pos == items.size()-1){
                holder.dividerView.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = holder.circleView.getLayoutParams();
                params.height = AppUtils.dpToPx(context, 12f);
                params.width = params.height;
                holder.circleView.setLayoutParams(params);
                ViewGroup.MarginLayoutParams params2 = ((ViewGroup.MarginLayoutParams)holder.verticalLine.getLayoutParams());
                params2.setMargins(0,0,0, AppUtils.dpToPx(context, 30f));

            }
            // The first row is the journey start: a 12dp node and a 30dp top margin on the line
            // instead.
            if (pos == 0){
                ViewGroup.LayoutParams params = holder.circleView.getLayoutParams();
                params.height = AppUtils.dpToPx(context, 12f);
                params.width = params.height;
                holder.circleView.setLayoutParams(params);
                ViewGroup.MarginLayoutParams params2 = ((ViewGroup.MarginLayoutParams)holder.verticalLine.getLayoutParams());
                params2.setMargins(0,AppUtils.dpToPx(context, 30f),0, 0);
            }
            // Interchange rows between the ends get a smaller 8dp node, a faint grey background
            // and no line margins, which also undoes margins left by an end row. With one leg,
            // items holds three rows and only position 1, the leg, is neither end, so no stop row
            // reaches this branch.
            if (pos != 0 && pos != items.size()-1) {
                holder.nodeView.setBackgroundColor(Color.argb(11, 0, 0, 0));
                ViewGroup.LayoutParams params = holder.circleView.getLayoutParams();
                params.height = AppUtils.dpToPx(context, 8f);
                params.width = params.height;
                holder.circleView.setLayoutParams(params);
                ViewGroup.MarginLayoutParams params2 = ((ViewGroup.MarginLayoutParams)holder.verticalLine.getLayoutParams());
                params2.setMargins(0,0,0, 0);
            }else{
                holder.nodeView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }
            holder.startTimeText.setText(journeyDetails.departureTime);
        } else {
            holder.nodeView.setVisibility(View.GONE);
            holder.trunkView.setVisibility(View.VISIBLE);
            ArrayList<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails> means = journeyDetails.means;
            // journeyText is a single builder shared by all binds, so it is emptied of text and
            // spans before this row's text is built.
            journeyText.clear();
            journeyText.clearSpans();
            // The click listener made the container clickable, so it is turned off here and
            // re-enabled only in the FOOT_PATH branch.
            holder.destinationContainer.setClickable(false);
            holder.arrowIcon.setVisibility(View.GONE);
            // Only the first means decides the layout and icon; a leg with an empty means list
            // takes the default branch, as an unknown mode.
            TflDataRetriever.TransportMode mode = means.isEmpty() ? TflDataRetriever.TransportMode.UNKNOWN : means.get(0).mode;
            switch (mode){
                case UNDERGROUND: {
                    journeyText.append(context.getString(R.string.take_simple)).append(" ");
                    // The first line reads "take <badge> towards <directions>", and each further
                    // means is appended after a bold "or" on the same line.
                    int MAX = means.size();
                    if (MAX > 0){
                        journeyText.append(makeLineSpan(context, journeyDetails.means.get(0).tubeLine)).append(" ")
                                .append(context.getString(R.string.towards)).append(" ")
                                .append(DirectionFormatter.joinWithOr(context, means.get(0).directions));
                    }
                    for (int i=1;i<MAX;i++) {
                        journeyText.append(" ")
                                .append(makeBoldSpan(context, context.getString(R.string.or)))
                                .append(" ");
                        journeyText.append(makeLineSpan(context, journeyDetails.means.get(i).tubeLine))
                                .append(" ")
                                .append(context.getString(R.string.towards) + " " + DirectionFormatter.joinWithOr(context, means.get(i).directions));
                    }
                    holder.timeText.setText(buildStopsText(journeyDetails.stopNames.size(), journeyDetails.duration));
                    break;}
                case NATIONAL_RAIL: {
                    journeyText.append(context.getString(R.string.take_simple)).append(" ");
                    // Every means gets a black badge of its line name followed by its directions.
                    for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails m : means) {
                        journeyText.append(makeChipSpan(context, m.lineName))
                                .append(" ")
                                .append(context.getString(R.string.towards))
                                .append(" ").append(DirectionFormatter.joinWithOr(context, m.directions));
                    }
                    holder.timeText.setText(buildStopsText(journeyDetails.stopNames.size(), journeyDetails.duration));
                    break;}
                case OVERGROUND: {
                    journeyText.append(context.getString(R.string.take_simple)).append(" ");
                    for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails m : means) {
                        // Overground and DLR legs use a fixed line badge per means instead of the
                        // means' own line name.
                        journeyText.append(makeLineSpan(context, TflDataRetriever.TubeLine.OVERGROUND))
                                .append(" ")
                                .append(context.getString(R.string.towards))
                                .append(" ").append(DirectionFormatter.joinWithOr(context, m.directions));
                    }
                    holder.timeText.setText(buildStopsText(journeyDetails.stopNames.size(), journeyDetails.duration));
                    break;
                }
                case RIVER_SERVICE:
                case TRAM:
                case TFL_RAIL:
                case COACH:
                case EMIRATES_AIRLINE: {
                    journeyText.append(context.getString(R.string.take_simple)).append(" ");
                    // means.get(0) cannot fail here, because an empty means list was mapped to
                    // UNKNOWN and goes to the default branch instead.
                    journeyText.append(means.get(0).lineName)
                            .append(" ")
                            .append(context.getString(R.string.towards))
                            .append(" ").append(DirectionFormatter.joinWithOr(context, means.get(0).directions));

                    holder.timeText.setText(buildStopsText(journeyDetails.stopNames.size(), journeyDetails.duration));
                    break;}
                case DOCKLANDS_RAILWAY: {
                    journeyText.append(context.getString(R.string.take_simple)).append(" ");
                    for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails m : means) {
                        journeyText.append(makeLineSpan(context, TflDataRetriever.TubeLine.DLR))
                                .append(" ")
                                .append(context.getString(R.string.towards))
                                .append(" ").append(DirectionFormatter.joinWithOr(context, m.directions));
                    }

                    holder.timeText.setText(buildStopsText(journeyDetails.stopNames.size(), journeyDetails.duration));
                    break;}
                // A walking leg shows "walk to <stop>" and a distance label in simpleTimeText. Its
                // destination becomes tappable with an arrow, and timeText is emptied so the check
                // below shows simpleTimeText instead.
                case FOOT_PATH:{
                    journeyText.append(context.getString(R.string.walk_to)).append(" ")
                            .append(journeyDetails.arrivalStop);
                    holder.simpleTimeText.setText(buildDistanceText(journeyDetails.distance, journeyDetails.duration));
                    holder.destinationContainer.setClickable(true);
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                    holder.timeText.setText("");
                    break;}
                case REPLACEMENT_BUS:
                case REGIONAL_BUS:
                case BUS: {
                    int MAX = means.size();
                    if (MAX > 0){
                        // Bus numbers are shown as badges in the main key color; each further bus
                        // starts a new line after a bold "or the".
                        journeyText.append(makeColoredSpan(context, means.get(0).lineName)).append(" ")
                                .append(context.getString(R.string.towards)).append(" ")
                                .append(DirectionFormatter.joinWithOr(context, means.get(0).directions));
                    }
                    for (int i=1;i<MAX;i++) {
                        journeyText.append(" ")
                                .append(makeBoldSpan(context, context.getString(R.string.or_the)));
                        journeyText.append("\n")
                                .append(makeColoredSpan(context, means.get(i).lineName))
                                .append(" ")
                                .append(context.getString(R.string.towards))
                                .append(" ").append(DirectionFormatter.joinWithOr(context, means.get(i).directions));
                    }
                    holder.timeText.setText(buildStopsText(journeyDetails.stopNames.size(), journeyDetails.duration));
                    break;}

                // Unknown modes show just the arrival stop and no time label; bindModeIcon then
                // finds no icon for them.
                default: {
                    holder.timeText.setText("");
                    journeyText.append( journeyDetails.arrivalStop);
                }
            }
            // A non-empty timeText means a stops/duration label was built, so it replaces
            // simpleTimeText.
            if (holder.timeText.getText().length() > 0){
                holder.timeText.setVisibility(View.VISIBLE);
                holder.simpleTimeText.setVisibility(View.GONE);

                // The unfold icon only appears when there are stops to expand, the same condition
                // the tap handler checks before toggling.
                if (journeyDetails.stopNames.size() > 0){
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(((DetailsItem) items.get(pos)).isExpanded ? unfoldLessIcon : unfoldMoreIcon, null, null, null);
                }else{
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }else{
                holder.timeText.setVisibility(View.GONE);
                holder.simpleTimeText.setVisibility(View.VISIBLE);
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            holder.destinationText.setText(journeyText, TextView.BufferType.SPANNABLE);
            bindModeIcon(context, holder.motIcon, mode);
        }
        // Disruptions are shown only on leg rows. The tag is cleared otherwise so a recycled chip
        // never opens an earlier row's texts.
        hasInfos = !((DetailsItem) items.get(pos)).isSummary && journeyDetails.disruptions.getTexts().size() > 0;
        holder.warningChip.setVisibility(hasInfos ? View.VISIBLE : View.GONE);
        if (hasInfos) {
            holder.warningChip.setTag(journeyDetails.disruptions.getTexts());
        }else{
            holder.warningChip.setTag(null);
        }
    }
    private Drawable unfoldMoreIcon = null, unfoldLessIcon = null;
    /**
     * Each stop name goes on its own line after the bullet string and two spaces; every line, the
     * last included, ends with a newline.
     */
    private void bindBulletItem(RecyclerView.ViewHolder viewHolder, int pos){
        BulletViewHolder holder = (BulletViewHolder)viewHolder;
        BulletItem item = (BulletItem) items.get(pos);
        StringBuilder res = new StringBuilder();
        if (item!=null){
            for (String string : item.bullets){
                res.append(context.getString(R.string.bullet)).append("  ").append(string).append("\n");
            }
        }
        holder.infoText.setText(res);
    }

    public Object getItem(int pos){
        return items.get(pos);
    }

    /**
     * Two legs A and B give five rows: stop(A), leg(A), stop(B), leg(B), final stop, and any
     * earlier expansion state is dropped. An empty list gives no rows and no final stop.
     */
    public void setJourneys(ArrayList<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails> journeyItems){
        items = new ArrayList<>();
        for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails journeyItem : journeyItems){
            items.add(new DetailsItem(journeyItem, true, false));
            items.add(new DetailsItem(journeyItem, false, false));
        }
        if (journeyItems.size()>0) {
            // The closing stop row reuses the departure fields to show the last leg's arrival stop
            // and time, since stop rows display only departureStop and departureTime.
            TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails journeyDetails = new TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails();
            journeyDetails.departureStop = journeyItems.get(journeyItems.size() - 1).arrivalStop;
            journeyDetails.departureTime = journeyItems.get(journeyItems.size() - 1).arrivalTime;
            journeyDetails.arrivalTime = journeyItems.get(journeyItems.size() - 1).departureTime;
            items.add(new DetailsItem(journeyDetails, true, false));
        }
        notifyDataSetChanged();
    }

    /**
     * Resource-id icons are scaled to 85% and placed on the station background. Bus and walking
     * icons are used as they are on a transparent background.
     */
    private static void bindModeIcon(Context context, ImageView modeIcon, TflDataRetriever.TransportMode mode){
        Drawable icon = null;
        boolean scaleIcon = true, changeBackground = true;
        int id = -1;
        switch (mode){
            case UNDERGROUND:{
                id = R.drawable.journey_under;
                break;}
            case RIVER_SERVICE:{
                id = R.drawable.journey_river;
                break;}
            case BUS:
            case REGIONAL_BUS:
            case REPLACEMENT_BUS: {
                icon = AppCompatResources.getDrawable(context, R.drawable.journey_details_bus);
                changeBackground = false;
                break;
            }
            case COACH:{
                id = R.drawable.journey_coach;
                break;}
            case DOCKLANDS_RAILWAY:{
                id = R.drawable.journey_dlr;
                break;}
            case EMIRATES_AIRLINE:{
                id = R.drawable.journey_cable;
                break;}
            case FOOT_PATH:{
                icon = AppCompatResources.getDrawable(context, R.drawable.journey_details_walk);
                changeBackground = false;
                break;}
            case NATIONAL_RAIL:{
                id = R.drawable.journey_rail;
                break;}
            case OVERGROUND:{
                id = R.drawable.journey_over;
                break;}
            case TRAM:{
                id = R.drawable.journey_tram;
                break;}
            case TFL_RAIL:{
                id = R.drawable.journey_tfl_rail;
                break;}
            default:{
                changeBackground = false;
                break;}
        }
        if (id!=-1) {
            Drawable generatedIcon = context.getResources().getDrawable(id);
            if (scaleIcon) {
                generatedIcon = AppUtils.scaleDrawable(context, generatedIcon, 0.85f);
            }
            modeIcon.setImageDrawable(generatedIcon);
        }else if (icon!=null){
            modeIcon.setImageDrawable(icon);
        }else {
            // With no icon for the mode, this throws when AppUtils.isDebug() returns true;
            // otherwise the view keeps whatever image it had before.
            if (AppUtils.isDebug()){
                throw new RuntimeException("type does not exists " + mode);
            }
        }
        Drawable background = null;
        if (changeBackground)
            background = context.getResources().getDrawable(R.drawable.stations_background__light_drawable);
        else
            background = new ColorDrawable(0);
        modeIcon.setBackground(background);
    }




    /**
     * A meters value of -1 leaves out the distance part. For example 350 and "5" give "350 " +
     * meters string + " (5 " + minutes string + ")", with the distance part in bold.
     */
    public Spannable buildDistanceText(int meters, String duration){
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (meters != -1){
            result.append(Integer.toString(meters)).append(" ").append(context.getString(R.string.meters)).append(" ");
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(), 0);
        }
        int durationInt = 0;
        try{
            durationInt = Integer.parseInt(duration);
        }catch (NumberFormatException e){
            // keep 0 for a duration that is not a number
        }

        // An unparsable duration becomes 0, and 0 or 1 takes the singular minute string.
        result.append("(").append("" + durationInt).append(" ").append(durationInt<=1 ? waitingMinuteText : waitingMinutesText).append(")");
        return result;
    }
    /**
     * Reused by every bindJourneyItem call for the leg text; it is cleared at the start of each
     * leg bind.
     */
    private SpannableStringBuilder journeyText = new SpannableStringBuilder();
    private Context context = null;
    private LayoutInflater inflater = null;
    private String waitingMinuteText = null, waitingMinutesText=null, stopsText=null, stopText=null;

    /**
     * Ids are just positions; stable ids are turned off in the constructor, so RecyclerView does
     * not rely on them across inserts.
     */
    @Override
    public long getItemId(int pos){
        return pos;
    }

    //------------- HELPERS DIFFERENT SPANS ---------------------------
    private Spannable makeLineSpan(Context context, TflDataRetriever.TubeLine lineType){
        // The badge is an ImageSpan over a one-character placeholder text, so the line appears as
        // a colored pill inside the text with its display name padded by spaces.
        int backgroundColor =  lineType.getColor();
        Spannable spannable = new SpannableString("a");
        // These three lines get black text on their badge, all others white.
        boolean brightBackground = lineType == TflDataRetriever.TubeLine.CIRCLE || lineType == TflDataRetriever.TubeLine.HAMMERSMITH || lineType == TflDataRetriever.TubeLine.WATERLOO;
        ImageSpan span1 = AppUtils.createBadgeSpan(context, brightBackground ? Color.BLACK : Color.WHITE, backgroundColor, " "+lineType.getDisplayName()+" ");
        spannable.setSpan(span1,0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Badge for a bus line name on the app's main key color with white text.
     */
    private Spannable makeColoredSpan(Context context, String ch){
        Spannable spannable = new SpannableString("a");
        ImageSpan span1 = AppUtils.createBadgeSpan(context, Color.WHITE, context.getResources().getColor(R.color.main_key_color) , " "+ch+" ");
        spannable.setSpan(span1,0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Black badge with white text, used for national rail line names.
     */
    private Spannable makeChipSpan(Context context, String ch){
        Spannable spannable = new SpannableString("a");
        ImageSpan span1 = AppUtils.createBadgeSpan(context, Color.WHITE, Color.BLACK , " "+ch+" ");
        spannable.setSpan(span1,0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private Spannable makeBoldSpan(Context context, String text){
        Spannable result = new SpannableString(text);
        result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(), 0);
        return result;
    }

    /**
     * The OK button has no listener, so pressing it only closes the dialog.
     */
    public static void showInfoDialog(Context context, String title, CharSequence text){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    public Spannable buildStopsText(int stops, String duration){
        // The count is stopNames.size() + 1, so three listed stops show as "4" + stops string.
        int stopsI = stops + 1; // we include also the final stop
        SpannableStringBuilder result = new SpannableStringBuilder();
        boolean hasStops = false;
        if (stopsI>0) {
            hasStops = true;
            // A count of 1 is padded with two leading spaces and uses the singular stop string.
            if (stopsI==1){
                result.append("  ");
            }
            // For example 3 stop names and "12" give "4 " + stops string + " (12 " + minutes
            // string + ")", with the count part in bold. Only a count below -1, which list sizes
            // never give, would drop the count and the parentheses.
            result.append("" + stopsI).append(" ").append(stopsI > 1 ? stopsText : stopText).append(" ");
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(), 0);
        }
        int durationInt = 0;
        try{
            durationInt = Integer.parseInt(duration);
        }catch (NumberFormatException e){
            // keep 0 for a duration that is not a number
        }
        if (hasStops) {
            result.append("(");
        }
        result.append("" + durationInt);
        result.append(" ").append(durationInt<=1 ? waitingMinuteText : waitingMinutesText);
        if (hasStops) {
            result.append(")");
        }
        return result;
    }

    /**
     * Each disruption gets a bold header of its reported and updated values, followed by its
     * description, with a blank line between entries but none after the last.
     */
    private void showInfos(ArrayList<TflDataRetriever.InfoTexts.InfoText> infoText){
        if (infoText!=null) {
            SpannableStringBuilder res = new SpannableStringBuilder();
            for (int i=0;i<infoText.size();i++){
                int pos = res.length();
                res.append(context.getString(R.string.reported)).append(": ").append(infoText.get(i).created).append("\n");
                res.append(context.getString(R.string.updated)).append(": ").append(infoText.get(i).updated).append("\n\n");
                res.setSpan(new StyleSpan(Typeface.BOLD), pos, res.length(), 0);
                res.append(infoText.get(i).description);
                if (i!=infoText.size()-1)
                    res.append("\n\n");
            }
            showInfoDialog(context, context.getString(R.string.infos), res);
        }
    }

}
