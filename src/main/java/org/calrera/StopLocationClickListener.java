/*
 * Handles the choice made in a stop-location dialog. Option 0 clears the stop's coordinates to
 * 0.0, option 1 copies the current location if one is available, and any other choice leaves them
 * alone. The stop is then saved through the StopListManager, and the activity's favourites list is
 * refreshed using its current sort mode.
 */
package org.calrera;

import android.content.DialogInterface;
import android.location.Location;

import org.calrera.data.ServiceLocator;

class StopLocationClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final StopListManager.StopItem item;

    StopLocationClickListener(MainActivity activity, StopListManager.StopItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        switch (which)
        {
            case (0):
                item.longitude = 0.0;
                item.latitude = 0.0;
                break;
            case (1):
                Location loc = ServiceLocator.getInstance().getLocationHelper().getLocation();
                // Without a location fix the stop keeps its previous coordinates, but it is still
                // saved and the list is still refreshed.
                if (loc != null)
                {
                    item.longitude = loc.getLongitude();
                    item.latitude = loc.getLatitude();
                }
                break;
        }
        ServiceLocator.getInstance().getStopListManager().updateStop(item);
        activity.favouritesAdapter.updateStops(ServiceLocator.getInstance().getStopListManager().getStops(), true, activity.sortMode);
    }
}
