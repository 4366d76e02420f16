/*
 * When the user settles on another journey result page, rebuilds the options menu and refreshes
 * the action bar title so both match the new page; scroll progress and scroll state changes are
 * ignored.
 */
package org.calrera;

import androidx.viewpager.widget.ViewPager;

class JourneyPageChangeListener implements ViewPager.OnPageChangeListener {

    final JourneyResultActivity activity;

    JourneyPageChangeListener(JourneyResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.supportInvalidateOptionsMenu();
        activity.updateActionBarTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

}
