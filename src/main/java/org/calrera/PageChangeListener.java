/*
 * On each page selection, invalidates the options menu, then calls the activity's update methods
 * for title bar, drawer selection, card background, fab and address line, in that order; the
 * scroll callbacks do nothing.
 */
package org.calrera;

import androidx.viewpager.widget.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
	
	final MainActivity activity;
	PageChangeListener(MainActivity activity) {
	    this.activity = activity;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		activity.supportInvalidateOptionsMenu();
		activity.updateTitleBar();
		activity.updateDrawerSelection();
		activity.updateCardBackground();
		activity.updateFab();
		activity.updateAddressLine();
	}
}
