/*
 * Click handler that forwards every click to the owning adapter's listener as onViewClick;
 * exceptions are not caught.
 */
package org.calrera;

import android.view.View;

class ViewClickListener implements View.OnClickListener
{

    final NearbyBusRoutesAdapter owner;

    ViewClickListener(NearbyBusRoutesAdapter busRoutesAdapter)
    {
        owner = busRoutesAdapter;
    }

    public void onClick(View v)
    {
        owner.getListener().onViewClick(v);
    }
}
