/*
 * Hides a sticky header while the list rests at its very top and shows it once the list scrolls
 * away, checking again on every scroll callback.
 */
package org.calrera;

import android.view.View;
import android.widget.AbsListView;

class ScrollVisibilityListener implements AbsListView.OnScrollListener {

    final TimeTableActivity activity;
    final View stickyHeader;

    ScrollVisibilityListener(TimeTableActivity activity, View stickyHeader) {
        this.activity = activity;
        this.stickyHeader = stickyHeader;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view == null) {
            return;
        }

        // An empty list has no child to measure, so the header keeps its current visibility.
        if (view.getChildCount() > 0) {
            boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
            // A top of 0 means the first row is not cut off; a top of -10 counts as scrolled and
            // shows the header.
            boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;

            boolean topOfListOnScreen = firstItemVisible && topOfFirstItemVisible;
            stickyHeader.setVisibility(topOfListOnScreen ? View.GONE : View.VISIBLE);
        }
    }
}
