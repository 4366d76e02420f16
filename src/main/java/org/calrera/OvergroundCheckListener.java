/*
 * Click listener for a view in JourneyOptionsActivity that makes each tap on it toggle the
 * overground checkbox by calling that checkbox's performClick.
 */
package org.calrera;

import android.view.View;
import android.widget.CheckBox;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class OvergroundCheckListener implements View.OnClickListener {
    final JourneyOptionsActivity owner;

    OvergroundCheckListener(JourneyOptionsActivity owner) {
        this.owner = owner;
    }

    // forwards the click to the overground checkbox
    @Override
    public void onClick(View view) {
        ((CheckBox) owner.findViewById(R.id.checkbox_overground)).performClick();
    }
}
