/*
 * Closes the feed reader screen by finishing its activity when the view this listener is attached
 * to is clicked.
 */
package org.calrera;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
    final TwitterFeedReaderActivity activity;

    FinishOnClickListener(TwitterFeedReaderActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.finish();
    }

}
