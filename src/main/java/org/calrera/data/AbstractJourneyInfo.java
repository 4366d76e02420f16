/*
 * Holds one journey-planning request and how its lookup turned out: candidate origin and
 * destination places, trip options, an optional departure time, a Bundle of extras, and flags for
 * places not found or ambiguous. Each instance is flattened into an Android Parcel and rebuilt
 * from one. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. The nested AddressDetails does the same for each candidate place.
 */
package org.calrera.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.calrera.JourneyInfoCreator;

public class AbstractJourneyInfo implements Parcelable {

    public ArrayList<AddressDetails> originAddresses = new ArrayList<>();
    public ArrayList<AddressDetails> destinationAddresses = new ArrayList<>();
    public boolean arriveBy = false;
    public boolean walkingOnly = false;
    public boolean wheelchairAccess = false;
    public boolean noTransfers = false;
    public Date departureTime = null;
    public Bundle extras = new Bundle();
    public boolean notFound = false;
    public boolean originNotFound = false;
    public boolean destinationNotFound = false;
    public boolean fromAmbiguous = false;
    public boolean toAmbiguous = false;

    public static class AddressDetails implements Parcelable {
        public String id = "";
        public String name = "";
        public String postcode = "";
        /**
         * These are boxed Doubles written with writeValue, so a null coordinate survives the round
         * trip as null rather than failing.
         */
        public Double latitude = 0.0, longitude = 0.0;
        public String locality = "";
        public boolean isCurrentLocation = false;
        public String stopLetter = "";
        /** ADDRESS, POST_CODE or STOP_POINT, as the planner reports the place. */
        public String type = "";
        public String icsCode = "";

        public AddressDetails() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.postcode);
            dest.writeValue(this.latitude);
            dest.writeValue(this.longitude);
            dest.writeString(this.locality);
            // Parcel has no boolean slot here, so the flag is written as byte 1 or 0 and read back
            // as true for any nonzero byte.
            dest.writeByte(this.isCurrentLocation ? (byte) 1 : (byte) 0);
            dest.writeString(this.stopLetter);
            dest.writeString(this.type);
            dest.writeString(this.icsCode);
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them. Adding, removing or
         * reordering a field on only one side shifts every later read onto the wrong data.
         */
        protected AddressDetails(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.postcode = in.readString();
            this.latitude = (Double) in.readValue(Double.class.getClassLoader());
            this.longitude = (Double) in.readValue(Double.class.getClassLoader());
            this.locality = in.readString();
            this.isCurrentLocation = in.readByte() != 0;
            this.stopLetter = in.readString();
            this.type = in.readString();
            this.icsCode = in.readString();
        }

        public static final Creator<AddressDetails> CREATOR = new AddressDetailsCreator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor below reads these writes back in this same order, so the two must
        // change together.
        dest.writeTypedList(this.originAddresses);
        dest.writeTypedList(this.destinationAddresses);
        dest.writeByte(this.arriveBy ? (byte) 1 : (byte) 0);
        dest.writeByte(this.walkingOnly ? (byte) 1 : (byte) 0);
        dest.writeByte(this.wheelchairAccess ? (byte) 1 : (byte) 0);
        dest.writeByte(this.noTransfers ? (byte) 1 : (byte) 0);
        // A null departure time is encoded as -1. On reading, -1 turns back into null, so a Date
        // whose getTime() is exactly -1 would also come back as null.
        dest.writeLong(this.departureTime != null ? this.departureTime.getTime() : -1);
        dest.writeBundle(this.extras);
        // The five status flags travel as one boolean array. The constructor unpacks them by
        // position, 0 for notFound through 4 for toAmbiguous.
        dest.writeBooleanArray(new boolean[]{notFound, originNotFound, destinationNotFound, fromAmbiguous, toAmbiguous});
    }

    public AbstractJourneyInfo() {
    }

    protected AbstractJourneyInfo(Parcel in) {
        this.originAddresses = in.createTypedArrayList(AddressDetails.CREATOR);
        this.destinationAddresses = in.createTypedArrayList(AddressDetails.CREATOR);
        this.arriveBy = in.readByte() != 0;
        this.walkingOnly = in.readByte() != 0;
        this.wheelchairAccess = in.readByte() != 0;
        this.noTransfers = in.readByte() != 0;
        long tmpDepartureTime = in.readLong();
        this.departureTime = tmpDepartureTime == -1 ? null : new Date(tmpDepartureTime);
        // The Bundle is read with this class's loader so that any Parcelable values in the extras
        // can be recreated.
        this.extras = in.readBundle(getClass().getClassLoader());
        boolean[] flags = in.createBooleanArray();
        notFound = flags[0];
        originNotFound = flags[1];
        destinationNotFound = flags[2];
        fromAmbiguous = flags[3];
        toAmbiguous = flags[4];
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel. Here the work
     * is delegated to JourneyInfoCreator.
     */
    public static final Creator<AbstractJourneyInfo> CREATOR = new JourneyInfoCreator();
}
