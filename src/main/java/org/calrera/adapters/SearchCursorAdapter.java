/*
 * Shows stop and route search suggestions from a cursor, styling the part that matches the query.
 * runQueryOnBackgroundThread passes the trimmed query to the stop-info retriever. bindView reads
 * each row's kind from column 0, the stop id or route from column 1, the stop name from column 2
 * and the query from column 3, and fills a holder cached in the view's tag. Route rows can show a
 * timetable button, behind a feature flag, that hands the route to the callback with a one-second
 * guard against repeated clicks. close releases the current cursor and the retriever.
 */
package org.calrera.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.calrera.AppUtils;
import org.calrera.TagCallback;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

public class SearchCursorAdapter extends CursorAdapter {
    /**
     * Fetched from the service locator when the adapter is created and used for every query.
     */
    private AbstractStopInfoRetriever retriever = ServiceLocator.getInstance().getStopInfoRetriever();
    private TagCallback onSelectedCallback = null;

    // Used to prevent multiple click events on click timetable button
    private long mLastClickTime = 0L;

    /**
     * Read once in the constructor, so later flag changes do not reach an existing adapter.
     */
    private boolean timetableEnabled = false;

    public SearchCursorAdapter(Context context, boolean autoRequery, TagCallback callback) {
        // Starts with no cursor; one arrives once a filter query runs.
        super(context, null, autoRequery);
        this.onSelectedCallback = callback;
        timetableEnabled = ServiceLocator.getInstance().getFeatureFlags().isTimetableEnabled();
    }

    public String getSuggestionText() {
        if (getCursor() != null) {
            // Column 1 of the cursor at its current position: the stop id for stop rows or the
            // route for route rows.
            return getCursor().getString(1);
        }
        return "";
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        SearchItemHolder vw = (SearchItemHolder) view.getTag();
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        // Hidden by default because recycled views may still show it from an earlier route row.
        vw.timetable.setVisibility(View.GONE);

        // Column 0 holds the kind of result: 1 = stop by ID, 2 = route, 3 = stop by name
        switch (cursor.getInt(0)) {
            case 1: {
                String stop = cursor.getString(2);
                int id = cursor.getInt(1);
                String queryText = cursor.getString(3); // Query


                String idString = AppUtils.padNumericCode(Integer.toString(id));
                sb.append("ID ").append(idString);

                // Highlight query substrings
                int substringPos = idString.indexOf(queryText);
                // An empty query would match at 0 through indexOf, so its length is checked too.
                if (substringPos != -1 && queryText.length() > 0) {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.primary_text_black));
                    StyleSpan ss = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(fcs, substringPos + 3, substringPos + 3 + queryText.length(), 0);
                    sb.setSpan(ss, substringPos + 3, substringPos + 3 + queryText.length(), 0);
                }

                // The name is lower-cased, stripped of "()" and title-cased for display.
                vw.firstLine.setText(AppUtils.toTitleCase(stop.toLowerCase().replace("()", "")));
                vw.secondLine.setText(sb, TextView.BufferType.SPANNABLE);

                vw.icon.setImageResource(R.drawable.stop_search);

                break;
            }
            case 3: {

                String stop1 = cursor.getString(2).toLowerCase().replace("()", "").trim();
                String stop = AppUtils.toTitleCase(stop1);
                int id = cursor.getInt(1);
                String queryText = cursor.getString(3); // Query


                // Highlight query substrings
                String stopLowerCase = stop.toLowerCase();
                String queryLowerCase = queryText.toLowerCase();
                sb.append(stop);

                // A name equal to the query is shown without highlighting.
                if (stopLowerCase.compareTo(queryLowerCase) != 0) {
                    int substringPos = 0;

                    // Only a match at the very start or at the start of a word is highlighted. For
                    // "high street" and query "str", indexOf(" str") is 4, plus 1 skips the space,
                    // so characters 5 to 8 are styled.
                    if (!stopLowerCase.startsWith(queryLowerCase)) {
                        substringPos = stopLowerCase.indexOf(" " + queryLowerCase);
                        if (substringPos != -1) {
                            substringPos += 1;
                        }
                    }

                    if (substringPos != -1 && queryText.length() > 0) {
                        ForegroundColorSpan fcs = new ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.secondary_text_black));
                        sb.setSpan(fcs, substringPos, substringPos + queryText.length(), 0);
                    }
                }

                vw.firstLine.setText(sb, TextView.BufferType.SPANNABLE);
                vw.secondLine.setText("ID " + AppUtils.padNumericCode(Integer.toString(id)));

                vw.icon.setImageResource(R.drawable.stop_search);

                break;
            }
            case 2: {
                String route = cursor.getString(1).toUpperCase();
                String queryText = cursor.getString(3);

                sb.append(route);

                // The query is compared as typed, so highlighting is skipped only when it equals
                // the upper-cased route exactly.
                if (route.compareTo(queryText) != 0) {
                    // Highlight query substrings
                    int substringPos = route.indexOf(queryText.toUpperCase());
                    if (substringPos != -1 && queryText.length() > 0) {
                        ForegroundColorSpan fcs = new ForegroundColorSpan(AppUtils.resolveThemeColor(context, R.attr.secondary_text_black));
                        sb.setSpan(fcs, substringPos, substringPos + queryText.length(), 0);
                    }
                }

                vw.firstLine.setText(sb, TextView.BufferType.SPANNABLE);
                vw.secondLine.setText(R.string.search_see_routes);

                vw.icon.setImageResource(R.drawable.bus_search);

                if (timetableEnabled) {
                    vw.timetable.setVisibility(View.VISIBLE);
                    // The route is kept on the button itself so the listener reads the value of
                    // the current binding from the view.
                    vw.timetable.setTag(route);
                    vw.timetable.setOnClickListener(v -> {
                        // Prevent quick repeated clicks
                        long clickTime = SystemClock.elapsedRealtime();
                        // Uses the monotonic clock; a click less than 1000 ms after the last
                        // accepted one is ignored. mLastClickTime is shared by every row, so
                        // accepting at 5000 ignores 5600 and accepts 6000.
                        if ((clickTime - mLastClickTime) < 1000) {
                            return;
                        }
                        mLastClickTime = clickTime;

                        String v1 = (String) v.getTag();
                        onSelectedCallback.onTagSelected(v1);
                    });
                }

                break;
            }

        }


    }

    // Called by framework
    @Override
    public CharSequence convertToString(Cursor cursor) {

        // Reads column 1 from the adapter's current cursor rather than from the cursor argument.
        if (getCursor() != null) {
            return getCursor().getString(1);
        }
        return "";
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.search_item, viewGroup, false);
        final SearchItemHolder searchItemHolder = new SearchItemHolder(view);
        // bindView gets this holder back from the tag instead of looking up the views again.
        view.setTag(searchItemHolder);
        return view;
    }

    // Used by framework
    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence query) {
        // A null query is treated as empty, and surrounding whitespace is removed before the
        // length test.
        final String queryText = query == null ? "" :
                query.toString().trim();
        Cursor result = null;
        // An empty query skips the lookup and returns a null cursor.
        if (queryText.length() > 0) {
            try {
                // The trimmed query is passed with a fixed second argument of 30.
                result = retriever.queryRaw(queryText, 30);

                if (result != null) {
                    // Counting the rows makes the query run here on the background thread instead
                    // of on first access from the UI.
                    result.getCount(); // Force evaluation
                }
            } catch (Exception ex) {
                // A failed lookup is reported and a null cursor is returned.
                AppUtils.reportError(ex);
            }
        }

        return result;
    }


    public void close() {
        // Close existing cursor
        try {
            // Both closes share one try, so any exception is swallowed, and one thrown while
            // closing the cursor means retriever.close is not reached.
            if (getCursor() != null) {
                getCursor().close();
            }
            retriever.close();
        } catch (Exception ex) {
        }

    }

    // Optimization, store views as you don't have to look them up every time
    private static final class SearchItemHolder {
        public final TextView firstLine;
        public final TextView secondLine;
        public final ImageView icon;
        public final ImageButton timetable;

        public SearchItemHolder(final View view) {
            firstLine = view.findViewById(R.id.first_line);
            secondLine = view.findViewById(R.id.second_line);
            icon = view.findViewById(R.id.icon);
            timetable = view.findViewById(R.id.timetable);
        }
    }
}
