/*
 * Click handler that finishes the activity it was built with, whatever view is clicked.
 */
package org.calrera;

import android.view.View;

class CloseClickListener2 implements View.OnClickListener {

    final TicketsOfficeMapActivity activity;

    CloseClickListener2(TicketsOfficeMapActivity act) {
        activity = act;
    }


    public void onClick(View v) {
        activity.finish();
    }
}
