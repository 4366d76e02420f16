package org.calrera.adapters;

import java.util.Comparator;

import org.calrera.StopListManager;

/**
 * Orders favourite stops by the adapter's distance rank when location sort is on; otherwise every
 * item compares equal.
 */
class DistanceComparator implements Comparator<StopListManager.StopItem> {
    /**
     * Reference to the outer adapter that created this comparator
     */
    final FavouriteStopAdapter adapter;

    DistanceComparator(FavouriteStopAdapter parentAdapter) {
        this.adapter = parentAdapter;
    }

    /**
     * Compares two favourite stop items.
     */
    @Override
    public int compare(StopListManager.StopItem lhs, StopListManager.StopItem rhs) {
        // -1 means no rank, so with location sort off every pair returns 0 and the sort keeps the
        // original order.
        Integer dist1 = -1;
        Integer dist2 = -1;
        if (adapter.locationSortActive) {
            dist1 = adapter.distanceRank(lhs);
            dist2 = adapter.distanceRank(rhs);
        }

        // flag items whose value lies within 0..700
        lhs.flag = dist1 >= 0 && dist1 <= 700;
        rhs.flag = dist2 >= 0 && dist2 <= 700;

        return dist1.compareTo(dist2);
    }
}
