/*
 * Scroll listener for the alerts list that hides the soft keyboard of the filter field whenever
 * the scroll state changes.
 */
package org.calrera.activities;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.calrera.AppUtils;

class AlertsScrollListener extends RecyclerView.OnScrollListener {
    final AlertsActivity alertsActivity;
    final EditText filterText;

    AlertsScrollListener(AlertsActivity activity, EditText text) {
        alertsActivity = activity;
        filterText = text;
    }

    /**
     * Focus is moved to the list before hiding the keyboard, taking it off the filter field. This
     * runs on every state change, including the return to idle.
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        recyclerView.requestFocus();
        AppUtils.setKeyboardVisible(alertsActivity, filterText, false);
        super.onScrollStateChanged(recyclerView, newState);
    }
}
