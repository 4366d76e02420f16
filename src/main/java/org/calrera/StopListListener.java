/*
 * Callbacks for a stop list: stops reordered, a stop opened, and a stop's menu requested for a
 * given view.
 */
package org.calrera;

import android.view.View;

import java.util.ArrayList;

public interface StopListListener
{
    void onStopsReordered(ArrayList<StopListManager.StopItem> stopItems);
    void onStopClick(String stopId);
    void onStopMenu(View view, String busStopCode);
}
