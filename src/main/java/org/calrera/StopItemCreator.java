/*
 * Parcelable creator for StopListManager.StopItem: createFromParcel delegates to the StopItem
 * Parcel constructor, and newArray returns an array of the requested size.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class StopItemCreator implements Parcelable.Creator<StopListManager.StopItem> {

        @Override
        public StopListManager.StopItem createFromParcel(Parcel source) {
            return new StopListManager.StopItem(source);
        }

        @Override
        public StopListManager.StopItem[] newArray(int size) {
            return new StopListManager.StopItem[size];
        }
    }
