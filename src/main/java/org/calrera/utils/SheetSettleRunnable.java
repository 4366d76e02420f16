/*
 * Runnable that holds a sheet view and a target state and, when run, passes both to the behavior's
 * settleToState.
 */
package org.calrera.utils;

import android.view.View;

class SheetSettleRunnable implements Runnable {
    final AnchorBottomSheetBehavior behavior;
    final View view;
    final int state;

    SheetSettleRunnable(AnchorBottomSheetBehavior behavior, View view, int state) {
        this.behavior = behavior;
        this.view = view;
        this.state = state;
    }

    @Override
    public void run() {
        behavior.settleToState(view, state);
    }
}
