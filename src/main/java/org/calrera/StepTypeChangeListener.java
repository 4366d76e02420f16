/*
 * Turns a radio button choice into the stepType option: each button's tag holds the type number as
 * a string, which is parsed and stored in the activity's options bundle.
 */
package org.calrera;

import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Stores the step-free type from the chosen button's tag.
 */
class StepTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
    final JourneyOptionsActivity activity;

    StepTypeChangeListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = (RadioButton) group.findViewById(checkedId);
        int type = Integer.parseInt((String) button.getTag());
        activity.options.putInt("stepType", type);
    }

}
