/*
 * Click handler that reads the clicked view's tag as a stop code and passes the code and the view
 * to the owning adapter's listener as a more-click. An exception from the listener is reported
 * instead of thrown.
 */
package org.calrera;

import android.view.View;

class TagClickListener implements View.OnClickListener
{

    final NearbyBusRoutesAdapter owner;

    TagClickListener(NearbyBusRoutesAdapter busRoutesAdapter)
    {
        owner = busRoutesAdapter;
    }


    public void onClick(View v)
    {
        // The cast happens outside the try, so a tag that is not a String throws
        // ClassCastException here without being reported; a null tag passes through as null.
        String stopCode = (String) v.getTag();
        try
        {
            owner.getListener().onStopMoreClick(stopCode, v);
        }
        catch (Exception e)
        {
            AppUtils.reportError(e);
        }
    }
}
