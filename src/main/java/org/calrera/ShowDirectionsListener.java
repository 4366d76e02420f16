/*
 * Passes loaded directions and this listener's bus line to MainActivity's picker; the caller
 * argument is ignored.
 */
package org.calrera;

import android.app.Activity;

import java.util.ArrayList;

class ShowDirectionsListener implements LineDirectionsListener {
    final MainActivity activity;
    final String busLine;

    ShowDirectionsListener(MainActivity activity, String busLine) {
        this.activity = activity;
        this.busLine = busLine;
    }

    @Override
    public void onDirectionsLoaded(Activity caller, ArrayList<LineDirection> directions) {
        activity.showDirectionsPicker(directions, busLine);
    }

}
