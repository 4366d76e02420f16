/*
 * Click listener that asks the map activity it holds to refresh when its view is tapped.
 */
package org.calrera;

import android.view.View;

class MyPosClickListener implements View.OnClickListener {

    final NearStopMapActivity activity;

    MyPosClickListener(NearStopMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.refresh();
    }

}
