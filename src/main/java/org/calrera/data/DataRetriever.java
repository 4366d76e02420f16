package org.calrera.data;

import android.location.Address;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.calrera.AppUtils;
import org.calrera.BusLineParams;
import org.calrera.LineDirection;
import org.calrera.RetrieverException;
import org.calrera.TimeTable;
import org.calrera.WaitingTimeResults;

/**
 * The remote data source of the app: arrivals, routes, journeys, status, alerts and the travel
 * alert timelines. Subclasses talk to one provider; this class holds the shared HTTP client and
 * timeouts, the client set-up and the timeline requests.
 */
public abstract class DataRetriever {

    /**
     * The setting that sends every request to another server (e.g. "http://127.0.0.1:8123"),
     * keeping path and query. Unset, requests go to the hosts the code names.
     */
    public static final String SERVER_PROPERTY = "org.calrera.server";

    /**
     * fetchToken joins these as "key:secret" and sends them Base64-encoded in the Basic header.
     */
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    /**
     * Per-request clients come from this one through newBuilder, so they share its connection pool
     * and dispatcher.
     */
    protected OkHttpClient httpClient = new OkHttpClient();
    /**
     * Both timeouts are in milliseconds. The constructor replaces these values through
     * setTimeouts().
     */
    protected int connectTimeout = 10000;
    protected int readTimeout = 10000;

    /**
     * setTimeouts() is abstract and runs here, before the subclass's field initializers. An
     * implementation must not rely on its own fields.
     */
    public DataRetriever() {
        setTimeouts();
    }

    /** Sets the default timeouts. */
    public abstract void setTimeouts();

    /**
     * New values apply only to clients built afterwards, such as those from timelineClient().
     * Clients already built keep their old values.
     */
    public void setTimeouts(int connectMs, int readMs) {
        connectTimeout = connectMs;
        readTimeout = readMs;
    }

    /** Restores the default timeouts after a call made with setTimeouts(int, int). */
    public void release() {
        setTimeouts();
    }

    /**
     * Applied to every client the retrievers build: with the server setting present, a request
     * keeps its path and query and goes to that server.
     */
    public static void configureClient(OkHttpClient.Builder builder) {
        // Read each time a client is configured, so a change affects only clients built later.
        String base = System.getProperty(SERVER_PROPERTY);
        // If HttpUrl.parse cannot read the value, it returns null and the setting is ignored.
        final HttpUrl server = base == null ? null : HttpUrl.parse(base);
        if (server != null) {
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                // Only scheme, host and port are replaced. A path in the setting is dropped, and
                // the request keeps its own path, query, headers and body.
                HttpUrl url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            });
        }
    }

    public abstract BusLineParams fetchRouteParams(String routeNo, LineDirection selected) throws RetrieverException;

    public abstract HashMap<String, ArrayList<LineDirection>> getLineDirections(ArrayList<String> lineNames, String lineType) throws RetrieverException;

    public abstract WaitingTimeResults getWaitingTimes(ArrayList<String> stopCodes, String lineType, String stopIndicator) throws RetrieverException;

    public abstract ArrayList<PathPoint> fetchRouteSequence(String routeId, String routeDirection) throws RetrieverException;

    public abstract ArrayList<Address> findNearbyOysterShops(Address tracer) throws RetrieverException;

    public abstract AbstractJourneyInfo planJourney(JourneyPlannerInput inputParams, String appKey) throws RetrieverException;

    public abstract StopDetails fetchStopInfo(String smsCode, String busStopCode) throws RetrieverException;

    public abstract TimeTable getTimeTable(String stopCode, Date date) throws RetrieverException;

    public abstract AlertDetails getAlerts(String appKey);

    public abstract ArrayList<TravelAlert> getTravelAlerts() throws RetrieverException;

    /**
     * A fresh client per request picks up the current timeouts and server setting.
     */
    private OkHttpClient timelineClient() {
        OkHttpClient.Builder builder = httpClient.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        configureClient(builder);
        return builder.build();
    }

    /**
     * An application-only bearer token for the travel alert timelines, or null when none is
     * granted.
     */
    protected String fetchToken() {
        // NO_WRAP keeps the encoded credentials on one line. Base64's default adds line breaks,
        // which a header value cannot hold.
        String credentials = Base64.encodeToString((TWITTER_KEY + ":" + TWITTER_SECRET).getBytes(), Base64.NO_WRAP);
        Request request = new Request.Builder().url("https://api.twitter.com/oauth2/token")
                .header("Authorization", "Basic " + credentials)
                .post(new FormBody.Builder().add("grant_type", "client_credentials").build())
                .build();
        // try-with-resources closes the response, which releases its connection.
        try (Response response = timelineClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                return null;
            // Malformed JSON or a missing field throws, and the catch below turns that into null.
            JsonObject token = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // Any token type other than bearer counts as no token.
            if (!"bearer".equalsIgnoreCase(token.get("token_type").getAsString()))
                return null;
            return token.get("access_token").getAsString();
        } catch (Exception e) {
            // Failures are reported, not thrown. Callers only see null.
            AppUtils.reportWarning(e);
            return null;
        }
    }

    /**
     * The latest posts of one account, newest first, or null when the timeline can't be read.
     */
    protected ArrayList<TravelAlert> fetchAlerts(String token, String feed) {
        // count caps the request at 20 posts.
        HttpUrl url = HttpUrl.parse("https://api.twitter.com/1.1/statuses/user_timeline.json").newBuilder()
                .addQueryParameter("screen_name", feed).addQueryParameter("count", "20").build();
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
        try (Response response = timelineClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                return null;
            // Locale.US is needed because the timestamps use English day and month names. A new
            // format per call avoids sharing a SimpleDateFormat between threads.
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            ArrayList<TravelAlert> result = new ArrayList<>();
            JsonArray posts = JsonParser.parseString(response.body().string()).getAsJsonArray();
            // One malformed post fails the whole timeline: the result is null, never a partial
            // list.
            for (JsonElement element : posts) {
                JsonObject post = element.getAsJsonObject();
                TravelAlert alert = new TravelAlert();
                alert.id = post.get("id_str").getAsString();
                alert.text = post.get("text").getAsString();
                alert.screenName = post.getAsJsonObject("user").get("screen_name").getAsString();
                alert.date = format.parse(post.get("created_at").getAsString());
                result.add(alert);
            }
            return result;
        } catch (Exception e) {
            AppUtils.reportWarning(e);
            return null;
        }
    }

    /** A point of a route's path: x is the longitude, y the latitude. */
    public static class PathPoint {
        public double x;
        public double y;
    }

    /** A stop as the remote stop lookup describes it. */
    public static class StopDetails {
        public String code;
        /**
         * These default to empty strings, not null, so display code needs no null checks.
         */
        public String name = "";
        public String towards = "";
        public String stopLetter = "";

        public StopDetails(String code) {
            this.code = code;
        }
    }

    /** A post of a travel alert timeline. */
    public static class TravelAlert {
        public String id;
        public String screenName;
        public String text;
        public Date date;
    }

    /**
     * Loads the service alerts once per model, off the main thread.
     */
    public static class DataRetrieverViewModel extends ViewModel {
        private DataRetriever retriever = null;
        private MutableLiveData<AlertDetails> alerts = null;

        public void setRetriever(DataRetriever retriever) {
            this.retriever = retriever;
        }

        public LiveData<AlertDetails> getAlerts() {
            // Loading happens only on the first call. Later calls return the same LiveData and
            // start no new thread.
            if (alerts == null) {
                alerts = new MutableLiveData<>();
                // The retriever is captured once. setRetriever must come before the first
                // getAlerts, and later calls to it do not change this load.
                final DataRetriever source = retriever;
                // postValue is used because this runs off the main thread.
                new Thread(() -> alerts.postValue(source.getAlerts(null))).start();
            }
            return alerts;
        }
    }

    /**
     * A journey planner request: both ends, the time, whether the time is a departure or an
     * arrival, and the options bundle of the options screen.
     */
    public static class JourneyPlannerInput implements Parcelable {
        public JourneyAddress from = new JourneyAddress();
        public JourneyAddress to = new JourneyAddress();
        public Date date = new Date();
        /** DateTimePickerDialog.DateTimeSelection.TravelTimeMode ordinal; 3 is an arrival time. */
        public int timeType = 2;
        public Bundle options = new Bundle();

        public JourneyPlannerInput() {
        }

        /**
         * The order is part of the planner request: TflDataRetriever.planJourney sends the
         * altAddress (an id or "lat,lng") of HOME, ID, COORDS and LIST_ID, ordinals 3 and 5-7.
         */
        public enum AddressType {
            /**
             * getCode() also writes these ordinals into Parcels. Inserting or reordering values
             * changes what existing codes decode to.
             */
            NOT_SET, TEXT, MY_POS, HOME, WORK, ID, COORDS, LIST_ID;

            public int getCode() {
                return ordinal();
            }

            public static AddressType fromCode(int code) {
                // An out-of-range code becomes NOT_SET rather than throwing.
                return code >= 0 && code < values().length ? values()[code] : NOT_SET;
            }
        }

        /**
         * One end of a journey: the text shown, an alternative form sent to the planner (such as
         * "lat,lng" or a stop id) and its kind.
         */
        public static class JourneyAddress {
            public String address = "";
            public String altAddress = null;
            public AddressType type = AddressType.NOT_SET;

            public JourneyAddress() {
            }

            public JourneyAddress(String address, String altAddress, AddressType type) {
                this.address = address;
                this.altAddress = altAddress;
                this.type = type;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof JourneyAddress))
                    return false;
                JourneyAddress other = (JourneyAddress) o;
                // The same text with a different altAddress or type counts as a different address.
                // hashCode uses the same three fields.
                return Objects.equals(address, other.address) && Objects.equals(altAddress, other.altAddress) && type == other.type;
            }

            @Override
            public int hashCode() {
                return Objects.hash(address, altAddress, type);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes from, then to, each as address, altAddress and type code. The Parcel
            // constructor reads them back in this exact order.
            for (JourneyAddress a : new JourneyAddress[]{from, to}) {
                dest.writeString(a.address);
                dest.writeString(a.altAddress);
                dest.writeInt(a.type.getCode());
            }
            dest.writeLong(date.getTime());
            dest.writeInt(timeType);
            dest.writeBundle(options);
        }

        protected JourneyPlannerInput(Parcel in) {
            // Arguments are evaluated left to right, so the first readString is address and the
            // second is altAddress.
            from = new JourneyAddress(in.readString(), in.readString(), AddressType.fromCode(in.readInt()));
            to = new JourneyAddress(in.readString(), in.readString(), AddressType.fromCode(in.readInt()));
            date = new Date(in.readLong());
            timeType = in.readInt();
            // The class loader lets Parcelables stored in the options Bundle be rebuilt.
            options = in.readBundle(getClass().getClassLoader());
        }

        public static final Creator<JourneyPlannerInput> CREATOR = new Creator<JourneyPlannerInput>() {
            @Override
            public JourneyPlannerInput createFromParcel(Parcel source) {
                return new JourneyPlannerInput(source);
            }

            @Override
            public JourneyPlannerInput[] newArray(int size) {
                return new JourneyPlannerInput[size];
            }
        };
    }
}
