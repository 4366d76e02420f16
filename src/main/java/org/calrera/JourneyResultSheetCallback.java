package org.calrera;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.calrera.utils.AnchorBottomSheetBehavior;

/**
 * Keeps the map gestures and the camera on the route in line with the bottom sheet state.
 */
class JourneyResultSheetCallback extends AnchorBottomSheetBehavior.BottomSheetCallback {
    final JourneyResultActivity activity;
    JourneyResultSheetCallback(JourneyResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(View bottomSheet, int oldSheetState,
                               int newSheetState) {
        // Repeated reports of the current state are ignored, so the camera isn't moved twice.
        if (newSheetState == activity.sheetState) return;
        // State 4 is treated as collapsed, 6 as anchored, 3 as expanded; other states leave
        // sheetState unchanged.
        if (newSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
            // collapsed
            if (activity.map != null) activity.map.getUiSettings().setAllGesturesEnabled(true);
            activity.sheetState = newSheetState;
            // selectedRoute 0 fits the camera to the whole route, 1 to the selected leg and scrolls
            // the details back to the top; other values move no camera.
            switch (activity.selectedRoute) {
                case 0: {
                    activity.loadRouteBounds(true);
                    break;
                }
                case 1: {
                    activity.animateToSelectedPoints(true);
                    activity.detailsRecycler.scrollToPosition(0);
                    break;
                }
            }
        } else if (newSheetState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            // anchored
            if (activity.map != null) activity.map.getUiSettings().setAllGesturesEnabled(false);
            activity.sheetState = newSheetState;
            switch (activity.selectedRoute) {
                case 0: {
                    activity.loadRouteBounds(false);
                    break;
                }
                case 1: {
                    activity.animateToSelectedPoints(false);
                    activity.detailsRecycler.scrollToPosition(0);
                    break;
                }
            }
        } else if (newSheetState == BottomSheetBehavior.STATE_EXPANDED) {
            // expanded
            activity.sheetState = newSheetState;
        }
    }

                   @Override
    public void onSlide(View bottomSheet, float slideOffset) {
    }
}
