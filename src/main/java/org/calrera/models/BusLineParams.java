/*
 * Holds a bus line's parameters and flattens them into a Parcel: a type, line, selection ID,
 * timestamp, waiting-times flag and a map of routes. writeToParcel writes the five scalar fields
 * first, then the route count, then each key followed by its RouteDetails written inline. Any
 * reader must consume the data in exactly that order. equals and hashCode cover all six fields.
 */
package org.calrera.models;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

import checks.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class BusLineParams implements Parcelable {

    /**
     * Rebuilding from a Parcel is left to the shared creator, which has to read fields in the
     * order writeToParcel writes them.
     */
    public static final Creator<BusLineParams> CREATOR = new ParcelCreator(10);
    /**
     * A raw map whose entries are cast on write to String keys and RouteDetails values, so other
     * types fail there with a ClassCastException.
     */
    public final HashMap routes;
    public boolean hasWaitingTimes;
    public String busLine;
    public String selectionId;
    public String type;
    public long timestamp;

    public BusLineParams(String type, String busLine, String selectionID, long timestamp, boolean hasWaitingTimes, HashMap routes) {
        this.type = type;
        this.busLine = busLine;
        this.selectionId = selectionID;
        this.timestamp = timestamp;
        this.hasWaitingTimes = hasWaitingTimes;
        this.routes = routes;
    }
    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(busLine);
        out.writeString(selectionId);
        out.writeLong(timestamp);
        // The flag is stored as an int: 1 for true, 0 for false.
        out.writeInt(hasWaitingTimes ? 1 : 0);
        // The count goes first so a reader knows how many key/value pairs follow; an empty map
        // writes just 0.
        out.writeInt(routes.size());
        for (Map.Entry<String, RouteDetails> entry : (Set<Map.Entry<String, RouteDetails>>) routes.entrySet()) {
            out.writeString(entry.getKey());
            // Each value is written inline by its own writeToParcel rather than by
            // writeParcelable, so no class name comes before it.
            entry.getValue().writeToParcel(out, flags);
        }
    }

    @Override
    public final String toString() {
        return "BusLineParams(type=" + type + ", busLine=" + busLine + ", selectionID=" + selectionId + ", timestamp=" + timestamp + ", hasWaitingTimes=" + hasWaitingTimes + ", routes=" + routes + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BusLineParams)) return false;
        BusLineParams busLineParams = (BusLineParams) o;
        if (!Preconditions.areEqual(type, busLineParams.type)) return false;
        if (!Preconditions.areEqual(busLine, busLineParams.busLine)) return false;
        if (!Preconditions.areEqual(selectionId, busLineParams.selectionId)) return false;
        if (timestamp != busLineParams.timestamp) return false;
        if (hasWaitingTimes != busLineParams.hasWaitingTimes) return false;
        return Preconditions.areEqual(routes, busLineParams.routes);
    }

    @Override
    public final int hashCode() {
        int result = (type == null ? 0 : type.hashCode());
        result = 31 * result + (busLine == null ? 0 : busLine.hashCode());
        result = 31 * result + (selectionId == null ? 0 : selectionId.hashCode());
        // Long.hashCode folds the timestamp's high and low 32 bits together.
        result = 31 * result + Long.hashCode(timestamp);
        result = 31 * result + Boolean.hashCode(hasWaitingTimes);
        result = 31 * result + routes.hashCode();
        return result;
    }
}
