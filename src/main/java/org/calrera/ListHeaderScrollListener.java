/*
 * Hides a header view while the list sits at its very top and shows it otherwise, checking again
 * on every scroll callback.
 */
package org.calrera;

import android.view.View;
import android.widget.AbsListView;

class ListHeaderScrollListener implements AbsListView.OnScrollListener {
    final JourneyResultActivity activity;
    final View headerView;

    ListHeaderScrollListener(JourneyResultActivity activity, View headerView) {
        this.activity = activity;
        this.headerView = headerView;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // An empty list has no first child to measure, so visibility is left as it is; the top
        // means position 0 is first and its child's top edge is at 0.
        if (absListView != null && absListView.getChildCount() > 0) {
            boolean firstItemVisible = absListView.getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = absListView.getChildAt(0).getTop() == 0;
            boolean isScrollTop = firstItemVisible && topOfFirstItemVisible;
            headerView.setVisibility(isScrollTop ? View.GONE : View.VISIBLE);
        }
    }
}
