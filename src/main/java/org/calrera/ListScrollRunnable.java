/*
 * Scrolls a list to a given row, then posts a RefreshRunnable built from this runnable onto the
 * list's queue, so it runs later on the UI thread instead of inside this call.
 */
package org.calrera;

import android.widget.ListView;

class ListScrollRunnable implements Runnable {
    final TimeTableActivity activity;
    final ListView listView;
    final int position;

    ListScrollRunnable(TimeTableActivity activity, ListView listView, int position) {
        this.activity = activity;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public void run() {
        listView.setSelection(position);
        listView.post(new RefreshRunnable(this));
    }
}
