/*
 * RecyclerView adapter that hands all list work to a delegate built by AdapterFactory from the
 * stop filter, context and listener. Item count, view types, view creation and binding all come
 * from the delegate. setResults, setExpanded and setFilter pass data to it, and the first two also
 * refresh the list. Item ids are just positions.
 */
package org.calrera.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.AdapterFactory;
import org.calrera.AppUtils;
import org.calrera.WaitingTimeResults;

public class WaitingTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private WaitingTimeListContract delegate = null;

    public WaitingTimeAdapter(final String stopFilter, Context context, WaitingTimeListener listener) {
        // The RecyclerView callbacks below call the delegate without a null check, so they need
        // the factory to return a delegate.
        delegate = AdapterFactory.create(stopFilter, context, listener);
    }

    /**
     * Passes the results to the delegate and refreshes the list.
     * Does nothing if there is no delegate or the results are empty.
     */
    public void setResults(final WaitingTimeResults results, ArrayList<String> expandedRoutes) {

        AppUtils.noOp();

        // Empty arrivals leave the delegate's earlier results in place and trigger no refresh.
        if (delegate == null || results.arrivals.size() <= 0) {
            return;
        }

        delegate.updateResults(results, expandedRoutes);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return delegate.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegate.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegate.onCreateViewHolder(parent, viewType);
    }

    public void setExpanded(final boolean expanded) {
        if (delegate != null) {
            // The expanded flag is passed to the delegate's setLoading, then the whole list is
            // redrawn.
            delegate.setLoading(expanded);
            notifyDataSetChanged();
        }

    }

    public void setFilter(String s) {
        // Unlike the setters above, this does not call notifyDataSetChanged.
        if (delegate != null)
            delegate.setFilter(s);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so a row's id changes whenever its position changes.
        return position;
    }

    /**
     * Handed to AdapterFactory with the stop filter; it receives the stop and the waiting time of
     * a selected row.
     */
    public interface WaitingTimeListener {
        void onItemSelected(String stop, WaitingTimeResults.WaitingTime waitingTime);
    }
}
