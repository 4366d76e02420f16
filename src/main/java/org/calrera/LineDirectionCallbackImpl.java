/*
 * Passes loaded line directions to MainActivity.showLineDirections along with the stop name
 * captured at construction. The activity argument is cast to MainActivity, so it must be one or a
 * ClassCastException follows.
 */
package org.calrera;

import android.app.Activity;

import java.util.ArrayList;

class LineDirectionCallbackImpl implements LineDirectionsListener {

    final MainActivity mainActivity;
    final String stopName;

    LineDirectionCallbackImpl(MainActivity mainActivity, String stopName) {
        this.mainActivity = mainActivity;
        this.stopName = stopName;
    }

    @Override
    public void onDirectionsLoaded(Activity activity, ArrayList<LineDirection> lineDirections) {
        MainActivity.showLineDirections((MainActivity) activity, stopName, lineDirections);
    }
}
