/*
 * Forwards a click on the view it is attached to onto the rail checkbox; performClick toggles the
 * box and runs its listeners.
 */
package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class RailCheckClickListener implements View.OnClickListener {
    final JourneyOptionsActivity activity;

    RailCheckClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
         CheckBox r = (CheckBox) activity.findViewById(R.id.checkbox_rail);
        r.performClick();
    }

}
