/*
 * Callback that receives the line directions loaded for an activity.
 */
package org.calrera;

import android.app.Activity;

import java.util.ArrayList;

public interface LineDirectionsListener
{
    void onDirectionsLoaded(Activity activity, ArrayList<LineDirection> lineDirections);
}
