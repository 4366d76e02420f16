/*
 * Unticks the all-options checkbox whenever the box this listener watches is unticked, so the
 * combined box does not stay ticked while one option is off.
 */
package org.calrera;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class AllCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final JourneyOptionsActivity activity;

    AllCheckChangeListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked) {
             CheckBox c = (CheckBox) activity.findViewById(R.id.checkbox_all);
            // The listener is detached around setChecked and then restored, so clearing the box
            // does not fire the activity's allCheckListener.
            c.setOnCheckedChangeListener(null);
            c.setChecked(false);
            c.setOnCheckedChangeListener(activity.allCheckListener);
        }
    }

}
