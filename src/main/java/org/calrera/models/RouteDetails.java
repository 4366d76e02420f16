/*
 * Describes one route: its line directions, ID, stop, shape ID, polyline strings, head sign and
 * destination, with value equality and Parcel output. writeToParcel writes a marker saying whether
 * the directions list exists, then its size and items, then the remaining fields in fixed order.
 * The shared creator must read them back the same way. BusLineParams writes each of these inline
 * for its route map.
 */
package org.calrera.models;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

import checks.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;

import org.calrera.StopID;

public final class RouteDetails implements Parcelable {
    public static final Parcelable.Creator<RouteDetails> CREATOR = new ParcelCreator(13);
    /**
     * A raw list, and on write each element is cast to Parcelable, so elements of any other type
     * fail there.
     */
    public ArrayList lineDirections;
    public final String routeId;
    public StopID stopId;
    public String shapeId;
    /**
     * final fixes only the reference; the array's contents can still change, which would change
     * hashCode.
     */
    public final String[] polyLines;
    public String headSign;
    public String destination;

    public RouteDetails(ArrayList lineDirections, String routeId, StopID stopId, String shapeId, String[] polyLines, String headSign, String destination) {
        this.lineDirections = lineDirections;
        this.routeId = routeId;
        this.stopId = stopId;
        this.shapeId = shapeId;
        this.polyLines = polyLines;
        this.headSign = headSign;
        this.destination = destination;
    }

    @Override
    public final String toString() {
        return "RouteDetails(lineDirections=" + this.lineDirections + ", routeId=" + this.routeId + ", stopId=" + this.stopId + ", shapeID=" + this.shapeId + ", polyLines=" + Arrays.toString(this.polyLines) + ", headSign=" + this.headSign + ", destination=" + this.destination + ")";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RouteDetails)) return false;
        RouteDetails routeDetails = (RouteDetails) o;
        if (!Preconditions.areEqual(lineDirections, routeDetails.lineDirections)) return false;
        if (!Preconditions.areEqual(routeId, routeDetails.routeId)) return false;
        if (!Preconditions.areEqual(stopId, routeDetails.stopId)) return false;
        if (!Preconditions.areEqual(shapeId, routeDetails.shapeId)) return false;
        if (!Preconditions.areEqual(polyLines, routeDetails.polyLines)) return false;
        if (!Preconditions.areEqual(headSign, routeDetails.headSign)) return false;
        return Preconditions.areEqual(destination, routeDetails.destination);
    }

    @Override
    public final int hashCode() {
        int result = (lineDirections == null ? 0 : lineDirections.hashCode());
        result = 31 * result + (routeId == null ? 0 : routeId.hashCode());
        result = 31 * result + (stopId == null ? 0 : stopId.hashCode());
        result = 31 * result + (shapeId == null ? 0 : shapeId.hashCode());
        // Arrays.hashCode hashes the array by its contents, not by its identity.
        result = 31 * result + (polyLines == null ? 0 : Arrays.hashCode(polyLines));
        result = 31 * result + (headSign == null ? 0 : headSign.hashCode());
        result = 31 * result + (destination == null ? 0 : destination.hashCode());
        return result;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // A 0/1 marker tells a null list apart from an empty one: null writes just 0, while an
        // empty list writes 1 and then a size of 0.
        if (lineDirections == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(lineDirections.size());
            for (Parcelable parcelable : (ArrayList<Parcelable>) lineDirections) {
                // writeParcelable stores each element's class name with it, so the items may be of
                // different Parcelable types.
                out.writeParcelable(parcelable, flags);
            }
        }
        out.writeString(this.routeId);
        out.writeParcelable(stopId, flags);
        out.writeString(shapeId);
        // writeStringArray writes a length before the strings and also accepts a null array.
        out.writeStringArray(polyLines);
        out.writeString(headSign);
        out.writeString(destination);
    }
}
