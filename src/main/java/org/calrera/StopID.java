/*
 * Identifies a stop by two optional string codes. Equality ignores case and holds when either code
 * matches. It is written to and read from a Parcel with the primary code first and the secondary
 * code second.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class StopID implements Parcelable {

    public final String primaryCode;
    public final String secondaryCode;

    /**
     * Either code may be null or empty; isBlank treats the two cases alike.
     */
    public StopID(String s1, String s2) {
        primaryCode = s1;
        secondaryCode = s2;
    }

    public boolean isBlank() {
        return TextUtils.isEmpty(primaryCode)
                && TextUtils.isEmpty(secondaryCode);
    }


    @Override
    public boolean equals(Object obj) {
        // self check
        if (this == obj)
            return true;
        // null check
        if (obj == null)
            return false;
        // type check and cast
        if (getClass() != obj.getClass())
            return false;
        StopID other = (StopID) obj;

        // Two blank IDs are equal even when one holds nulls and the other empty strings.
        if (isBlank() && other.isBlank()) {
            return true;
        }

        boolean primaryEquals = false;
        // The primary code is compared only when this side's primary is non-empty, and case is
        // ignored. For example, ("AB","1") equals ("ab","2").
        if (primaryCode != null && primaryCode.length() > 0) {
            String otherCode = other.primaryCode;
            if (otherCode != null) {
                primaryEquals = primaryCode.toLowerCase().equals(otherCode.toLowerCase());
            }
        }
        // The secondary code is tried whenever the primaries did not match, even when both are
        // non-empty and differ. So ("A","x") equals ("B","X").
        if (!primaryEquals) {
            if (secondaryCode != null && secondaryCode.length() > 0) {
                String otherCode = other.secondaryCode;
                if (otherCode != null) {
                    primaryEquals = secondaryCode.toLowerCase().equals(otherCode.toLowerCase());
                }
            }
        }
        return primaryEquals;
    }

    /**
     * Equals can hold on either code alone, so ("A","x") equals ("a","y") and ("b","X") equals
     * ("c","x"). No code can therefore feed the hash, and all StopIDs share one hash code.
     */
    @Override
    public int hashCode() {
        return 0;
    }


    @Override
    public String toString() {
        return "(" + primaryCode + "," + secondaryCode + ")";
    }


    /**
     * Reads in the same order writeToParcel writes, primary then secondary; swapping either side
     * would swap the codes.
     */
    public StopID(Parcel in) {
        primaryCode = in.readString();
        secondaryCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(primaryCode);
        dest.writeString(secondaryCode);
    }

    /**
     * Android uses this CREATOR to rebuild StopIDs and StopID arrays from a Parcel.
     */
    public static final Parcelable.Creator<StopID> CREATOR = new Parcelable.Creator<StopID>() {
        @Override
        public StopID createFromParcel(Parcel in) {
            return new StopID(in);
        }

        @Override
        public StopID[] newArray(int size) {
            return new StopID[size];
        }
    };
}
