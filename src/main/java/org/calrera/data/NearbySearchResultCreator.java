/*
 * Parcelable creator for nearby search results. Unparcelling goes through the result's own Parcel
 * constructor, and newArray returns an array of nulls of the requested size for Parcel to fill.
 */
package org.calrera.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AbstractStopInfoRetriever.NearbySearchResult from a Parcel through its Parcel constructor.
 */
final class NearbySearchResultCreator implements Parcelable.Creator<AbstractStopInfoRetriever.NearbySearchResult> {

    @Override
    public AbstractStopInfoRetriever.NearbySearchResult createFromParcel(Parcel in) {
        return new AbstractStopInfoRetriever.NearbySearchResult(in);
    }

    @Override
    public AbstractStopInfoRetriever.NearbySearchResult[] newArray(int size) {
        return new AbstractStopInfoRetriever.NearbySearchResult[size];
    }
}
