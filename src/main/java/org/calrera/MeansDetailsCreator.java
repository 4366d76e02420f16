/*
 * Parcelable creator for TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails:
 * rebuilds one through its Parcel constructor and allocates arrays of the requested size with null
 * elements.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class MeansDetailsCreator implements Parcelable.Creator<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails> {
    @Override
    public TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails createFromParcel(Parcel source) {
        return new TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails(source);
    }

    @Override
    public TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails[] newArray(int size) {
        return new TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails[size];
    }
}
