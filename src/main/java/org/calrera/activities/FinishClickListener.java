/*
 * Closes PlacePickerActivity on click without setting a result.
 */
package org.calrera.activities;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final PlacePickerActivity activity;

    public final void onClick(View it) {
        activity.finish();
    }

    FinishClickListener(PlacePickerActivity receiver) {
        this.activity = receiver;
    }
}
