/*
 * Click handler that finishes the NearStopMapActivity it was built with, closing that screen.
 */
package org.calrera;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final NearStopMapActivity activity;

    CloseClickListener(NearStopMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
