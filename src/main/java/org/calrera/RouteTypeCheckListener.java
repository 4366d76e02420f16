/*
 * Stores the chosen route type in the activity's options bundle under routeType. The checked
 * button's tag must be a numeric string: tag "2" stores 2.
 */
package org.calrera;

import android.widget.RadioButton;
import android.widget.RadioGroup;

class RouteTypeCheckListener implements RadioGroup.OnCheckedChangeListener {
    final JourneyOptionsActivity activity;

    RouteTypeCheckListener(JourneyOptionsActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
         RadioButton button = (RadioButton) group.findViewById(checkedId);
        int type = Integer.parseInt((String) button.getTag());
        activity.options.putInt("routeType", type);
    }

}
