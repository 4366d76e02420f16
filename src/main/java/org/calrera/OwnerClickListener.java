/*
 * Forwards a click on any view to onViewClick of whatever listener the owning
 * NearbyStationsAdapter returns at click time.
 */
package org.calrera;

import android.view.View;

class OwnerClickListener implements View.OnClickListener {
    final NearbyStationsAdapter owner;

    OwnerClickListener(NearbyStationsAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.getListener().onViewClick(v);
    }
}
