/*
 * Turns journey planner results into list rows, one card per journey. setJourneys converts each
 * TflDataRetriever.JourneyInfo.JourneyItem into a JourneyRow that holds display-ready strings
 * (times, duration, fare, via stop, walking minutes) and leg descriptors, then notifies observers.
 * getView later binds a row into a recycled card through a JourneyViewHolder and
 * DirectionFormatter. A tap on a card reaches the JourneySelectListener with the row position,
 * which pairs with getItem.
 */
package org.calrera;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class JourneySelectionAdapter extends BaseAdapter {

    /**
     * Rows in display order; replaced by setJourneys and read by position in getView and getItem.
     */
    private ArrayList<JourneyRow> rows = new ArrayList<>();
    private Context context = null;
    private LayoutInflater inflater = null;
    private JourneySelectListener listener;
    /**
     * Callback for a tapped card; it receives the row position taken from the card's tag.
     */
    interface JourneySelectListener {
        void onJourneySelected(int pos);
    }
    public JourneySelectionAdapter(Context context, JourneySelectListener listener) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        return rows.get(i);
    }

    /**
     * Stable ids are reported although getItemId returns the position, so an id follows the
     * position rather than a particular journey.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.journey_selection_item, parent, false);
            JourneyViewHolder holder = new JourneyViewHolder();
            holder.timeView = convertView.findViewById(R.id.journey_time);
            holder.durationView = convertView.findViewById(R.id.journey_duration);
            holder.imagesView = convertView.findViewById(R.id.journey_images);
            holder.destView = convertView.findViewById(R.id.journey_firstdest);
            holder.walkView = convertView.findViewById(R.id.journey_walktime);
            holder.cardView = convertView.findViewById(R.id.selection_card);
            // The listener is attached once per inflated card and reads the tag at click time
            // rather than capturing pos, because the same card is rebound to other positions as
            // the list scrolls.
            holder.cardView.setOnClickListener(v -> listener.onJourneySelected((Integer) v.getTag()));
            convertView.setTag(holder);
        }
        JourneyViewHolder holder = (JourneyViewHolder) convertView.getTag();
        // Must be refreshed on every bind, or a recycled card would report the position it showed
        // before.
        holder.cardView.setTag(pos);
        JourneyRow row = rows.get(pos);
        // Builds "start - end  (duration)": the start is the first leg's departure time, the end
        // is the last leg's arrival time, and the bracketed part is formatted from hour and minute
        // by DirectionFormatter.
        String startEndTimes = row.startName + " "
                + context.getString(R.string.hyphen) + " " + row.endName
                + "  ("
                + DirectionFormatter.formatWaitingTime(context, row.hour, row.minute)
                + ")";
        holder.timeView.setText(startEndTimes);
        // A zero fare leaves row.fare null, so the field is cleared; clearing also drops text left
        // from the previous row bound to this recycled view.
        if (!TextUtils.isEmpty(row.fare)) {
            holder.durationView.setText(row.fare);
        } else {
            holder.durationView.setText("");
        }
        // Recycled cards still hold the previous row's leg views, so they are removed before the
        // new ones are added; null entries from createLegViews are skipped.
        holder.imagesView.removeAllViews();
        View[] journeyRepresentations = DirectionFormatter.createLegViews(context, row.legs);
        for (View representation : journeyRepresentations) {
            if (representation != null) {
                holder.imagesView.addView(representation);
            }
        }
        String via = context.getString(R.string.via) + " " + row.via;
        holder.destView.setText(via);
        // duration holds the summed walking minutes, so "8" shows as "8 min".
        holder.walkView.setText(row.duration  + " min");
        return convertView;
    }

    /**
     * Rebuilds rows from journeyInfo. An empty journey list returns without clearing or notifying,
     * so the previous rows stay. Journeys with no legs are logged and skipped. Any exception
     * inside the loop is reported and ends the loop, keeping the rows added so far, and
     * notifyDataSetChanged still runs.
     */
    public void setJourneys(TflDataRetriever.JourneyInfo journeyInfo) {
        ArrayList<TflDataRetriever.JourneyInfo.JourneyItem> journeys =
                journeyInfo.journeys;
        if (journeys.size() > 0) {
            String stopWord = context.getString(R.string.stop);
            StringBuilder via = new StringBuilder();
            rows.clear();
            try {
                for (TflDataRetriever.JourneyInfo.JourneyItem journey : journeys) {
                    if (journey.legs.size() > 0) {
                        JourneyRow row = new JourneyRow();
                        // durationText is split as hours:minutes, so "1:25" gives hour "1" and
                        // minute "25"; text without a colon throws at hourMin[1], which the outer
                        // catch handles.
                        String[] hourMin = journey.durationText.split(":");
                        row.hour = hourMin[0];
                        row.minute = hourMin[1];
                        row.startName = journey.legs.get(0).departureTime;
                        row.endName = journey.legs.get(journey.legs.size() - 1).arrivalTime;
                        if (journey.fare != 0) {
                            // Fare is in pence: 275 becomes "£2.75".
                            row.fare = String.format("£%.2f", journey.fare / 100f);
                        }
                        // via is reused across journeys, so it is emptied before each one.
                        via.setLength(0);
                        // Chooses the via stop. A non-walking first leg gives its departure stop.
                        // A walking first leg followed by more legs gives the stop where the walk
                        // ends. A lone walking leg gives its departure stop. A platform, when
                        // present, is appended as "Name (<stop word> P)". With no means on the
                        // first leg, via stays empty.
                        if (journey.legs.get(0).means.size() > 0) {
                            if (journey.legs.get(0).means.get(0).mode
                                    != TflDataRetriever.TransportMode.FOOT_PATH) {
                                via.append(journey.legs.get(0).departureStop);
                                if (journey.legs.get(0).departurePlatform.length() > 0) {
                                    via.append(" (").append(stopWord).append(" ").append(journey.legs.get(0).departurePlatform).append(")");
                                }
                            } else if (journey.legs.size() > 1) {
                                via.append(journey.legs.get(0).arrivalStop);
                                if (journey.legs.get(0).arrivalPlatform.length() > 0) {
                                    via.append(" (").append(stopWord).append(" ").append(journey.legs.get(0).arrivalPlatform).append(")");
                                }
                            } else {
                                via.append(journey.legs.get(0).departureStop);
                            }
                        }
                        row.via = via.toString();
                        int walkInMins = 0;
                        JourneyRow.JourneyLeg leg;
                        // Each leg takes its type from its first means, plus its line name or tube
                        // line where relevant; a leg with no means throws here and is handled by
                        // the outer catch.
                        for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails l : journey.legs) {
                            leg = new JourneyRow.JourneyLeg();
                            leg.type = l.means.get(0).mode;
                            if (TflDataRetriever.TransportMode.hasLineName(leg.type)) leg.lineName = l.means.get(0).lineName;
                            if (leg.type == TflDataRetriever.TransportMode.UNDERGROUND
                                || leg.type == TflDataRetriever.TransportMode.OVERGROUND) {
                                leg.extraInfo = l.means.get(0).tubeLine;
                            }
                            // Walking minutes add up across foot-path legs, so durations "5" and
                            // "3" give 8; a duration that does not parse is skipped.
                            if (leg.type == TflDataRetriever.TransportMode.FOOT_PATH)
                                try {
                                    walkInMins += Integer.parseInt(l.duration);
                                } catch (Exception ignored) {}
                            row.legs.add(leg);
                        }
                        row.duration =  Integer.toString(walkInMins);
                        rows.add(row);
                    } else {
                        AppUtils.logMessage("journey without details " + journey.durationText);
                    }
                }
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Display-ready fields for one card; hour stays null, minute "0" and duration "0" unless
     * setJourneys fills them.
     */
    public static class JourneyRow {
        public String startName = null;
        public String endName = null;
        public String hour = null;
        public String minute = "0";
        public String duration = "0";
        public String via = null;
        public String fare = null;
        public ArrayList<JourneyLeg> legs = new ArrayList<>();
        /**
         * Icon data for one leg; lineName is set only for modes where TransportMode.hasLineName is
         * true, and extraInfo only for underground and overground legs.
         */
        public static class JourneyLeg {
            TflDataRetriever.TransportMode type = TflDataRetriever.TransportMode.UNKNOWN;
            String lineName = null;
            TflDataRetriever.TubeLine extraInfo = TflDataRetriever.TubeLine.UNKNOWN;
        }
    }

    /**
     * Caches the card's child views so getView skips findViewById on recycled cards; it is stored
     * as the card's tag.
     */
    private static class JourneyViewHolder {
        TextView timeView;
        TextView durationView;
        JourneySummaryLayout imagesView;
        TextView walkView;
        TextView destView;
        View cardView;
    }
}
