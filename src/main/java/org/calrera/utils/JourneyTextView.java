/*
 * Text view that leaves touches in a strip along its right edge unhandled and passes all other
 * touches to the base class.
 */
package org.calrera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import widget.BaseTextView;

import helpers.DisplayUtils;

public class JourneyTextView extends BaseTextView {

    // touches within this distance of the right edge are not handled
    public final int touchMargin = DisplayUtils.dpToPx(getContext(), 44.0F);

    public JourneyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // With a width of 1000 px and a touchMargin of 132 px, any x of 868 or more returns false,
        // so the touch is not consumed.
        if (event.getX() < getWidth() - touchMargin) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
