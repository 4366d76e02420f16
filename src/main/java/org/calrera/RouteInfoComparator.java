/*
 * Orders RouteInfo entries by ascending direction by subtracting the ints; for example, directions
 * 2 and 1 compare as 1, which puts the second first.
 */
package org.calrera;

import java.util.Comparator;

import org.calrera.data.AbstractStopInfoRetriever;

class RouteInfoComparator implements Comparator<AbstractStopInfoRetriever.RouteInfo> {
    final DatabaseStopRetriever owner;
    RouteInfoComparator(DatabaseStopRetriever owner) {
        this.owner = owner;
    }

    @Override
    public int compare(AbstractStopInfoRetriever.RouteInfo f1, AbstractStopInfoRetriever.RouteInfo f2) {
        return f1.direction - f2.direction;
    }
}
