/*
 * Hides the soft keyboard for the activity's search bar whenever the list's scroll state changes;
 * position updates during a scroll are ignored.
 */
package org.calrera;

import android.widget.AbsListView;

class MainScrollListener implements AbsListView.OnScrollListener {
	
	final MainActivity activity;
	MainScrollListener(MainActivity activity) {
	    this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

        AppUtils.setKeyboardVisible(activity,  activity.searchBar, false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
