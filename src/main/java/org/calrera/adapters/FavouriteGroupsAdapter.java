/*
 * Shows favourite stop groups, each as a card that holds a nested list of its stops. setGroups
 * stores the groups in a LongSparseArray keyed by group ID, and onBindViewHolder reads them by
 * index. Binding fills the card header and rebuilds the nested stop rows through populateStops,
 * which looks up stop details on each bind. Clicks go to the GroupActionListener; in read-only
 * mode the delete, per-stop and all-arrivals actions are not wired and their views are hidden or
 * left plain. canMove swaps entries during a drag.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.calrera.AppUtils;
import org.calrera.StopListManager;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

public class FavouriteGroupsAdapter extends RecyclerView.Adapter<FavouriteGroupsAdapter.GroupViewHolder>
        implements ItemMoveChecker {

    public static class GroupViewHolder extends RecyclerView.ViewHolder implements DraggableHolder {
        TextView markerView;
        TextView labelView;
        View moreView;
        LinearLayout stopList;
        View bottomView;
        TextView bottomMessage;
        ImageView clockView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            markerView = (TextView) itemView.findViewById(R.id.marker);
            labelView = (TextView) itemView.findViewById(R.id.group_label);
            bottomView = itemView.findViewById(R.id.bottom_view);
            stopList = (LinearLayout) itemView.findViewById(R.id.stop_list);
            moreView = itemView.findViewById(R.id.more);
            bottomMessage = (TextView) itemView.findViewById(R.id.bottom_message);
            clockView = (ImageView) itemView.findViewById(R.id.clock);
        }
    }

    /**
     * LongSparseArray keeps its keys in ascending order, so rows appear sorted by group ID, not in
     * the order passed to setGroups.
     */
    private LongSparseArray<GroupEntry> groups = new LongSparseArray<GroupEntry>();
    private Context context = null;
    private LayoutInflater inflater = null;
    private GroupActionListener listener = null;
    private long pendingId = 0;
    private final Drawable busIcon;
    private final Drawable arrowIcon;
    private final Drawable infoIcon;
    /**
     * Set at construction; read-only cards hide the delete control and the bottom row, and leave
     * the stop rows without click handling or background.
     */
    private boolean readOnly = false;

    public FavouriteGroupsAdapter(Context ctx, GroupActionListener clk, boolean readOnly) {
        this.readOnly = readOnly;
        context = ctx;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listener = clk;
        busIcon = context.getResources().getDrawable(R.drawable.nearby_mini_bus);
        busIcon.setBounds(0, 0, busIcon.getIntrinsicWidth(), busIcon.getIntrinsicHeight());
        arrowIcon = context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp);
        infoIcon = context.getResources().getDrawable(R.drawable.ic_info_outline_black_24dp);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {

        long groupId;
        GroupEntry entry;

        // Position is an index into the array, not a group ID; the ID is read from the entry
        // itself, so it stays right after canMove swaps values.
        entry = groups.valueAt(position);
        groupId = entry.group.getId();

        holder.labelView.setText(AppUtils.toTitleCase(entry.group.getName()));
        // The circle marker shows the first character of the group name.
        holder.markerView.setText(entry.group.getName().substring(0, 1));
        holder.moreView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        if (!readOnly) {
            holder.moreView.setOnClickListener(v -> listener.onDeleteGroup(v, groupId));
        }

        holder.itemView.setOnClickListener(v -> listener.onGroupClicked(entry.group.getId()));

        // The nested stop rows are rebuilt on every bind, and each rebuild includes a stop-detail
        // lookup.
        populateStops(holder.stopList, groupId, entry.group.getStopIds());

        // Bottom view logic
        switch(entry.group.getStopIds().size()) {
            // With no stops, an editable card shows an info message in the bottom row, and a
            // read-only card shows no bottom row.
            case 0:
                if (readOnly) {
                    holder.bottomView.setVisibility(View.GONE);
                } else {
                    // The background and click listener are cleared because a recycled card may
                    // still carry the all-arrivals link from a group with more stops.
                    holder.bottomView.setBackground(null);
                    holder.bottomView.setOnClickListener(null);
                    holder.bottomView.setVisibility(View.VISIBLE);
                    holder.clockView.setImageDrawable(infoIcon);
                    holder.bottomMessage.setText(R.string.no_stops_added_yet);
                }
                break;
            // A single stop needs no group link, since in editable mode its own row already
            // requests arrivals for that stop.
            case 1:
                holder.bottomView.setVisibility(View.GONE);
                break;
            default:
                holder.bottomView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                if (!readOnly) {
                    holder.clockView.setImageDrawable(arrowIcon);
                    holder.bottomMessage.setText(R.string.all_arrivals);
                    // With two or more stops, the listener receives the group ID and the group's
                    // full stop ID list.
                    holder.bottomView.setOnClickListener(v -> listener.onArrivalsRequested(entry.group.getId(), entry.group.getStopIds()));
                }
        }
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.favourite_group_item, parent, false);
        return new GroupViewHolder(view);
    }

    public interface GroupActionListener {
        void onGroupClicked(long groupId);
        void onArrivalsRequested(long groupId, ArrayList<String> stopIds);
        void onDeleteGroup(View v, long groupId);
    }

    private static class GroupEntry {
        StopListManager.StopGroup group;
        GroupEntry(StopListManager.StopGroup aGroup) {
            group = aGroup;
        }
    }

    /**
     * Clears the given layout and refills it with one inflated row per stop ID. Details for all
     * IDs come from one retriever lookup that is closed before the rows are built; an empty list
     * skips the lookup and leaves the layout empty.
     */
    private void populateStops( LinearLayout listView, long groupId, ArrayList<String> stopList) {
        listView.removeAllViews();

        if (stopList.size()>0) {

            AbstractStopInfoRetriever stopIdInfo = ServiceLocator.getInstance().getStopInfoRetriever();
            HashMap<String, AbstractStopInfoRetriever.StopDetails> lookup = stopIdInfo.getStopInfos((Collection<String>) stopList);
            stopIdInfo.close();

            AbstractStopInfoRetriever.StopDetails stopInfo = null;

            for(String stopid : stopList) {
                View view = inflater.inflate(R.layout.group_stop_item, listView, false);
                if (readOnly) {
                    view.setBackground(null);
                }
                TextView markerView = (TextView) view.findViewById(R.id.marker);
                TextView nameView = (TextView) view.findViewById(R.id.stop_name);
                TextView towardsView = (TextView) view.findViewById(R.id.towards);
                TextView stopIdView = (TextView) view.findViewById(R.id.stopid);

                stopIdView.setText("ID " + stopid);

                stopInfo = lookup.get(stopid);
                nameView.setText(AppUtils.toTitleCase(stopInfo.name.toLowerCase()));
                towardsView.setText("Towards " + stopInfo.towards);
                if (! TextUtils.isEmpty(stopInfo.indicator)) {
                    markerView.setText(stopInfo.indicator);
                }
                else {
                    // The ImageSpan needs one placeholder character to replace with the bus icon.
                    Spannable spNumero = new SpannableString("A");

                    // If a letter is already assigned, use the letter, otherwise use a bus icon
                    spNumero.setSpan(new ImageSpan(busIcon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    markerView.setText(spNumero, TextView.BufferType.SPANNABLE);
                }

                listView.addView(view);

                if (!readOnly) {
                    // The stop and group IDs are stored as view tags under separate resource keys,
                    // and the click reads them back to request arrivals for a one-stop list under
                    // that group.
                    view.setTag(R.id.group_tag_stopid, stopid);
                    view.setTag(R.id.group_tag_groupid, groupId);
                    view.setOnClickListener(v -> {
                        ArrayList<String> list = new ArrayList<>();
                        String stopidLocal = (String)v.getTag(R.id.group_tag_stopid);
                        list.add(stopidLocal);
                        Long groupIdLocal = (Long)v.getTag(R.id.group_tag_groupid);
                        listener.onArrivalsRequested(groupIdLocal, list);
                    });
                }
            }
        }
    }

    /**
     * Replaces all groups. A repeated group ID keeps only the last group with that ID, and the
     * ascending-ID order returns, which undoes earlier drags.
     */
    public void setGroups(ArrayList<StopListManager.StopGroup> list) {
        groups.clear();
        for(StopListManager.StopGroup group : list) {
            groups.put(group.getId(), new GroupEntry(group));
        }
        notifyDataSetChanged();
    }

    public interface DraggableHolder {
    }

    @Override
    public boolean canMove(int source, int dest) {
        // Only the values at the two indices are swapped, and the keys keep their ascending order,
        // so a key no longer equals its entry's group ID; binding and clicks read IDs from the
        // entries.
        GroupEntry entry1 = groups.valueAt(source);
        GroupEntry entry2 = groups.valueAt(dest);
        groups.setValueAt(source, entry2);
        groups.setValueAt(dest, entry1);
        notifyItemMoved(source, dest);
        return true;
    }
}
