/*
 * Drag callback through which ViewDragHelper moves the bottom sheet of an
 * AnchorBottomSheetBehavior, reading and setting the behavior's fields directly. A drag is
 * captured only if the sheet is draggable and not already being dragged, and the touched view must
 * be the behavior's sheet. On release the behavior picks a target offset and state, and the sheet
 * then either animates there or switches state at once.
 */
package org.calrera.utils;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class SheetDragCallback extends androidx.customview.widget.ViewDragHelper.Callback {

    final AnchorBottomSheetBehavior behavior;

    SheetDragCallback(AnchorBottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        behavior.dispatchOnSlide(top);
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        // state 1: dragging
        if (behavior.state == BottomSheetBehavior.STATE_DRAGGING) {
            // A second capture is refused while a drag is already under way.
            return false;
        }
        if (!behavior.draggable) {
            return false;
        }
        // first check if sheet is expanded (state 3) and there is nested scrolling view which can scroll back up
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED && behavior.activePointerId == pointerId) {
            // Applies only to the pointer the behavior is tracking, so a nested list that can
            // still scroll up keeps the gesture instead of the sheet.
            View scroll = (View) behavior.nestedScrollingChildRef.get();
            if (scroll != null && ViewCompat.canScrollVertically(scroll, -1)) {
                // sheet isn't scrolled to the top
                return false;
            }
        }
        // only accept drags from the designated dragging view
        return behavior.viewRef != null && behavior.viewRef.get() == child;
    }

    @Override
    public void onViewDragStateChanged(int state) {
        // 1: dragging
        if (state == androidx.customview.widget.ViewDragHelper.STATE_DRAGGING) {
            behavior.setStateInternal(BottomSheetBehavior.STATE_DRAGGING);
        }
    }

    @Override
    public void onViewReleased(View releasedChild, float xVel, float yVel) {
        int targetTop;
        int targetState;

        int[] targetSettle = new int[2];
        // calculateSettleTarget writes the target top into index 0 and the target state into index
        // 1.
        behavior.calculateSettleTarget(releasedChild, xVel, yVel, targetSettle);
        targetTop = targetSettle[0];
        targetState = targetSettle[1];

        // settleCapturedViewAt returns true while movement remains, so the state becomes settling
        // and a runnable is posted for the next animation frame with the final state.
        if (behavior.viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetTop))  {
            // 2: settling
            behavior.setStateInternal(BottomSheetBehavior.STATE_SETTLING);
            ViewCompat.postOnAnimation(releasedChild, behavior.new SettleRunnable(releasedChild, targetState));
        } else {
            // The sheet is already at its target, so the final state is set directly.
            behavior.setStateInternal(targetState);
        }
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // Vertical position stays between expandedOffset and collapsedOffset.
        return clamp(top, behavior.expandedOffset, behavior.collapsedOffset);
    }

    @Override
    public int getViewVerticalDragRange(View child) {
        // For example, an expanded offset of 100 and a collapsed offset of 900 give a vertical
        // range of 800 px.
        return behavior.collapsedOffset - behavior.expandedOffset;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        // Returning the current left edge keeps the sheet from moving sideways.
        return child.getLeft();
    }

    private int clamp(int value, int min, int max) {
        // Example: clamp(1000, 100, 900) gives 900, and clamp(50, 100, 900) gives 100.
        return value < min ? min : (value > max ? max : value);
    }
}
