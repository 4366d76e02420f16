/*
 * Callbacks a list uses to pass stop clicks, stop menu clicks, stop actions and plain row clicks
 * to its host.
 */
package org.calrera;

import android.view.View;

public interface StopActionListener
{
    void onStopClick(String stopId);

    void onStopMoreClick(String stopId, View view);

    void onStopActionClick(String stopId, String eventType);

    void onViewClick(View v);
}
