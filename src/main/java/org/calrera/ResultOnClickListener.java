/*
 * Copies the bundle stored under org.calrera.out in the launching intent into the activity's
 * result intent, then finishes the activity so that result is returned.
 */
package org.calrera;

import android.os.Bundle;
import android.view.View;

class ResultOnClickListener implements View.OnClickListener {
    final JourneyOptionsActivity activity;

    ResultOnClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        Bundle outBundle = activity.getIntent().getBundleExtra("org.calrera.out");
        activity.resultIntent.putExtra("org.calrera.out", outBundle);
        activity.finish();

    }

}
