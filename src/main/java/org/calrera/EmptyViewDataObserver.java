package org.calrera;

import androidx.recyclerview.widget.RecyclerView;

/**
 * After the default handling of each overridden notification, it re-evaluates the owning list's
 * empty state.
 */
class EmptyViewDataObserver extends RecyclerView.AdapterDataObserver {

    final EmptyRecyclerView emptyRecyclerView;

    EmptyViewDataObserver(EmptyRecyclerView emptyRecyclerView) {
        this.emptyRecyclerView = emptyRecyclerView;
    }

    @Override
    public void a() {
        super.a();
        emptyRecyclerView.updateEmptyState();
    }

    @Override
    public void b(int positionStart, int count) {
        super.b(positionStart, count);
        emptyRecyclerView.updateEmptyState();
    }

    @Override
    public void c(int positionStart, int count) {
        super.c(positionStart, count);
        emptyRecyclerView.updateEmptyState();
    }
}
