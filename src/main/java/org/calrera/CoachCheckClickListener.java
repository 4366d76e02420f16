/*
 * Forwards a click on the view it is attached to onto the coach checkbox; performClick toggles the
 * box and runs its own listeners.
 */
package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class CoachCheckClickListener implements View.OnClickListener {
    final JourneyOptionsActivity activity;

    CoachCheckClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
         CheckBox c = (CheckBox) activity.findViewById(R.id.checkbox_coach);
        c.performClick();
    }

}
