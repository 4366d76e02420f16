/*
 * Extends RecyclerView so that a separate view is shown whenever the adapter holds no items. Each
 * time an adapter is set or swapped, the shared observer is moved from the old adapter to the new
 * one and the empty state is recomputed. setEmptyView also recomputes after hiding any previous
 * empty view. An optional listener receives the new empty flag on every recomputation.
 */
package org.calrera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private final RecyclerView.AdapterDataObserver dataObserver = new EmptyViewDataObserver(this);
    private View emptyView;
    private EmptyStateListener emptyListener = null;

    public boolean isEmptyViewShowing() {
        // isShown also needs every ancestor to be visible, so this can be false while the empty
        // view itself is VISIBLE.
        return emptyView != null ? emptyView.isShown() : false;
    }

    public interface EmptyStateListener {
        void onEmptyChanged(boolean empty);
    }

    final void updateEmptyState() {
        // Without both an empty view and an adapter nothing changes and the listener is not
        // called.
        if(emptyView != null && getAdapter() != null) {
            // A count of 0 shows the empty view; 3 items hide it with GONE.
            final boolean emptyViewVisible = getAdapter().getItemCount() <= 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            if (emptyListener != null) emptyListener.onEmptyChanged(emptyViewVisible);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        // Unregistering first stops the old adapter's changes from still reaching this view's
        // observer.
        if(oldAdapter != null) oldAdapter.unregisterAdapterDataObserver(dataObserver);
        if(adapter != null) adapter.registerAdapterDataObserver(dataObserver);

        super.setAdapter(adapter);

        // Runs after super.setAdapter so getAdapter() returns the new adapter when counting items.
        updateEmptyState();
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        final Adapter oldAdapter = getAdapter();
        if(oldAdapter != null) oldAdapter.unregisterAdapterDataObserver(dataObserver);
        if(adapter != null) adapter.registerAdapterDataObserver(dataObserver);

        super.swapAdapter(adapter, removeAndRecycleExistingViews);

        updateEmptyState();
    }

    public void setEmptyView(View emptyView, EmptyStateListener empptyListener) {
        this.emptyListener = empptyListener;
        // Hiding the replaced view keeps two empty views from showing at once.
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
        this.emptyView = emptyView;
        updateEmptyState();
    }

}
