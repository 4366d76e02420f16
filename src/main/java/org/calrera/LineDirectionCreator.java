/*
 * Parcelable creator for LineDirection: it rebuilds an object through the LineDirection Parcel
 * constructor and allocates arrays of the requested size.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

final class LineDirectionCreator implements Parcelable.Creator<LineDirection> {

        @Override
        public LineDirection createFromParcel(Parcel source) {
            return new LineDirection(source);
        }

        @Override
        public LineDirection[] newArray(int size) {
            return new LineDirection[size];
        }

    }
