/*
 * Holds a list of service alerts and the time they were last updated. The type maps from JSON
 * through Gson field annotations and can also be passed through a Parcel. Only alerts and
 * lastUpdate are parcelled. The transient fetch time and the lookup maps keyed by route and by
 * stop are skipped by Gson and left out of the parcel.
 */
package org.calrera.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

@Keep()
public class AlertDetails implements Parcelable {

    @Keep
    public static class AlertDetail implements Parcelable {
        /**
         * The JSON key matches the field name. The other fields have no annotation, so Gson uses
         * their field names as keys.
         */
        @SerializedName("routes")
        public ArrayList<String> routes;
        public ArrayList<String> stopids;
        public long start, end;
        public String header = "", description = "";

        public AlertDetail() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(this.routes);
            dest.writeStringList(this.stopids);
            dest.writeLong(this.start);
            dest.writeLong(this.end);
            dest.writeString(this.header);
            dest.writeString(this.description);
        }

        protected AlertDetail(Parcel in) {
            this.routes = in.createStringArrayList();
            this.stopids = in.createStringArrayList();
            this.start = in.readLong();
            this.end = in.readLong();
            this.header = in.readString();
            this.description = in.readString();
        }

        public static final Creator<AlertDetail> CREATOR = new AlertDetailCreator();
    }

    /**
     * Gson skips transient fields by default, and writeToParcel ignores them too. After
     * unparcelling, the field initialisers leave fetchTime at 0 and both maps empty.
     */
    public transient long fetchTime;
    public transient HashMap<String, ArrayList<AlertDetail>> routeAlerts = new HashMap<>();
    public transient HashMap<String, ArrayList<AlertDetail>> stopAlerts = new HashMap<>();

    public ArrayList<AlertDetail> alerts;
    public long lastUpdate;

    public AlertDetails() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in the same order: the alert list, then
        // lastUpdate.
        dest.writeTypedList(this.alerts);
        dest.writeLong(this.lastUpdate);
    }

    protected AlertDetails(Parcel in) {
        this.alerts = in.createTypedArrayList(AlertDetail.CREATOR);
        this.lastUpdate = in.readLong();
    }

    public static final Creator<AlertDetails> CREATOR = new AlertDetailsCreator();
}
