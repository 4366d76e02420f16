/*
 * Empty-state callback for the AddGroupActivity group list that keeps the activity reference but
 * does nothing on change.
 */
package org.calrera.activities;

import org.calrera.AppUtils;
import org.calrera.EmptyRecyclerView;

class AddGroupEmptyListener implements EmptyRecyclerView.EmptyStateListener {

    final AddGroupActivity activity;

    AddGroupEmptyListener(AddGroupActivity activity) {
        this.activity = activity;
    }

    @Override public void onEmptyChanged(boolean isEmpty) {
        AppUtils.noOp();
    }
}
