/*
 * Backs a screen for editing an ordered list of stops. setStops turns stop IDs into StopItem rows
 * with name, marker and direction, and drops IDs that have no stored details. Each row has a
 * delete button, which tells the StopActionListener and removes the row, and a handle whose touch
 * asks the listener to start a drag. StopTouchCallback, attached to an ItemTouchHelper, passes
 * each drag step to canMove, which swaps entries in stops, so getStopIds then returns the IDs in
 * their edited order.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.calrera.AppUtils;
import org.calrera.StopListManager;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

public class EditStopsAdapter extends  RecyclerView.Adapter<EditStopsAdapter.StopViewHolder> implements ItemMoveChecker {

    public interface DragStateListener {
        void onDragStart();
        void onDragEnd();
    }

    /**
     * The drag callbacks change only the row background: onDragStart clears it and onDragEnd
     * paints it light gray. StopTouchCallback calls onDragEnd when a drag begins and onDragStart
     * when it ends.
     */
    public static class StopViewHolder extends RecyclerView.ViewHolder implements DragStateListener {
        TextView markerView;
        TextView nameView;
        TextView towardsView;
        TextView stopIdView;
        ImageButton deleteButton;
        ImageButton moveButton;

        public StopViewHolder(View itemView) {
            super(itemView);
            markerView = (TextView) itemView.findViewById(R.id.marker);
            nameView = (TextView) itemView.findViewById(R.id.stop_name);
            towardsView = (TextView) itemView.findViewById(R.id.towards);
            stopIdView = (TextView) itemView.findViewById(R.id.stopid);
            deleteButton = (ImageButton) itemView.findViewById(R.id.delete);
            moveButton = (ImageButton) itemView.findViewById(R.id.move_anchor);
        }

        @Override
        public void onDragStart() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onDragEnd() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * Holds the current row order; canMove and delete clicks change this list and getStopIds reads
     * it.
     */
    private ArrayList<StopListManager.StopItem> stops = new ArrayList<StopListManager.StopItem>();
    private Context context = null;
    private LayoutInflater inflater = null;
    private StopActionListener listener = null;
    private long pendingId = 0;
    private Drawable busIcon = null;

    public EditStopsAdapter(Context ctx, StopActionListener clk) {
        context = ctx;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listener = clk;

        // The bounds are set once so that the ImageSpan used for rows without a marker can draw
        // the icon at its intrinsic size.
        busIcon = context.getResources().getDrawable(R.drawable.nearby_mini_bus);
        busIcon.setBounds(0, 0, busIcon.getIntrinsicWidth(), busIcon.getIntrinsicHeight());
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        StopListManager.StopItem stop = stops.get(position);
        // Prefixes the ID text, so stop "12345" shows as "ID 12345".
        holder.stopIdView.setText("ID " + stop.id);
        holder.towardsView.setText(stop.towards);
        holder.nameView.setText(stop.origName);

        // Shows the stop letter, if available (e.g. "A" in a multi-stop scenario)
        // If not, show a bus icon
        if (!TextUtils.isEmpty(stop.marker)) {
            holder.markerView.setText(stop.marker);
        }
        else {
                // The ImageSpan needs one placeholder character to replace with the bus icon.
                Spannable spNumero = new SpannableString("A");

                spNumero.setSpan(new ImageSpan(busIcon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.markerView.setText(spNumero, TextView.BufferType.SPANNABLE);
        }

        // The tag holds the bind-time position. The click reads the holder's current adapter
        // position, so it stays in step with stops after a drag.
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(v -> {
            // getAdapterPosition returns NO_POSITION while the row is being removed or laid out,
            // and the click is then ignored.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The listener is told before the row leaves stops, and the whole list is redrawn
            // because every later position shifts by one.
            listener.onStopRemoved( stops.get(pos).id );
            stops.remove(pos);
            notifyDataSetChanged();
        });

        // A press on the handle starts the drag at once through the listener; returning false
        // leaves the touch to the button's normal handling.
        holder.moveButton.setOnTouchListener((v, event) -> {
            if (MotionEventCompat.getActionMasked(event) ==
                    MotionEvent.ACTION_DOWN) {
                holder.itemView.performHapticFeedback(
                        HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                listener.onStartDrag(holder);
            }
            return false;
        });

        // A long press on the row only gives haptic feedback here; the drag itself comes from the
        // ItemTouchHelper, whose long-press drag StopTouchCallback enables.
        holder.itemView.setOnLongClickListener(v -> {
           holder.itemView.performHapticFeedback(
                   HapticFeedbackConstants.LONG_PRESS,
                   HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
           return true;
        });
    }

    /**
     * Returns the stop IDs in current row order, after any deletions and drags.
     */
    public ArrayList<String> getStopIds() {
        ArrayList<String> result = new ArrayList<String>();
        for(StopListManager.StopItem stop : stops) {
            result.add(stop.id);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return stops != null ? stops.size() : 0;
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.edit_stops_item, parent, false);
        StopViewHolder holder = new StopViewHolder(view);
        return holder;
    }

    public interface StopActionListener {
        void onStopRemoved(String stopid);
        void onStartDrag(StopViewHolder holder);
    }

    /**
     * Links ItemTouchHelper gestures to the adapter: moves are passed to the ItemMoveChecker, and
     * the dragged row is shown at 70% opacity on a light gray background until it is released.
     */
    public static class StopTouchCallback extends ItemTouchHelper.Callback {

        private final ItemMoveChecker moveChecker;
        public StopTouchCallback(ItemMoveChecker check) {
            moveChecker = check;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any state other than idle means a row has been picked up.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof DragStateListener) {
                    DragStateListener dragState = (DragStateListener)viewHolder;
                    dragState.onDragEnd();
                    viewHolder.itemView.setAlpha(0.7f);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // clearView runs when the drag and its settle animation finish, so opacity is restored
            // and the background cleared here.
            viewHolder.itemView.setAlpha(1.0f);

            if (viewHolder instanceof StopViewHolder) {
                StopViewHolder stopView = (StopViewHolder)viewHolder;
                stopView.onDragStart();
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // Swipe directions are declared, but isItemViewSwipeEnabled returns false, so a
            // gesture does not start a swipe and onSwiped does nothing.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceHolder,
                              RecyclerView.ViewHolder targetHolder) {
            // Rows of different view types are never swapped; this adapter creates only one view
            // type, so the check passes for all its rows.
            if (sourceHolder.getItemViewType() != targetHolder.getItemViewType()) {
                return false;
            }

            // Notify the adapter of the move
            if (moveChecker != null) {
                // Positions are read when the move is reported, and each report swaps the source
                // row with the target row in stops.
                moveChecker.canMove(sourceHolder.getAdapterPosition(), targetHolder.getAdapterPosition());
            }
            return true;
        }
    }

    @Override
    public boolean canMove(int source, int dest) {
        // Swaps the two entries and reports a move, so with stops [a, b, c], canMove(0, 1) gives
        // [b, a, c].
        Collections.swap(stops, source, dest);
        notifyItemMoved(source, dest);
        return true;
    }


    public void setStops(ArrayList<String> list) {
        stops.clear();
        StopListManager.StopItem item;
        AbstractStopInfoRetriever stopIDMgr = ServiceLocator.getInstance().getStopInfoRetriever();
        // One batched lookup serves all the IDs, and the retriever is closed right after it,
        // before the rows are built.
        HashMap<String, AbstractStopInfoRetriever.StopDetails> lookup = stopIDMgr.getStopInfos((Collection<String>) list);
        stopIDMgr.close();
        for(String stopid : list) {
            item = new StopListManager.StopItem();
            // IDs missing from the lookup produce no row, so stops can be shorter than list, and
            // getStopIds then returns fewer IDs than were set.
            if (lookup.containsKey(stopid)) {
                AbstractStopInfoRetriever.StopDetails info = lookup.get(stopid);
                item.origName = AppUtils.toTitleCase(info.name.toLowerCase());
                item.id = stopid;
                item.marker = info.indicator;
                // "Towards " is added here when the item is built, while the "ID " prefix is added
                // at bind time.
                item.towards = "Towards " + info.towards;

                stops.add(item);
            }
        }
        notifyDataSetChanged();
    }
}
