/*
 * Lets a click on a surrounding view toggle the tram checkbox on the journey options screen, by
 * finding that checkbox and calling performClick on it.
 */
package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class CheckboxTramClickListener implements View.OnClickListener {

    final JourneyOptionsActivity activity;

    CheckboxTramClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox)activity.findViewById(R.id.checkbox_tram);
        checkBox.performClick();
    }

}
