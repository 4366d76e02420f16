/*
 * Shows a list of saved stops in a RecyclerView, each row with a padded stop code button, a marker
 * or flag icon, a name, a note, a direction line and a label. updateStops replaces the list with
 * new items built from the input items that have ids. Depending on the sort mode, it fills missing
 * coordinates from the stop-info service and orders the rows with stopComparator, then redraws
 * every row. Taps on the stop and menu buttons go to the StopListListener. When drag is wired
 * through SwipeCallback, each drag step swaps two rows through canMove and reports the new order
 * to the same listener.
 */
package org.calrera.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.calrera.AppUtils;
import org.calrera.LocationHelper;
import org.calrera.StopListListener;
import org.calrera.StopListManager;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AppPrefs;

public class FavouriteStopAdapter extends RecyclerView.Adapter<FavouriteStopAdapter.StopViewHolder> implements ItemMoveChecker {

    private final int maxDistance = 700; // for showing favourite in green

    /**
     * Used only by applyLocationSort to order two or more stops; it is given this adapter when
     * built.
     */
    private Comparator<StopListManager.StopItem> stopComparator = new DistanceComparator(this);

    /**
     * Rows in display order, indexed by adapter position. updateStops fills it and canMove
     * reorders it in place, and it is this list that the listener receives after a reorder.
     */
    private ArrayList<StopListManager.StopItem> stops = new ArrayList<>();
    private Activity activity = null;
    private LayoutInflater inflater = null;
    private StopListListener stopActionListener = null;

    private int favouriteColor = 0;
    private int idColor = 0;

    private Drawable favouriteIcon = null;
    private Drawable unfavouriteIcon = null;
    /**
     * Applied to every stop button on bind; nothing in this class changes it from true.
     */
    private boolean buttonsEnabled = true;
    /**
     * Set from the locationSort argument in LOCATION_SORT and cleared in CUSTOM_SORT; GROUP_SORT
     * leaves the previous value.
     */
    boolean locationSortActive = false;
    /**
     * Elapsed-realtime of the last accepted stop tap, shared by all rows.
     */
    private long lastClickTime = 0L;

    private String towardsLabel = null;
    private LocationHelper distanceSorter;

    /**
     * Set on each updateStops call; onBindViewHolder reads it to hide the status icon and add the
     * long-press feedback in CUSTOM_SORT.
     */
    private SortMode sortMode = SortMode.LOCATION_SORT;


    public enum SortMode {
        LOCATION_SORT,
        CUSTOM_SORT,
        GROUP_SORT
    }

    /**
     * Resolves the colours, status icons and towards label once, and takes from the service
     * locator the location helper that distanceRank uses.
     */
    public FavouriteStopAdapter(Activity activity, StopListListener stopActionListener) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.stopActionListener = stopActionListener;

        ServiceLocator serviceLocator = ServiceLocator.getInstance(activity);
        distanceSorter = serviceLocator.getLocationHelper();

        favouriteColor = AppUtils.resolveThemeColor(this.activity, R.attr.favourite_button_green);
        idColor = AppUtils.resolveThemeColor(this.activity, R.attr.favourite_id);
        favouriteIcon = this.activity.getResources().getDrawable(R.drawable.favourite_green);
        unfavouriteIcon = this.activity.getResources().getDrawable(R.drawable.favourite_gray);
        towardsLabel = this.activity.getString(R.string.towards_favourite);
    }


    private void disableLocationSort() {
        locationSortActive = false;
    }

    @Override
    public int getItemCount() {
        return stops != null ? stops.size() : 0;
    }


    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.favourite_item, parent, false);
        StopViewHolder viewHolder = new StopViewHolder(v);
        return viewHolder;
    }

    /**
     * Draws text in a rounded box by laying out a throwaway TextView and rendering it to a bitmap.
     * With fill true it gives a solid box in borderColor with medium-weight text. With fill false
     * it gives a 1dp outline in borderColor on a transparent background with bold text. fillColor
     * is always the text colour.
     */
    public static Drawable createStopIcon(Context context, int fillColor, int borderColor, String  text, boolean fill) {
        TextView t = new TextView(context);

        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setText(text);
        t.setTextColor(fillColor);
        t.setPadding(AppUtils.dpToPx(context, 4), 0, AppUtils.dpToPx(context, 4), 0);
        t.setGravity(Gravity.CENTER);
        // The 34dp minimum gives short markers a box of at least that width, while longer text
        // grows it, with 4dp padding on each side.
        t.setMinWidth(AppUtils.dpToPx(context, 34));
        t.setTypeface(fill ? ResourcesCompat.getFont(context, R.font.roboto_medium) : ResourcesCompat.getFont(context, R.font.roboto_bold));


        int r = AppUtils.dpToPx(context, 4);

        Drawable bg;

        if (!fill) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setStroke(AppUtils.dpToPx(context, 1), borderColor);
            gradientDrawable.setCornerRadius(r);
            gradientDrawable.setColor(Color.TRANSPARENT);
            bg = gradientDrawable;
        } else {
            // Eight radii, an x and y pair for each of the four corners, all r; with no inset the
            // shape is one solid rounded rectangle.
            float[] outerR = new float[]{r,r,r,r,r,r,r, r};

            RectF inset = null;

            float[] inP = null;
            RoundRectShape roundRect = new RoundRectShape(outerR, inset, inP);
            ShapeDrawable shapeDrawable = new ShapeDrawable(roundRect);
            Paint p = shapeDrawable.getPaint();
            // Only reached when fill is true, so the style here is always FILL.
            p.setStyle( fill ? Paint.Style.FILL : Paint.Style.STROKE);
            p.setStrokeWidth(AppUtils.dpToPx(context, 1));
            p.setColor(borderColor);
            p.setAntiAlias(true);

            bg = shapeDrawable;
        }

        t.setBackground(bg);

        BitmapDrawable bitmapDrawable = AppUtils.viewToBitmapDrawable(context, t);
        // A drawable draws into its bounds, so they are set to the bitmap's own size before the
        // button uses it as an icon.
        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        return bitmapDrawable;
    }


    @Override
    public void onBindViewHolder(StopViewHolder holder, final int position) {
        StopListManager.StopItem item = stops.get(position);

        if (item.id != null) {
            // The status icon is hidden in CUSTOM_SORT and shown in the other modes; item.flag
            // then picks the green text and icon or the plain id colour.
            holder.statusIcon.setVisibility(sortMode == SortMode.CUSTOM_SORT ? View.GONE : View.VISIBLE);

            if (item.flag) {
                holder.stopButton.setTextColor(favouriteColor);
                holder.statusIcon.setBackground(favouriteIcon);
            } else {
                holder.stopButton.setTextColor(idColor);
                holder.statusIcon.setBackground(unfavouriteIcon);
            }
            // The button shows the padded code, but its tag keeps the raw id, which both click
            // handlers read back and pass on.
            String padded = AppUtils.padNumericCode(item.id);
            holder.stopButton.setText(padded);
            holder.stopButton.setTag(item.id);
            holder.moreButton.setTag(item.id);
        }

        holder.stopButton.setEnabled(buttonsEnabled);

        if (!TextUtils.isEmpty(item.note)) {
            holder.remark.setVisibility(View.VISIBLE);
            holder.remark.setText(item.note);
        } else {
            holder.remark.setVisibility(View.GONE);
        }

        // With a marker, the icon is a rendered text box and tint mode DST keeps its own colours.
        // Without one, the flag drawable is tinted with SRC_IN so its shape takes the flag
        // background colour.
        if (item.marker.length() > 0) {

            holder.stopButton.setIconTintMode(PorterDuff.Mode.DST);

            // Night mode draws a filled box in the marker colour with text in the title background
            // colour. Day mode draws an outlined box with text and border both in the marker
            // colour. Either way the marker is padded with a space on each side.
            if (AppPrefs.isNightMode(activity)) {

                holder.stopButton.setIcon(createStopIcon(
                        activity,
                        AppUtils.resolveThemeColor(activity, R.attr.titlebackgroundcolor),
                        AppUtils.resolveThemeColor(activity, R.attr.favourite_marker),
                        " " + item.marker + " ",
                        true
                ));
            } else {
                holder.stopButton.setIcon(createStopIcon(
                        activity,
                        AppUtils.resolveThemeColor(activity, R.attr.favourite_marker),
                        AppUtils.resolveThemeColor(activity, R.attr.favourite_marker),
                        " " + item.marker + " ",
                        false
                ));
            }

        } else {
            holder.stopButton.setIconTintMode(PorterDuff.Mode.SRC_IN);
            holder.stopButton.setIconTint(ColorStateList.valueOf(activity.getResources().getColor(R.color.favourite_icon_flag_background)));
            holder.stopButton.setIconResource(R.drawable.ic_favourite_flag);
        }


        // Upper-cased with the device default locale.
        holder.description.setText(item.origName.toUpperCase());


        holder.moreButton.setOnClickListener(v -> {
            String stopId = (String) v.getTag();
            stopActionListener.onStopMenu(v, stopId);
        });

        holder.stopButton.setOnClickListener(v -> {
            // Prevent double-click
            long currentTime = SystemClock.elapsedRealtime();
            // Taps within 1000 ms of the last accepted one are dropped. With taps at 5000 and 5600
            // ms the second is ignored, and one at 6100 ms goes through. lastClickTime is shared,
            // so this also blocks a tap on a different row.
            if (currentTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = currentTime;

            String stopId = (String) v.getTag();
            stopActionListener.onStopClick(stopId);
        });


        // Returning true consumes the long click on the view. FLAG_IGNORE_GLOBAL_SETTING makes the
        // feedback play even when the system haptic setting is off.
        if (sortMode == SortMode.CUSTOM_SORT) {

            // in custom sort mode a long click only gives haptic feedback
            holder.itemView.setOnLongClickListener(v -> {
                holder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                return true;
            });

        }

        // The towards view may be absent from the layout, so it is only filled when found; with no
        // direction its text is cleared as well as hidden.
        if (holder.towardsText != null) {
            if (!TextUtils.isEmpty(item.towards)) {
                holder.towardsText.setVisibility(View.VISIBLE);
                holder.towardsText.setText(towardsLabel + " " + item.towards);
            } else {
                holder.towardsText.setText("");
                holder.towardsText.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(item.label)) {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(item.label);
        } else {
            holder.labelText.setVisibility(View.GONE);
        }

    }


    /**
     * Replaces all rows: items with a null id are skipped and the rest are wrapped in new StopItem
     * objects built from them. CUSTOM_SORT keeps the given order, LOCATION_SORT sorts, and
     * GROUP_SORT leaves both the order and locationSortActive untouched. The whole list is then
     * redrawn.
     */
    public void updateStops(ArrayList<StopListManager.StopItem> list, boolean locationSort, SortMode sortMode) {

        this.sortMode = sortMode;

        stops.clear();

        for (StopListManager.StopItem item : list) {
            if (item.id != null) {
                stops.add(new StopListManager.StopItem(item));
            }

        }

        if (sortMode == SortMode.CUSTOM_SORT) {

            disableLocationSort();

        } else if (sortMode == SortMode.LOCATION_SORT) {

            applyLocationSort(locationSort);

        }

        notifyDataSetChanged();
    }


    /**
     * Only when locationSort is true are coordinates looked up for stops with latitude 0, in one
     * batch, after which the retriever is closed. Ordering happens whenever there are two or more
     * stops, even with locationSort false.
     */
    private void applyLocationSort(boolean locationSort) {

        locationSortActive = locationSort;

        ArrayList<String> stopIds = new ArrayList<>();
        for (StopListManager.StopItem item : stops) {
            stopIds.add(item.id);
        }

        if (stopIds.size() > 0) {

            if (locationSortActive) {
                // fill in missing stop coordinates

                ServiceLocator serviceLocator = ServiceLocator.getInstance(activity);
                AbstractStopInfoRetriever stopInfoRetriever = serviceLocator.getStopInfoRetriever();
                HashMap<String, AbstractStopInfoRetriever.StopDetails> stopInfoHashMap = stopInfoRetriever.getStopInfos(stopIds);

                for (StopListManager.StopItem item : stops) {
                    if (item.latitude == 0) {
                        // Looked up by the id with leading zeros stripped; a stop missing from the
                        // result keeps its zero coordinates.
                        AbstractStopInfoRetriever.StopDetails details = stopInfoHashMap.get(AppUtils.stripLeadingZeros(item.id));
                        if (details != null) {
                            item.latitude = details.latitude;
                            item.longitude = details.longitude;
                        }
                    }
                }

                stopInfoRetriever.close();
            }


            // A single stop is not sorted. Instead it gets flag true only if distanceRank lies
            // between 0 and maxDistance inclusive, so a rank of -1 leaves it unflagged. With
            // locationSort false its flag stays as copied.
            if (stopIds.size() == 1) {

                if (locationSortActive) {
                    int distance = distanceRank(stops.get(0));
                    // mark a single nearby stop with the favourite flag so it is shown in green
                    stops.get(0).flag = distance >= 0 && distance <= maxDistance;
                }
            } else {
                try {
                    // A comparator failure is reported and not rethrown, so updateStops still goes
                    // on to redraw.
                    Collections.sort(stops, stopComparator);
                } catch (Exception e) {
                    AppUtils.reportError(e);
                }
            }
        }

    }


    @Override
    public boolean canMove(int firstPosition, int secondPosition) {
        Collections.swap(stops, firstPosition, secondPosition);
        notifyItemMoved(firstPosition, secondPosition);
        stopActionListener.onStopsReordered(stops);
        return true;
    }


    /**
     * Drag-to-reorder only: rows are picked up by long press, swiping is turned off, and each move
     * is forwarded to the ItemMoveChecker.
     */
    public static class SwipeCallback extends ItemTouchHelper.Callback {

        private final ItemMoveChecker moveListener;

        public SwipeCallback(ItemMoveChecker moveChecker) {
            super();
            this.moveListener = moveChecker;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // highlight the item while it is not idle
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemStateListener) {
                    ((ItemStateListener)viewHolder).onItemSelected();
                    viewHolder.itemView.setAlpha(0.7f);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                         RecyclerView.ViewHolder source,
                         RecyclerView.ViewHolder target) {
            // Moves between rows of different view types are refused; otherwise canMove's result
            // is ignored and the move is always accepted.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            moveListener.canMove(
                    source.getAdapterPosition(),
                    target.getAdapterPosition()
            );

            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Passes drag flags 3 and swipe flags 48; no swipe starts because
            // isItemViewSwipeEnabled returns false.
            return ItemTouchHelper.Callback.makeMovementFlags(3, 48);
        }

        /**
         * Undoes the 0.7 alpha and grey background set in onSelectedChanged once the drag or
         * selection ends.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);

            if (viewHolder instanceof StopViewHolder) {
                ((StopViewHolder)viewHolder).onItemClear();
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            return true;
        }
    }


    /**
     * Holds the row's views, looked up once per inflated row; towardsText is null when the layout
     * has no such view, which onBindViewHolder checks.
     */
    public static class StopViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {

        MaterialButton stopButton;
        TextView description;
        ImageView statusIcon;
        TextView remark;
        View moreButton;
        TextView towardsText;
        TextView labelText;

        public StopViewHolder(View v) {
            super(v);
            description = v.findViewById(R.id.StopDescrId);
            statusIcon = v.findViewById(R.id.Status);
            remark = v.findViewById(R.id.Remark);
            moreButton = v.findViewById(R.id.More);
            stopButton = v.findViewById(R.id.stopid_button);
            towardsText = v.findViewById(R.id.towards);
            labelText = v.findViewById(R.id.label);
        }


        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }


    /**
     * Returns the location helper's distance to the item's coordinates; the single-stop check
     * treats a negative result as not nearby.
     */
    int distanceRank(StopListManager.StopItem item) {
       return distanceSorter.distanceTo(item.latitude, item.longitude);
    }


    /**
     * Called by SwipeCallback to paint a row grey while it is dragged and to clear it afterwards.
     */
    public interface ItemStateListener {
        void onItemClear();
        void onItemSelected();
    }
}
