package org.calrera;

import android.view.View;

import java.util.ArrayList;

/**
 * Callbacks for changes to the saved stop list.
 */
public interface StopListListener
{
    void onStopsUpdated(ArrayList<StopListManager.StopItem> stopItems);
    void onStopRemoved(String stopId);
    void onStopAction(View view, String busStopCode);
}
