/*
 * Builds display text and views for journey results. formatWaitingTime turns hour and minute
 * strings into a short label, and joinWithOr joins stop names with a bold localized separator.
 * createLegViews inflates one icon view per journey leg, picking the drawable and styling from the
 * leg's transport type.
 */
package org.calrera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class DirectionFormatter {

    public static CharSequence formatWaitingTime(Context context, String hours, String minutes) {

        
         // Hours and minutes are each added only when non-empty after stripping leading zeros and
         // trimming. For example, hours "2" and minutes "5" give "2 <hour_short> 5 <min_short>". A
         // null hours gives just the minutes part, and if both parts end up empty the result is
         // empty.
         SpannableStringBuilder sb = new SpannableStringBuilder();
        
         if (hours != null) {
             String _hours = AppUtils.stripLeadingZeros(hours).trim();
             if (_hours.length() > 0) {
                  sb.append(_hours).append(" ");
                  sb.append(context.getString(R.string.hour_short));
                  sb.append(" ");
             }
         }
        
         String _mins = AppUtils.stripLeadingZeros(minutes).trim();
        
         if (_mins.length() > 0) {
              sb.append(_mins).append(" ");
              sb.append(context.getString(R.string.min_short));
         }


        return sb;
    }

    static CharSequence joinWithOr(Context context, ArrayList<String> stops) {
        // Pieces are joined with TextUtils.concat so the bold span on the separator survives. For
        // example, [A, B, C] gives "A <or_the> B <or_the> C" with both separators bold, and an
        // empty list gives an empty string.
        CharSequence c = "";

        for (int i=0; i< stops.size(); i++) {
            c = TextUtils.concat(c, stops.get(i));
            if (i!=stops.size()-1) {
                c = TextUtils.concat(c, " ", AppUtils.bold(context.getString(R.string.or_the)), " ");
            }
        }
        return c;
    }

    public static View[] createLegViews(Context context,
                                        ArrayList<JourneySelectionAdapter.JourneyRow.JourneyLeg> legs) {

        // i counts views actually built and is the next array slot; it only advances when a leg's
        // type maps to a drawable.
        int i = 0;

        final int size = legs.size();
        // The array is sized for every leg, so legs whose type has no drawable leave null slots at
        // the end when debug is off.
        View[] legViews = new View[size];

        for (JourneySelectionAdapter.JourneyRow.JourneyLeg l:legs) {
            int resource = -1;

            boolean asFullDrawable= false;
            boolean addBackground = true;

            // The three bus types share one drawable and, like the walking leg, use it unscaled
            // and without the strip background; national rail and the cable car also skip the
            // background.
            switch (l.type) {
                case BUS:
                case REPLACEMENT_BUS:
                case REGIONAL_BUS:
                    resource = R.drawable.journey_details_bus;
                    asFullDrawable=true;
                    addBackground=false;
                    break;
                case TRAM:
                    resource = R.drawable.journey_tram;
                    break;
                case UNDERGROUND:
                    resource = R.drawable.journey_under;
                    break;
                case OVERGROUND:
                    resource = R.drawable.journey_over;
                    break;
                case DOCKLANDS_RAILWAY:
                    resource = R.drawable.journey_dlr;
                    break;
                case NATIONAL_RAIL:
                    resource = R.drawable.journey_rail;
                    addBackground = false;
                    break;
                case TFL_RAIL:
                    resource = R.drawable.journey_tfl_rail;
                    break;
                case RIVER_SERVICE:
                    resource = R.drawable.journey_river;
                    break;
                case COACH:
                    resource = R.drawable.journey_coach;
                    break;
                case EMIRATES_AIRLINE:
                    resource = R.drawable.journey_cable;
                    addBackground = false;
                    break;
                case FOOT_PATH:
                    resource = R.drawable.journey_details_walk;
                    addBackground = false;
                    asFullDrawable = true;
                    break;
            }

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (resource != -1) {
                final View view = inflater.inflate(R.layout.image_with_strip, null);


                final ImageView img = (ImageView) view.findViewById(R.id.image);
                final TextView text = (TextView) view.findViewById(R.id.text);

                // Scaled drawables are shown at 85% of their size.
                if (!asFullDrawable) {
                    img.setImageDrawable(
                            AppUtils.scaleDrawable(
                                    context, context.getResources().getDrawable(resource), 0.85f));
                } else {
                    img.setImageResource(resource);
                }

                StringBuilder sb = new StringBuilder();

                // Branching on the chosen drawable covers all three bus types at once; a bus leg
                // shows its line name, padded by three spaces, before the separator.
                if (resource== R.drawable.journey_details_bus) {
                    if (l.lineName != null) {
                        sb.append(l.lineName).append("   ");
                    }
                } else if (resource == R.drawable.journey_under) {
                    final View strip = view.findViewById(R.id.strip_color);

                    strip.setVisibility(View.VISIBLE);

                    // Underground legs show a coloured strip taken from the leg's extraInfo.
                    strip.setBackgroundColor(l.extraInfo.getColor());
                }

                if (addBackground) {
                    view.findViewById(R.id.strip_container).setBackground(
                            addBackground ?
                                context.getResources().getDrawable(R.drawable.stations_background_drawable_2)
                                    : new ColorDrawable(Color.TRANSPARENT));
                }


                // A ">" separator is added unless i has reached the last slot.
                if (i < size-1) sb.append(">");
                text.setText(sb);
                legViews[i++] = view;
            } else {
                // In debug builds an unmapped type fails loudly instead of being skipped.
                if (AppUtils.isDebugEnabled()) {
                    throw new RuntimeException("type does not exists "+l);
                }
            }
        }

        return legViews;
    }
}
