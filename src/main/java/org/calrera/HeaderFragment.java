/*
 * Fills in the header above a stop's arrival list: the stop name, a stop letter or marker icon,
 * and a subtitle with the stop id and direction. The WaitingTimeResults parcel stored under
 * "org.calrera.waitingTimes" in the arguments drives all of it. onCreateView picks the bus or DLR
 * layout from its type. onActivityCreated looks the stop up in the stop database, falls back to
 * names carried in the results, and then writes into views found through the activity. When stop
 * details are found, alerts are loaded through a view model; if any match, a warning icon appears
 * and tapping the header opens them. updateDetails refreshes the subtitle later from new results.
 */
package org.calrera;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Locale;

import org.calrera.favourites.AlertsDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.AlertDetails;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;

public class HeaderFragment extends Fragment implements DataMarker {
    /**
     * Copies of the alerts for this stop and its routes, built by loadAlerts; stays null when none
     * match, which stops showStopAlert from opening a dialog.
     */
    private ArrayList<AlertDetails.AlertDetail> alerts = null;
    /**
     * Set from the first stop id of the results in onActivityCreated, and reused by updateDetails
     * to build the subtitle.
     */
    private String stopId = "";
    private String mode = "bus";

    public static HeaderFragment newInstance(Bundle args) {
        HeaderFragment f = new HeaderFragment();
        f.setArguments(args);
        return f;
    }

    private void showStopAlert() {
        // Shows the dialog only when there are alerts and neither the fragment nor its activity is
        // going away or hidden.
        if (alerts != null && getActivity() != null && !getActivity().isFinishing() && isVisible() && !isRemoving()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add((AlertsDialogFragment.newInstance(alerts)), "stop_alert");
            // Allowing state loss lets the tap still work after the activity state has been saved,
            // though the dialog may then be dropped on restore.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the header keeps its layout defaults.
        if (args == null) {
            return;
        }
        WaitingTimeResults results = args.getParcelable("org.calrera.waitingTimes");
        mode = results.type;

        // Only the first stop id is used, so the results must carry at least one.
        stopId = results.stopIds.get(0);

        // Look up the stop details
        AbstractStopInfoRetriever stopDb = ServiceLocator.getInstance().getStopInfoRetriever();
        AbstractStopInfoRetriever.StopDetails sd = stopDb.getStopDetails(stopId);
        String stopName = "";
        String naptanStopMarker = "";
        String arrivalDetails = "";
        // Bus stops take the name and indicator from the stop details; other modes take only the
        // name from the stop location, or the generic stop string when no location is found.
        if (mode.compareTo("bus") == 0) {
            if (sd == null) {
                stopName = "";
            } else {
                // Lowercasing first means that, for example, "OXFORD CIRCUS/REGENT ST" becomes
                // "Oxford Circus/Regent St".
                stopName += capitalizeWords(sd.name.toLowerCase(Locale.US));
                if (sd.indicator != null && sd.indicator.length() > 0) {
                    naptanStopMarker = sd.indicator;
                }
            }
        } else {
            AbstractStopInfoRetriever.StopLocation sl = stopDb.getStopLocation(stopId);
            if (sl != null) {
                stopName += capitalizeWords(sl.stopName.toLowerCase(Locale.US));
            } else stopName = getString(R.string.stop);

        }

        // With no error and a named first group, that group supplies the towards text, and it
        // supplies the name and letter only when the database gave no name.
        if (results.error == null && results.arrivals.size() > 0 && results.arrivals.get(0).stopName != null) {
            final WaitingTimeResults.Arrivals arrivalsAtStop = results.arrivals.get(0);
            if (stopName.length() == 0) {
                stopName = arrivalsAtStop.stopName;
                naptanStopMarker = arrivalsAtStop.stopLetter;
            }
            arrivalDetails = arrivalsAtStop.towards;
        }
        // Last fallback, so the header never shows an empty name.
        if (stopName.length() == 0) stopName = getString(R.string.stop);

        // show stop alerts
        if (sd != null && stopId != null) {
            loadAlerts(stopId, stopName, sd.routes);
        }

        ((TextView) getActivity().findViewById(R.id.stop_name)).setText(stopName);
        TextView stopMarkerTextView = (TextView) getActivity().findViewById(R.id.stop_marker);
        TextView stopDetailsTextView = (TextView) getActivity().findViewById(R.id.stop_details);
        // Bus headers show the stop letter, or the marker icon when there is none, plus the stop
        // id subtitle. DLR headers swap the icon image and set no subtitle. Other modes set only
        // the name.
        if (mode.compareTo("bus")==0){
            if (naptanStopMarker != null && naptanStopMarker.length() > 0) {
                stopMarkerTextView.setText(naptanStopMarker);
            } else {
                getActivity().findViewById(R.id.stop_marker_drawable).setVisibility(View.VISIBLE);
            }
            stopDetailsTextView.setText(buildSubtitle(stopId, arrivalDetails), TextView.BufferType.SPANNABLE);
        } else if (mode.compareTo("dlr") == 0) {
            ((ImageView) getActivity().findViewById(R.id.stop_marker_drawable)).setImageResource(R.drawable.journey_dlr);
        }
        // Closed after both database lookups above are done.
        stopDb.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.noOp();
        View v = null;
        int res = R.layout.waiting_time_header;
        Bundle args = getArguments();
        if (args != null) {
            // Reads the same parcel as onActivityCreated, which runs later, so the layout has to
            // be chosen here.
            mode = ((WaitingTimeResults) args.getParcelable("org.calrera.waitingTimes")).type;
            if (mode.compareTo("dlr") == 0) {
                res = R.layout.waiting_time_header_dlr;
            }
        }
        v = inflater.inflate(res, container, false);
        return v;
    }

    /**
     * Gives "<stop id label> <padded id> | <towards label> <text>", with the id part drawn at 93%
     * size. Empty towards text returns only the id part, and an empty stop id makes the id part
     * empty.
     */
    private CharSequence buildSubtitle(String stopId, String arrivalDetails) {
        CharSequence stopIdString = "";
        if (!TextUtils.isEmpty(stopId)) {
            stopIdString = AppUtils.sized(0.93f, getContext().getString(R.string.stop_id) + " " + AppUtils.padNumericCode(stopId));
        }
        return !TextUtils.isEmpty(arrivalDetails)
                ? TextUtils.concat(stopIdString, " | ", getString(R.string.towards), " " + arrivalDetails)
                : stopIdString;
    }


    /**
     * Uppercases the first character and any character that follows a space or slash, and leaves
     * the rest as they are; for example, "king's cross/st pancras" gives "King's Cross/St
     * Pancras". Empty input gives an empty string.
     */
    private static String capitalizeWords(String w) {
        String ret = "";
        for (int i=0; i<w.length(); i++) {
            if (i == 0) {
                ret += Character.toUpperCase(w.charAt(i));
            } else {
                if (w.charAt(i-1) == ' ' || w.charAt(i-1) == '/') {
                    ret += Character.toUpperCase(w.charAt(i));
                } else {
                    ret += w.charAt(i);
                }
            }
        }
        return ret;
    }

    /**
     * Updates only when the first group has towards text; otherwise the current subtitle is kept.
     * The fragment must be attached, since the view is found through its activity.
     */
    public void updateDetails(WaitingTimeResults results) {
        AppUtils.noOp();
        final TextView stopDetailsTextView = (TextView) getActivity().findViewById(R.id.stop_details);
        if (results.arrivals.size() > 0 && !TextUtils.isEmpty(results.arrivals.get(0).towards)) {
            stopDetailsTextView.setVisibility(View.VISIBLE);
            stopDetailsTextView.setText(buildSubtitle(stopId, results.arrivals.get(0).towards));
        }
    }

    /**
     * The view model is scoped to this fragment and the observer is tied to its lifecycle, so no
     * results are delivered once the fragment is destroyed.
     */
    private void loadAlerts(final String id, final String stopName, final String routes) {
        final DataRetriever.DataRetrieverViewModel dataRetrieverViewModel =
                ViewModelProviders.of(this).get(DataRetriever.DataRetrieverViewModel.class);
        dataRetrieverViewModel.setRetriever(ServiceLocator.getInstance().getDataRetriever());
        dataRetrieverViewModel.getAlerts().observe(this, ad -> {
            if (ad == null || ad.alerts == null) {
                AppUtils.logMessage("alerts: failed to load");
                return;
            } else {
                AppUtils.logMessage("alerts: loaded successfully " + ad.alerts.size());
            }
            // Stop alerts are copied with the stop name, not the id, in stopids, and with empty
            // routes.
            if (ad.stopAlerts.containsKey(id)) {
                alerts = new ArrayList<>();
                for (final AlertDetails.AlertDetail alertDetail : ad.stopAlerts.get(id)) {
                    AlertDetails.AlertDetail copy = new AlertDetails.AlertDetail();
                    copy.stopids = new ArrayList<>();
                    copy.routes = new ArrayList<>();
                    copy.stopids.add(stopName);
                    copy.header = alertDetail.header;
                    copy.description = alertDetail.description;
                    copy.end = alertDetail.end;
                    copy.start = alertDetail.start;
                    alerts.add(copy);
                }
            }
            if (!TextUtils.isEmpty(routes)) {
                // routes is comma-separated; for example, "25,86" checks route 25 and then 86, and
                // appends each route's alerts tagged with that route name.
                for (String route : routes.split(",")) {
                    if (ad.routeAlerts.containsKey(route)) {
                        if (alerts == null) {
                            alerts = new ArrayList<>();
                        }
                        for (final AlertDetails.AlertDetail alertDetail : ad.routeAlerts.get(route)) {
                            AlertDetails.AlertDetail copy = new AlertDetails.AlertDetail();
                            copy.routes = new ArrayList<>();
                            copy.stopids = new ArrayList<>();
                            copy.routes.add(route);
                            copy.header = alertDetail.header;
                            copy.description = alertDetail.description;
                            copy.end = alertDetail.end;
                            copy.start = alertDetail.start;
                            alerts.add(copy);
                        }
                    }
                }
            }
            // The warning icon and header tap are set up only when at least one stop or route
            // alert was found.
            if (alerts != null) {
                getActivity().findViewById(R.id.stop_warning)
                        .setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.arrivals_header)
                        .setOnClickListener(v -> showStopAlert());
            }
        });
    }
}
