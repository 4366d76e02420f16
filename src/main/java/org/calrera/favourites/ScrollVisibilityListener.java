/*
 * Toggles a shadow view as a RecyclerView scrolls, based on whether the first item sits flush at
 * the top. BusRouteFragment attaches it only when its status line is hidden.
 */
package org.calrera.favourites;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Hides the shadow view while the list is at its very top and shows it once scrolled
class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
    final View shadowView;
    final BusRouteFragment fragment;

    ScrollVisibilityListener(BusRouteFragment fragment, View shadowView) {
        this.fragment = fragment;
        this.shadowView = shadowView;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // With no children there is no first row to measure, so visibility is left as it is.
        if (null == recyclerView || recyclerView.getChildCount() <= 0) {
            return;
        }
        // The cast requires the list to use a LinearLayoutManager, as BusRouteFragment sets.
        boolean isFirst = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
        boolean isTop = recyclerView.getChildAt(0).getTop() == 0;
        // Both checks must hold: position 0 partly scrolled out of view has a negative top, so the
        // shadow shows.
        boolean on = isFirst && isTop;
        shadowView.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }
}
