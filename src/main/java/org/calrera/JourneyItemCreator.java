/*
 * Parcelable creator for TflDataRetriever.JourneyInfo.JourneyItem, rebuilding an item through its
 * Parcel constructor and allocating arrays of the requested size.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class JourneyItemCreator implements Parcelable.Creator<TflDataRetriever.JourneyInfo.JourneyItem> {
    @Override
    public TflDataRetriever.JourneyInfo.JourneyItem createFromParcel(Parcel source) {
        return new TflDataRetriever.JourneyInfo.JourneyItem(source);
    }

    @Override
    public TflDataRetriever.JourneyInfo.JourneyItem[] newArray(int size) {
        return new TflDataRetriever.JourneyInfo.JourneyItem[size];
    }
}
