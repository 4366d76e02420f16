/*
 * Rebuilds AbstractJourneyInfo.AddressDetails from a Parcel by passing it to that class's Parcel
 * constructor; newArray gives an empty typed array of the requested size.
 */
package org.calrera.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AbstractJourneyInfo.AddressDetails from a Parcel through its Parcel constructor.
 */
final class AddressDetailsCreator implements Parcelable.Creator<AbstractJourneyInfo.AddressDetails> {

    @Override
    public AbstractJourneyInfo.AddressDetails createFromParcel(Parcel in) {
        return new AbstractJourneyInfo.AddressDetails(in);
    }

    @Override
    public AbstractJourneyInfo.AddressDetails[] newArray(int size) {
        return new AbstractJourneyInfo.AddressDetails[size];
    }
}
