/*
 * Base class for stop and route lookups that read a local SQLite database opened through
 * ProbusDatabaseHelper. Subclasses supply the queries. They must call openDatabase before
 * getDatabase, which returns null until a database is open or if opening failed. close releases
 * the database so that a later openDatabase starts over. The nested classes carry query results:
 * StopLocation and StopDetails are plain holders, while NearbySearchResult and RouteInfo can be
 * passed through a Parcel.
 */
package org.calrera.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.calrera.AppUtils;
import org.calrera.LineDirection;
import org.calrera.ProbusDatabaseHelper;

public abstract class AbstractStopInfoRetriever {
    public enum StopType {
        BUS_STOP,
        ROUTE,
        STATIONS
    }

    /**
     * A field left at null or -1 was not filled in by the lookup that produced this object.
     */
    public static class StopLocation {
        public String stopId = null;
        public String stopName = null;
        public double latitude = -1;
        public double longitude = -1;
        public int stopType = -1;
        public String stopCode = null;
    }

    /**
     * Same sentinel convention as StopLocation: -1 for numbers and order, null for text that the
     * lookup did not supply.
     */
    public static class StopDetails {
        public String stopId = null;
        public String stopName = null;
        public String stopCode = null;
        public int stopType = -1;
        public double latitude = -1;
        public double longitude = -1;
        public String locality = null;
        public int order = -1;
        public String platform = null;
        public String postcode = null;
        public String name = null;
        public String indicator = null;
        public String routes = null;
        public String towards = null;
        public String displayRoutes = null;
    }

    /**
     * Both lists start as null. Parcel writes a null typed list as a -1 count and
     * createTypedArrayList turns that back into null, so a null list stays null after the round
     * trip.
     */
    public static class NearbySearchResult implements Parcelable {
        public ArrayList<LineDirection> lineDirections = null;
        public ArrayList<RouteInfo> routes = null;

        public NearbySearchResult() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor, which reads lineDirections first
            // and routes second.
            dest.writeTypedList(this.lineDirections);
            dest.writeTypedList(this.routes);
        }

        protected NearbySearchResult(Parcel in) {
            this.lineDirections = in.createTypedArrayList(LineDirection.CREATOR);
            this.routes = in.createTypedArrayList(RouteInfo.CREATOR);
        }

        public static final Creator<NearbySearchResult> CREATOR = new NearbySearchResultCreator();
    }

    public static class RouteInfo implements Parcelable {
        public String routeId = null;
        public int direction = -1;
        /**
         * Kept as an ordered list and parcelled with writeStringList, so the order of the stop ids
         * survives the round trip.
         */
        public ArrayList<String> stopIds = new ArrayList<>();

        public RouteInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.routeId);
            dest.writeInt(this.direction);
            dest.writeStringList(this.stopIds);
        }

        protected RouteInfo(Parcel in) {
            this.routeId = in.readString();
            this.direction = in.readInt();
            this.stopIds = in.createStringArrayList();
        }

        public static final Creator<RouteInfo> CREATOR = new RouteInfoCreator();
    }

    private Context context = null;
    private SQLiteDatabase database = null;
    private ProbusDatabaseHelper databaseHelper = null;

    public AbstractStopInfoRetriever(Context context) {
        this.context = context;
        AppUtils.noOp();
    }

    /**
     * Acts only if a database was obtained. It closes the database if it is still open, then
     * clears both the database and the helper references, so the next openDatabase builds a fresh
     * helper.
     */
    public void close() {
        AppUtils.noOp();
        if (database != null) {
            if (database.isOpen()) {
                database.close();
            }
            databaseHelper = null;
            database = null;
        }
    }

    /**
     * Returns null before openDatabase, after close, or when opening threw.
     */
    protected SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Opens only when no database is held, so repeated calls reuse the same connection. If
     * getReadableDatabase throws, the error goes to AppUtils.reportError and database stays null,
     * so the next call tries again with a new helper.
     */
    protected void openDatabase() {
        if (database == null) {
            AppUtils.noOp();
            databaseHelper = new ProbusDatabaseHelper(context);
            try {
                database = databaseHelper.getReadableDatabase();
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }

    public abstract StopLocation getStopLocation(String stopId);

    public abstract HashMap<String, StopDetails> getStopInfos(Collection<String> stopIds);

    public abstract HashMap<StopType, String> getStopTypeNames();

    public abstract SparseArray<String> getRouteNames();

    public abstract int[] getIdsByType(StopType stopType);

    public abstract ArrayList<StopLocation> getStopsByName(String stopname);

    public abstract StopDetails getStopDetails(String stopId);

    public abstract NearbySearchResult searchNearby(LatLng location, int radius);

    public abstract NearbySearchResult searchByLines(ArrayList<LineDirection> lineDirections);

    public abstract Cursor queryRaw(String query, int limit);
}
