/*
 * Handles a tap on a station's line entry. The view's two tags pick a station group and a
 * position, which select a LineDirection from the owner's stationGroups. A non-empty stop id is
 * then sent, with that group's transport mode, to the owner's listener.
 */
package org.calrera;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class WaitingTimesClickListener implements View.OnClickListener {
    final NearbyStationsAdapter owner;

    WaitingTimesClickListener(NearbyStationsAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view){
        int type = (Integer)view.getTag(R.integer.station_type_id);
        int pos = (Integer)view.getTag(R.integer.station_type_pos_id);
        ArrayList<LineDirection> linesThatStopHere = owner.stationGroups.get(type).lineDirections;
        // A tagged position past the end of the group's line list does nothing.
        if (pos < linesThatStopHere.size()) {
            String stopId = linesThatStopHere.get(pos).getStopId();
            AppUtils.logMessage("show waitingTimes for " + stopId);
            if (!TextUtils.isEmpty(stopId)) {
                owner.getListener().onStopActionClick(stopId, DatabaseStopRetriever.transportModes.get(type));
            }
        }
    }
}
