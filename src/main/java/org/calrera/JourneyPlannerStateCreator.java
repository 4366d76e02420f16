/*
 * Rebuilds MainActivity.JourneyPlannerState objects from a Parcel by handing it to that type's
 * Parcel constructor, and allocates typed arrays of them for Android's Parcelable machinery.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class JourneyPlannerStateCreator implements Parcelable.Creator<MainActivity.JourneyPlannerState>
{
    @Override
    public MainActivity.JourneyPlannerState createFromParcel(Parcel source) {
        return new MainActivity.JourneyPlannerState(source);
    }

    @Override
    public MainActivity.JourneyPlannerState[] newArray(int size) {
        return new MainActivity.JourneyPlannerState[size];
    }
}
