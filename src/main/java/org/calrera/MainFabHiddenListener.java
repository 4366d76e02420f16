package org.calrera;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * On a visibility change of the floating action button, calls show() on the activity's own fab.
 */
class MainFabHiddenListener extends FloatingActionButton.OnVisibilityChangedListener {
    final MainActivity activity;

    MainFabHiddenListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onHidden(FloatingActionButton fab) {
        super.onHidden(fab);
        // Acts on activity.fab rather than the fab passed in, so the two can differ.
        activity.fab.show();
    }
}
