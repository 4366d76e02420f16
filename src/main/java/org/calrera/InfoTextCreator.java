/*
 * Rebuilds TflDataRetriever.InfoTexts.InfoText objects from a Parcel through their Parcel
 * constructor, and newArray returns an array of the requested size with every slot null.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class InfoTextCreator implements Parcelable.Creator<TflDataRetriever.InfoTexts.InfoText> {

    @Override
    public TflDataRetriever.InfoTexts.InfoText createFromParcel(Parcel parcel) {
        return new TflDataRetriever.InfoTexts.InfoText(parcel);
    }

    @Override
    public TflDataRetriever.InfoTexts.InfoText[] newArray(int i) {
        return new TflDataRetriever.InfoTexts.InfoText[i];
    }
}
