/*
 * Parcelable creator for TflDataRetriever.InfoTexts: createFromParcel leaves all reading to the
 * InfoTexts(Parcel) constructor, and newArray returns an array of nulls.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class InfoTextsCreator implements Parcelable.Creator<TflDataRetriever.InfoTexts> {

    @Override
    public TflDataRetriever.InfoTexts createFromParcel(Parcel parcel) {
        return new TflDataRetriever.InfoTexts(parcel);
    }

    @Override
    public TflDataRetriever.InfoTexts[] newArray(int i) {
        return new TflDataRetriever.InfoTexts[i];
    }

}
