/*
 * Passes every edit of the alerts filter box to the filter of the AlertsActivity adapter, so the
 * list narrows as the user types.
 */
package org.calrera.activities;

import android.text.Editable;
import android.text.TextWatcher;

class AlertsFilterWatcher implements TextWatcher {
    final AlertsActivity activity;
    AlertsFilterWatcher(AlertsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void afterTextChanged(Editable s) {
        //empty
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //empty
    }
    /**
     * Filtering runs on each change of the text; the two other callbacks stay empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.adapter.getFilter().filter(s);
    }
}
