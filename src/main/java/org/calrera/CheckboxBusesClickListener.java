/*
 * Lets a click on a surrounding view toggle the buses checkbox on the journey options screen, by
 * finding that checkbox and calling performClick on it.
 */
package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class CheckboxBusesClickListener implements View.OnClickListener {

    final JourneyOptionsActivity activity;

    CheckboxBusesClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox)activity.findViewById(R.id.checkbox_buses);
        checkBox.performClick();
    }

}
