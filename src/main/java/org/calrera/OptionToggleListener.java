/*
 * Passes each change of the checkbox it is attached to into the activity's setAllChecked, with the
 * new checked state.
 */
package org.calrera;

import android.widget.CompoundButton;

class OptionToggleListener implements CompoundButton.OnCheckedChangeListener {
    final JourneyOptionsActivity activity;

    OptionToggleListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.setAllChecked(isChecked);
    }

}
