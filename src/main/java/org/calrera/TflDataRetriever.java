/*
 * Fetches London transport data for the app: bus arrival predictions, bus route stop lists and
 * directions, line statuses, route geometry, journey plans, nearby ticket shops and service
 * alerts. It combines the TfL unified REST API, the line-delimited countdown interface and a local
 * SQLite route and stop database opened through ProbusDatabaseHelper. The HTTP requests this class
 * builds go through fetchUrl, which retries and turns failure into RetrieverException, and parse
 * helpers convert the JSON or countdown rows into the nested Parcelable model classes declared
 * here. Alerts are held in an instance field and reused for up to 1800 seconds between getAlerts
 * calls.
 */
package org.calrera;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractJourneyInfo;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.AlertDetails;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;

/**
 * DataRetriever implementation for London; besides the inherited timeouts and HTTP client, its own
 * state is the Android context and the cached alert set.
 */
public class TflDataRetriever extends DataRetriever {
    /**
     * Used to open ProbusDatabaseHelper for the SQLite lookups and to resolve string resources in
     * formatWaitingTime; stays null until the constructor assigns it.
     */
    private Context context = null;

    /**
     * Status of one line as built by parseLineStatuses; statusDescription and both flags are
     * overwritten by each status entry of the line, so the last entry processed wins, while
     * disruptions gains one item per entry with non-empty reason text.
     */
    public static class LineStatus {
        public String statusDescription = null;
        /**
         * Set when the status severity is 10; parseLineStatuses resets it for every entry, so a
         * later entry with another severity clears it again.
         */
        boolean goodService = false;
        /**
         * Set when the status severity is 9, reset per entry like goodService; any severity other
         * than 9 or 10 leaves both flags false.
         */
        boolean minorDelays = false;
        List<LineDisruption> disruptions = new ArrayList<>();

        /**
         * One disruption note of a line; category holds the display label mapped from the feed
         * category and description holds the reason, followed by any additional info after a blank
         * line.
         */
        public static class LineDisruption {
            public Date startDate;
            public Date endDate;
            public String category;
            public String description = null;
        }
    }

    /**
     * Transport modes with their own numeric codes, which differ from ordinals (TFL_RAIL has code
     * 13 but ordinal 12); MeansDetails parcels by ordinal, so inserting or reordering constants
     * changes what an existing parcel decodes to.
     */
    public  enum TransportMode {
        NATIONAL_RAIL(0), DOCKLANDS_RAILWAY(1), UNDERGROUND(2), OVERGROUND(3), TRAM(4), BUS(5),
        REGIONAL_BUS(6),COACH(7), EMIRATES_AIRLINE(8), RIVER_SERVICE(9),TRANSIT_ON_DEMAND(10), REPLACEMENT_BUS(11),
        TFL_RAIL(13),KEEP_SITTING(97), SECURE_CONNECTION(98), FOOT_PATH(99),BIKE_RIDE(101),
        BIKE_ALONG(102), BIKE(107), UNKNOWN(65536);

        /**
         * Numeric code stored per constant and used only as the key of byCode; it is independent
         * of ordinal().
         */
        private int code;
        TransportMode(int code) {
            this.code = code;
        }

        /**
         * Code-to-constant lookup filled once in the static initializer; every code is distinct,
         * so no constant overwrites another.
         */
        private static final SparseArray<TransportMode> byCode = new SparseArray<>();

        static {
            // Runs after all constants exist, so values() returns every mode in declaration order.
            for (TransportMode type : values()) {
                byCode.put(type.code, type);
            }
        }

        /**
         * Bus legs show their route name beside the mode icon in the journey list.
         */
        public static boolean hasLineName(TransportMode mode) {
            // REGIONAL_BUS and REPLACEMENT_BUS count as bus legs here, while COACH and every other
            // mode return false.
            return mode == BUS || mode == REGIONAL_BUS || mode == REPLACEMENT_BUS;
        }
    }

    /**
     * Each constant overrides the three abstract methods with a display name, a packed ARGB colour
     * int and a numeric id; the id, not the ordinal, is the key used by parseLineStatuses and
     * fromLineId, and UNKNOWN answers null, -1 and -1.
     */
    public enum TubeLine {
        BAKERLOO {
            @Override
            public String getDisplayName() {
                return "Bakerloo Line";
            }
            @Override
            public int getColor() {
                return 0xFFAE6118;
            }

            @Override
            public int getId() {
                return 1;
            }
        }, CENTRAL{
            @Override
            public String getDisplayName() {
                return "Central Line";
            }

            @Override
            public int getColor() {
                return 0xFFE41F1F;
            }

            @Override
            public int getId() {
                return 2;
            }
        }, CIRCLE {
            @Override
            public String getDisplayName() {
                return "Circle Line";
            }

            @Override
            public int getColor() {
                return 0xFFF8D42D;
            }

            @Override
            public int getId() {
                return 7;
            }
        }, DISTRICT {
            @Override
            public String getDisplayName() {
                return "District Line";
            }

            @Override
            public int getColor() {
                return 0xFF007229;
            }

            @Override
            public int getId() {
                return 9;
            }
        }, DLR {
            @Override
            public String getDisplayName() {
                return "DLR";
            }

            @Override
            public int getColor() {
                return 0xFF00BBB4;
            }

            @Override
            public int getId() {
                return 81;
            }
        }, HAMMERSMITH {

            @Override
            public String getDisplayName() {
                return "Hammersmith & City Line";
            }

            @Override
            public int getColor() {
                return 0xFFE899A8;
            }

            @Override
            public int getId() {
                return 8;
            }
        }, JUBILEE {

            @Override
            public String getDisplayName() {
                return "Jubilee Line";
            }

            @Override
            public int getColor() {
                return 0xFF686E72;
            }

            @Override
            public int getId() {
                return 4;
            }
        }, OVERGROUND {
            @Override
            public String getDisplayName() {
                return "London Overground";
            }

            @Override
            public int getColor() {
                return 0xFFF86C00;
            }

            @Override
            public int getId() {
                return 82;
            }
        }, METROPOLITAN {

            @Override
            public String getDisplayName() {
                return "Metropolitan Line";
            }

            @Override
            public int getColor() {
                return 0xFF893267;
            }

            @Override
            public int getId() {
                return 11;
            }
        }, NORTHERN {

            @Override
            public String getDisplayName() {
                return "Northern Line";
            }

            @Override
            public int getColor() {
                return 0xFF000000;
            }

            @Override
            public int getId() {
                return 5;
            }
        }, PICCADILLY {

            @Override
            public String getDisplayName() {
                return "Piccadilly Line";
            }

            @Override
            public int getColor() {
                return 0xFF0450A1;
            }

            @Override
            public int getId() {
                return 6;
            }
        }, VICTORIA {

            @Override
            public String getDisplayName() {
                return "Victoria Line";
            }

            @Override
            public int getColor() {
                return 0xFF009FE0;
            }

            @Override
            public int getId() {
                return 3;
            }
        }, WATERLOO {

            @Override
            public String getDisplayName() {
                return "Waterloo & City Line";
            }

            @Override
            public int getColor() {
                return 0xFF70C3CE;
            }

            @Override
            public int getId() {
                return 12;
            }
        }, TFL_RAIL {

            @Override
            public String getDisplayName() {
                return "Tfl Rail";
            }

            @Override
            public int getColor() {
                return 0xFF0450A1;
            }

            @Override
            public int getId() {
                return 83;
            }
        }, TRAM {

            @Override
            public String getDisplayName() {
                return  "Tram";
            }

            @Override
            public int getColor() {
                return 0xFF64DD17;
            }

            @Override
            public int getId() {
                return 90;
            }
        }, UNKNOWN {
            @Override
            public String getDisplayName() {
                return null;
            }

            @Override
            public int getColor() {
                return -1;
            }

            @Override
            public int getId() {
                return -1;
            }
        };

        /**
         * Id-to-constant lookup filled in the static initializer; all sixteen ids are distinct, so
         * each constant, including UNKNOWN under -1, is reachable.
         */
        private static final SparseArray<TubeLine> byId = new SparseArray<>();

        public abstract int getId();

        public abstract String getDisplayName();

        public abstract int getColor();

        static {
            // Constant bodies are built before this static block runs, so the overridden getId is
            // already usable here.
            for (TubeLine tubeLine : values()) {
                byId.put(tubeLine.getId(),tubeLine);
            }
        }

        /**
         * Matches the lowercase line ids used by the status and journey feeds with exact,
         * case-sensitive comparison; both "trams" and "tram" give TRAM, any other text such as
         * "Central" or "elizabeth" gives UNKNOWN, and a null name throws NullPointerException at
         * the first compareTo.
         */
        static TubeLine fromLineName(String lineName) {
            if (lineName.compareTo("bakerloo") == 0)
                return TubeLine.BAKERLOO;
            if (lineName.compareTo("central") == 0)
                return TubeLine.CENTRAL;
            if (lineName.compareTo("circle") == 0)
                return TubeLine.CIRCLE;
            if (lineName.compareTo("district") == 0)
                return TubeLine.DISTRICT;
            if (lineName.compareTo("hammersmith-city") == 0)
                return TubeLine.HAMMERSMITH;
            if (lineName.compareTo("dlr") == 0)
                return TubeLine.DLR;
            if (lineName.compareTo("jubilee") == 0)
                return TubeLine.JUBILEE;
            if (lineName.compareTo("metropolitan") == 0)
                return TubeLine.METROPOLITAN;
            if (lineName.compareTo("northern") == 0)
                return TubeLine.NORTHERN;
            if (lineName.compareTo("london-overground") == 0)
                return TubeLine.OVERGROUND;
            if (lineName.compareTo("piccadilly") == 0)
                return TubeLine.PICCADILLY;
            if (lineName.compareTo("victoria") == 0)
                return TubeLine.VICTORIA;
            if (lineName.compareTo("waterloo-city") == 0)
                return TubeLine.WATERLOO;
            if (lineName.compareTo("tfl-rail") == 0)
                return TubeLine.TFL_RAIL;
            if (lineName.compareTo("trams") == 0)
                return TubeLine.TRAM;
            if (lineName.compareTo("tram") == 0)
                return TubeLine.TRAM;

            String message = "Warning unknown symbol: " + lineName;
            return TubeLine.UNKNOWN;
        }

        /**
         * SparseArray.get returns null for an absent key, so an id such as 42 falls back to
         * UNKNOWN and callers never receive null.
         */
        public static TubeLine fromLineId(int tubeLineId) {
            TubeLine result = byId.get(tubeLineId);
            return result == null ? TubeLine.UNKNOWN : result;
        }
    };

    /**
     * Result of planJourney; besides the inherited ambiguity and address fields it carries
     * journeys, one JourneyItem per journey whose legs all parsed.
     */
    public static class JourneyInfo extends AbstractJourneyInfo {
        public JourneyInfo() {

        }

        /**
         * One journey option: its legs in feed order, departure and arrival instants, a formatted
         * duration and the fare from the feed.
         */
        public static class JourneyItem implements Parcelable {

            /**
             * One leg of a journey, filled by parseJourneyLeg with times as "HH:mm" text, stop
             * names, platforms, coordinates, route options, disruption texts and path points.
             */
            public static final class JourneyDetails implements Parcelable {
                /**
                 * One route option of a leg; mode comes from the leg, while name, line id and
                 * directions come from the option itself.
                 */
                public static final class MeansDetails implements Parcelable {
                    public MeansDetails() {}
                    public TransportMode mode = TransportMode.UNKNOWN;
                    public String name = "";
                    public String lineName = "";
                    public String lineId = "";
                    public ArrayList<String> directions = new ArrayList<>();
                    public TubeLine tubeLine = TubeLine.UNKNOWN;

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        // A null enum is written as -1 and read back as null; the write order here
                        // must match the read order in the Parcel constructor field for field.
                        dest.writeInt(this.mode == null ? -1 : this.mode.ordinal());
                        dest.writeString(this.name);
                        dest.writeString(this.lineName);
                        dest.writeString(this.lineId);
                        dest.writeStringList(this.directions);
                        dest.writeInt(this.tubeLine != null ? this.tubeLine.ordinal() : -1);
                    }

                    protected MeansDetails(Parcel in) {
                        int tmpMode = in.readInt();
                        // The stored ordinal indexes values() directly, so a parcel written by a
                        // build with a different constant order decodes to a different mode.
                        this.mode = tmpMode == -1 ? null : TransportMode.values()[tmpMode];
                        this.name = in.readString();
                        this.lineName = in.readString();
                        this.lineId = in.readString();
                        this.directions = in.createStringArrayList();
                        int tmpTubeLine = in.readInt();
                        // Same ordinal scheme as mode, with -1 restoring null.
                        this.tubeLine = tmpTubeLine == -1 ? null : TubeLine.values()[tmpTubeLine];
                    }

                    public static final Creator<MeansDetails> CREATOR = new Creator<MeansDetails>() {
                        @Override
                        public MeansDetails createFromParcel(Parcel source) {
                            return new MeansDetails(source);
                        }

                        @Override
                        public MeansDetails[] newArray(int size) {
                            return new MeansDetails[size];
                        }
                    };
                }

                public JourneyDetails() {}
                /**
                 * Departure clock time as "HH:mm", formatted in parseJourneyLeg from the feed's
                 * timestamp.
                 */
                public String departureTime = "";
                public String arrivalTime = "";
                public String duration = "";
                /**
                 * -1 means the leg JSON carried no distance; parseJourneyLeg replaces it only when
                 * the field exists.
                 */
                public int distance = -1;
                public String departureStop = "";
                public String arrivalStop = "";
                /**
                 * Left empty when the departure indicator contains an arrow (">" or "->"),
                 * otherwise the stop letter or platform name from buildAddressDetails.
                 */
                public String departurePlatform = "";
                public String arrivalPlatform = "";

                public ArrayList<MeansDetails> means = new ArrayList<>();
                public ArrayList<String> stopNames = new ArrayList<>();

                /**
                 * Disruption texts of the leg, appended by parseDisruptions.
                 */
                public InfoTexts disruptions = new InfoTexts();

                /**
                 * Leg geometry decoded from the path lineString in parseJourneyPath; empty when
                 * the string is missing, unparseable or has an odd number of values.
                 */
                public ArrayList<LatLng> pathPoints = new ArrayList<>();
                public LatLng departureLatLng;
                public LatLng arrivalLatLng;

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeString(this.departureTime);
                    dest.writeString(this.arrivalTime);
                    dest.writeString(this.duration);
                    dest.writeInt(this.distance);
                    dest.writeString(this.departureStop);
                    dest.writeParcelable(this.departureLatLng, flags);
                    dest.writeString(this.arrivalStop);
                    dest.writeString(this.departurePlatform);
                    dest.writeString(this.arrivalPlatform);
                    dest.writeParcelable(this.arrivalLatLng, flags);
                    dest.writeTypedList(this.means);
                    dest.writeStringList(this.stopNames);
                    dest.writeParcelable(this.disruptions, flags);
                    dest.writeTypedList(this.pathPoints);
                }

                /**
                 * Mirrors writeToParcel field for field; reading out of order would assign one
                 * field's bytes to another.
                 */
                protected JourneyDetails(Parcel in) {
                    this.departureTime = in.readString();
                    this.arrivalTime = in.readString();
                    this.duration = in.readString();
                    this.distance = in.readInt();
                    this.departureStop = in.readString();
                    this.departureLatLng = in.readParcelable(LatLng.class.getClassLoader());
                    this.arrivalStop = in.readString();
                    this.departurePlatform = in.readString();
                    this.arrivalPlatform = in.readString();
                    this.arrivalLatLng = in.readParcelable(LatLng.class.getClassLoader());
                    this.means = in.createTypedArrayList(MeansDetails.CREATOR);
                    this.stopNames = in.createStringArrayList();
                    this.disruptions = in.readParcelable(InfoTexts.class.getClassLoader());
                    this.pathPoints = in.createTypedArrayList(LatLng.CREATOR);
                }

                public static final Creator<JourneyDetails> CREATOR = new Creator<JourneyDetails>() {
                    @Override
                    public JourneyDetails createFromParcel(Parcel source) {
                        return new JourneyDetails(source);
                    }

                    @Override
                    public JourneyDetails[] newArray(int size) {
                        return new JourneyDetails[size];
                    }
                };
            }
            public JourneyItem() {

            }

            /**
             * Legs in feed order; a journey with any leg whose route options fail to parse is
             * dropped as a whole by parseJourneyItems.
             */
            public ArrayList<JourneyDetails> legs = new ArrayList<>();
            /**
             * Duration as "HH:MM" built from whole minutes, for example 95 minutes becomes
             * "01:35".
             */
            public String durationText = null;
            public int changes = 0;

            public ArrayList<AbstractJourneyInfo.AddressDetails> fromAddresses = new ArrayList<>();
            public ArrayList<AbstractJourneyInfo.AddressDetails> toAddresses = new ArrayList<>();
            public boolean isValid = false;
            public Date departureTime = null;
            public Date arrivalTime = null;

            /**
             * Copied as an int from the totalCost member of the journey's fare object, with no
             * unit conversion; stays 0 when the journey has no fare object.
             */
            public int fare = 0;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeTypedList(this.legs);
                dest.writeString(this.durationText);
                dest.writeInt(this.changes);
                dest.writeTypedList(this.fromAddresses);
                dest.writeTypedList(this.toAddresses);
                dest.writeByte(this.isValid ? (byte) 1 : (byte) 0);
                // Instants are stored as epoch milliseconds with -1 standing for null, so a Date
                // of exactly -1 ms would come back as null.
                dest.writeLong(this.departureTime != null ? this.departureTime.getTime() : -1);
                dest.writeLong(this.arrivalTime != null ? this.arrivalTime.getTime() : -1);
                dest.writeInt(this.fare);
            }

            protected JourneyItem(Parcel in) {
                this.legs = in.createTypedArrayList(JourneyDetails.CREATOR);
                this.durationText = in.readString();
                this.changes = in.readInt();
                this.fromAddresses = in.createTypedArrayList(AbstractJourneyInfo.AddressDetails.CREATOR);
                this.toAddresses = in.createTypedArrayList(AbstractJourneyInfo.AddressDetails.CREATOR);
                this.isValid = in.readByte() != 0;
                long tmpDepartureTime = in.readLong();
                this.departureTime = tmpDepartureTime == -1 ? null : new Date(tmpDepartureTime);
                long tmpArrivalTime = in.readLong();
                this.arrivalTime = tmpArrivalTime == -1 ? null : new Date(tmpArrivalTime);
                this.fare = in.readInt();
            }

            public static final Creator<JourneyItem> CREATOR = new Creator<JourneyItem>() {
                @Override
                public JourneyItem createFromParcel(Parcel source) {
                    return new JourneyItem(source);
                }

                @Override
                public JourneyItem[] newArray(int size) {
                    return new JourneyItem[size];
                }
            };
        }

        /**
         * Journeys kept by parseJourneyItems, in feed order.
         */
        public ArrayList<JourneyItem> journeys = new ArrayList<>();

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // writeList records each element's class name, and the Parcel constructor reads it
            // back with JourneyItem's class loader; superclass fields are written first and must
            // be read first.
            dest.writeList(this.journeys);
        }

        JourneyInfo(Parcel in) {
            super(in);
            // readArrayList returns a raw list, so the element type is not checked when it is
            // assigned here.
            this.journeys = in.readArrayList(JourneyItem.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<JourneyInfo> CREATOR = new Creator<JourneyInfo>() {
            @Override
            public JourneyInfo createFromParcel(Parcel source) {
                return new JourneyInfo(source);
            }

            @Override
            public JourneyInfo[] newArray(int size) {
                return new JourneyInfo[size];
            }
        };
    }

    /**
     * Ordered list of disruption texts attached to a leg; add is package-private, so appends come
     * from code in this package such as parseDisruptions.
     */
    public static class InfoTexts implements Parcelable {
        public static class InfoText implements Parcelable {
            public InfoText() {}
            public String description;
            public String created;
            public String updated;
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.description);
                dest.writeString(this.created);
                dest.writeString(this.updated);
            }

            protected InfoText(Parcel in) {
                this.description = in.readString();
                this.created = in.readString();
                this.updated = in.readString();
            }

            public static final Creator<InfoText> CREATOR = new Creator<InfoText>() {
                @Override
                public InfoText createFromParcel(Parcel source) {
                    return new InfoText(source);
                }

                @Override
                public InfoText[] newArray(int size) {
                    return new InfoText[size];
                }
            };
        }

        /**
         * getTexts hands out this list object itself, so callers that change it change the
         * holder's contents.
         */
        private ArrayList<InfoText> texts = new ArrayList<>();
        public InfoTexts() {}

        /**
         * Parameters come in the order created, updated, description, unlike the field order;
         * parseDisruptions passes the two formatted dates first and the text last.
         */
        void add(String created, String updated, String description) {
            InfoText item = new InfoText();
            item.description = description;
            item.updated  = updated;
            item.created = created;
            texts.add(item);
        }

        public ArrayList<InfoText> getTexts() {
            return texts;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.texts);
        }

        protected InfoTexts(Parcel in) {
            this.texts = in.createTypedArrayList(InfoText.CREATOR);
        }

        public static final Creator<InfoTexts> CREATOR = new Creator<InfoTexts>() {
            @Override
            public InfoTexts createFromParcel(Parcel source) {
                return new InfoTexts(source);
            }

            @Override
            public InfoTexts[] newArray(int size) {
                return new InfoTexts[size];
            }
        };
    }

    /**
     * Reads the two disambiguation objects of a journey response; the constructor needs both keys,
     * which parseJourneyResults checks before building one.
     */
    static class DisambiguationResults {
        private ArrayList<AbstractJourneyInfo.AddressDetails> fromAddresses = new ArrayList<>();
        private ArrayList<AbstractJourneyInfo.AddressDetails> toAddresses = new ArrayList<>();
        private boolean fromIdentified = false;
        private boolean toIdentified = false;

        public DisambiguationResults(JsonObject json) {
            // The destination is parsed before the origin; each call fills its own address list
            // and reports whether that end was identified.
            toIdentified = parseDisambiguation(json.getAsJsonObject("toLocationDisambiguation"), toAddresses);
            fromIdentified = parseDisambiguation(json.getAsJsonObject("fromLocationDisambiguation"), fromAddresses);
        }

        /**
         * A "list" status adds one candidate per option that carries a place and returns false;
         * "identified" returns true and adds nothing; any other status returns false with no
         * candidates, so the caller treats that end as ambiguous with an empty choice list.
         */
        private boolean parseDisambiguation(JsonObject toDisambiguationJson, ArrayList<AbstractJourneyInfo.AddressDetails> addresses) {
            boolean result = false;
            String matchStatus = toDisambiguationJson.get("matchStatus").getAsString();
            if (matchStatus.compareTo("list") == 0) {
                // parse disambiguationOptions
                JsonArray disOptions = toDisambiguationJson.getAsJsonArray("disambiguationOptions");
                // Options without a place object are skipped, so the list can be shorter than
                // disambiguationOptions.
                for (int i = 0; i < disOptions.size(); i++) {
                    JsonObject option = disOptions.get(i).getAsJsonObject();

                    if (option.has("place")) {
                        AbstractJourneyInfo.AddressDetails ad = buildAddressDetails(option.get("place").getAsJsonObject());

                        addresses.add(ad);
                    }
                }
            } else if (matchStatus.compareTo("identified") == 0) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Last alert set fetched by getAlerts; reused while its fetchTime is at most 1800 seconds old.
     */
    private AlertDetails cachedAlerts = null;

    public TflDataRetriever(Context context) {
        this.context = context;
    }

    /**
     * Maps a place JSON object to AddressDetails; commonName, placeType, lat and lon must be
     * present, or the Gson call on the missing member throws.
     */
    private static AbstractJourneyInfo.AddressDetails buildAddressDetails(JsonObject place) {
        AbstractJourneyInfo.AddressDetails details = new AbstractJourneyInfo.AddressDetails();
        String name = place.get("commonName").getAsString();
        String placeType = place.get("placeType").getAsString();
        // stopLetter wins over platformName; an empty platformName leaves stopLetter untouched.
        if (place.has("stopLetter")) {
            details.stopLetter = place.get("stopLetter").getAsString();
        } else if (place.has("platformName")) {
            String platform = place.get("platformName").getAsString();
            if (platform.length() > 0)
                details.stopLetter = platform;
        }
        double lat = place.get("lat").getAsDouble();
        double lon = place.get("lon").getAsDouble();
        details.name = name;
        details.latitude = lat;
        details.longitude = lon;
        // Only the Address, PostCode and StopPoint place types set details.type here; other place
        // types leave it unassigned by this method.
        if (placeType.compareTo("Address") == 0)
            details.type = "ADDRESS";
        if (placeType.compareTo("PostCode") == 0)
            details.type = "POST_CODE";
        if (placeType.compareTo("StopPoint") == 0) {
            details.type = "STOP_POINT";
            JsonElement icsCodeElement = place.get("icsCode");
            JsonElement stopTypeElement = place.get("stopType");
            String icsCode = icsCodeElement != null ? icsCodeElement.getAsString() : "";
            // a stop point without stop type and ics code is treated as an address
            if (stopTypeElement == null && icsCodeElement == null)
                details.type = "ADDRESS";
            details.icsCode = icsCode;
        }
        return details;
    }

    /**
     * Both timeouts are in milliseconds and feed most fetchUrl calls below; lookupStopInfo,
     * planJourney and getAlerts pass their own values instead.
     */
    @Override
    public void setTimeouts() {
        connectTimeout = 10000;
        readTimeout = 10000;
    }

    /**
     * Builds the ordered stop list of one bus route direction from the local database: it reads
     * every stops string stored for the route and direction, picks one, then loads those stops
     * from stop_info and lays them out in route order; any exception, including a database error,
     * becomes UNREACHABLE_OR_TIMEOUT.
     */
    @Override
    public BusLineParams fetchRouteParams(String routeNo, LineDirection selected) throws  RetrieverException{
        String paramsString = "bus " + routeNo;
        String routeId = routeNo;
        BusLineParams result = new BusLineParams();
        result.hasWaitingTimes = true;
        result.routeType = "bus";
        result.lines = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            ProbusDatabaseHelper helper = new ProbusDatabaseHelper(context);
            db = helper.getReadableDatabase();
            // The route is bound as a parameter and matched case-insensitively, while the
            // direction id is placed into the SQL text.
            String sql = "select stops from route_info where route=? COLLATE NOCASE AND route_dir=" + selected.getId();
            Cursor cursor = db.rawQuery(sql, new String[]{routeId});

            ArrayList<String> list = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // With no stored stop list the method returns a BusLineParams whose lines list is
            // empty.
            if (list.size() > 0) {
                // find the most appropriate station list
                int stationListIndex = 0;
                // When a route has several stored stop lists, the one whose first and last stops
                // equal the selected direction's originator and destination is used, for example a
                // full run rather than a short working; with no match index 0 stays selected.
                if (list.size() > 1) {
                    for (int i = 0; i < list.size(); i++) {
                        String stationList = list.get(i);
                        String[] stationNames = stationList.split(",");

                        if (stationNames.length > 0) {
                            String firstStation = stationNames[0];
                            String lastStation = stationNames[stationNames.length - 1];
                            // This only matches when the direction's originator and destination
                            // use the same codes as the stored comma-separated stop list.
                            if ((firstStation.equals(selected.getOriginator())) &&
                                    (lastStation.equals(selected.getDestination()))) {
                                stationListIndex = i;
                                break;
                            }
                        }
                    }
                }

                String stopList = list.get(stationListIndex);
                String[] stops = stopList.split(",");
                // Wraps each stop code in single quotes for the IN list, so stops A,B become
                // 'A','B'.
                String[] quotedStops = new String[stops.length];
                for (int i = 0; i < stops.length; i++)
                    quotedStops[i] = "'" + stops[i] + "'";
                String joined = TextUtils.join(",", quotedStops);
                // Keyed by naptan (column 1) because the IN query returns rows in no particular
                // order; the loop below restores route order from stops.
                HashMap<String, LineDirection> result2 = new HashMap<>();
                cursor = db.rawQuery("select * from stop_info where naptan in (" + joined + ")", null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        LineDirection address = new LineDirection();
                        // Columns read here: 0 id, 1 naptan, 2 name, 4 latitude, 5 longitude, 6
                        // towards, 7 routes and 8 line count stored as text.
                        result2.put(cursor.getString(1), address);
                        address.setId(cursor.getString(0));
                        address.setNaptan(cursor.getString(1));
                        address.setName(cursor.getString(2));
                        address.setLatitude(cursor.getDouble(4));
                        address.setLongitude(cursor.getDouble(5));
                        address.setTowards(cursor.getString(6));
                        // parseInt throws on a non-numeric line count, which aborts the whole call
                        // through the catch below.
                        address.setLineCount(Integer.parseInt(cursor.getString(8)));
                        address.setRoutes(cursor.getString(7));
                        address.setArea("");
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // A stop absent from stop_info is skipped, so lines can have fewer entries than
                // stops; a stop listed twice adds the same LineDirection object twice.
                for (int i = 0; i < stops.length; i++) {
                    if (result2.containsKey(stops[i]))
                        result.lines.add(result2.get(stops[i]));
                    else
                        paramsString = "naptan missing " + stops[i];
                }
            }
        } catch (Exception ignored) {
            throw new RetrieverException(RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT);
        } finally {
            // Runs on success and on failure, so the database is closed before the exception
            // propagates.
            if (db != null)
                db.close();
        }

        return result;
    }

    /**
     * Joins the names with commas, for example ["12","N12"] becomes "12,N12"; several names go
     * straight to the countdown interface, while a single name tries the unified API first and
     * falls back to countdown when that yields an empty map.
     */
    @Override
    public HashMap<String, ArrayList<LineDirection>> getLineDirections(ArrayList<String> lineNames, String lineType) throws RetrieverException {
        StringBuilder lineIdStr = new StringBuilder();
        for (String lineName : lineNames) {
            lineIdStr.append(lineName);
            lineIdStr.append(",");
        }
        if (lineIdStr.length() > 0)
            lineIdStr.deleteCharAt(lineIdStr.length()-1);

        if (lineNames.size() > 1) {
            return fetchLineDirectionsByIds(lineIdStr.toString());
        }

        HashMap<String, ArrayList<LineDirection>> result = fetchRouteDirections(lineIdStr.toString());
        if (result.size() == 0) {
            return fetchLineDirectionsByIds(lineIdStr.toString());
        } else {
            return result;
        }
    }

    /**
     * Queries the countdown interface for all given lines and collects, per line id, one
     * LineDirection for each distinct direction id, labelled with the first destination text seen
     * for it; no collected row gives NO_RESULT.
     */
    private HashMap<String, ArrayList<LineDirection>> fetchLineDirectionsByIds(String lineIds) throws RetrieverException {
        HashMap<String, ArrayList<LineDirection>> result = new HashMap<>();
        String response = fetchUrl("http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?lineid=" + lineIds
                + "&ReturnList=DestinationText,directionid,lineid", connectTimeout, readTimeout);
        if (response == null)
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);

        // The countdown reply has one JSON array per line of text, and the first line is not a
        // data row, so it is skipped before the loop.
        Scanner sc = new Scanner(response);
        // skip the first line
        if (sc.hasNextLine())
            sc.nextLine();

        while (sc.hasNextLine()) {
            try {
                // Field 1 is the line id, 2 the direction id and 3 the destination text; a row
                // that does not parse as a JSON array or lacks a field is skipped.
                JSONArray row = new JSONArray(sc.nextLine());
                String lineId = row.getString(1);
                String directionId = row.getString(2);
                String destination = row.getString(3);
                if (!result.containsKey(lineId)) {
                    ArrayList<LineDirection> directions = new ArrayList<>();
                    LineDirection direction = new LineDirection();
                    direction.setId(directionId);
                    direction.setDestinationName(destination);
                    directions.add(direction);
                    result.put(lineId, directions);
                    continue;
                }

                boolean known = false;
                for (LineDirection direction : result.get(lineId)) {
                    known = direction.getId().equals(directionId);
                    if (known)
                        break;
                }
                if (!known) {
                    LineDirection direction = new LineDirection();
                    direction.setId(directionId);
                    direction.setDestinationName(destination);
                    result.get(lineId).add(direction);
                }
            } catch (JSONException ignored) {
            }
        }

        if (result.size() == 0)
            throw new RetrieverException(RetrieverException.ErrorType.NO_RESULT);
        return result;
    }

    /**
     * Only bus stops are served: an empty or "bus" line type (any case) passes, anything else is
     * GET_PAGE_ERROR; a remote config value then selects the data source.
     */
    @Override
    public WaitingTimeResults getWaitingTimes(ArrayList<String> stopCodes, String lineType, String stopIndicator) throws RetrieverException {
        if (!(lineType.length() == 0 || lineType.compareToIgnoreCase("bus") == 0)) {
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
        }

        String source = "unified";
        try {
            // Any value other than "legacy" selects the unified API, including an empty value, and
            // a failure to read the config keeps the default "unified".
            source = FirebaseRemoteConfig.getInstance().getString("data_source_1_0_16").trim();
            String message = "data source: " + source;
        } catch (Exception ignored) {

        }

        // The unified path uses only the first stop code, while the countdown path sends all codes
        // in one request; an empty stopCodes list throws IndexOutOfBoundsException on the unified
        // path.
        boolean useUnifiedApi = source.compareTo("legacy") != 0;
        if (useUnifiedApi)
            return fetchArrivalsBySmsCode(stopCodes.get(0));
        else
        {
            return fetchStopArrivalsCountdown(stopCodes);
        }
    }

    /**
     * Result of lookupStopInfo; every field starts as an empty string so callers can test
     * emptiness without a null check on a fresh instance.
     */
    private static class StopLookup {
        String stopId = "";
        String towards = "";
        String stopLetter = "";
        String smsCode = "";
    }

    /**
     * Resolves a stop SMS code to a stop id, towards text and stop letter, first from the local
     * stop cache and, when that yields no id, from the StopPoint search API with 4-second
     * timeouts; errors in the search are swallowed and leave stopId empty.
     */
    private StopLookup lookupStopInfo(String smsCode) {
        StopLookup result = new StopLookup();
        result.smsCode = smsCode;
        AbstractStopInfoRetriever cache = ServiceLocator.getInstance().getStopInfoRetriever();
        AbstractStopInfoRetriever.StopDetails stopInfo = cache.getStopDetails(smsCode);
        if (stopInfo != null) {
            result.stopId = stopInfo.stopCode;
            result.stopLetter = stopInfo.indicator;
            result.towards = stopInfo.towards;
        }
        cache.close();

        // The cache connection is closed before any network request, so it is not held open during
        // the search.
        if (TextUtils.isEmpty(result.stopId)) {
            String uri = "https://api.tfl.gov.uk/StopPoint/Search/" + smsCode + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY";
            String logMessage = "uri: " + uri;
            try {
                String json = fetchUrl(uri,4000,4000);
                if (json != null) {
                    JsonElement jsonElement = new JsonParser().parse(json);
                    if (jsonElement.isJsonObject()) {
                        JsonObject jsObj = jsonElement.getAsJsonObject();
                        if (jsObj.get("total").getAsInt() > 0)
                        {
                            // Only the first match is used, and its fields are assigned in order,
                            // so a match lacking towards keeps its id but leaves towards and the
                            // stop letter at their earlier values.
                            JsonObject match = jsObj.get("matches").getAsJsonArray().get(0).getAsJsonObject();
                            result.stopId = match.get("id").getAsString();
                            result.towards = match.get("towards").getAsString();
                            result.stopLetter = match.get("stopLetter").getAsString();
                        }
                    }
                }
            } catch (Exception ignored) {

            }

        }

        return result;
    }

    /**
     * Fetches live predictions for one stop from the unified Arrivals endpoint, restricted to bus,
     * after resolving the SMS code; no resolvable id gives GET_PAGE_ERROR.
     */
    private WaitingTimeResults fetchArrivalsBySmsCode(String smsCode) throws RetrieverException {
        StringBuilder arrivalsUri = new StringBuilder();
        final String key = "YOUR_TFL_APP_KEY";
        final String appId = "YOUR_TFL_APP_ID";

        // lookup naptan id
        StopLookup idLookup = lookupStopInfo(smsCode);
        // An empty id here covers both a cache miss followed by a failed search and a search with
        // zero matches.
        if (TextUtils.isEmpty(idLookup.stopId)) {
            String getLid = "sms code not found " + smsCode;
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
        }

        arrivalsUri.append("https://api.tfl.gov.uk/StopPoint/").append(String.valueOf(idLookup.stopId)).append("/Arrivals?");

        // The trailing "&" lets the credentials be appended as the next query parameter.
        arrivalsUri.append("mode=bus&");
        String api = "app_id=" + appId + "&app_key=" + key;
        arrivalsUri.append(api);

        String uriLog = "uri: " + arrivalsUri.toString();
        final String response = fetchUrl(arrivalsUri.toString(),connectTimeout,readTimeout);
        if (response != null)
            return parseTflArrivals(context, response, idLookup);
        else
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
    }

    /**
     * Fetches predictions for all given stop codes in one countdown request; a reply of at most
     * one line carries no prediction rows, so a second request asks for stop fields only and
     * parseCountdownArrivals can still fill the stop name, towards and letter.
     */
    private WaitingTimeResults fetchStopArrivalsCountdown(ArrayList stopCodes) throws RetrieverException{
        String stopCodesList = TextUtils.join(",", stopCodes);
        StringBuilder arrivalsUri = new StringBuilder();
        arrivalsUri.append("http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?StopCode1=")
                .append(stopCodesList).append("&ReturnList=StopPointName,StopCode1,LineName,Towards,DirectionID,EstimatedTime,DestinationText,StopPointIndicator,ExpireTime,RegistrationNumber");

        String uriLog = "uri: " + arrivalsUri.toString();

        String response = fetchUrl(arrivalsUri.toString(),connectTimeout,readTimeout);
        if (response != null) {
            // test how many lines in response
            String[] lines = response.split("[\n|\r]");
            // A reply consisting only of the header line splits into one element, which triggers
            // the stop-only request below.
            if (lines.length <=1 ) {
                // fetch the stop information only
                arrivalsUri = new StringBuilder();
                arrivalsUri.append("http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?StopCode1=")
                        .append(stopCodesList).append("&ReturnList=StopPointName,StopCode1,Towards,StopPointIndicator");

                response = fetchUrl(arrivalsUri.toString(), connectTimeout, readTimeout);
            }

            if (response != null)
                return parseCountdownArrivals(context, response);
            else
                throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
        }
        else
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
    }

    /**
     * Sends a GET with the given timeouts and returns the body text; it makes up to three attempts
     * with a 3-second pause between them, and an unparseable URI or three failed attempts give
     * UNREACHABLE_OR_TIMEOUT.
     */
    private String fetchUrl(String uri, int connectionTimeoutMs, int readTimeoutMs) throws RetrieverException {
        // Clears the JVM-wide default cookie handler on every call, which also affects other code
        // in the process that relies on it.
        CookieHandler.setDefault(null);

        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.connectTimeout(connectionTimeoutMs, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        // The write timeout reuses the read timeout value.
        builder.writeTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
        builder.followRedirects(true);
        builder.followSslRedirects(true);

        // Called after the timeouts and redirect settings are applied, so the shared configuration
        // sees and can build on them.
        DataRetriever.configureClient(builder);

        OkHttpClient client = builder.build();

        // HttpUrl.parse returns null for text it cannot parse, and then no request is made at all.
        HttpUrl httpUrl = HttpUrl.parse(uri);
        if (httpUrl != null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(httpUrl);
            // The no-cache headers ask servers and intermediaries for a fresh response, which
            // matters for arrival predictions.
            requestBuilder.header("Cache-Control", "no-cache").header("Pragma", "no-cache");
            Request request = requestBuilder.build();

            // Worst case per call is three attempts, each bounded by the timeouts, plus two
            // 3-second pauses.
            final int maxRetries = 3;
            for (int i = 0; i < maxRetries; i++) {
                try {
                    Response response = client.newCall(request).execute();
                    boolean isJson = false;
                    // OkHttp reports -1 when the length is unknown, so a non-2xx reply without a
                    // declared positive length is treated as a failure; an exception here counts
                    // as a failed attempt like any other.
                    if (response.body().contentLength() > 0)
                        isJson = response.header("Content-Type").contains("json");

                    // A non-2xx reply with a JSON body is returned rather than retried, so callers
                    // see the API's error object and handle its httpStatusCode themselves.
                    if (!response.isSuccessful() && !isJson)
                        throw new IOException("Unexpected code " + response);

                    return response.body().string();
                } catch (Exception ex) {
                    // No pause follows the last attempt; an interrupted pause simply ends early
                    // and the next attempt starts.
                    if (i < maxRetries - 1) {
                        String retryText = "retrying " + i + " time , reason=" + ex.toString();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }

        // Reached when every attempt failed or the URI did not parse.
        throw new RetrieverException(RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT);
    }

    /**
     * Reads the regular route sections of one line from the unified API and returns, keyed by line
     * id, a LineDirection per section; every failure, error object, array reply or non-bus mode
     * yields an empty map, which lets getLineDirections fall back to countdown.
     */
    public HashMap<String, ArrayList<LineDirection>> fetchRouteDirections(String routeId) {
        HashMap<String, ArrayList<LineDirection>> result = new HashMap<>();
        StringBuilder arrivalsUri = new StringBuilder();
        String key = "YOUR_TFL_APP_KEY";
        String appId = "YOUR_TFL_APP_ID";

        arrivalsUri.append("https://api.tfl.gov.uk/Line/").append(routeId).append("/Route?");
        arrivalsUri.append("serviceTypes=regular&");
        arrivalsUri.append("app_id=").append(appId);
        arrivalsUri.append("&");
        arrivalsUri.append("app_key=").append(key);
        try {
            String response = fetchUrl(arrivalsUri.toString(),connectTimeout,readTimeout);
            JsonElement arrivalsElement = new JsonParser().parse(response);
            // The API answers a single line as an object, so an array reply is not handled and an
            // empty map is returned.
            if (!arrivalsElement.isJsonArray()) {
                JsonObject line = arrivalsElement.getAsJsonObject();

                if (line.has("httpStatusCode")) {
                    // some error occurred return
                    if (line.get("httpStatusCode").getAsInt() != 200)
                        return result;
                }

                // valid response
                String name = line.get("id").getAsString();
                JsonArray routeSections = line.getAsJsonArray("routeSections");

                String modeName = line.get("modeName").getAsString();

                // The check is case-insensitive, so "Bus" is accepted as well.
                if (modeName.toLowerCase().compareTo("bus") != 0)
                    return result;

                int inboundCount = 0;
                int outboundCount = 0;

                // Sections are counted per direction first because the label chosen in the second
                // pass depends on the totals.
                for (int dirIndex = 0; dirIndex < routeSections.size(); dirIndex++) {
                    String dir = routeSections.get(dirIndex).getAsJsonObject().get("direction").getAsString();
                    if (dir.compareTo("inbound") == 0)
                        inboundCount++;
                    if (dir.compareTo("outbound") == 0)
                        outboundCount++;

                }

                for (int dirIndex = 0; dirIndex < routeSections.size(); dirIndex++) {
                    String dir = routeSections.get(dirIndex).getAsJsonObject().get("direction").getAsString();
                    boolean inbound = dir.compareTo("inbound") == 0;

                    // Inbound becomes "2" and everything else "1", the same mapping
                    // fetchRouteSequence and parseTflArrivals use.
                    String direction = inbound ? "2" : "1";

                    String originator = routeSections.get(dirIndex).getAsJsonObject().get("originator").getAsString();
                    String destination = routeSections.get(dirIndex).getAsJsonObject().get("destination").getAsString();
                    String nameProperty = "destinationName";
                    // With two outbound sections, each is labelled by its own "name" instead of
                    // the shared destinationName, so the two stay distinguishable; a lone section
                    // keeps destinationName.
                    if ((inbound && inboundCount > 1) || (!inbound && outboundCount > 1))
                        nameProperty = "name";
                    String destinationName = routeSections.get(dirIndex).getAsJsonObject().get(nameProperty).getAsString();

                    LineDirection dirObject = new LineDirection();
                    dirObject.setId(direction);
                    dirObject.setDestinationName(destinationName);
                    dirObject.setOriginator(originator);
                    dirObject.setDestination(destination);

                    // The map holds at most one key, the line id of the single line object parsed.
                    if (!result.containsKey(name)) {
                        ArrayList<LineDirection> arr = new ArrayList<>();
                        arr.add(dirObject);
                        result.put(name,arr);
                    } else {
                        result.get(name).add(dirObject);
                    }
                }
            }

        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Requests the stop sequence geometry of one route direction and converts its first line
     * string into PathPoints; "2" selects inbound and any other value outbound.
     */
    @Override
    public ArrayList<DataRetriever.PathPoint> fetchRouteSequence(String routeId, String routeDirection) throws RetrieverException{
        StringBuilder uri = new StringBuilder();
        String key = "YOUR_TFL_APP_KEY";
        String appId = "YOUR_TFL_APP_ID";
        uri.append("https://api.tfl.gov.uk/Line/").append(routeId).append("/Route/Sequence/");

        String direction = "outbound";
        if (routeDirection.compareTo("2") == 0)
            direction = "inbound";

        uri.append(direction).append("?app_id=").append(appId).append("&app_key=").append(key);
        String response = fetchUrl(uri.toString(), connectTimeout, readTimeout);
        if (response != null)
            return parseLineStrings(response);
        else
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
    }

    /**
     * Uses only the first entry of lineStrings; after stripping every bracket the numbers are read
     * in pairs with the first of each pair as x and the second as y, so "[[[a,b],[c,d]]]" gives
     * (a,b) and (c,d).
     */
    private ArrayList<DataRetriever.PathPoint> parseLineStrings(String response) {
        ArrayList<DataRetriever.PathPoint> result = new ArrayList<>();

        try {
            JsonElement routeObject = new JsonParser().parse(response);
            JsonObject lineElement = routeObject.getAsJsonObject();
            JsonArray sequences = lineElement.getAsJsonArray("lineStrings");
            if (sequences != null && sequences.size() > 0) {
                // Any parse failure ends the loop; points added before it are still returned, and
                // a reply without lineStrings gives an empty list.
                String sequence = sequences.get(0).getAsString();
                sequence = sequence.replace("[", "").replace("]","");
                String[] parts = sequence.split(",");
                // With an odd count the last index lookup throws, which the catch absorbs after
                // the complete pairs have been added.
                for (int j = 0; j < parts.length; j += 2) {
                    DataRetriever.PathPoint p = new DataRetriever.PathPoint();
                    p.y = Double.parseDouble(parts[j+1]);
                    p.x = Double.parseDouble(parts[j]);
                    result.add(p);
                }
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Current status of the tube, overground, DLR, rail and tram lines, with no date range.
     */
    public SparseArray<LineStatus> fetchTubeStatus() throws RetrieverException {
        String uriString = "https://api.tfl.gov.uk/Line/Mode/tube,overground,dlr,tflrail,tram/Status?";
        String key = "YOUR_TFL_APP_KEY";
        String appId = "YOUR_TFL_APP_ID";
        String appIdKey = "app_id=" + appId + "&app_key=" + key;

        String response = fetchUrl(uriString + appIdKey,connectTimeout,readTimeout);
        if (response != null)
            return parseLineStatuses(response);
        else
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
    }

    /**
     * Asks for line statuses over this weekend's service days; if formatting or encoding fails the
     * request is sent without dates.
     */
    public SparseArray<LineStatus> fetchLineStatuses() throws RetrieverException {
        // Same endpoint as fetchTubeStatus, but with startDate and endDate added when both dates
        // format and encode.
        String uriString = "https://api.tfl.gov.uk/Line/Mode/tube,overground,dlr,tflrail,tram/Status?";
        String key = "YOUR_TFL_APP_KEY";
        String appId = "YOUR_TFL_APP_ID";
        Date startDate = new Date();
        Date endDate = new Date();

        // setServiceDayRange receives both Date objects, and whatever they hold afterwards is what
        // gets formatted below.
        AppUtils.setServiceDayRange(startDate, endDate);

        // The pattern has no zone, so SimpleDateFormat writes the device default time zone's local
        // time; URL encoding then turns each ':' into "%3A".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        String startDateString = null;
        try {
            startDateString = simpleDateFormat.format(startDate);
        } catch (Exception ignored) {

        }

        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        String endDateString = null;
        try {
            endDateString = simpleDateFormat.format(endDate);
        } catch (Exception ignored) {

        }

        // If either string is empty the undated URI from above is kept, and an encoding failure
        // keeps it too.
        if (!TextUtils.isEmpty(startDateString) && !TextUtils.isEmpty(endDateString)) {
            try {

                uriString = "https://api.tfl.gov.uk/Line/Mode/tube,overground,dlr,tflrail,tram/Status?startDate=" +
                        URLEncoder.encode(startDateString, "utf-8") + "&endDate=" + URLEncoder.encode(endDateString, "utf-8") + "&";
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        // Both URI variants end in "?" or "&", so the credentials can be appended directly in
        // either case.
        String appIdKey = "app_id=" + appId + "&app_key=" + key ;

        String okResponse = fetchUrl(uriString + appIdKey,connectTimeout,readTimeout);

        if (okResponse != null)
            return parseLineStatuses(okResponse);
        else
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
    }

    /**
     * Parses a JSON array of lines into a SparseArray keyed by TubeLine id; a line with no
     * parsable status entries is not stored, and malformed replies give an empty or partial array
     * rather than an exception.
     */
    private SparseArray<LineStatus> parseLineStatuses(String okResponse) {
        SparseArray<LineStatus> result = new SparseArray<>();
        try{
            JsonElement linesElement = new JsonParser().parse(okResponse);
            if (linesElement.isJsonArray()) {
                JsonArray lines = linesElement.getAsJsonArray();
                for (int i = 0; i < lines.size(); i++) {
                    JsonObject line = lines.get(i).getAsJsonObject();
                    String lineId = line.get("id").getAsString();

                    // Lines with an empty id are skipped; a missing id member throws instead and
                    // is not caught inside this loop.
                    if (TextUtils.isEmpty(lineId))
                        continue;

                    TflDataRetriever.LineStatus dataResponse = new TflDataRetriever.LineStatus();
                    JsonArray statuses = line.getAsJsonArray("lineStatuses");

                    // Each status entry is parsed under its own try, so one malformed entry is
                    // skipped without losing the others.
                    for (JsonElement statusElement : statuses) {
                        try {
                            JsonObject status = statusElement.getAsJsonObject();
                            int statusSeverity = status.get("statusSeverity").getAsInt();
                            dataResponse.statusDescription = status.get("statusSeverityDescription").getAsString();

                            // Both flags are reassigned on every entry, so for a line with
                            // severities 9 then 10 the result has goodService true and minorDelays
                            // false.
                            dataResponse.minorDelays = statusSeverity == 9;
                            dataResponse.goodService = statusSeverity == 10;

                            String reason = "";

                            if (status.has("reason")) {
                                reason = status.get("reason").getAsString();
                                reason = normalizeNewlines(reason);
                            }

                            LineStatus.LineDisruption ld = new LineStatus.LineDisruption();

                            // Additional info follows the reason after a blank line; with an empty
                            // reason the text starts with the two newlines, for example
                            // "\n\nInfo".
                            if (status.has("disruption")) {
                                JsonElement disruption = status.get("disruption");
                                if (disruption.getAsJsonObject().has("additionalInfo")) {
                                    reason += "\n\n";
                                    reason += normalizeNewlines(disruption.getAsJsonObject().get("additionalInfo").getAsString());
                                }

                                if (disruption.getAsJsonObject().has("category")) {
                                    String category = disruption.getAsJsonObject().get("category").getAsString();
                                    if (category != null) {
                                        // Crowding is shown under the same "Information" label;
                                        // any unmapped category leaves ld.category null.
                                        if (category.compareTo("PlannedWork") == 0)
                                            ld.category = "Planned Work";
                                        if (category.compareTo("RealTime") == 0)
                                            ld.category = "Real-Time";
                                        if (category.compareTo("Information") == 0)
                                            ld.category = "Information";
                                        if (category.compareTo("Event") == 0)
                                            ld.category = "Event";
                                        if (category.compareTo("Crowding") == 0)
                                            ld.category = "Information";
                                        if (category.compareTo("StatusAlert") == 0)
                                            ld.category = "Status Alert";
                                    }
                                }

                            }
                            ld.description = reason;

                            // The first entry of a line stores dataResponse and later entries only
                            // add disruptions to it; a line id fromLineName does not know is keyed
                            // -1, so once that key is taken later unknown lines are not stored.
                            // SparseArray.append falls back to ordinary insertion when the key is
                            // not the largest.
                            if (result.indexOfKey(TubeLine.fromLineName(lineId).getId()) < 0) {
                                result.append(TubeLine.fromLineName(lineId).getId(), dataResponse);
                                if (!TextUtils.isEmpty(reason))
                                    dataResponse.disruptions.add(ld);

                            } else {
                                if (!TextUtils.isEmpty(reason))
                                    dataResponse.disruptions.add(ld);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }catch (JsonSyntaxException ex) {

        }

        return result;
    }

    /**
     * Parses a countdown reply: the first line's field 2 is the server reference time in
     * milliseconds, and each later row is grouped by the stop code in field 2; type "1" rows
     * become waiting times and type "2" rows diversion texts, and any other parse failure gives
     * GET_PAGE_ERROR.
     */
    private static WaitingTimeResults parseCountdownArrivals(Context context, String response) throws RetrieverException{
        WaitingTimeResults result = new WaitingTimeResults();
        HashMap<String, WaitingTimeResults.Arrivals> arrivalsMap = new HashMap<>();
        result.dataSource = "TfL Open Data";

        if (response == null)
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);

        Scanner sc = null;
        try {
            // parse the synchronisation time
            Date referenceTime = null;
            sc = new Scanner(response);
            // With no header line referenceTime stays null, and the first prediction row then
            // fails in setTime, turning the whole reply into GET_PAGE_ERROR.
            if (sc.hasNextLine()) {
                String refTimeResponse = sc.nextLine();
                JSONArray stimeJsonObject = new JSONArray(refTimeResponse);
                long time = stimeJsonObject.getLong(2);
                referenceTime = new Date(time);
            }


            Calendar calendar = Calendar.getInstance();
            Date currentDate = new Date();

            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                JSONArray count = new JSONArray(line);

                // The first row seen for a stop code supplies its name, code, towards and letter;
                // later rows for the same code only add times or diversions.
                String smsCode = count.getString(2);
                WaitingTimeResults.Arrivals arrivals;
                if (!arrivalsMap.containsKey(smsCode)) {
                    arrivals = new WaitingTimeResults.Arrivals();
                    arrivalsMap.put(smsCode,arrivals);
                    arrivals.stopName = count.getString(1);
                    arrivals.stopCode = count.getString(2);


                    if (!count.isNull(3))
                        arrivals.towards = count.getString(3);
                    // Countdown sends the literal text "null" for a missing indicator, so that
                    // text is compared rather than a JSON null.
                    if (!count.getString(4).equals("null"))
                        arrivals.stopLetter = count.getString(4);
                }
                else
                    arrivals = arrivalsMap.get(smsCode);

                String type = count.getString(0);
                // Fields 5 to 10 of a prediction row are line name, direction id, destination,
                // registration and two instants in epoch milliseconds; a row of five fields or
                // fewer adds nothing.
                if (type.compareTo("1") == 0) { // normal bus
                    if (count.length() > 5) {
                        WaitingTimeResults.WaitingTime wt = new WaitingTimeResults.WaitingTime();
                        wt.lineName = count.getString(5);
                        wt.destination = count.getString(7);
                        String directionId = count.getString(6);
                        wt.direction = directionId;
                        String registrationNo = count.getString(8);
                        if (registrationNo.length() > 0)
                            wt.registration = registrationNo;

                        // Field 9 is the instant the wait is measured to, and field 10 the bound
                        // it must not exceed.
                        long expiryTime = count.getLong(9);
                        Date expiryDate = new Date(expiryTime);
                        expiryTime = count.getLong(10);
                        Date firstStationTime = new Date(expiryTime);

                        Calendar calendarExpire = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendarExpire.setTime(expiryDate);

                        Calendar calendarSynStamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendarSynStamp.setTime(referenceTime);

                        Calendar calendarDue = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendarDue.setTime(firstStationTime);

                        // When field 9 lies after field 10 the time is still added as live, but
                        // without minutes, display text or expected date.
                        if (!calendarExpire.after(calendarDue)) {
                            // Seconds from the server reference time, not the device clock, so
                            // device clock skew does not change the wait.
                            long diff = (calendarExpire.getTimeInMillis() - calendarSynStamp.getTimeInMillis()) / 1000;

                            long waitTime = diff / 60;
                            long remainder = diff % 60;
                            // Remainders over 30 seconds round up: 150 s gives 2 minutes with
                            // remainder 30 and stays 2, while 151 s gives 3.
                            if (remainder > 30)
                                waitTime++;
                            calendar.setTime(currentDate);
                            // The expected date shifts the device's current time by the same
                            // seconds, so it is shown in device time.
                            calendar.add(Calendar.SECOND, (int) diff);
                            Date expectedTime = calendar.getTime();
                            wt.expectedDate = expectedTime;
                            if (diff < 60)
                                wt.due = true;
                            wt.displayText = formatWaitingTime(context, wt.due, (int) waitTime);
                            wt.minutes = (int) waitTime;
                        }
                        // Countdown rows are predictions, so every time from this path is marked
                        // live.
                        wt.live = true;
                        arrivals.times.add(wt);
                    }
                }
                else if (type.compareTo("2") == 0) // diverted bus
                {
                    // Field 5 holds the diversion text and field 6 its end instant; a malformed
                    // diversion row is skipped without failing the reply.
                    if (count.length() > 6) {
                        try {
                            // keep the diversion only while its time has not passed
                            long divertTime = Long.parseLong(count.getString(6));
                            Date date = new Date(divertTime);
                            if (!new Date().after(date)) {
                                String diversion = count.getString(5).trim();
                                // Identical texts from several rows are stored once per stop.
                                if (!arrivals.diversions.contains(diversion))
                                    arrivals.diversions.add(diversion);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Closes the scanner on the failure path as well before rethrowing.
            if (sc != null)
                sc.close();

            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
        }

        sc.close();

        Set<String> smsCodes = arrivalsMap.keySet();

        // The stop database is closed after use; each lookup here pairs with close().
        AbstractStopInfoRetriever cache = ServiceLocator.getInstance().getStopInfoRetriever();
        // The routes string of each known stop is split on commas into that stop's routes list;
        // stops missing from the cache keep an empty list.
        HashMap<String, AbstractStopInfoRetriever.StopDetails> lettersMap = cache.getStopInfos(Collections.unmodifiableSet(smsCodes));
        for(String smsId:smsCodes) {
            if (lettersMap.containsKey(smsId)) {
                String[] stopLetters = TextUtils.split(lettersMap.get(smsId).routes, ",");
                Collections.addAll(arrivalsMap.get(smsId).routes, stopLetters);
            }
        }

        cache.close();
        // More than one distinct stop code makes the result a group; zero or one gives "bus".
        result.type = smsCodes.size() > 1 ? "bus_group" : "bus";
        result.arrivals.addAll(arrivalsMap.values());

        return result;
    }

    /**
     * Builds a single-stop result from a unified Arrivals JSON array; the stop header comes from
     * the first prediction and the lookup, then routes are added from the stop cache, and parse
     * errors end the loop while keeping earlier predictions.
     */
    private WaitingTimeResults parseTflArrivals(Context context, String response, StopLookup stop) {
        WaitingTimeResults result = new WaitingTimeResults();
        WaitingTimeResults.Arrivals arrivals = new WaitingTimeResults.Arrivals();
        result.dataSource = "TfL Open Data";
        result.arrivals.add(arrivals);
        SparseArray<String> stopTypes = DatabaseStopRetriever.transportModes;
        // The result type is the label stored under key 0 of DatabaseStopRetriever.transportModes.
        result.type = stopTypes.get(0);
        try {
            JsonElement predictionsElement = new JsonParser().parse(response);
            if (predictionsElement.isJsonArray()) {
                JsonArray predictions = predictionsElement.getAsJsonArray();
                // With an empty array the stop name, code, towards and letter stay unset while the
                // routes below are still added.
                if (predictions.size() > 0) {
                    arrivals.stopName = predictions.get(0).getAsJsonObject().get("stationName").getAsString();
                    arrivals.stopCode = stop.smsCode;
                    arrivals.towards = stop.towards;
                    // Any indicator containing ">" is blanked, which also covers "->".
                    if (!stop.stopLetter.contains("->") && !stop.stopLetter.contains(">"))
                        arrivals.stopLetter = stop.stopLetter;
                    else
                        arrivals.stopLetter = "";
                }

                Calendar calendar = Calendar.getInstance();
                Date currentDate = new Date();
                for (int i = 0; i < predictions.size(); i++) {
                    WaitingTimeResults.WaitingTime wt = new WaitingTimeResults.WaitingTime();
                    JsonObject prediction = predictions.get(i).getAsJsonObject();
                    String destinationName = prediction.get("destinationName").getAsString();
                    String vehicleId = prediction.get("vehicleId").getAsString();
                    String lineId = prediction.get("lineId").getAsString();
                    String direction = prediction.get("direction").getAsString();
                    int timeToStation = prediction.get("timeToStation").getAsInt();
                    // Same rounding as the countdown path: 90 s gives 1 minute with remainder 30,
                    // while 91 s gives 2; under 60 s the time is due.
                    int waitTime = timeToStation / 60;
                    if (timeToStation % 60 > 30)
                        waitTime++;
                    if (timeToStation < 60)
                        wt.due = true;
                    wt.displayText = formatWaitingTime(context, wt.due, waitTime);
                    wt.minutes = waitTime;
                    // Line ids are upper-cased for display, so "n12" becomes "N12".
                    wt.lineName = lineId.toUpperCase();
                    wt.destination = destinationName;
                    wt.destinationName = destinationName;
                    wt.registration = vehicleId;
                    // Inbound maps to "2" and everything else to "1", the ids LineDirection uses
                    // elsewhere in this class.
                    wt.direction = direction.compareTo("inbound") == 0 ? "2" : "1";
                    wt.live = true;
                    // The calendar is reset to the same start time for each prediction, so each
                    // expected date is now plus its own seconds.
                    calendar.setTime(currentDate);
                    calendar.add(Calendar.SECOND, timeToStation);
                    wt.expectedDate = calendar.getTime();
                    arrivals.times.add(wt);
                }
            }
        } catch (Exception ignored) {

        }

        // The cache is opened only after parsing and closed straight after this one lookup.
        AbstractStopInfoRetriever cache = ServiceLocator.getInstance().getStopInfoRetriever();
        AbstractStopInfoRetriever.StopDetails stopInfo = cache.getStopDetails(stop.smsCode);
        if (stopInfo != null) {
            String[] routes = stopInfo.routes.split(",");
            if (routes.length > 0)
                Collections.addAll(arrivals.routes, routes);
        }
        cache.close();
        return result;
    }

    /**
     * Due times and zero or negative minutes use the waiting_due string resource; otherwise the
     * minutes are returned as digits, for example 7 gives "7".
     */
    private static String formatWaitingTime(Context context, boolean due, int minutes) {
        if (due)
            return context.getString(R.string.waiting_due);
        return minutes <= 0 ? context.getString(R.string.waiting_due) : Integer.toString(minutes);
    }

    /**
     * Requires a "disruptions" array on the leg; each description is split on the literal
     * two-character sequence backslash-n, blank pieces are dropped and each kept piece is trimmed
     * and ends with a newline, so "Delays\n \nUse 5" (with literal escapes) becomes "Delays",
     * newline, "Use 5", newline.
     */
    private static boolean parseDisruptions(JsonObject jsObject, JourneyInfo.JourneyItem.JourneyDetails details) {
        JsonArray infoArray = jsObject.getAsJsonArray("disruptions");
        for (int i = 0; i < infoArray.size(); i++) {
            JsonObject info = infoArray.get(i).getAsJsonObject();
            String html = info.get("description").getAsString();

            StringBuilder result = new StringBuilder();
            // TextUtils.split takes a regular expression, so the backslash sequence is quoted to
            // be matched literally.
            String[] splitted = TextUtils.split(html, Pattern.quote("\\n"));
            for (String item: splitted)
            {
                String trimmed = item.trim();
                if (trimmed.length() > 0) {
                    result.append(trimmed);
                    result.append("\n");
                }
            }

            // Both timestamps go through parseDate, whose pattern drops any zone, and are then
            // reformatted for display.
            Date date = parseDate(info.get("created").getAsString());
            Date dateUpdate = parseDate(info.get("lastUpdate").getAsString());

            // No locale is given, so day and month names follow the device default locale.
            SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");
            details.disruptions.add(format.format(date), format.format(dateUpdate), result.toString());
        }

        return true;
    }

    /**
     * Adds one MeansDetails per routeOptions entry, all sharing the mode of the leg; an unknown
     * leg mode returns false before anything is added, and a leg without routeOptions returns true
     * with no means.
     */
    private static boolean parseMeans(JsonObject jsObject, ArrayList< JourneyInfo.JourneyItem.JourneyDetails.MeansDetails> means) {
        if (jsObject.has("routeOptions")) {
            JsonArray options = jsObject.get("routeOptions").getAsJsonArray();
            for (int i = 0; i < options.size(); i++) {
                JourneyInfo.JourneyItem.JourneyDetails.MeansDetails m = new JourneyInfo.JourneyItem.JourneyDetails.MeansDetails();

                // The mode is read from the leg object, not from the option, so every option of a
                // leg gets the same mode.
                m.mode = parseModeType(jsObject);
                if (m.mode == TransportMode.UNKNOWN)
                    return false;

                JsonObject op = options.get(i).getAsJsonObject();

                // The option name fills both name and lineName.
                m.lineName = m.name = op.get("name").getAsString();
                String id = "";
                if (op.has("lineIdentifier")) {
                    id = op.get("lineIdentifier").getAsJsonObject().get("id").getAsString();
                }
                m.lineId = id;

                // Only the rail-like modes resolve a TubeLine from the line identifier; TRAM and
                // COACH reach the default branch, so their tubeLine stays UNKNOWN.
                switch (m.mode) {
                    case NATIONAL_RAIL:
                    case BUS:
                    case REGIONAL_BUS:
                    case RIVER_SERVICE:
                    case REPLACEMENT_BUS:
                    case FOOT_PATH:
                        break;
                    case DOCKLANDS_RAILWAY:
                    case UNDERGROUND:
                    case OVERGROUND:
                    case EMIRATES_AIRLINE:
                    case TFL_RAIL:
                        if (id.length() > 0)
                            m.tubeLine = TubeLine.fromLineName(id);
                        break;
                    default:
                        String error = "invalid means type" + m.mode;
                        break;
                }

                // Directions are copied as plain strings in feed order; a missing array leaves the
                // list empty.
                JsonArray directions = op.getAsJsonArray("directions");
                if (directions != null) {
                    for (int j = 0; j < directions.size(); j++)
                        m.directions.add(directions.get(j).getAsString());
                }

                means.add(m);
            }
        }

        return true;
    }

    /**
     * Fills one leg from its JSON and returns the parseMeans result; duration, both times and both
     * endpoint points are read before that check, so missing data there throws to the caller
     * whatever the mode.
     */
    private boolean parseJourneyLeg(JsonObject jsObject, JourneyInfo.JourneyItem.JourneyDetails item) {
        if (jsObject.get("distance") != null)
            item.distance = jsObject.get("distance").getAsInt();
        item.duration  = jsObject.get("duration").getAsString();

        String start = jsObject.get("departureTime").getAsString();
        String end = jsObject.get("arrivalTime").getAsString();

        // parseDate returns null for text it cannot parse, and formatting null then throws, which
        // propagates to the caller.
        Date depDate = parseDate(start);
        SimpleDateFormat depFormat  = new SimpleDateFormat("HH:mm", Locale.UK);
        item.departureTime = depFormat.format(depDate);

        Date arrDate = parseDate(end);
        SimpleDateFormat arrFormat  = new SimpleDateFormat("HH:mm", Locale.UK);
        item.arrivalTime = arrFormat.format(arrDate);

        // Endpoints go through buildAddressDetails, so each needs commonName, placeType, lat and
        // lon.
        JsonObject departure = jsObject.getAsJsonObject("departurePoint");
        AbstractJourneyInfo.AddressDetails depAddr = buildAddressDetails(departure);
        JsonObject arrival = jsObject.getAsJsonObject("arrivalPoint");
        AbstractJourneyInfo.AddressDetails arrAddr = buildAddressDetails(arrival);

        // Path, disruptions, coordinates and stop names are filled only when the mode is known;
        // otherwise the leg is left partly filled and the caller drops the journey.
        boolean result = parseMeans(jsObject, item.means);

        // when valid append all the info needed
        if (result) {
            parseJourneyPath(jsObject, item);

            parseDisruptions(jsObject, item);

            item.departureLatLng = new LatLng(depAddr.latitude, depAddr.longitude);
            // Arrow-style indicators are blanked for the departure only; the arrival platform is
            // copied unchanged.
            item.departurePlatform = depAddr.stopLetter.contains("->") || depAddr.stopLetter.contains(">") ? "" : depAddr.stopLetter;
            item.departureStop = depAddr.name;

            item.arrivalPlatform = arrAddr.stopLetter;
            item.arrivalStop = arrAddr.name;
            item.arrivalLatLng = new LatLng(arrAddr.latitude, arrAddr.longitude);
        }
        return result;
    }

    /**
     * Reads stop names and line geometry from the leg's path object; unlike parseLineStrings, the
     * first number of each pair becomes LatLng's latitude and the second its longitude, so
     * "[[a,b],[c,d]]" gives LatLng(a,b) and LatLng(c,d).
     */
    private static boolean parseJourneyPath(JsonObject jo_leg, JourneyInfo.JourneyItem.JourneyDetails details) {
        JsonObject path = jo_leg.getAsJsonObject("path");
        if (path != null) {
            JsonArray stopPoints = path.getAsJsonArray("stopPoints");
            if (stopPoints != null) {
                // A path with a single stop point adds no stop name at all.
                if (stopPoints.size() > 1) {
                    // ignore last station
                    for (int i = 0; i < stopPoints.size() - 1; i++) {
                        JsonObject stopPoint = stopPoints.get(i).getAsJsonObject();
                        details.stopNames.add(stopPoint.get("name").getAsString());
                    }
                }

                JsonPrimitive lineString = path.getAsJsonPrimitive("lineString");
                if (lineString != null) {
                    String s = lineString.getAsString();

                    if (!TextUtils.isEmpty(s)) {
                        // remove any square brackets
                        s = s.replaceAll("\\[", "");
                        s = s.replaceAll("\\]", "");
                        if (s.length() > 0) {
                            String[] numbers = TextUtils.split(s, ",");
                            // An odd count of numbers adds no points, while a pair that fails to
                            // parse is skipped alone.
                            if (numbers.length % 2 == 0) {
                                for (int j = 0; j < numbers.length; j += 2) {
                                    try {
                                        // The second value of each pair is read before the first
                                        // pair's point is added, so one bad number drops only its
                                        // own pair.
                                        LatLng point = new LatLng(java.lang.Double.parseDouble(numbers[j]), java.lang.Double.parseDouble(numbers[j + 1]));
                                        details.pathPoints.add(point);
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Maps the leg's mode id to a TransportMode; a leg without a mode object, or an id not listed
     * here such as "cycle", gives UNKNOWN, which makes parseMeans reject the leg.
     */
    static TransportMode parseModeType(JsonObject jsObject) {
        TransportMode result = TransportMode.UNKNOWN;
        JsonObject mode = jsObject.getAsJsonObject("mode");
        if (mode != null) {
            // Each id is compared exactly and case-sensitively.
            String modId = mode.get("id").getAsString();
            if (modId.compareTo("walking") == 0)
                result = TransportMode.FOOT_PATH;
            if (modId.compareTo("bus") == 0)
                result = TransportMode.BUS;
            if (modId.compareTo("overground") == 0)
                result = TransportMode.OVERGROUND;
            if (modId.compareTo("tube") == 0)
                result = TransportMode.UNDERGROUND;
            if (modId.compareTo("dlr") == 0)
                result = TransportMode.DOCKLANDS_RAILWAY;
            if (modId.compareTo("river-bus") == 0)
                result = TransportMode.RIVER_SERVICE;
            if (modId.compareTo("tram") == 0)
                result = TransportMode.TRAM;
            if (modId.compareTo("cable-car") == 0)
                result = TransportMode.EMIRATES_AIRLINE;
            if (modId.compareTo("national-rail") == 0)
                result = TransportMode.NATIONAL_RAIL;
            if (modId.compareTo("coach") == 0)
                result = TransportMode.COACH;
            if (modId.compareTo("replacement-bus") == 0)
                result = TransportMode.REPLACEMENT_BUS;
            if (modId.compareTo("tflrail") == 0) {
                result = TransportMode.TFL_RAIL;
            }
            if (result == TransportMode.UNKNOWN) {
                String message = "WARNING: Unknown id:" + modId;
            }
        }
        return result;
    }

    /**
     * Parses the feed's local timestamp in the device default time zone; parse reads from the
     * start and ignores trailing text, so fractional seconds or a zone suffix still parse, while
     * null or unparseable text gives null.
     */
    static Date parseDate(String date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        try {
            return df.parse(date);
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * For each route_info row of the given routes, looks up its stops and adds one LineDirection
     * per stop found, with the route as id and the title-cased stop name as destination; order
     * follows HashMap iteration, and any error returns whatever was gathered.
     */
    public HashMap<String, ArrayList<LineDirection>> findRouteDirectionsByIds(ArrayList<String> routeIds) {
        HashMap<String, ArrayList<LineDirection>>  result = new HashMap<>();
        StringBuilder dblist = new StringBuilder();
        // One "?" placeholder per id, so three ids give "?,?,?" and the ids are bound as
        // arguments; an empty list yields an empty map.
        for (int i = 0; i < routeIds.size(); i++) {
            dblist.append("?");
            dblist.append(",");
        }

        if(dblist.length() > 0)
            dblist.deleteCharAt(dblist.length() - 1);

        SQLiteDatabase db = null;
        try {
            ProbusDatabaseHelper helper = new ProbusDatabaseHelper(context);
            db = helper.getReadableDatabase();
            // Matching is case-insensitive, and the result is keyed by the route value as stored
            // in the database.
            Cursor cursor = db.rawQuery("SELECT route_dir,stops,route FROM route_info WHERE route COLLATE NOCASE IN( " + dblist.toString() +" )",
                    routeIds.toArray(new String[0]));
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String routeDirection = cursor.getString(0);
                    String directionStops = cursor.getString(1);
                    ArrayList<LineDirection> allDirections;
                    String route = cursor.getString(2);
                    if (!result.containsKey(route))
                        allDirections = new ArrayList<>();
                    else
                        allDirections = result.get(route);

                    String[] stops = directionStops.split(",");
                    List<String> stopList = Arrays.asList(stops);
                    if (stops.length > 0) {
                        // Reuses the open database connection; the map is keyed by stop_info
                        // column 0, so two rows with the same id collapse into one.
                        HashMap<String, AbstractStopInfoRetriever.StopDetails> map = queryStopInfo(db, stopList);
                        for (AbstractStopInfoRetriever.StopDetails stop: map.values()) {
                            LineDirection direction = new LineDirection();
                            // Every direction of a route gets the route itself as id, not a
                            // direction id.
                            direction.setId(route);
                            direction.setDestinationName(AppUtils.toTitleCase(stop.name.toLowerCase()));

                            allDirections.add(direction);
                            result.put(route, allDirections);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ignored) {

        } finally {
            if (db != null)
                db.close();
        }

        return result;
    }

    /**
     * Loads stop_info rows for the given codes, matched on naptan but keyed by column 0; errors
     * return whatever rows were read before the failure.
     */
    private static HashMap<String, AbstractStopInfoRetriever.StopDetails> queryStopInfo(SQLiteDatabase db, Collection<String> stopGroup) {
        HashMap<String, AbstractStopInfoRetriever.StopDetails> map = new HashMap<>();
        try {
            String naptanList = "(";
            Iterator it = stopGroup.iterator();
            while (it.hasNext()) {
                naptanList += "'" + it.next() + "'";
                if (it.hasNext())
                    naptanList +=  ",";
            }
            naptanList += ")";
            String sql = "select * from stop_info where naptan IN " + naptanList;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    AbstractStopInfoRetriever.StopDetails addressDetails = new AbstractStopInfoRetriever.StopDetails();
                    addressDetails.stopCode = cursor.getString(1);
                    addressDetails.name = cursor.getString(2);
                    addressDetails.indicator = cursor.getString(3);
                    addressDetails.latitude = cursor.getDouble(4);
                    addressDetails.longitude = cursor.getDouble(5);
                    addressDetails.towards = cursor.getString(6);
                    addressDetails.routes = cursor.getString(7);
                    int lines = cursor.getInt(8);
                    // Column 3 becomes the indicator, unlike fetchRouteParams, which does not read
                    // it.
                    map.put(cursor.getString(0), addressDetails);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ignored) {

        }

        return map;
    }

    /**
     * Searches unified Place data for ticket shops within 1000 metres of the given point; any
     * failure returns null rather than an empty list, while a parse failure inside parseAddresses
     * returns the places read so far.
     */
    @Override
    public ArrayList<Address> findNearbyOysterShops(Address tracer) {
        ArrayList<Address> result = null;
        String key = "YOUR_TFL_APP_KEY";
        String appId = "YOUR_TFL_APP_ID";
        StringBuilder uri = new StringBuilder();
        uri.append("https://api.tfl.gov.uk/Place?");
        // UK symbols force '.' as the decimal separator; the pattern keeps five decimals and no
        // leading zero, so 51.5 gives "51.50000" and -0.12 gives "-.12000".
        DecimalFormat df = new DecimalFormat("#.00000", new DecimalFormatSymbols(Locale.UK));
        uri.append("lat=").append(df.format(tracer.getLatitude())).append("&lon=").append(df.format(tracer.getLongitude()));

        // includeChildren=False and the type filter limit results to the shop places themselves.
        String extraParams = "&radius=1000&includeChildren=False&type=OysterTicketShop";
        uri.append(extraParams);
        uri.append("&app_id=").append(appId);
        uri.append("&app_key=").append(key);

        String JourneyResults = null;
        try {
            JourneyResults = fetchUrl(uri.toString(),connectTimeout,readTimeout);

            if (JourneyResults != null)
                result = parseAddresses(JourneyResults);

        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Builds a JourneyResults request from the planner input, sends it with a 5-second connect
     * timeout and parses it; a not-found reply, or no journeys without any ambiguity, gives
     * NO_RESULT, while an ambiguous end returns the candidates with no journeys.
     */
    @Override
    public AbstractJourneyInfo planJourney(JourneyPlannerInput inputParams, String appKey) throws RetrieverException {
        StringBuilder uri = new StringBuilder();
        try {
            String key = "YOUR_TFL_APP_KEY";
            String appId = "YOUR_TFL_APP_ID";
            uri.append("https://api.tfl.gov.uk/Journey/JourneyResults/");
            JourneyPlannerInput.JourneyAddress from = inputParams.from;
            JourneyPlannerInput.JourneyAddress to = inputParams.to;

            String fromparam = from.address;
            String toparam = to.address;

            String fromName = "";
            String toName = "";

            // for some location types the location id is sent and the typed text becomes the display name
            if (!TextUtils.isEmpty(from.altAddress)) {
                // Only ordinals 1, 2, 3, 5, 6 and 7 send altAddress; 1, 3, 5, 6 and 7 also send
                // the typed text as the display name, 2 sends no name, and other ordinals keep the
                // typed address.
                switch (from.type.ordinal()) {
                    case 1:
                        if (!TextUtils.isEmpty(from.altAddress)) {
                            fromparam = from.altAddress;
                            fromName = from.address;
                        }
                        break;
                    case 2:
                        fromparam = from.altAddress;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        fromparam = from.altAddress;
                        fromName = from.address;
                        break;
                }
            }

            if (!TextUtils.isEmpty(to.altAddress)) {
                switch (to.type.ordinal()) {
                    case 1:
                        if (!TextUtils.isEmpty(to.altAddress)) {
                            toparam = to.altAddress;
                            toName = to.address;
                        }
                        break;
                    case 2:
                        toparam = to.altAddress;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        toparam = to.altAddress;
                        toName = to.address;
                        break;
                }
            }

            // Date and time are sent as the device calendar's local fields.
            Date requestDate = inputParams.date;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(requestDate);

            // Calendar months start at 0, hence the +1; the date becomes yyyyMMdd and the time
            // HHmm, so 9:05 gives "0905".
            String singleDate = String.format("%4d", calendar.get(Calendar.YEAR)) + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            String singleTime = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", calendar.get(Calendar.MINUTE));
            // Both ends are percent-encoded as path segments, and timeType 3 is the only value
            // that asks for arrival time.
            uri.append(Uri.encode(fromparam)).append("/to/").append(Uri.encode(toparam))
                    .append("?date=").append(singleDate).append("&time=").append(singleTime).append("&")
                            .append(inputParams.timeType == 3 ? "timeIs=Arriving" : "timeIs=Departing").append("&");

            // Route types 0, 1 and 2 map to preferences; any other value sends an empty
            // journeyPreference.
            int routeType = inputParams.options.getInt("routeType");
            String routeTypeStr = "";
            switch (routeType) {
                case 0:
                    routeTypeStr = "leasttime";
                    break;
                case 1:
                    routeTypeStr = "leastinterchange";
                    break;
                case 2:
                    routeTypeStr = "leastwalking";
                    break;
            }

            uri.append("journeyPreference=").append(routeTypeStr).append("&");

            String transportModes = modesFromBundle(inputParams.options);
            // Replacement buses are always requested in addition to the selected modes; with every
            // mode off this sends "mode=,replacement-bus".
            uri.append("mode=").append(transportModes).append(",replacement-bus");

            int stepFreeType = inputParams.options.getInt("stepType");
            String stepFreeTypeStr = "";
            switch (stepFreeType) {
                case 0:
                    stepFreeTypeStr = "";
                    break;
                case 1:
                    stepFreeTypeStr = "nosolidstairs";
                    break;
                case 2:
                    stepFreeTypeStr = "noescalators";
                    break;
                case 3:
                    stepFreeTypeStr = "stepfreetoplatform";
                    break;
                case 4:
                    stepFreeTypeStr =  "stepfreetovehicle";
                    break;
            }

            // Step type 0 and any unmapped value both send NoRequirements.
            if (stepFreeTypeStr.length() == 0)
                stepFreeTypeStr = "NoRequirements";

            uri.append("&accessibilitypreference=").append(stepFreeTypeStr);

            // append from/to names
            if (fromName.length() > 0) {
                uri.append("&fromName=").append(Uri.encode(fromName));
            }
            if (toName.length() > 0) {
                uri.append("&toName=").append(Uri.encode(toName));
            }
            // Fixed settings: average walking speed, at most 40 walking and 30 transfer minutes,
            // no cycling and no national search.
            uri.append("&usemultimodalcall=true&cyclePreference=none&walkingSpeed=average&maxWalkingMinutes=40&maxTransferMinutes=30&nationalSearch=false&walkingOptimization=false");
            uri.append("&").append("app_id=").append(appId).append("&app_key=").append(key);

            uri.toString();
        } catch (Exception ex) {

        }

        // Exceptions while building the URI are swallowed above, so a partly built URI is still
        // sent.
        String JourneyResults = fetchUrl(uri.toString(),5000, readTimeout);

        if (JourneyResults == null)
            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);

        JourneyInfo result = parseJourneyResults(inputParams, JourneyResults);
        // An ambiguous end returns with an empty journey list so the candidates in originAddresses
        // or destinationAddresses can be offered.
        boolean noResults = result.notFound || (result.journeys.size() == 0 && !result.fromAmbiguous && !result.toAmbiguous);
        if (noResults)
            throw new RetrieverException(RetrieverException.ErrorType.NO_RESULT);
        return result;
    }

    /**
     * Each key defaults to true when absent, so an empty Bundle enables all ten modes; with only
     * "bus" set to false the result is
     * "tube,dlr,river-bus,tram,cable-car,overground,national-rail,coach,tflrail".
     */
    private static String modesFromBundle(Bundle b) {
        ArrayList<String> modes = new ArrayList<>();
        if (b.getBoolean("tube", true))
            modes.add("tube");
        if (b.getBoolean("bus", true))
            modes.add("bus");
        if (b.getBoolean("dlr", true))
            modes.add("dlr");
        if (b.getBoolean("river", true))
            modes.add("river-bus");
        if (b.getBoolean("tram", true))
            modes.add("tram");
        if (b.getBoolean("airline", true))
            modes.add("cable-car");
        if (b.getBoolean("overground", true))
            modes.add("overground");
        if (b.getBoolean("rail", true))
            modes.add("national-rail");
        if (b.getBoolean("coach", true))
            modes.add("coach");
        if (b.getBoolean("tflrail", true)) {
            modes.add("tflrail");
        }

        return TextUtils.join(",", modes);
    }

    /**
     * Acts only when the text contains the literal two-character sequence backslash-n: those
     * become real newlines, each line is trimmed and the lines are rejoined with newlines, so "A
     * \n B" (literal escape) becomes "A", newline, "B"; text without that sequence is returned
     * unchanged even if it holds real newlines.
     */
    static String normalizeNewlines(String s) {
        if (s.contains("\\n")) {
            s = s.replace("\\n", "\n");
            String[] lines = s.split("\n");
            if (lines.length > 0) {
                // trim every line
                String out = "";
                for (String line : lines) {
                    out += line.trim() + "\n";
                }

                // Drops the newline appended after the last line.
                if (out.length() > 1)
                    out = out.substring(0, out.length() - 1);

                s = out;
            }
        }

        return s;
    }

    /**
     * Turns a JourneyResults reply into a JourneyInfo; any exception is swallowed and returns what
     * was filled so far, so an error in a later journey keeps the earlier ones.
     */
    private JourneyInfo parseJourneyResults(final JourneyPlannerInput inputParams, String JourneyResults) {
        JourneyInfo result = new JourneyInfo();
        try {
            JsonObject jsObject = new JsonParser().parse(JourneyResults).getAsJsonObject();
            // An error object marks notFound only for 404; other codes leave the result empty,
            // which planJourney also reports as NO_RESULT.
            if (jsObject.has("httpStatusCode")) {
                if (jsObject.get("httpStatusCode").getAsInt() == 404)
                    result.notFound = true;
            } else {
                // there is disambiguation for both from and to
                if (jsObject.has("toLocationDisambiguation") && jsObject.has("fromLocationDisambiguation")) {
                    // When both disambiguation objects are present no journeys are parsed, so even
                    // two identified ends give an empty, unambiguous result and planJourney
                    // reports NO_RESULT.
                    DisambiguationResults disambiguation = new DisambiguationResults(jsObject);
                    result.fromAmbiguous = !disambiguation.fromIdentified;
                    result.originAddresses = disambiguation.fromAddresses;

                    result.toAmbiguous = !disambiguation.toIdentified;
                    result.destinationAddresses = disambiguation.toAddresses;
                } else {
                    result.fromAmbiguous = false;
                    result.toAmbiguous = false;
                    AbstractJourneyInfo.AddressDetails resolvedToAdd = new AbstractJourneyInfo.AddressDetails();
                    resolvedToAdd.name = inputParams.to.address;
                    result.destinationAddresses.add(resolvedToAdd);

                    AbstractJourneyInfo.AddressDetails resolvedFromAdd = new AbstractJourneyInfo.AddressDetails();
                    resolvedFromAdd.name = inputParams.from.address;
                    result.originAddresses.add(resolvedFromAdd);

                    // The typed addresses above stand in as resolved names because this reply
                    // carries no disambiguation lists.
                    JsonArray jo_journeys = jsObject.getAsJsonArray("journeys");
                    parseJourneyItems(jo_journeys, result);
                }

                // Set for every reply without an error object, including ambiguous ones.
                result.arriveBy = inputParams.timeType == 3;
                result.departureTime = inputParams.date;
            }

        } catch (Exception ignored) {

        }

        return result;
    }

    // builds journey items and appends to result
    private void parseJourneyItems(JsonArray journeys, JourneyInfo result) {
        // A null array adds nothing; each journey gets its instants, a "%02d:%02d" duration from
        // whole minutes, its legs and fare, and is kept only when every leg parsed.
        if (journeys != null)
            for (JsonElement num : journeys) {
                JourneyInfo.JourneyItem item = new JourneyInfo.JourneyItem();

                JsonObject journey = num.getAsJsonObject();
                String startDate = journey.get("startDateTime").getAsString();
                String endDate = journey.get("arrivalDateTime").getAsString();
                int duration = journey.get("duration").getAsInt();

                item.departureTime = parseDate(startDate);
                item.arrivalTime = parseDate(endDate);
                // Minutes are split into hours and minutes, so 95 gives "01:35" and 600 gives
                // "10:00".
                item.durationText = String.format("%02d:%02d", duration/60, duration % 60);
                boolean valid = true;

                JsonArray legs = journey.getAsJsonArray("legs");
                if (legs != null) {
                    for (JsonElement leg : legs) {
                        JourneyInfo.JourneyItem.JourneyDetails details = new JourneyInfo.JourneyItem.JourneyDetails();
                        boolean parsed = parseJourneyLeg(leg.getAsJsonObject(), details);
                        // The first leg that fails parseMeans stops the loop, so later legs are
                        // never parsed and the journey is discarded below.
                        if (!parsed) {
                            valid = false;
                            break;
                        }
                        item.legs.add(details);
                    }
                }

                // totalCost is read only when the journey has a fare object; otherwise fare stays
                // 0.
                JsonObject fareElement  = journey.getAsJsonObject("fare");
                if (fareElement != null) {
                    item.fare = fareElement.get("totalCost").getAsInt();
                }


                if (valid) {
                    result.journeys.add(item);
                }
            }
    }

    /**
     * Converts a Place reply into Address objects; each place needs commonName, lat, lon and an
     * additionalProperties array, and a failure returns the places converted before it.
     */
    private ArrayList<Address> parseAddresses(String response) {
        ArrayList<Address> result = new ArrayList<>();

        try {
            if (response != null && response.length() > 0) {
                JsonObject resultObject = new JsonParser().parse(response).getAsJsonObject();
                JsonArray affirmativePlaces = resultObject.getAsJsonArray("places");
                for (int i = 0; i < affirmativePlaces.size(); i++) {
                    JsonObject place = affirmativePlaces.get(i).getAsJsonObject();
                    Address ad = new Address(Locale.UK);

                    String name = place.get("commonName").getAsString();
                    double lat = place.get("lat").getAsDouble();
                    double lon = place.get("lon").getAsDouble();
                    String address = "";
                    String postCode = "";

                    JsonArray placeProperties = place.getAsJsonArray("additionalProperties");
                    // Only the "address" and "postCode" properties are used, and the last
                    // occurrence of each wins.
                    for (int j = 0; j < placeProperties.size(); j++) {
                        JsonObject property = placeProperties.get(j).getAsJsonObject();
                        String key = property.get("key").getAsString();
                        if (key.compareTo("address") == 0)
                            address = property.get("value").getAsString();
                        else if (key.compareTo("postCode") == 0)
                            postCode = property.get("value").getAsString().replace(" ", "");
                    }
                    ad.setFeatureName(name);

                    // concatenate address with postcode
                    address += " " + postCode;
                    // The postcode loses its spaces and follows the address after one space, so "1
                    // High St" and "AB1 2CD" give "1 High St AB12CD"; trim removes the space when
                    // either part is empty.
                    ad.setAddressLine(0, address.trim());
                    ad.setLocality("London");

                    ad.setLatitude(lat);
                    ad.setLongitude(lon);
                    result.add(ad);
                }
            }

        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Reads the first data row after the header of the countdown stop query: name in field 1,
     * towards in field 2 and indicator in field 3. The literal text "null" marks a missing value.
     * No data row, or any parse error, is GET_PAGE_ERROR.
     */
    @Override
    public DataRetriever.StopDetails fetchStopInfo(String smsCode, String busStopCode) throws RetrieverException {
        // Network failures become UNREACHABLE_OR_TIMEOUT, kept apart from parse failures below;
        // the GET_PAGE_ERROR thrown for a missing data row is caught by the outer catch and
        // rethrown with the same type.
        StringBuilder param = new StringBuilder();
        param.append("http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?StopCode1=");
        param.append(smsCode).append("&ReturnList=StopPointName,Towards,StopPointIndicator");

        DataRetriever.StopDetails stopInfo = null;
        String response = null;

        try {
            response = fetchUrl(param.toString(), connectTimeout, readTimeout);
            if (response == null)
                return new DataRetriever.StopDetails("");

        } catch (Exception ex) {
            throw new RetrieverException(RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT);
        }

        Scanner sc = null;
        try {
            sc = new Scanner(response);

            if (sc.hasNextLine()) {
                sc.nextLine();
            }

            if (sc.hasNextLine()) {
                String line = sc.nextLine();
                JSONArray count = new JSONArray(line);


                stopInfo = new DataRetriever.StopDetails("");
                stopInfo.name = count.getString(1);

                String towards = count.getString(2);
                if (!towards.equals("null"))
                    stopInfo.towards = towards;

                String letter = count.getString(3);

                if (!letter.equals("null"))
                    stopInfo.stopLetter = letter;
            } else {
                throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
            }

            sc.close();
        } catch (Exception ex) {
            if (sc != null)
                sc.close();

            throw new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
        }

        return stopInfo;
    }

    /**
     * Makes no request; the returned timetable only carries the requested date.
     */
    @Override
    public TimeTable getTimeTable(String stopCode, Date date) {
        TimeTable result = new TimeTable();
        result.setDate(date);
        return result;
    }

    /**
     * Returns cached alerts while they are fresh; otherwise it fetches with 8-second timeouts,
     * parses with Gson, sorts and indexes them, and replaces the cache; fetch or parse failure
     * returns the previous cache, and a reply without an alerts list returns null and keeps the
     * cache.
     */
    @Override
    public AlertDetails getAlerts(String appKey) {
        AlertDetails items = cachedAlerts;
        // Integer seconds since the fetch: 1800 s still counts as fresh and 1801 s triggers a
        // refetch.
        boolean outdatedCache = items == null || (new Date().getTime() - cachedAlerts.fetchTime) / 1000 > 1800;

        if (outdatedCache) {
            try {
                String uri = "https://api.transit-alerts.example/london-1/alerts";
                String JourneyResults = fetchUrl(uri, 8000, 8000);
                if (TextUtils.isEmpty(JourneyResults))
                    return items;
                Gson out = new GsonBuilder().create();
                items = out.fromJson(JourneyResults, AlertDetails.class);
            } catch (Exception ex) {
                return items;
            }

            if (items != null) {
                try {
                    if (items.alerts != null) {
                        // Sorts by start descending, so the alert with the largest start comes
                        // first; equal starts keep their order because the sort is stable.
                        Collections.sort(items.alerts, (lhs, rhs) -> {
                            if (rhs.start < lhs.start)
                                return -1;
                            if (rhs.start > lhs.start)
                                return 1;

                            return 0;
                        });

                        // The new set becomes the cache only here, once it has an alerts list;
                        // both indexes are cleared so they hold only entries derived below.
                        cachedAlerts = items;
                        cachedAlerts.fetchTime = new Date().getTime();
                        cachedAlerts.routeAlerts.clear();
                        cachedAlerts.stopAlerts.clear();
                        // Each alert is listed under every route and every stop id it names, so
                        // one alert can appear in several lists.
                        for (AlertDetails.AlertDetail alert : cachedAlerts.alerts) {
                            if (alert.routes != null && alert.routes.size() > 0) {
                                for (String route : alert.routes) {
                                    if (!cachedAlerts.routeAlerts.containsKey(route)) {
                                        ArrayList<AlertDetails.AlertDetail> list = new ArrayList<>();
                                        list.add(alert);
                                        cachedAlerts.routeAlerts.put(route, list);
                                    } else {
                                        cachedAlerts.routeAlerts.get(route).add(alert);
                                    }
                                }
                            }

                            if (alert.stopids != null && alert.stopids.size() > 0) {
                                for (String stopid : alert.stopids) {
                                    if (!cachedAlerts.stopAlerts.containsKey(stopid)) {
                                        ArrayList<AlertDetails.AlertDetail> list = new ArrayList<>();
                                        list.add(alert);
                                        cachedAlerts.stopAlerts.put(stopid, list);
                                    } else {
                                        cachedAlerts.stopAlerts.get(stopid).add(alert);
                                    }
                                }
                            }

                        }

                        return items;
                    }
                } catch (Exception ex) {
                    return items;
                }
            }
            items = null;
        }

        return items;
    }

    /**
     * Needs a token from fetchToken; without one the call fails with UNREACHABLE_OR_TIMEOUT,
     * otherwise the "TfLTravelAlerts" results come first and the "TfLBusAlerts" results after
     * them, and a null from either feed is skipped.
     */
    @Override
    public ArrayList<DataRetriever.TravelAlert> getTravelAlerts() throws RetrieverException{
        String token = fetchToken();
        ArrayList<DataRetriever.TravelAlert> result = new ArrayList<>();
        if (token == null) {
            throw new RetrieverException(RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT);
        }
        else {
            String appIdKey = "token=" + token;
            ArrayList<DataRetriever.TravelAlert> alerts = fetchAlerts(token, "TfLTravelAlerts");
            if (alerts != null)
                result.addAll(alerts);

            alerts = fetchAlerts(token, "TfLBusAlerts");
            if (alerts != null)
                result.addAll(alerts);
        }

        return result;
    }
}
