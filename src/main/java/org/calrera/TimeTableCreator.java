/*
 * Rebuilds TimeTable objects from a Parcel through TimeTable's Parcel constructor, and makes
 * TimeTable arrays of the requested size for Android's Parcelable mechanism.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class TimeTableCreator implements Parcelable.Creator<TimeTable> {

  @Override
  public TimeTable createFromParcel(Parcel in) {
    return new TimeTable(in);
  }

  @Override
  public TimeTable[] newArray(int size) {
    return new TimeTable[size];
  }

}
