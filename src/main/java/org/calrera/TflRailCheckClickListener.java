/*
 * Forwards a click on the view it is attached to onto the TfL Rail checkbox; performClick toggles
 * the box and runs its listeners.
 */
package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class TflRailCheckClickListener implements View.OnClickListener {
    final JourneyOptionsActivity activity;

    TflRailCheckClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        CheckBox t = (CheckBox) activity.findViewById(R.id.checkbox_tflrail);
        t.performClick();
    }

}
