/*
 * Forwards a click on an arrival row to the adapter's callback with that arrival and an empty
 * string. The last-click time is kept on the adapter, so a rapid second click on any row of it is
 * dropped.
 */
package org.calrera;

import android.os.SystemClock;
import android.view.View;

class WaitingTimeItemClickListener implements View.OnClickListener {

    final DlrWaitingTimeAdapter adapter;
    final WaitingTimeResults.WaitingTime time;

    WaitingTimeItemClickListener(DlrWaitingTimeAdapter adapter, WaitingTimeResults.WaitingTime time) {
        this.adapter = adapter;
        this.time = time;
    }

    @Override
    public void onClick(View v) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot distort the window; a click
        // 800 ms after the last accepted one is ignored.
        long now = SystemClock.elapsedRealtime();
        //ignore clicks within a second of the previous one
        if (now - adapter.lastUpdated < 1000) {
            return;
        }
        adapter.lastUpdated = now;
        adapter.callback.onItemSelected("", time);
    }

}
