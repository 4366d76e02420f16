/*
 * Shows the stops of a bus route as a scrollable list and turns row taps into calls on the host
 * activity. The host must implement RouteListener, because onAttach casts its context to it, and
 * newInstance must supply the arguments that onAttach and onCreate read. The host then pushes data
 * in: applyParams records the selected stop and the update time, showLines fills or refreshes the
 * adapter and scrolls, and setFavourites highlights saved stops. RouteRowListener relays row
 * clicks and opens a context menu, and handleMenuAction dispatches the chosen entry to favourites,
 * the map or street view.
 */
package org.calrera.favourites;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.calrera.AppUtils;
import org.calrera.BusLineParams;
import org.calrera.LineDirection;
import org.calrera.StopListManager;
import org.calrera.StreetViewActivity;
import org.calrera.adapters.BusRouteAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

public class BusRouteFragment extends Fragment {

    /**
     * Stop ID from the last applyParams call, which showLines uses to scroll to that stop; null
     * means scroll to the top instead.
     */
    private String selectedStopId = null;
    private BusRouteAdapter adapter = null;
    /**
     * Set in onAttach from the host context; every callback to the host goes through it.
     */
    private BusRouteFragment.RouteListener listener = null;
    private BusRouteAdapter.RouteClickListener adapterListener = new BusRouteFragment.RouteRowListener();
    /**
     * Read in onCreate and true when the argument is absent. When false, row taps load no
     * arrivals, the add-to-favourites choice is left out and the status line stays hidden.
     */
    private boolean hasWaitingTimes = false;

    public BusRouteFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppUtils.noOp();
        listener = (BusRouteFragment.RouteListener) context;
        // The adapter is created here, before any view exists. getArguments() must be non-null
        // here, which newInstance ensures.
        adapter = new BusRouteAdapter(getActivity(), getArguments().getString("routeType"), adapterListener);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AppUtils.noOp();
        this.hasWaitingTimes = getArguments().getBoolean("hasWaitingTimes", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.noOp();
        View view = inflater.inflate(R.layout.bus_route_fragment, container, false);

        final RecyclerView busRoutesView = (RecyclerView) view.findViewById(R.id.BusRoutes);
        busRoutesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        busRoutesView.setHasFixedSize(true);
        busRoutesView.setAdapter(adapter);

        // The "updated" status line is shown only when the live flag is on and the route has
        // waiting times; otherwise the list gets the shadow-toggling scroll listener instead.
        if (ServiceLocator.getInstance().getFeatureFlags().isLive() && hasWaitingTimes) {
            // show the last update status
            TextView statusView = (TextView) view.findViewById(R.id.status);
            statusView.setVisibility(View.VISIBLE);
        } else {
            // no status line: toggle the shadow while scrolling instead
            final View shadowView = view.findViewById(R.id.shadow);
            busRoutesView.addOnScrollListener(new ScrollVisibilityListener(this, shadowView));
        }

        return view;
    }

    @Override
    public void onResume() {
        AppUtils.noOp();
        super.onResume();
        if (listener != null) {
            // Tells the host the list is visible on every resume, not only the first one.
            listener.onListShown();
        }
    }

    public static BusRouteFragment newInstance(String routeType, boolean hasWaitingTimes) {
        final BusRouteFragment frag = new BusRouteFragment();
        Bundle args = new Bundle();
        args.putString("routeType", routeType);
        args.putBoolean("hasWaitingTimes", hasWaitingTimes);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Must run after onCreateView when the live flag is on, because showUpdatedTime dereferences
     * getView().
     */
    public void applyParams(BusLineParams params) {
        this.showUpdatedTime(params.timestamp);
        this.selectedStopId = params.stopId;
    }

    public void setFavourites(Set<String> favs) {
        // Before onAttach the adapter is still null, so the call does nothing.
        if (adapter != null) adapter.highlightStops(favs);
    }

    public void showLines(ArrayList<LineDirection> lines, boolean updateExisting) {
        // An empty list is ignored, and the rows already shown are kept.
        if (lines.size() > 0) {
            // update the existing rows in place without scrolling
            if (updateExisting && adapter.getItemCount() > 0) {
                adapter.updateDirections(lines);
                return;
            }

            RecyclerView busRoutesView = (RecyclerView) getView().findViewById(R.id.BusRoutes);
            adapter.setLines(lines, selectedStopId);

            // scroll to the selected stop if there is one, else to the first stop
            if (lines.size() > 0 && selectedStopId != null) {
                boolean containsStopId = false;
                int lineIndex = 0;
                // The selected ID is passed through padNumericCode before it is compared with each
                // line's stop ID.
                final String updatedStopId = AppUtils.padNumericCode(selectedStopId);
                for (; lineIndex < lines.size(); lineIndex++) {
                    if (lines.get(lineIndex).getStopId().equals(updatedStopId)) {
                        containsStopId = true;
                        break;
                    }
                }
                if (containsStopId) {
                    // show two rows past the matching stop when the list is long enough
                    int positionToShow = (lineIndex + 2 >= adapter.getItemCount()) ? lineIndex : lineIndex + 2;
                    busRoutesView.smoothScrollToPosition(positionToShow);
                }
            } else {
                busRoutesView.scrollToPosition(0);
            }

        }
    }

    private void showUpdatedTime(long requestTime) {
        if (ServiceLocator.getInstance().getFeatureFlags().isLive()) {
            TextView statusView = (TextView) getView().findViewById(R.id.status);
            Date date = new Date();
            date.setTime(requestTime);
            // Formats the request time as 24-hour hours and minutes, so a timestamp at quarter
            // past two in the afternoon shows "14:15" after the updated label.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
            String updatedString = getString(R.string.updated) + " " + fmt.format(date);
            statusView.setText(updatedString);
        }
    }

    /**
     * The action codes are the string resource IDs used as the menu labels, so the switch matches
     * them directly. An empty stop ID does nothing and logs nothing.
     */
    private void handleMenuAction(int actionMode, String stopId) {
        if (!TextUtils.isEmpty(stopId)) {
            String eventId = null;
            switch (actionMode) {
                case R.string.add_favourites:
                    // A stop already in the list only produces a toast. A new one is added only if
                    // its line has a destination name.
                    if (ServiceLocator.getInstance().getStopListManager().findStop(stopId) == null) {
                        LineDirection line = adapter.findLine(stopId);
                        String stopName = line.getDestinationName();
                        if (stopName != null) {
                            StopListManager.StopItem item = new StopListManager.StopItem();
                            item.id = stopId;
                            item.origName = stopName;
                            item.note = "";
                            if (line.getStopLetter() != null) {
                                item.marker = line.getStopLetter();
                            }
                            AbstractStopInfoRetriever r = ServiceLocator.getInstance().getStopInfoRetriever();
                            // Stop details are looked up with leading zeros stripped, and the
                            // retriever is closed right after the lookup.
                            AbstractStopInfoRetriever.StopDetails details = r.getStopDetails(AppUtils.stripLeadingZeros(stopId));
                            r.close();
                            // stop details unknown: fall back to the current location
                            if (details == null) {
                                Location loc = ServiceLocator.getInstance().getLocationHelper().getLocation();
                                if (loc != null) {
                                    item.latitude = loc.getLatitude();
                                    item.longitude = loc.getLongitude();
                                }
                            }
                            ServiceLocator.getInstance().getStopListManager().addStop(item);
                            adapter.refreshFavourites();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.stop_already_in,
                                Toast.LENGTH_LONG).show();
                    }
                    eventId = "ADD_FAVOURITES";
                    break;
                case R.string.see_map:
                    listener.showStopOnMap(stopId);
                    eventId = "SHOW_MAP";
                    break;
                case R.string.see_streetview:
                    showStreetView(stopId);
                    eventId = "STREET_VIEW";
                    break;
            }
            // eventId stays null if the action matched none of the three cases, and it is logged
            // that way.
            AppUtils.logSelectContent("BUS_ROUTES_CTX_MENU", eventId);
        }
    }

    /**
     * Opens StreetViewActivity with the stop's coordinates as a two-element array, latitude then
     * longitude, plus a title. Any exception is reported instead of propagated.
     */
    private void showStreetView(String stopId) {
        try {
            AbstractStopInfoRetriever r = ServiceLocator.getInstance().getStopInfoRetriever();
            AbstractStopInfoRetriever.StopDetails details = r.getStopDetails(stopId);
            r.close();
            if (details != null) {
                boolean showStreetView = false;
                double[] stopLatLng = new double[2];
                // A value of -1 in either coordinate counts as no position, and then nothing is
                // started.
                if (details.longitude != -1 && details.latitude != -1) {
                    stopLatLng[0] = details.latitude;
                    stopLatLng[1] = details.longitude;
                    showStreetView = true;
                }
                if (showStreetView) {
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    intent.putExtra("coords", stopLatLng);
                    StringBuilder title = new StringBuilder();
                    // The name is lowercased before toTitleCase, and a non-empty indicator is
                    // appended in parentheses, as in "<name> (K)".
                    title.append(AppUtils.toTitleCase(details.name.toLowerCase()));
                    if (details.indicator != null && details.indicator.length() > 0) {
                        title.append(" (").append(details.indicator).append(")");
                    }
                    intent.putExtra("title", title.toString());
                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            AppUtils.reportError(ex);
        }
    }

    /**
     * Callbacks the host activity must provide; onAttach casts the context to this type.
     */
    public interface RouteListener {
        void loadArrivals(String id);

        void showStopAlerts(String stopId, String newDirection);

        void showStopOnMap(String id);

        void onListShown();
    }

    private class RouteRowListener implements BusRouteAdapter.RouteClickListener {
        @Override
        public void onRouteClick(View view) {
            // The stop ID is read from the row's StopId text view rather than passed in.
            final TextView idTextView = (TextView) view.findViewById(R.id.StopId);
            if (idTextView != null && hasWaitingTimes) {
                listener.loadArrivals(idTextView.getText().toString());
            }
        }

        @Override
        public void onMoreClick(View view, final String stopId) {
            // An empty stop ID opens no menu.
            if (stopId.length() > 0) {

                // show options in context menu
                LineDirection line = adapter.findLine(stopId);
                String stopName = line.getDestinationName();
                String titleChoice = "";
                if (stopName != null && stopName.length() > 0) {
                    // Example: destination "Bank" with ID "12345" gives the title "BANK (ID
                    // 12345)". With no name, the title is empty.
                    titleChoice = stopName.toUpperCase() + " (ID " + stopId + ")";
                }

                // Holds the resource IDs of the offered choices in the same order as the items
                // array, so the tapped index maps back to its action.
                final ArrayList<Integer> eagerActivityChoices = new ArrayList<>();
                if (hasWaitingTimes) {
                    eagerActivityChoices.add(Integer.valueOf(R.string.add_favourites));
                }
                AbstractStopInfoRetriever retriever = ServiceLocator.getInstance().getStopInfoRetriever();
                AbstractStopInfoRetriever.StopDetails details = retriever.getStopDetails(AppUtils.padNumericCode(String.valueOf(stopId)));

                // Map and street view are offered only when the stop has details. With no waiting
                // times and no details, the menu has no items.
                if (details != null) {
                    eagerActivityChoices.add(Integer.valueOf(R.string.see_map));
                    eagerActivityChoices.add(Integer.valueOf(R.string.see_streetview));
                }

                CharSequence[] items = new CharSequence[eagerActivityChoices.size()];
                for (int i = 0; i < eagerActivityChoices.size(); i++) {
                    items[i] = getString(eagerActivityChoices.get(i));
                }

                // build and configure the context menu
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(titleChoice);
                builder.setItems(items, (dialog, which) -> {
                    try {
                        // Exceptions from the chosen action are reported instead of propagating
                        // out of the click callback.
                        handleMenuAction(eagerActivityChoices.get(which), stopId);
                    } catch (Exception ex) {
                        AppUtils.reportError(ex);
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onAlertClick(String stopId, String newDirection) {
            listener.showStopAlerts(stopId, newDirection);
        }
    }
}
