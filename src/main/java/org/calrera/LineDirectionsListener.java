package org.calrera;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Receives the directions loaded for an activity.
 */
public interface LineDirectionsListener
{
    void onLineDirectionsLoaded(Activity activity, ArrayList<LineDirection> lineDirections);
}
