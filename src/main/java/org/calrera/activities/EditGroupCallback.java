/*
 * Forwards drag requests from EditStopsAdapter rows to the activity's ItemTouchHelper, which
 * setupViews must have created first.
 */
package org.calrera.activities;

import org.calrera.adapters.EditStopsAdapter;

class EditGroupCallback implements EditStopsAdapter.StopActionListener {
    final EditGroupActivity activity;

    EditGroupCallback(EditGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartDrag(EditStopsAdapter.StopViewHolder viewHolder) {
        activity.itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onStopRemoved(String stopId) {

    }
}
