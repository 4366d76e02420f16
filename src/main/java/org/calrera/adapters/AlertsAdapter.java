/*
 * Shows service alerts in a RecyclerView, each with its affected routes or stops, a body with
 * query matches highlighted, a title and a validity period. setAlerts loads the full list,
 * optionally keeping only alerts with routes and, with time filtering on, only those overlapping
 * the service-day range worked out in the constructor. getFilter returns an AlertFilter that
 * narrows allAlerts into filteredAlerts and stores the query, which onBindViewHolder then uses for
 * highlighting. Until setAlerts runs, filteredAlerts is null and the list shows zero items.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AlertDetails;
import org.calrera.data.AlertDetails.AlertDetail;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> implements Filterable {

    private LayoutInflater inflater = null;
    private Context context = null;
    private String routeSingular = null;
    private String routePlural = null;
    private String stopSingular = null;
    private String stopPlural = null;
    private SimpleDateFormat dateFormat;

    /**
     * Full alert set after setAlerts applies its route and time rules; AlertFilter reads it as the
     * source for every query.
     */
    ArrayList<AlertDetail> allAlerts;
    /**
     * Rows actually displayed; AlertFilter replaces this list on each published result.
     */
    ArrayList<AlertDetail> filteredAlerts;

    /**
     * Last query published by AlertFilter; highlight() matches it case-insensitively in each body.
     */
    String query = "";
    /**
     * Shared by every AlertFilter from getFilter, which sets its query just before sorting.
     */
    AlertRouteComparator comparator = new AlertRouteComparator();
    /**
     * When true, setAlerts drops alerts with a null or empty route list.
     */
    private boolean hasRoutesOnly;
    /**
     * When true, setAlerts also keeps only alerts overlapping rangeStart to rangeEnd; the range is
     * set only in that case.
     */
    private boolean filterByTime;

    private Drawable dateIcon;

    // Time range if restricting by date
    private long rangeStart;
    private long rangeEnd;

    public AlertsAdapter(Context context, boolean hasRoutesOnly, boolean filterByTime) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The pattern gives a two-digit day, abbreviated month followed by a dot, four-digit year
        // and 24-hour time, in the configuration locale.
        dateFormat = new SimpleDateFormat("dd MMM. yyyy HH:mm", this.context.getResources().getConfiguration().locale);
        this.hasRoutesOnly = hasRoutesOnly;
        this.filterByTime = filterByTime;

        if (this.filterByTime) {
            Date start = new Date();
            Date end = new Date();

            // Both Dates are read back after this call, so their times afterwards become the range
            // bounds used by setAlerts.
            AppUtils.setServiceDayRange(start, end);

            rangeStart = start.getTime();
            rangeEnd = end.getTime();
        }

        stopSingular = context.getString(R.string.bus_stop_singular);
        stopPlural = context.getString(R.string.bus_stop_plural);
        routeSingular = context.getString(R.string.bus_route_singular);
        routePlural = context.getString(R.string.bus_route_plural);
        dateIcon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_date_range_selector, this.context.getTheme());
        // One tinted drawable is built here and reused as the left icon of every validity row.
        dateIcon.setColorFilter(new PorterDuffColorFilter(this.context.getResources().getColor(R.color.main_key_color), PorterDuff.Mode.SRC_IN));
    }

    @Override
    public Filter getFilter() {
        return new AlertFilter(this);
    }

    @Override
    public int getItemCount() {
        return filteredAlerts != null ? filteredAlerts.size() : 0;
    }

    /**
     * Case-insensitive only on the list side: each element is lower-cased, so callers must pass an
     * already lower-cased query. An empty collection gives false; an empty query gives true for
     * any non-empty collection.
     */
    static boolean matchesAny(Collection<String> list, String query) {
        for (String str : list) {
            if (str.toLowerCase().contains(query)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.alerts_item, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        AlertDetail detail = filteredAlerts.get(position);

        // Routes take precedence: an alert with any route shows only its routes, and stop ids are
        // shown only when it has none.
        final boolean hasRoutes = detail.routes.size() > 0;

        if (hasRoutes) {

            if (detail.routes.size() > 0) {
                String str = TextUtils.join(" - ", detail.routes);

                // For routes [12, 88] this yields the plural prefix followed by "12 - 88"; a
                // single route uses the singular prefix.
                String prefix = detail.routes.size() <= 1 ? routeSingular : routePlural;
                holder.busOrStop.setText(prefix + " " + str, TextView.BufferType.SPANNABLE);
                holder.busOrStop.setVisibility(View.VISIBLE);
            } else {
                holder.busOrStop.setVisibility(View.GONE);
            }
        } else {
            if (detail.stopids.size() > 0) {
                String str = TextUtils.join(" - ", detail.stopids);
                String prefix = detail.stopids.size() <= 1 ? stopSingular : stopPlural;
                holder.busOrStop.setText(prefix + " " + str);
                holder.busOrStop.setVisibility(View.VISIBLE);
            } else {
                holder.busOrStop.setVisibility(View.GONE);
            }
        }


        if (!TextUtils.isEmpty(detail.description)) {
            holder.content.setVisibility(View.VISIBLE);

            // Newlines become <br> before HTML parsing so line breaks survive; fromHtml then
            // toString drops the remaining markup before highlighting.
            String str = detail.description.replace("\n", "<br>");
            str = AppUtils.capitalizeFirst(str);
            str = Html.fromHtml(str).toString();

            SpannableString spannableBuilder = highlight(str, query);

            holder.content.setText(spannableBuilder, TextView.BufferType.SPANNABLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(detail.header)) {
            holder.title.setVisibility(View.VISIBLE);
            // The header keeps its HTML styling, since the parsed result is set directly.
            holder.title.setText(Html.fromHtml(AppUtils.capitalizeFirst(detail.header)));
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // A start of zero or less means no known start, so the validity line is hidden; an end of
        // zero or less leaves the range open after the start.
        if (detail.start > 0) {
            holder.validity.setVisibility(View.VISIBLE);

            String startString = formatDate(detail.start);
            if (detail.end > 0) {
                startString += context.getString(R.string.arrow) + formatDate(detail.end);
            }

            holder.validity.setText(startString);
            holder.validity.setCompoundDrawablesWithIntrinsicBounds(dateIcon, null, null, null);
        } else {
            holder.validity.setVisibility(View.GONE);
        }

    }

    /**
     * Marks every non-overlapping case-insensitive occurrence of query. For "Road closed road"
     * with query "road", spans cover 0 to 4 and 12 to 16; advancing by the query length means
     * "aaa" with "aa" gets only one span, 0 to 2.
     */
    private static SpannableString highlight(String str, String query) {
        SpannableString spannableBuilder = new SpannableString(str);

        if (query.length() > 0) {
            // Highlight query substrings
            int substringPos = 0;
            while (substringPos != -1) {
                substringPos = str.toLowerCase().indexOf(query.toLowerCase(), substringPos);

                if (substringPos != -1) {
                    spannableBuilder.setSpan(new BackgroundColorSpan(0xffdce775), substringPos, substringPos + query.length(), 0);
                    substringPos += query.length();
                }
            }
        }
        return spannableBuilder;
    }

    public void setAlerts(AlertDetails details) {

        // Without hasRoutesOnly, the caller's list object is used as is.
        allAlerts = details.alerts;
        if (hasRoutesOnly) {
            allAlerts = new ArrayList<>();
            for (AlertDetail alert : details.alerts) {
                if (alert.routes != null && alert.routes.size() != 0) {
                    if (filterByTime) {
                        // Find if intersects
                        if ((alert.end <= 0 || rangeStart <= alert.end) && alert.start <= rangeEnd) {
                            allAlerts.add(alert);
                        }
                    } else {
                        allAlerts.add(alert);
                    }
                }
            }
        }
        // Resets any earlier filter result; the stored query is left as it was, so highlighting
        // from the last filter still applies.
        filteredAlerts = allAlerts;

        // Refresh only once there is a list to show.
        if(filteredAlerts != null) {
            this.notifyDataSetChanged();
        }
    }

    String formatDate(long x) {
        Date date = new Date(x);
        return AppUtils.toTitleCase(dateFormat.format(date));
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView content;
        TextView busOrStop;
        TextView validity;


        public AlertViewHolder(View itemView) {
            super(itemView);

            content = (TextView) itemView.findViewById(R.id.news_content);
            title = (TextView) itemView.findViewById(R.id.news_title);
            validity = (TextView) itemView.findViewById(R.id.news_validity);
            busOrStop = (TextView) itemView.findViewById(R.id.news_bus_or_stop);
        }
    }

    /**
     * Raw Comparator on AlertDetail; its query must be set non-null through setQuery before
     * sorting. Returns -1 when only the left alert has a matching route, 1 when only the right one
     * does, else 0.
     */
    static class AlertRouteComparator implements Comparator {

        private String query;

        private AlertRouteComparator() {

        }

        void setQuery(String query) {
            this.query = query;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            AlertDetail detail1 = (AlertDetail) lhs;
            AlertDetail detail2 = (AlertDetail) rhs;

            boolean o1 = matchesAny(detail1.routes, query);
            boolean o2 = matchesAny(detail2.routes, query);

            // Alerts whose routes match the query come first
            return o1 == o2 ? 0 : (!o1 && o2 ? 1 : -1);
        }
    }
}
