/*
 * Compound view that shows an optional left icon, a text and an optional right icon, inflated from
 * view_icon_text into this RelativeLayout. The constructor reads styled attributes and sends them
 * through the public setters, so XML and code follow the same path. onMeasure then gives all three
 * children one common height, which is the tallest of them. Setting an icon to null hides it, and
 * an icon that is set again shows once more.
 */
package org.calrera.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.calrera.R;

public final class IconTextView extends RelativeLayout {
    public final TextView textView;
    public final ImageView leftIcon;
    public final ImageView rightIcon;

    public IconTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // Must run before the findViewById lookups, which search only the children this call
        // inflates into the view.
        View.inflate(context, R.layout.view_icon_text, this);
        View leftIconView = findViewById(R.id.leftIcon);
        this.leftIcon = (ImageView) leftIconView;
        View textViewView = findViewById(R.id.textView);
        this.textView = (TextView) textViewView;
        View rightIconView = findViewById(R.id.rightIcon);
        this.rightIcon = (ImageView) rightIconView;
        // When no attribute set is given, the text, icons and sizes keep the values from the
        // inflated layout.
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.IconTextView);
            this.textView.setText(obtainStyledAttributes.getString(17));
            // -1 marks a missing attribute, and only positive sizes are applied; the value is
            // already in pixels, which is the unit setTextSize expects.
            float dimension = obtainStyledAttributes.getDimension(0, -1.0f);
            if (dimension > 0.0f) {
                setTextSize(dimension);
            }
            // A missing drawable comes back as null, which hides the left icon through
            // setLeftIcon.
            setLeftIcon(obtainStyledAttributes.getDrawable(1));
            int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(7, -1);
            if (dimensionPixelSize > 0) {
                setLeftIconSize(dimensionPixelSize);
            }
            // Without the hasValue check, a missing tint would apply colour 0 as the tint.
            if (obtainStyledAttributes.hasValue(8)) {
                setLeftIconTint(obtainStyledAttributes.getColor(8, 0));
            }
            setRightIcon(obtainStyledAttributes.getDrawable(9));
            int rightIconSize = obtainStyledAttributes.getDimensionPixelSize(15, -1);
            if (rightIconSize > 0) {
                setRightIconSize(rightIconSize);
            }
            if (obtainStyledAttributes.hasValue(16)) {
                setRightIconTint(obtainStyledAttributes.getColor(16, 0));
            }
            // Recycled only after the last read; the TypedArray must not be used after this call.
            obtainStyledAttributes.recycle();
        }
    }

    // Gives the icons and the text the height of the tallest of them, then measures again with that exact height
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass measures the text, so its measured height is available for the
        // comparison below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = this.leftIcon.getDrawable();
        int intrinsicHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
        Drawable rightDrawable = this.rightIcon.getDrawable();
        // Example: left icon 24 px tall, no right icon (0) and text 40 px tall give max = 40.
        int max = Math.max(intrinsicHeight, Math.max(rightDrawable != null ? rightDrawable.getIntrinsicHeight() : 0, this.textView.getMeasuredHeight()));
        // The layout params are changed in place, and the second measure pass below uses the new
        // heights.
        this.leftIcon.getLayoutParams().height = max;
        this.rightIcon.getLayoutParams().height = max;
        this.textView.getLayoutParams().height = max;
        // The EXACTLY spec fixes this view's height at max, whatever height spec the parent
        // passed.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY));
    }

    public final void setLeftIcon(Drawable drawable) {
        this.leftIcon.setImageDrawable(drawable);
        // 0 is VISIBLE and 8 is GONE, so a missing icon also takes up no layout space.
        this.leftIcon.setVisibility(drawable != null ? 0 : 8);
    }

    public final void setLeftIconSize(int size) {
        ViewGroup.LayoutParams layoutParams = this.leftIcon.getLayoutParams();
        // The icon is made square, but the next onMeasure replaces the height with the shared
        // maximum, so only the width lasts.
        layoutParams.width = size;
        layoutParams.height = size;
        this.leftIcon.setLayoutParams(layoutParams);
    }

    public final void setLeftIconTint(int color) {
        // A ColorStateList built from one colour gives the same tint in every state.
        this.leftIcon.setImageTintList(ColorStateList.valueOf(color));
    }

    public final void setRightIcon(Drawable drawable) {
        this.rightIcon.setImageDrawable(drawable);
        this.rightIcon.setVisibility(drawable != null ? 0 : 8);
    }

    public final void setRightIconSize(int size) {
        ViewGroup.LayoutParams layoutParams = this.rightIcon.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        this.rightIcon.setLayoutParams(layoutParams);
    }

    public final void setRightIconTint(int color) {
        this.rightIcon.setImageTintList(ColorStateList.valueOf(color));
    }

    public final void setText(CharSequence charSequence) {
        this.textView.setText(charSequence);
    }

    public final void setTextColor(int color) {
        this.textView.setTextColor(color);
    }

    // Size in pixels
    public final void setTextSize(float size) {
        // Unit 0 means pixels, which matches the pixel dimension read in the constructor.
        this.textView.setTextSize(0, size);
        invalidate();
    }
}
