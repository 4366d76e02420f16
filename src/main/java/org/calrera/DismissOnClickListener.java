/*
 * Closes the custom nearby search when clicked. It hides the search panel and its overlay, clears
 * MainActivity's custom-search flag and address, and sets lastNearbyTime to -1. Only after that
 * reset does it request a forced nearby refresh.
 */
package org.calrera;

import android.view.View;

class DismissOnClickListener implements View.OnClickListener {

    final MainActivity mainActivity;
    final View searchPanel;
    final View searchOverlay;

    DismissOnClickListener(MainActivity mainActivity, View searchPanel, View searchOverlay) {
        this.mainActivity = mainActivity;
        this.searchPanel = searchPanel;
        this.searchOverlay = searchOverlay;
    }

    @Override
    public void onClick(View view) {
        searchPanel.setVisibility(View.GONE);
        searchOverlay.setVisibility(View.GONE);
        mainActivity.customNearbySearch = false;
        mainActivity.customNearbyAddress = null;
        mainActivity.lastNearbyTime = -1;
        MainActivity.requestNearbyRefresh(mainActivity, true);
    }
}
