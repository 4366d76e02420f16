/*
 * Parcelable creator for TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails: rebuilds one
 * through its Parcel constructor and allocates arrays of the requested size with null elements.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class JourneyDetailsCreator implements Parcelable.Creator<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails> {
    @Override
    public TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails createFromParcel(Parcel source) {
        return new TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails(source);
    }

    @Override
    public TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails[] newArray(int size) {
        return new TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails[size];
    }
}
