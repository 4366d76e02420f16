package org.calrera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of leg icons in the journey list and the route details header; the adapters fill it with
 * the views from DirectionFormatter.createLegViews, laid out horizontally (the LinearLayout
 * default).
 */
public class JourneySummaryLayout extends LinearLayout {

    public JourneySummaryLayout(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructors are the ones layout inflation calls when this view is declared
     * in XML.
     */
    public JourneySummaryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JourneySummaryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
