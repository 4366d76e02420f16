/*
 * Forwards adapter data notifications to the EmptyRecyclerView, after the base class handling, so
 * it can recompute its empty state whenever items are replaced, inserted or removed.
 */
package org.calrera;

import androidx.recyclerview.widget.RecyclerView;

class EmptyViewDataObserver extends RecyclerView.AdapterDataObserver {

    final EmptyRecyclerView emptyRecyclerView;

    EmptyViewDataObserver(EmptyRecyclerView emptyRecyclerView) {
        this.emptyRecyclerView = emptyRecyclerView;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        emptyRecyclerView.updateEmptyState();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int count) {
        super.onItemRangeInserted(positionStart, count);
        emptyRecyclerView.updateEmptyState();
    }

    /**
     * Moves and in-place range changes are not overridden, so they trigger no update.
     */
    @Override
    public void onItemRangeRemoved(int positionStart, int count) {
        super.onItemRangeRemoved(positionStart, count);
        emptyRecyclerView.updateEmptyState();
    }
}
