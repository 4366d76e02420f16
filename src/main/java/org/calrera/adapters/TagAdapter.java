/*
 * RecyclerView adapter listing stop groups as checkable tags for one stop. setTagsForStop builds
 * one TagItem per group, checked when the group already holds the stop. The checkbox listener
 * writes each toggle into its TagItem only, and callers read getItems to store the changes.
 * getItems returns the live list, so the caller sees every toggle.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.StopListManager;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView okView;
        CheckBox checkBox;

        public TagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tag_name);
            iconView = itemView.findViewById(R.id.tag_img);
            okView = itemView.findViewById(R.id.tag_ok);
            checkBox = itemView.findViewById(R.id.tag_check);
        }

    }

    /**
     * selected is the pending state shown by the checkbox; tag is the stored group it applies to.
     */
    public static class TagItem {
        public StopListManager.StopGroup tag;
        public boolean selected = false;
    }

    private ArrayList<TagItem> items = new ArrayList<>();

    private String currentStopId = null;
    private Context context = null;
    private LayoutInflater inflater = null;

    private long itemId = 0;
    private Drawable busIcon = null;
    private boolean readOnly = true;

    public TagAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        busIcon = context.getResources().getDrawable(R.drawable.nearby_mini_bus);
        busIcon.setBounds(0, 0, busIcon.getIntrinsicWidth(), busIcon.getIntrinsicHeight());
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        final TagItem tag = items.get(position);
        holder.nameView.setText(tag.tag.getName());
        // TYPE_NULL keeps the name from taking keyboard input while readOnly holds.
        if (readOnly) {
            holder.nameView.setInputType(InputType.TYPE_NULL);
        }  else {
            holder.nameView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // a recycled view still carries the listener of its previous item
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(tag.selected);
        // The bound position is stored on the checkbox and read back in the listener, so a toggle
        // updates the item that row shows at the moment of the change.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int index = (Integer) buttonView.getTag();
            items.get(index).selected = isChecked;
        });
    }

    public ArrayList<TagItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.group_tag_item, parent, false);
        return new TagViewHolder(view);
    }

    /**
     * Clears and refills the same list object, dropping the old TagItems with any checks not yet
     * stored. For example, a group with ids [A, B] and stop B starts checked.
     */
    public void setTagsForStop(String stopId, ArrayList<StopListManager.StopGroup> groups) {
        currentStopId = stopId;
        items.clear();
        for (StopListManager.StopGroup group : groups) {
            TagItem tag = new TagItem();
            tag.tag = group;
            tag.selected = group.getStopIds().contains(stopId);
            items.add(tag);
        }
        notifyDataSetChanged();
    }
}
