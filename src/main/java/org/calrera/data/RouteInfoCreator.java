/*
 * Parcelable creator for route info. Unparcelling uses the class's Parcel constructor, and
 * newArray returns an empty typed array of the requested size.
 */
package org.calrera.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AbstractStopInfoRetriever.RouteInfo from a Parcel through its Parcel constructor.
 */
final class RouteInfoCreator implements Parcelable.Creator<AbstractStopInfoRetriever.RouteInfo> {

    @Override
    public AbstractStopInfoRetriever.RouteInfo createFromParcel(Parcel in) {
        return new AbstractStopInfoRetriever.RouteInfo(in);
    }

    @Override
    public AbstractStopInfoRetriever.RouteInfo[] newArray(int size) {
        return new AbstractStopInfoRetriever.RouteInfo[size];
    }
}
