/*
 * Handles taps in MainActivity's nearby list. Tapping a stop opens a dialog titled with the stop's
 * name and padded id. The dialog offers add-to-favourites, plus map and street view when the local
 * database knows the stop, and the chosen entry is mapped back to a NearbyMenuAction and passed to
 * MainActivity.showStopsFromMenu. The overflow button offers a routes search. Tapping a row either
 * loads bus arrivals or opens the route on the map, depending on the activity's nearbyType.
 */
package org.calrera;

import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

class StopActionHandler implements StopActionListener {

    /**
     * The activity whose adapter, fields and static helpers every handler here uses.
     */
    final MainActivity activity;

    StopActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStopClick(final String naptan) {
        // An empty code opens no dialog.
        if (naptan.length()>0) {
            String stopId = AppUtils.padNumericCode(String.valueOf(naptan));
            // findLineDirection must find a match for naptan, because its result is used without a
            // null check.
            String stopName = activity.nearbyAdapter.findLineDirection(naptan).getDestinationName();
            final String displayTitle;
            if (stopName != null) {
                String stopNameUpper = stopName.toUpperCase();
                displayTitle = stopNameUpper + " (ID " + stopId + ")";
            } else {
                displayTitle = stopId;
            }
            final SparseArray<String> menuItems = new SparseArray<>();
            // Keys are action ordinals. SparseArray keeps its keys sorted, so the dialog lists
            // items in ordinal order, and keyAt(which) maps the chosen row back to its action.
            menuItems.put(MainActivity.NearbyMenuAction.ADD_FAVOURITES.ordinal(),activity.getString(R.string.add_favourites));

            AbstractStopInfoRetriever infoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
            AbstractStopInfoRetriever.StopDetails stopDetails = infoRetriever.getStopDetails(stopId);
            // The database is closed straight after this single lookup, because getStopDetails
            // leaves it open.
            infoRetriever.close();
            // Map and street view appear only when the stop is found in the database.
            if (stopDetails!=null) {
                menuItems.put(MainActivity.NearbyMenuAction.SHOW_ON_MAP.ordinal(),activity.getString(R.string.see_map));
                menuItems.put(MainActivity.NearbyMenuAction.SHOW_STREET_VIEW.ordinal(),activity.getString(R.string.see_streetview));
            }
            CharSequence[] menuItemCharSequences = new CharSequence[menuItems.size()];
            for (int count=0; count < menuItems.size(); count++) {
                menuItemCharSequences[count] = menuItems.valueAt(count);
            }

            final String naptanF = naptan;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setTitle(displayTitle);
            builder.setItems(menuItemCharSequences, (dialog, which) -> {
                try {
                    MainActivity.NearbyMenuAction menuAction = MainActivity.NearbyMenuAction.fromCode(menuItems.keyAt(which));
                    MainActivity.showStopsFromMenu(activity, menuAction, naptanF);
                } catch (Exception e) {
                    AppUtils.reportError(e);
                }});
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onStopActionClick(String stopName, String stopId) {
        activity.openStopByCode(stopName, stopId);
    }

    @Override
    public void onStopMoreClick(final String stopId, View view) {
        PopupMenu popupMenu = new PopupMenu(activity,view);
        // A single entry with item id 0, which the listener below matches.
        popupMenu.getMenu().add(Menu.NONE, 0, 0, activity.getString(R.string.routes));
        popupMenu.setOnMenuItemClickListener(item -> {
            try {
                // A null or blank stop id makes the click do nothing, but returning true still
                // marks it as handled.
                if (stopId != null && stopId.length() > 0) {
                    switch (item.getItemId()) {
                        case 0:
                            MainActivity.startBusLineSearch(activity, stopId);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
            return true;
        });
        popupMenu.show();
    }

    @Override
    public void onViewClick(View view) {
        switch (activity.nearbyType) {
            case BUS_STOP:
                TextView tView = (TextView) view.findViewById(R.id.StopId);
                if (tView != null) {
                    try {
                        // The loader is stored in pendingTask so that the activity holds a
                        // reference to the running load.
                        activity.pendingTask = new ArrivalsLoader(activity);
                        ArrayList<String> stopsArray = new ArrayList<String>();
                        stopsArray.add(tView.getText().toString());
                        ((ArrivalsLoader) activity.pendingTask).load(stopsArray, "bus");
                    } catch (NumberFormatException nfe) {
                    }
                }

                break;
            case ROUTE:
                TextView tViewLine = (TextView) view.findViewById(R.id.route);
                // length() here is the length of the view's text, so an empty route opens nothing.
                if (tViewLine != null && tViewLine.length() > 0) {
                    String line = tViewLine.getText().toString();
                    activity.openLineOnMap(line);
                }
                break;
            default:
                break;
        }
    }
}
