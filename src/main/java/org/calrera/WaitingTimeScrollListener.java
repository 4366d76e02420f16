package org.calrera;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Enables pull-to-refresh only when the list is scrolled fully to the top, and shows the shadow
 * otherwise.
 */
class WaitingTimeScrollListener extends RecyclerView.OnScrollListener {
    final WaitingTimeActivity activity;
    final View shadowView;

    WaitingTimeScrollListener(WaitingTimeActivity activity, View shadowView) {
        super();
        this.activity = activity;
        this.shadowView = shadowView;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        boolean enable = false;
        if (recyclerView != null && recyclerView.getChildCount() > 0) {
            // check if the first item of the list is visible
            boolean firstItemVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
            // check if the top of the first item is visible
            boolean topOfFirstItemVisible = recyclerView.getChildAt(0).getTop() == 0;
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
            // The shadow is left as it is when the list has no children.
            shadowView.setVisibility(enable ? View.GONE : View.VISIBLE);
        }
        // An empty list keeps pull-to-refresh disabled.
        activity.swipeRefresh.setEnabled(enable);
    }
}
