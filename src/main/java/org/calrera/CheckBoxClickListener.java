package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

/**
 * Clicking the row toggles the tube checkbox, so the whole row acts as its tap target.
 */
class CheckBoxClickListener implements View.OnClickListener {

    final JourneyOptionsActivity activity;

    CheckBoxClickListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox) activity.findViewById(R.id.checkbox_tube);
        // performClick toggles the box and runs its own listeners, just as a direct tap would.
        checkBox.performClick();
    }

}
