/*
 * Filters the owning adapter's alerts by a text query, matching case-insensitively against stop
 * ids, routes, description and header. performFiltering builds the matched list and sorts it with
 * the owner's shared comparator so route matches come first. publishResults then replaces the
 * owner's filtered list and query and refreshes the view. An empty query returns the owner's full
 * list object itself, not a copy.
 */
package org.calrera.adapters;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;

import org.calrera.AppUtils;
import org.calrera.data.AlertDetails.AlertDetail;

class AlertFilter extends Filter {

    final AlertsAdapter owner;

    AlertFilter(AlertsAdapter owner) {
        this.owner = owner;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        String lowercaseConstraint = constraint.toString().toLowerCase();

        ArrayList<AlertDetail> allalerts = new ArrayList<>();

        if (lowercaseConstraint.isEmpty()) {
            // No sort on this path, so the full list keeps its loaded order.
            allalerts = owner.allAlerts;
        }  else {
            for (AlertDetail alert : owner.allAlerts) {
                if (AlertsAdapter.matchesAny(alert.stopids, lowercaseConstraint) ||
                        AlertsAdapter.matchesAny(alert.routes, lowercaseConstraint) ||
                        alert.description.toLowerCase().contains(lowercaseConstraint) ||
                        alert.header.toLowerCase().contains(lowercaseConstraint)) {
                    allalerts.add(alert);
                }
            }

            try {
                // The comparator is one instance held by the owner, so its query must be set
                // before each sort.
                owner.comparator.setQuery(lowercaseConstraint);
                // Collections.sort is stable, so alerts the comparator ranks equal keep their
                // original relative order.
                Collections.sort(allalerts, owner.comparator);
            } catch (Exception ex){
                AppUtils.reportError(ex);
            }
        }

        FilterResults results = new FilterResults();
        results.values = allalerts;

        return results;
    }

    @Override
    protected void publishResults(CharSequence prefix, FilterResults results) {
        owner.filteredAlerts = (ArrayList<AlertDetail>)results.values;
        // The raw prefix is stored, so the highlight in onBindViewHolder uses the query as typed.
        owner.query = prefix.toString();
        owner.notifyDataSetChanged();
    }
}
