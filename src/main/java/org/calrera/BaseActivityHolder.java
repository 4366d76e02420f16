/*
 * Keeps a single Activity reference, given at construction, which code in the same package can
 * read or replace.
 */
package org.calrera;

import android.app.Activity;

public class BaseActivityHolder  {
    private Activity activity = null;

    public BaseActivityHolder(Activity activity) {
        super();
        this.activity = activity;
    }

    void setActivity(final Activity activity) {
        this.activity = activity;
    }

    Activity getActivity() {
        return activity;
    }

    protected void onStart() {
        throw null;
    }

    protected void onStop() {
        throw null;
    }

}
