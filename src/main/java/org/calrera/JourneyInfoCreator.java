/*
 * Declared as a creator of AbstractJourneyInfo but returns the TflDataRetriever.JourneyInfo
 * subtype through covariant returns, so every parcel it reads is decoded as a JourneyInfo.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

import org.calrera.data.AbstractJourneyInfo;

public final class JourneyInfoCreator implements Parcelable.Creator<AbstractJourneyInfo> {

    @Override
    public TflDataRetriever.JourneyInfo createFromParcel(Parcel parcel) {
        return new TflDataRetriever.JourneyInfo(parcel);
    }

    @Override
    public TflDataRetriever.JourneyInfo[] newArray(int i) {
        return new TflDataRetriever.JourneyInfo[i];
    }

}
