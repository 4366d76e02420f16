/*
 * Journey result model that is written to Android Parcels: a JourneyInfo holds JourneyItem
 * entries, each item holds JourneyDetails entries, and each details entry holds MeansDetails,
 * remarks, an InfoTexts block and stops. Each level's writeToParcel writes its own fields and then
 * hands nested objects to the Parcel's list or parcelable writers, which call back into the nested
 * writeToParcel methods, so the bytes follow the nesting. For JourneyItem, JourneyDetails and
 * MeansDetails, equals and hashCode use the same fields, so equal objects hash alike.
 */
package org.calrera.sal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import parcel.ParcelCreator;

import org.calrera.MeansCategory;
import org.calrera.MeansType;
import org.calrera.models.LocationCoords;

public class JourneyInfo extends AbstractJourneyInfo {

    public ArrayList<JourneyItem> items;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The superclass fields go out first and items last, so any reader must follow the same
        // order.
        super.writeToParcel(out, flags);
        // writeList writes each element through writeValue, which for a Parcelable records its
        // class name before its fields, unlike the writeTypedList calls used at the lower levels.
        out.writeList(items);
    }

    public static final Creator<JourneyInfo> CREATOR = new ParcelCreator(22);

    public JourneyInfo(Parcel in) {
        super(in);
    }

    public JourneyInfo() {
    }

    public static class JourneyItem implements Parcelable {
        public ArrayList<JourneyDetails> detailsList;
        public String name;
        public int type;
        public boolean cancelled;
        public Date departure;
        public Date arrival;
        public int status;

        public static final Creator<JourneyItem> CREATOR = new JourneyItemCreator();

        @Override
        public final boolean equals(Object o) {
            // Objects.equals boxes the primitive fields, and they are compared first, before the
            // list, the strings and the dates.
            return this == o
                    || o != null
                    && getClass() == o.getClass()
                    && Objects.equals(type, ((JourneyItem) o).type)
                    && Objects.equals(cancelled, ((JourneyItem) o).cancelled)
                    && Objects.equals(status, ((JourneyItem) o).status)
                    && Objects.equals(detailsList, ((JourneyItem) o).detailsList)
                    && Objects.equals(name, ((JourneyItem) o).name)
                    && Objects.equals(departure, ((JourneyItem) o).departure)
                    && Objects.equals(arrival, ((JourneyItem) o).arrival);
        }

        @Override
        public final int hashCode() {
            // Hashes the same seven fields that equals compares, so two equal items always hash
            // alike.
            return Objects.hash(
                    detailsList,
                    name,
                    type,
                    cancelled,
                    departure,
                    arrival,
                    status
            );
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            // detailsList goes first, as a typed list in which each JourneyDetails writes itself.
            out.writeTypedList(detailsList);
            out.writeString(name);
            out.writeInt(type);
            // The boolean becomes one byte: 1 for true and 0 for false.
            out.writeByte((byte) (cancelled ? 1 : 0));
            // Dates are written as milliseconds since the epoch, or -1 when null; a departure
            // 1,000 ms after the epoch goes out as 1000.
            out.writeLong(departure != null ? departure.getTime() : -1);
            out.writeLong(arrival != null ? arrival.getTime() : -1);
            out.writeInt(status);
        }

        public static final class JourneyDetails implements Parcelable {

            public boolean realtime;
            public String lineName;
            public String operator;
            public String direction;
            public int delay;
            public String track;
            public String platform;
            public LocationCoords fromLocation;
            public String fromName;
            public String toName;
            public String departureTime;
            public String arrivalTime;
            public String duration;
            public LocationCoords toLocation;
            public ArrayList<MeansDetails> means;
            public ArrayList<String> remarks;
            public InfoTexts infoTexts;
            public ArrayList stops;

            public static final Creator<JourneyDetails> CREATOR = new JourneyDetailsCreator();

            /**
             * Gives every string field except platform an empty string and every list a new empty
             * list, so platform, fromLocation and toLocation are the only fields left null; delay
             * starts at -1.
             */
            public JourneyDetails() {
                realtime = false;
                lineName = "";
                operator = "";
                direction = "";
                delay = -1;
                track = "";
                fromName = "";
                toName = "";
                departureTime = "";
                arrivalTime = "";
                duration = "";
                means = new ArrayList<>();
                remarks = new ArrayList<>();
                infoTexts = new InfoTexts();
                stops = new ArrayList<>();
            }

            // leaves all fields at their defaults
            public JourneyDetails(int i) {}

            @Override
            public final boolean equals(Object o) {
                // Compares against JourneyDetails.class directly, and because the class is final
                // this matches a getClass() check.
                return this == o
                        || o != null
                        && JourneyDetails.class == o.getClass()
                        && Objects.equals(realtime, ((JourneyDetails) o).realtime)
                        && Objects.equals(delay, ((JourneyDetails) o).delay)
                        && Objects.equals(lineName, ((JourneyDetails) o).lineName)
                        && Objects.equals(operator, ((JourneyDetails) o).operator)
                        && Objects.equals(direction, ((JourneyDetails) o).direction)
                        && Objects.equals(platform, ((JourneyDetails) o).platform)
                        && Objects.equals(track, ((JourneyDetails) o).track)
                        && Objects.equals(fromLocation, ((JourneyDetails) o).fromLocation)
                        && Objects.equals(fromName, ((JourneyDetails) o).fromName)
                        && Objects.equals(toName, ((JourneyDetails) o).toName)
                        && Objects.equals(departureTime, ((JourneyDetails) o).departureTime)
                        && Objects.equals(arrivalTime, ((JourneyDetails) o).arrivalTime)
                        && Objects.equals(duration, ((JourneyDetails) o).duration)
                        && Objects.equals(toLocation, ((JourneyDetails) o).toLocation)
                        && Objects.equals(means, ((JourneyDetails) o).means)
                        && Objects.equals(remarks, ((JourneyDetails) o).remarks)
                        && Objects.equals(infoTexts, ((JourneyDetails) o).infoTexts)
                        && Objects.equals(stops, ((JourneyDetails) o).stops);
            }

            @Override
            public final int hashCode() {
                return Objects.hash(realtime, lineName, operator, direction, delay,
                        platform, track, fromLocation, fromName, toName, departureTime,
                        arrivalTime, duration, toLocation, means, remarks, infoTexts, stops);
            }

            @Override
            public final int describeContents() {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel out, int flags) {
                // The write order differs from the declaration order, with platform before track,
                // and a reader must mirror this sequence exactly.
                out.writeByte((byte) (realtime ? 1 : 0));
                out.writeString(lineName);
                out.writeString(operator);
                out.writeString(direction);
                out.writeInt(delay);
                out.writeString(platform);
                out.writeString(track);
                // writeParcelable records the class name before the fields, or a null marker when
                // the location is null, so the null locations of a default instance are still
                // written.
                out.writeParcelable(fromLocation, flags);
                out.writeString(fromName);
                out.writeString(toName);
                out.writeString(departureTime);
                out.writeString(arrivalTime);
                out.writeString(duration);
                out.writeParcelable(toLocation, flags);
                // means and stops go out as typed lists with no class names; stops is a raw list,
                // so every element must be Parcelable or the cast inside writeTypedList fails at
                // run time.
                out.writeTypedList(means);
                out.writeStringList(remarks);
                // infoTexts is itself Parcelable, so it is written with its class name and then
                // its own typed list of InfoText entries.
                out.writeParcelable(infoTexts, flags);
                out.writeTypedList(stops);
            }

            public static final class MeansDetails implements Parcelable {
                public MeansType type;
                public String name;
                public String number;
                public String color;
                public ArrayList<String> stopNames;
                public MeansCategory category;

                public static final Creator<MeansDetails> CREATOR = new MeansDetailsCreator();

                @Override
                public final boolean equals(Object o) {
                    return this == o
                            || o != null
                            && MeansDetails.class == o.getClass()
                            && Objects.equals(type, ((MeansDetails) o).type)
                            && Objects.equals(name, ((MeansDetails) o).name)
                            && Objects.equals(number, ((MeansDetails) o).number)
                            && Objects.equals(color, ((MeansDetails) o).color)
                            && Objects.equals(stopNames, ((MeansDetails) o).stopNames)
                            && Objects.equals(category, ((MeansDetails) o).category);
                }

                @Override
                public final int hashCode() {
                    return Objects.hash(type, name, number, color, stopNames, category);
                }

                @Override
                public final int describeContents() {
                    return 0;
                }

                @Override
                public final void writeToParcel(Parcel out, int flags) {
                    // Enums are written as their ordinal, or -1 for null; a MeansType at ordinal 2
                    // goes out as 2. Reordering the constants of MeansType or MeansCategory
                    // changes these numbers, so writer and reader must share one enum definition.
                    out.writeInt(type == null ? -1 : type.ordinal());
                    out.writeString(name);
                    out.writeString(number);
                    out.writeString(color);
                    out.writeStringList(stopNames);
                    out.writeInt(category != null ? category.ordinal() : -1);
                }
            }
        }
    }
}
