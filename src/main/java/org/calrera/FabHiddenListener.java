package org.calrera;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Same as MainFabHiddenListener: on the callback it calls show() on the activity's fab.
 */
class FabHiddenListener extends FloatingActionButton.OnVisibilityChangedListener {
    final MainActivity activity;

    FabHiddenListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onHidden(FloatingActionButton fab) {
        super.onHidden(fab);
        activity.fab.show();
    }
}
