// Stand-in for the Places SDK entry point, whose client asks Google's Places servers through the
// Play services app. This client asks the Places web service paths over HTTP instead, at the base
// URL in the system property org.calrera.server (the project's local server), or
// https://maps.googleapis.com when it is unset:
//   GET /maps/api/place/autocomplete/json?input=&components=country:&locationrestriction=
//       rectangle:swlat,swlng|nelat,nelng&sessiontoken=&key=
//   GET /maps/api/place/details/json?place_id=&fields=&sessiontoken=&key=
// Each call runs on a background thread and completes its Task from there. A status other than
// OK (or ZERO_RESULTS for autocomplete) fails the task with an ApiException carrying the status.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Places {

    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;
    private static volatile String apiKey;

    private Places() {
    }

    /**
     * The context is ignored and the key is only stored, unchecked; the real SDK uses the context
     * to set itself up.
     */
    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new HttpPlacesClient(apiKey);
    }

    private interface Reader<T> {
        T read(JSONObject json) throws JSONException, ApiException;
    }

    private static final class HttpPlacesClient implements PlacesClient {

        private final String key;

        HttpPlacesClient(String key) {
            this.key = key;
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                FindAutocompletePredictionsRequest request) {
            StringBuilder path = new StringBuilder("/maps/api/place/autocomplete/json?input=")
                    .append(enc(request.getQuery() != null ? request.getQuery() : ""));
            if (request.getCountry() != null) {
                path.append("&components=").append(enc("country:" + request.getCountry()));
            }
            if (request.getLocationRestriction() instanceof RectangularBounds) {
                RectangularBounds b = (RectangularBounds) request.getLocationRestriction();
                path.append("&locationrestriction=").append(enc("rectangle:"
                        + point(b.getSouthwest()) + "|" + point(b.getNortheast())));
            }
            appendSession(path, request.getSessionToken());
            return get(path, json -> {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                if (!"ZERO_RESULTS".equals(checkStatus(json, "ZERO_RESULTS"))) {
                    JSONArray array = json.getJSONArray("predictions");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject p = array.getJSONObject(i);
                        JSONObject format = p.optJSONObject("structured_formatting");
                        // Each prediction keeps only its place id and the two structured texts,
                        // empty when structured_formatting is absent; the real one also carries
                        // place types and distance.
                        predictions.add(AutocompletePrediction.builder(p.getString("place_id"))
                                .setPrimaryText(format != null ? format.optString("main_text") : "")
                                .setSecondaryText(format != null
                                        ? format.optString("secondary_text") : "")
                                .build());
                    }
                }
                return FindAutocompletePredictionsResponse.newInstance(predictions);
            });
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            // Only Place.Field.LAT_LNG maps to a web service field, geometry; without it the
            // fields parameter is sent empty and the Place has no location. The real client fills
            // every field asked for.
            final boolean wantsLocation = request.getPlaceFields().contains(Place.Field.LAT_LNG);
            StringBuilder path = new StringBuilder("/maps/api/place/details/json?place_id=")
                    .append(enc(request.getPlaceId()))
                    .append("&fields=").append(wantsLocation ? "geometry" : "");
            appendSession(path, request.getSessionToken());
            return get(path, json -> {
                checkStatus(json, null);
                JSONObject r = json.getJSONObject("result");
                Place.Builder place = Place.builder();
                JSONObject geometry = r.optJSONObject("geometry");
                if (wantsLocation && geometry != null) {
                    JSONObject l = geometry.getJSONObject("location");
                    place.setLatLng(new LatLng(l.getDouble("lat"), l.getDouble("lng")));
                }
                return FetchPlaceResponse.newInstance(place.build());
            });
        }

        private void appendSession(StringBuilder path, Object token) {
            if (token != null) {
                path.append("&sessiontoken=").append(enc(token.toString()));
            }
            path.append("&key=").append(enc(key));
        }

        private static <T> Task<T> get(final CharSequence path, final Reader<T> reader) {
            final TaskCompletionSource<T> source = new TaskCompletionSource<>();
            new Thread(() -> {
                try {
                    source.setResult(reader.read(new JSONObject(fetch(path.toString()))));
                } catch (ApiException e) {
                    source.setException(e);
                } catch (IOException | JSONException e) {
                    source.setException(new ApiException(new Status(NETWORK_ERROR, e.toString())));
                }
            }, "places-stand-in").start();
            return source.getTask();
        }

        private static String fetch(String path) throws IOException {
            String base = System.getProperty("org.calrera.server", "https://maps.googleapis.com");
            HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path)
                    .openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + path);
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                c.disconnect();
            }
        }

        /** Returns the status, or throws unless it is OK or the other status allowed. */
        private static String checkStatus(JSONObject json, String alsoAllowed) throws ApiException {
            String status = json.optString("status");
            // Every non-OK status, including a body with no status at all, becomes the generic
            // code 13 with the status in the message. Transport and parse failures become 7. The
            // real client reports Places status codes instead.
            if (!"OK".equals(status) && !status.equals(alsoAllowed)) {
                String message = json.optString("error_message");
                throw new ApiException(new Status(ERROR,
                        message.isEmpty() ? status : status + ": " + message));
            }
            return status;
        }

        private static String point(LatLng p) {
            return BigDecimal.valueOf(p.latitude).toPlainString() + ","
                    + BigDecimal.valueOf(p.longitude).toPlainString();
        }

        private static String enc(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
