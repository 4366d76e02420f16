package org.calrera;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Same as MainFabHiddenListener: on the callback it calls e() on the activity's fab.
 */
class FabHiddenListener extends FloatingActionButton.OnVisibilityChangedListener {
    final MainActivity activity;

    FabHiddenListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void a(FloatingActionButton fab) {
        super.a(fab);
        activity.fab.e();
    }
}
