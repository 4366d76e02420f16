/*
 * Operations a waiting-time list adapter offers: the RecyclerView calls for count, view types,
 * creating and binding holders, plus feeding in new results with the chosen bus lines, a text
 * filter and a loading flag.
 */
package org.calrera.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.WaitingTimeResults;

public interface WaitingTimeListContract {
    int getItemCount();

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    void setFilter(String filter);

    void updateResults(WaitingTimeResults results, ArrayList<String> selectedBusLines);

    void setLoading(boolean loading);

    int getItemViewType(int position);
}
