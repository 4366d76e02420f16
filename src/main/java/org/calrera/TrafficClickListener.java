/*
 * On click, flips the map's traffic layer: reads the current state, stores the inverse in the
 * activity and applies it; ignored until the map exists.
 */
package org.calrera;

import android.view.View;

class TrafficClickListener implements View.OnClickListener {

    TrafficClickListener(NearStopMapActivity activity) {
        this.activity = activity;
    }
    final NearStopMapActivity activity;

    @Override
    public void onClick(View v) {
        if (activity.map != null) {
            activity.trafficState = !activity.map.isTrafficEnabled();

            activity.setTrafficVisible(activity.trafficState);
        }
    }

}
