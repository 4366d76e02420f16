/*
 * Responds to the recent-journeys picker. Selecting an entry stores an address result as a tag on
 * each of the from and to views, shows their labels, and then fires the fourth view's click
 * handler. Clicking an item opens a one-item popup that deletes that entry from the stored recent
 * journeys and reloads the adapter.
 */
package org.calrera;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.calrera.activities.JourneyAddressActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

class RecentAddressHandler implements AddressPicker.JourneyListener {

    final MainActivity activity;
    final TextView fromView;
    final TextView toView;
    final View swapButton;

    RecentAddressHandler(MainActivity activity, TextView fromView, TextView toView, View swapButton) {
        this.activity = activity;
        this.fromView = fromView;
        this.toView = toView;
        this.swapButton = swapButton;
    }

    @Override
    public void onJourneySelected(RecentJourneys.Entry journey) {
        // The place type is derived from the entry's type and the coordinates come from
        // altAddress. The result is stored as a tag under address_tag_address, so later code can
        // read structured data, not just the visible text.
        JourneyAddressActivity.Result fromResult = new JourneyAddressActivity.Result(MainActivity.placeTypeOf(journey.from.type));
        fromResult.address = journey.from.address;
        fromResult.coords = journey.from.altAddress;
        fromView.setTag(R.id.address_tag_address, fromResult);

        JourneyAddressActivity.Result toResult = new JourneyAddressActivity.Result(MainActivity.placeTypeOf(journey.to.type));
        toResult.address = journey.to.address;
        toResult.coords = journey.to.altAddress;
        toView.setTag(R.id.address_tag_address, toResult);

        // Labels are built from the whole place entry, and they only set the displayed text; the
        // tags set above carry the data.
        String fromString = MainActivity.getPlannerLabel(activity, journey.from);
        String toString = MainActivity.getPlannerLabel(activity, journey.to);
        fromView.setText(fromString);
        toView.setText(toString);

        // The fourth view is the search button: clicking it plans the journey again.
        swapButton.callOnClick();
    }

    @Override
    public void onItemClick(View view, final int entryIndex) {
        // Menu item id 0 is the only item, so any click on the menu removes the entry whose index
        // was captured when the menu was opened.
        PopupMenu menu = new PopupMenu(activity, view);
        menu.getMenu().add(0, 0, 0, activity.getString(R.string.remove_recent));
        menu.setOnMenuItemClickListener(item -> {
            // Any exception from removal or reload is reported, and the click still counts as
            // handled because true is returned.
            try {
                ServiceLocator.getInstance().getRecentJourneys().remove(entryIndex);
                // The adapter is reloaded from the store's entries after removal, so the list
                // matches what was stored.
                activity.recentJourneysAdapter.setEntries(
                        ServiceLocator.getInstance().getRecentJourneys().getEntries());
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
            return true;
        });
        menu.show();
    }
}
