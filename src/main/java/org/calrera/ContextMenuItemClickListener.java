/*
 * Turns a plain tap on a list item into opening that item's context menu, through the tapped
 * view's showContextMenu.
 */
package org.calrera;

import android.view.View;
import android.widget.AdapterView;

class ContextMenuItemClickListener implements AdapterView.OnItemClickListener {
    final TwitterFeedReaderActivity activity;

    ContextMenuItemClickListener(TwitterFeedReaderActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        v.showContextMenu();
    }

}
