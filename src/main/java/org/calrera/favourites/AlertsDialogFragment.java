/*
 * Builds a dialog that lists alert details. newInstance packs the alert list into the fragment
 * arguments under "alerts". onCreateDialog reads the list back, wraps it in an AlertDetails and
 * hands it to an AlertsAdapter shown in a RecyclerView, with a single OK button.
 */
package org.calrera.favourites;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.adapters.AlertsAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AlertDetails;

public class AlertsDialogFragment extends DialogFragment {

    public static AlertsDialogFragment newInstance(ArrayList<AlertDetails.AlertDetail> alerts) {
        final AlertsDialogFragment frag = new AlertsDialogFragment();
        Bundle args = new Bundle();
        // A null list leaves the key out, so getParcelableArrayList later returns null and the
        // adapter stays empty.
        if (alerts != null) {
            args.putParcelableArrayList("alerts", alerts);
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alerts_dialog, null);
        final RecyclerView alertList = (RecyclerView) dialogLayout.findViewById(R.id.bus_alerts_list);
        alertList.setLayoutManager(new LinearLayoutManager(getActivity()));
        alertList.setHasFixedSize(true);
        AlertsAdapter adapter = new AlertsAdapter(getActivity(), false, false);
        alertList.setAdapter(adapter);

        final ArrayList<AlertDetails.AlertDetail> alerts = getArguments().getParcelableArrayList("alerts");
        if (alerts != null) {
            // The adapter takes an AlertDetails holder rather than a bare list, so the list is
            // assigned to its alerts field first.
            final AlertDetails details = new AlertDetails();
            details.alerts = alerts;
            adapter.setAlerts(details);
        }

        builder.setView(dialogLayout);
        builder.setTitle(R.string.stop_warning_dialog_title);
        // The empty listener adds nothing beyond the button's default dismissal of the dialog.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        });
        return builder.create();
    }

}
