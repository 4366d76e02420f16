/*
 * Implements a CoordinatorLayout bottom sheet that rests in collapsed, half-expanded (anchor),
 * expanded or hidden states. onLayoutChild derives the pixel tops for each state from the parent
 * and child sizes, puts the child at the top for the current state, creates the ViewDragHelper and
 * finds the nested scrolling child. Direct touches go through the drag helper, and nested scrolls
 * from the inner list move the sheet in onNestedPreScroll. When a gesture ends,
 * calculateSettleTarget picks a target top and state. ViewDragHelper slides the sheet there, and
 * SettleRunnable keeps the slide going frame by frame. setStateInternal commits each state and
 * notifies callbacks, and dispatchOnSlide reports the sheet's position as it moves.
 */
package org.calrera.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class AnchorBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Listeners registered with addBottomSheetCallback. onStateChanged gets the previous and new
     * state, and onSlide gets the offset computed in dispatchOnSlide.
     */
    public static abstract class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int oldState, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    /**
     * Adds the sheet state to the view's saved state. The parcel constructor reads the int in the
     * same order writeToParcel writes it: super state first, then the state.
     */
    protected static class SavedState extends AbsSavedState {

        final int state;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            state = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.state);
        }

        public SavedState(Parcelable superState, int state) {
            super(superState);
            this.state = state;
        }

        public static final Parcelable.Creator<SavedState> CREATOR = androidx.core.os.ParcelableCompat.newCreator(new SavedStateCreator());
    }

    /**
     * While the drag helper call returns true, this runnable is handed back to ViewCompat.postOnAnimation with the child.
     * Once it returns false, or there is no helper, targetState is committed and callbacks fire.
     */
    class SettleRunnable implements Runnable {

        private final View child;

        private final int targetState;

        SettleRunnable(View view, int state) {
            child = view;
            targetState = state;
        }

        @Override
        public void run() {
            androidx.customview.widget.ViewDragHelper helper = AnchorBottomSheetBehavior.this.viewDragHelper;
            if (helper != null && helper.continueSettling(true)) {
                ViewCompat.postOnAnimation(this.child, this);
            } else {
                // setStateInternal ignores a target equal to the current state, so a repeated
                // commit fires no callbacks.
                AnchorBottomSheetBehavior.this.setStateInternal(this.targetState);
            }

        }
    }

    /**
     * Fixed peek height in pixels, used only while peekHeightAuto is false.
     */
    private int peekHeight;

    /**
     * When true, onLayoutChild uses halfExpandedOffset as the expanded top.
     */
    boolean fitToContents;

    /**
     * Child top when expanded: parentHeight minus child height, never below 0.
     */
    int expandedOffset;

    /**
     * Child top when half expanded. It is read once from the layout attribute and not recomputed
     * on layout.
     */
    private int halfExpandedOffset;

    /**
     * Child top when collapsed, kept at or below expandedOffset by onLayoutChild.
     */
    int collapsedOffset;

    private float maxFlingVelocity;

    private boolean hideable;

    private boolean skipCollapsed;

    /**
     * One of the BottomSheetBehavior STATE_ constants.
     */
    int state;

    androidx.customview.widget.ViewDragHelper viewDragHelper;

    /**
     * Set on ACTION_DOWN when the touch lands outside both the sheet and its scrolling child; the
     * rest of that gesture is then not handled.
     */
    private boolean ignoreEvents;

    /**
     * Y of the last ACTION_DOWN, used to measure drag distance against the touch slop.
     */
    private int initialY;

    private List<BottomSheetCallback> callbacks;

    int parentHeight;

    /**
     * Null until the first onLayoutChild; setState and setPeekHeight use this to tell whether the
     * sheet has been laid out.
     */
    WeakReference<V> viewRef;

    WeakReference<View> nestedScrollingChildRef;

    private final androidx.customview.widget.ViewDragHelper.Callback dragCallback;

    boolean touchingScrollingChild;

    private VelocityTracker velocityTracker;

    /**
     * -1 means no tracked pointer; onStopNestedScroll reads velocity for this pointer.
     */
    int activePointerId;
    private float minFlingVelocity;
    private boolean nestedScrolled;
    boolean draggable;
    private int peekHeightMin;
    private boolean peekHeightAuto;

    public AnchorBottomSheetBehavior() {
        this.draggable = true;
        this.state = BottomSheetBehavior.STATE_COLLAPSED;
        this.callbacks = new ArrayList(2);
        this.dragCallback = new SheetDragCallback(this);
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.draggable = true;
        this.state = BottomSheetBehavior.STATE_COLLAPSED;
        this.callbacks = new ArrayList(2);
        this.dragCallback = new SheetDragCallback(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnchorBottomSheetBehavior_Params);

        // Attribute 1 is the peek height. A raw value of -1, or a missing attribute (default -1),
        // selects the automatic peek height through setPeekHeight(-1).
        TypedValue peekValue = a.peekValue(1);
        if (peekValue != null && peekValue.data == -1) {
            this.setPeekHeight(peekValue.data);
        } else {
            this.setPeekHeight(a.getDimensionPixelSize(1, -1));
        }

        this.setHideable(a.getBoolean(0, false));
        this.setSkipCollapsed(a.getBoolean(2, false));

        a.recycle();


        a = context.obtainStyledAttributes(attrs, R.styleable.AnchorBottomSheetBehavior_Layout);

        // Attribute 0 gives the half-expanded top (default 0), and attribute 1 overrides the
        // initial state.
        this.halfExpandedOffset = (int) a.getDimension(0, 0.0f);
        state = a.getInt(1, state);
        a.recycle();

        // Fling thresholds in pixels per second, scaled for the device density.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return new AnchorBottomSheetBehavior.SavedState(super.onSaveInstanceState(parent, child), state);
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state) {
        AnchorBottomSheetBehavior.SavedState ss = (AnchorBottomSheetBehavior.SavedState) state;
        super.onRestoreInstanceState(parent, child, ss.getSuperState());
        // Dragging and settling are transient, restore them as collapsed
        if (ss.state != BottomSheetBehavior.STATE_DRAGGING && ss.state != BottomSheetBehavior.STATE_SETTLING) {
            this.state = ss.state;
        } else {
            this.state = BottomSheetBehavior.STATE_COLLAPSED;
        }

    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        final int savedTop;

        // Propagates fitsSystemWindows so the sheet gets the same window insets as its parent.
        if (ViewCompat.getFitsSystemWindows(parent) && !ViewCompat.getFitsSystemWindows(child)) {
            ViewCompat.setFitsSystemWindows(child, true);
        }
        // The top is recorded before the parent lays the child out, so a sheet that is mid-drag or
        // settling can be put back where it was.
        savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        this.parentHeight = parent.getHeight();

        int peek;
        if (this.peekHeightAuto) {
            if (this.peekHeightMin == 0) {
                this.peekHeightMin = parent.getResources().getDimensionPixelSize(R.dimen.design_anchor_bottom_sheet_peek_height_min);
            }

            // Automatic peek leaves a 16:9 area above the sheet. Example: a 1080×1920 parent gives
            // 1920 − 1080·9/16 = 1920 − 607 = 1313, unless peekHeightMin is larger.
            peek = Math.max(this.peekHeightMin, this.parentHeight - parent.getWidth() * 9 / 16);
        } else {
            peek = this.peekHeight;
        }

        // Example: parent 1920, child 1500 gives 420. A child taller than the parent gives 0, so
        // the sheet's top aligns with the parent's top.
        this.expandedOffset = Math.max(0, this.parentHeight - child.getHeight());
        if (fitToContents) {
            expandedOffset = halfExpandedOffset;
        }
        // Example: parent 1920, peek 300 gives 1620. The max keeps the collapsed top from rising
        // above the expanded top when the peek exceeds the child's height.
        this.collapsedOffset = Math.max(this.parentHeight - peek, expandedOffset);
        if (this.state == BottomSheetBehavior.STATE_EXPANDED) {
            ViewCompat.offsetTopAndBottom(child, this.expandedOffset);
        } else if (this.hideable && this.state == BottomSheetBehavior.STATE_HIDDEN) {
            ViewCompat.offsetTopAndBottom(child, this.parentHeight);
        } else if (this.state == BottomSheetBehavior.STATE_COLLAPSED) {
            ViewCompat.offsetTopAndBottom(child, this.collapsedOffset);
        } else if (this.state == BottomSheetBehavior.STATE_DRAGGING || this.state == BottomSheetBehavior.STATE_SETTLING) {
            // Moves the child back by the difference from its recorded top, undoing the layout's
            // repositioning during a drag or settle.
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        } else if (this.state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            ViewCompat.offsetTopAndBottom(child, this.halfExpandedOffset);
        }

        if (this.viewDragHelper == null) {
            this.viewDragHelper = androidx.customview.widget.ViewDragHelper.create(parent, this.dragCallback);
        }

        // Both references are refreshed on every layout, so a replaced child or inner list is
        // picked up.
        this.viewRef = new WeakReference(child);
        this.nestedScrollingChildRef = new WeakReference(this.findScrollingChild(child));
        return true;
    }


    public final int getHalfExpandedOffset() {
        return halfExpandedOffset;
    }

    /**
     * Requesting the current state does nothing. Before the first layout, the state is only stored
     * and no callbacks fire; dragging and settling are dropped there. After layout, settleToState
     * throws IllegalArgumentException for a state it cannot map to a top.
     */
    public final void setState(final int state) {
        if (state == this.state) {
            return;
        }
        if (this.viewRef == null) {
            // Not laid out yet: only collapsed, expanded, half expanded or (if hideable) hidden are kept
            if (state == BottomSheetBehavior.STATE_COLLAPSED || state == BottomSheetBehavior.STATE_EXPANDED || state == BottomSheetBehavior.STATE_HALF_EXPANDED ||
                    (hideable && state == BottomSheetBehavior.STATE_HIDDEN)) {
                this.state = state;
            }
            return;
        }

        final V child = this.viewRef.get();
        if (child == null) {
            return;
        }

        // Start the animation; wait until a pending layout if there is one.
        ViewParent parent = child.getParent();
        // If a layout is pending on an already laid-out child, the slide is posted so it starts
        // from offsets the new layout has recomputed.
        if (parent != null && parent.isLayoutRequested() && ViewCompat.isLaidOut(child)) {
            child.post(new SheetSettleRunnable(this, child, state));
        } else {
            settleToState(child, state);
        }
    }


    public final int getState() {
        return this.state;
    }


    /**
     * Needs viewRef set, so it is only reached after layout. The state is updated even if the view
     * has been collected; only the callbacks are skipped then.
     */
    void setStateInternal(int state) {
        int oldState = this.state;
        if (oldState == state) {
            return;
        }

        this.state = state;
        View bottomSheet = viewRef.get();
        if (bottomSheet != null) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onStateChanged(bottomSheet, oldState, state);
            }
        }
    }

    /**
     * -1 switches to the automatic peek height, and a second -1 changes nothing. A fixed value
     * clears auto mode and is stored clamped to at least 0. The sheet is re-laid out only if
     * something changed and it is currently collapsed.
     */
    public final void setPeekHeight(int peekHeight) {
        boolean layout = false;
        if (peekHeight == -1) {
            if (!this.peekHeightAuto) {
                this.peekHeightAuto = true;
                layout = true;
            }
        } else if (this.peekHeightAuto || this.peekHeight != peekHeight) {
            this.peekHeightAuto = false;
            this.peekHeight = Math.max(0, peekHeight);
            this.collapsedOffset = this.parentHeight - peekHeight;
            layout = true;
        }

        if (layout && this.state == BottomSheetBehavior.STATE_COLLAPSED && this.viewRef != null) {
            V view = this.viewRef.get();
            if (view != null) {
                view.requestLayout();
            }
        }

    }

    /**
     * -1 while the peek height is automatic, as passed to setPeekHeight.
     */
    public final int getPeekHeight() {
        return this.peekHeightAuto ? -1 : this.peekHeight;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        this.callbacks.add(callback);
    }

    /**
     * Called only for hideable sheets. It projects the top 0.1 s ahead at the release velocity.
     * Example: collapsed 1600, peek 300, top 1650, yvel 1500 gives newTop 1800, and 200/300 ≈ 0.67
     * > 0.5, so the sheet hides.
     */
    boolean shouldHide(View child, float yvel) {
        if (this.skipCollapsed) {
            return true;
        } else if (child.getTop() < this.collapsedOffset) {
            return false;
        } else {
            float newTop = (float) child.getTop() + yvel * 0.1F;
            return Math.abs(newTop - (float) this.collapsedOffset) / this.peekHeight > 0.5F;
        }
    }


    /**
     * Resets the pointer as well, so a new gesture starts with no tracked pointer and no leftover
     * velocity samples.
     */
    private void releaseVelocityTracker() {
        this.activePointerId = -1;
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }

    }


    /**
     * Depth-first: returns the view itself or the first descendant that is a NestedScrollingChild,
     * else null.
     */
    private View findScrollingChild(View view) {
        if (view instanceof androidx.core.view.NestedScrollingChild) {
            return view;
        } else {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int i = 0;

                for (int count = ((ViewGroup) view).getChildCount(); i < count; ++i) {
                    View scrollingChild = this.findScrollingChild(group.getChildAt(i));
                    if (scrollingChild != null) {
                        return scrollingChild;
                    }
                }
            }

            return null;
        }
    }

    @Override
    public boolean onNestedPreFling(final CoordinatorLayout coordinatorLayout, final V child, final View target, final float velocityX, final float velocityY) {
        // Unless the sheet is expanded, a fling from the inner list is reported as consumed, so
        // the list does not fling while the sheet is below its expanded top. When expanded, the
        // result comes from the superclass. nestedScrollingChildRef must already be set by layout.
        return this.draggable && target == this.nestedScrollingChildRef.get() && (this.state != BottomSheetBehavior.STATE_EXPANDED || super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY));
    }


    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // A hidden or non-draggable sheet marks the gesture as ignored and lets touches pass
        // through.
        if (child.isShown() && draggable) {
            int action = androidx.core.view.MotionEventCompat.getActionMasked(event);
            // A new gesture clears the old velocity samples before this event is added.
            if (action == MotionEvent.ACTION_DOWN) {
                this.releaseVelocityTracker();
            }
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            velocityTracker.addMovement(event);
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchingScrollingChild = false;
                    activePointerId = -1;
                    // On up or cancel, an ignored gesture is ended here and the flag is reset for
                    // the next one.
                    if (ignoreEvents) {
                        ignoreEvents = false;
                        return false;
                    }
                }
            } else {
                int initialX = (int) event.getX();
                initialY = (int) event.getY();
                View scroll = nestedScrollingChildRef.get();
                // A press on the inner list records its pointer, and nested scrolling from that
                // list then drives the sheet.
                if (scroll != null && parent.isPointInChildBounds(scroll, initialX, initialY)) {
                    activePointerId = event.getPointerId(event.getActionIndex());
                    touchingScrollingChild = true;
                }
                ignoreEvents = activePointerId == -1 && !parent.isPointInChildBounds(child, initialX, initialY);
            }

            // The drag helper decides first whether the gesture is a drag of the sheet.
            if (!ignoreEvents && viewDragHelper.shouldInterceptTouchEvent(event)) {
                return true;
            }

            // Intercept a vertical drag that starts outside the scrolling child
            View scroll = nestedScrollingChildRef.get();
            return action == MotionEvent.ACTION_MOVE && scroll != null && !ignoreEvents && state != BottomSheetBehavior.STATE_DRAGGING
                    && !parent.isPointInChildBounds(scroll, (int) event.getX(), (int) event.getY())
                    && Math.abs((float) initialY - event.getY()) > (float) viewDragHelper.getTouchSlop();
        } else {
            ignoreEvents = true;
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (child.isShown() && draggable) {
            int action = androidx.core.view.MotionEventCompat.getActionMasked(event);
            // While already dragging, a new down is consumed without going to the drag helper.
            if (state == BottomSheetBehavior.STATE_DRAGGING && action == MotionEvent.ACTION_DOWN) {
                return true;
            }
            // The drag helper sees the event before the velocity tracker is reset on ACTION_DOWN.
            if (viewDragHelper != null) {
                viewDragHelper.processTouchEvent(event);
            }

            if (action == MotionEvent.ACTION_DOWN) {
                releaseVelocityTracker();
            }
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }


            velocityTracker.addMovement(event);
            // Once the finger moves past the touch slop, the child is captured directly. Example:
            // slop 24, initialY 500, y 530 gives 30 > 24, so capture.
            if (action == MotionEvent.ACTION_MOVE && !ignoreEvents) {
                float yDiff = Math.abs(((float) initialY) - event.getY());
                int slop = viewDragHelper.getTouchSlop();
                if (yDiff > (float) slop) {
                    viewDragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));
                }
            }
            // Returning true keeps the rest of the gesture coming to this behaviour unless it is
            // ignored.
            return !this.ignoreEvents;
        } else {
            return false;
        }
    }


    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes) {
        boolean started;
        if (this.draggable) {
            // Cleared at the start of each nested scroll, so onStopNestedScroll settles the sheet
            // only if onNestedPreScroll ran during that scroll.
            this.nestedScrolled = false;
            // only vertical nested scrolls
            started = (axes & 2) != 0;
        } else {
            started = false;
        }

        return started;
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        if (!this.draggable) {
            return;
        }
        if (target != this.nestedScrollingChildRef.get()) {
            return;
        } else {
            int currentTop = child.getTop();

            // A positive dy means the content is pushed upward, so the sheet rises.
            int newTop = currentTop - dy;
            if (dy > 0) {
                if (newTop < this.expandedOffset) {
                    // Stops exactly at expandedOffset and leaves the rest to the list. Example:
                    // top 800, expandedOffset 420, dy 500 gives newTop 300, so 380 is consumed and
                    // 120 remains for the list.
                    consumed[1] = currentTop - this.expandedOffset;
                    ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                    this.setStateInternal(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    consumed[1] = dy;
                    ViewCompat.offsetTopAndBottom(child, -dy);
                    this.setStateInternal(BottomSheetBehavior.STATE_DRAGGING);
                }
            } else if (dy < 0) {
                // Downward scrolls move the sheet only when ViewCompat.canScrollVertically(target, -1) is false.
                if (!ViewCompat.canScrollVertically(target, -1)) {
                    // A non-hideable sheet cannot move below its collapsed top. Example: collapsed
                    // 1600, top 1550, dy −100 gives newTop 1650, so consumed is −50 and the sheet
                    // moves down 50 px and collapses.
                    if (newTop <= this.collapsedOffset || this.hideable) {
                        consumed[1] = dy;
                        ViewCompat.offsetTopAndBottom(child, -dy);
                        this.setStateInternal(BottomSheetBehavior.STATE_DRAGGING);
                    } else {
                        consumed[1] = currentTop - this.collapsedOffset;
                        ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                        this.setStateInternal(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }

            // Slide callbacks fire on every pre-scroll from the inner list, even when the sheet
            // did not move.
            this.dispatchOnSlide(child.getTop());
            this.nestedScrolled = true;

        }
    }


    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        if (!this.draggable) {
            return;
        }
        int top, targetState;
        // A sheet resting at the expanded top is simply marked expanded, without a settle
        // animation.
        if (child.getTop() == this.expandedOffset) {
            this.setStateInternal(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            if (target == this.nestedScrollingChildRef.get() && this.nestedScrolled) {
                // Velocity is in pixels per second, capped at maxFlingVelocity, for the pointer
                // recorded when the press landed on the inner list.
                this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                float xVel = this.velocityTracker.getXVelocity(this.activePointerId);
                float yVel = this.velocityTracker.getYVelocity(this.activePointerId);
                int[] targetArray = new int[2];
                calculateSettleTarget(child, xVel, yVel, targetArray);
                top = targetArray[0];
                targetState = targetArray[1];
                // A false return means the child is already at the target top, so the state is
                // committed at once.
                if (this.viewDragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
                    this.setStateInternal(BottomSheetBehavior.STATE_SETTLING);
                    ViewCompat.postOnAnimation(child, new AnchorBottomSheetBehavior.SettleRunnable(child, targetState));
                } else {
                    this.setStateInternal(targetState);
                }

                this.nestedScrolled = false;
            }
        }
    }

    /**
     * Writes the target top into outputArray[0] and the state into outputArray[1], so the array
     * needs at least two slots. The cases are checked in order: upward fling, hide, downward
     * fling, then the nearest resting point. Any path that sets no other state leaves
     * half-expanded.
     */
    void calculateSettleTarget(View child, float xVel, float yVel, int[] outputArray) {
        int targetTop;
        int targetState = BottomSheetBehavior.STATE_HALF_EXPANDED;

        // Upward fling: negative y velocity that is above the minimum and mostly vertical.
        if (yVel < 0.0F && Math.abs(yVel) > this.minFlingVelocity && Math.abs(yVel) > Math.abs(xVel)) {
            // fling up
            if (!this.shouldSettleToTop(child, yVel)) {
                targetTop = this.halfExpandedOffset;
            } else {
                targetTop = this.expandedOffset;
                targetState = BottomSheetBehavior.STATE_EXPANDED;
            }
        } else if (this.hideable && this.shouldHide(child, yVel)) {
            targetTop = this.parentHeight;
            targetState = BottomSheetBehavior.STATE_HIDDEN;
        } else if (yVel > 0.0F && Math.abs(yVel) > this.minFlingVelocity && Math.abs(yVel) > Math.abs(xVel)) {
            // fling down
            if (this.shouldSettleDown(child, yVel)) {
                targetTop = this.collapsedOffset;
                targetState = BottomSheetBehavior.STATE_COLLAPSED;
            } else {
                targetTop = this.halfExpandedOffset;
            }
        } else {
            // no fling: settle to the nearest position
            int top = child.getTop();
            if (top < this.halfExpandedOffset) {
                if (Math.abs(top - this.expandedOffset) < Math.abs(top - this.halfExpandedOffset)) {
                    targetTop = this.expandedOffset;
                    targetState = BottomSheetBehavior.STATE_EXPANDED;
                } else {
                    targetTop = this.halfExpandedOffset;
                }
            } else if (Math.abs(top - this.collapsedOffset) < Math.abs(top - this.halfExpandedOffset)) {
                targetTop = this.collapsedOffset;
                targetState = BottomSheetBehavior.STATE_COLLAPSED;
            } else {
                targetTop = this.halfExpandedOffset;
            }
        }

        outputArray[0] = targetTop;
        outputArray[1] = targetState;
    }


    boolean shouldSettleToTop(View child, float yvel) {
        // Above the anchor, any upward fling expands. Otherwise the top is projected 0.2 s ahead.
        // Example: half 900, top 1000, yvel −800 gives 840 < 900, so expand.
        if (child.getTop() < this.halfExpandedOffset) {
            return true;
        } else {
            return (float) child.getTop() + 0.2F * yvel < (float) this.halfExpandedOffset;
        }
    }

    boolean shouldSettleDown(View child, float yvel) {
        // The threshold is three times halfExpandedOffset, not collapsedOffset. Example: half 500
        // gives threshold 1500; top 1300, yvel 1200 gives 1540 > 1500, so collapse.
        if (child.getTop() > 3 * this.halfExpandedOffset) {
            return true;
        } else {
            return (float) child.getTop() + 0.2F * yvel > (float) (3 * this.halfExpandedOffset);
        }
    }


    void settleToState(View child, int state) {
        int top;
        // Maps each resting state to its top. Hidden is allowed only on a hideable sheet, and
        // anything else throws.
        if (state == BottomSheetBehavior.STATE_COLLAPSED) {
            top = this.collapsedOffset;
        } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
            top = this.expandedOffset;
        } else if (state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            top = this.halfExpandedOffset;
        } else {
            if (!this.hideable || state != BottomSheetBehavior.STATE_HIDDEN) {
                throw new IllegalArgumentException("Illegal state argument: " + state);
            }

            top = this.parentHeight;
        }

        // Callbacks see settling before the final state, even when no movement turns out to be
        // needed.
        this.setStateInternal(BottomSheetBehavior.STATE_SETTLING);
        if (this.viewDragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
            ViewCompat.postOnAnimation(child, new AnchorBottomSheetBehavior.SettleRunnable(child, state));
        } else {
            this.setStateInternal(state);
        }

    }

    void dispatchOnSlide(int top) {
        View bottomSheet = (View) this.viewRef.get();
        if (bottomSheet != null) {
            float slideOffset;
            // Below the collapsed top the offset is negative: 0 at collapsed and −1 at
            // parentHeight. Example: parent 1920, collapsed 1600, top 1760 gives −160/320 = −0.5.
            if (top > this.collapsedOffset) {
                slideOffset = (float) (this.collapsedOffset - top) / (float) (this.parentHeight - this.collapsedOffset);
            } else {
                // Between collapsed and expanded it runs from 0 to 1. Example: collapsed 1600,
                // expanded 420, top 1010 gives 590/1180 = 0.5.
                slideOffset = (float) (this.collapsedOffset - top) / (float) (this.collapsedOffset - this.expandedOffset);
            }

            for (int i = 0; i < this.callbacks.size(); ++i) {
                this.callbacks.get(i).onSlide(bottomSheet, slideOffset);
            }
        }

    }


    /**
     * Throws IllegalArgumentException if the view is not a CoordinatorLayout child, or if its
     * behaviour is not this class.
     */
    public static <V extends View> AnchorBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        } else {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (!(behavior instanceof AnchorBottomSheetBehavior)) {
                throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
            } else {
                return (AnchorBottomSheetBehavior) behavior;
            }
        }
    }
}
