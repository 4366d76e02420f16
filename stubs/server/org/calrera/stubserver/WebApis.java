/*
 * Stand-in for three remote web services: Twitter's application-only token and user timeline
 * endpoints (for the TfL alert accounts), Mapbox geocoding (mapbox.places) and Google place
 * autocomplete and details (used by the Places SDK stand-in). Answers come from the data set's
 * tweets, places and stations.
 */
package org.calrera.stubserver;

import org.calrera.stubserver.StubServer.Reply;
import org.calrera.stubserver.StubServer.Request;
import org.calrera.stubserver.TransitData.Place;
import org.calrera.stubserver.TransitData.Station;
import org.calrera.stubserver.TransitData.Tweet;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.calrera.stubserver.StubServer.list;
import static org.calrera.stubserver.StubServer.obj;

final class WebApis {

    private static final DateTimeFormatter TWITTER_TIME = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    private static final Pattern LINK = Pattern.compile("https?://\\S+");
    private static final long TWITTER_EPOCH = 1288834974657L;

    /** A searchable point: a place or a station. */
    private static final class Poi {
        String id, name, address;
        double lat, lon;
        int number;
    }

    private final List<Poi> pois = new ArrayList<>();
    private final Map<String, String> tokensByKey = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final TransitData data;

    WebApis(TransitData data) {
        this.data = data;
        for (Place p : data.places)
            pois.add(poi(p.id, p.name, p.address, p.lat, p.lon, pois.size() + 1));
        for (Station s : data.stations)
            pois.add(poi(s.naptan, s.name, "London", s.lat, s.lon, 1000 + s.code));
    }

    private static Poi poi(String id, String name, String address, double lat, double lon, int number) {
        Poi p = new Poi();
        p.id = id;
        p.name = name;
        p.address = address;
        p.lat = lat;
        p.lon = lon;
        p.number = number;
        return p;
    }

    // ---- Twitter: POST oauth2/token, GET 1.1/statuses/user_timeline.json ----

    Reply token(Request r) {
        if (r.path.size() != 2 || !r.path.get(1).equals("token"))
            return null;
        String auth = r.headers.getFirst("Authorization");
        String key = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                key = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Any Basic value that decodes to text with a colon not at either end is accepted. This
        // stub never checks the key and secret themselves, unlike Twitter, which rejects consumer
        // credentials it does not know.
        boolean credentials = key != null && key.indexOf(':') > 0 && key.indexOf(':') < key.length() - 1;
        if (!r.method.equals("POST") || !credentials || !"client_credentials".equals(Request.form(r.body).get("grant_type")))
            return twitterError(401, 99, "Unable to verify your credentials");
        String token = tokensByKey.computeIfAbsent(key, k -> {
            byte[] b = new byte[30];
            random.nextBytes(b);
            return "AAAAAAAAAAAAAAAAAAAAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        });
        tokens.add(token);
        return Reply.json(obj("token_type", "bearer", "access_token", token));
    }

    Reply timeline(Request r) {
        if (!r.is("GET", 3) || !r.path.get(1).equals("statuses") || !r.path.get(2).equals("user_timeline.json"))
            return null;
        String auth = r.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim()))
            return twitterError(401, 89, "Invalid or expired token.");
        String name = r.q("screen_name");
        if (name == null)
            throw new IllegalArgumentException("screen_name is required");
        String account = null;
        for (String a : data.tweets.keySet())
            if (a.equalsIgnoreCase(name))
                account = a;
        if (account == null)
            return twitterError(404, 34, "Sorry, that page does not exist.");
        int count = r.q("count") == null ? 20 : (int) Math.max(1, Math.min(200, r.number("count")));
        List<Tweet> sorted = new ArrayList<>(data.tweets.get(account));
        sorted.sort((a, b) -> Integer.compare(a.minutesAgo, b.minutesAgo));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Tweet t : sorted.subList(0, Math.min(count, sorted.size()))) {
            ZonedDateTime created = r.now.withZoneSameInstant(ZoneOffset.UTC).minusMinutes(t.minutesAgo).withNano(0);
            long id = ((created.toInstant().toEpochMilli() - TWITTER_EPOCH) << 22) + Math.abs(account.hashCode() % 4096);
            List<Map<String, Object>> urls = new ArrayList<>();
            for (Matcher m = LINK.matcher(t.text); m.find(); )
                urls.add(obj("url", m.group(), "expanded_url", m.group(), "display_url", m.group().replaceFirst("https?://", ""),
                        "indices", Arrays.asList(m.start(), m.end())));
            out.add(obj("created_at", created.format(TWITTER_TIME), "id", id, "id_str", Long.toString(id), "text", t.text,
                    "truncated", false, "entities", obj("urls", urls),
                    "user", obj("id_str", Integer.toString(Math.abs(account.hashCode())), "name", account, "screen_name", account)));
        }
        return Reply.json(out);
    }

    private static Reply twitterError(int status, int code, String message) {
        return Reply.json(status, obj("errors", list(obj("code", code, "message", message))));
    }

    // ---- Mapbox: geocoding/v5/{mode}/{query}.json ----

    Reply geocode(Request r) {
        if (!r.is("GET", 4) || !r.path.get(1).equals("v5") || !r.path.get(3).endsWith(".json"))
            return null;
        if (!r.path.get(2).startsWith("mapbox.places"))
            return Reply.json(404, obj("message", "Not Found"));
        // Any non-empty access token is accepted here, unlike Mapbox, which rejects tokens it did
        // not issue.
        if (r.q("access_token") == null || r.q("access_token").isEmpty())
            return Reply.json(401, obj("message", "Not Authorized - No Token"));
        String query = r.path.get(3).substring(0, r.path.get(3).length() - 5);
        int limit = r.q("limit") == null ? 5 : (int) Math.max(1, Math.min(10, r.number("limit")));
        double[] box = r.q("bbox") == null ? null : numbers(r.q("bbox"), ",", 4);
        String country = r.q("country");
        List<Map<String, Object>> features = new ArrayList<>();
        if (country == null || Arrays.asList(country.toLowerCase(Locale.UK).split(",")).contains("gb"))
            for (Poi p : matches(query, box == null ? null : new double[]{box[1], box[0], box[3], box[2]}, limit)) {
                List<Double> centre = Arrays.asList(p.lon, p.lat);
                // Relevance is fixed at 1 for every feature in this stub, whereas Mapbox scores
                // each result between 0 and 1.
                features.add(obj("id", "poi." + p.number, "type", "Feature", "place_type", list("poi"), "relevance", 1,
                        "properties", obj("address", p.address), "text", p.name, "place_name", p.name + ", " + p.address,
                        "center", centre, "geometry", obj("type", "Point", "coordinates", centre)));
            }
        return Reply.json(obj("type", "FeatureCollection", "query", Arrays.asList(query.toLowerCase(Locale.UK).split("\\s+")),
                "features", features, "attribution", "Local stand-in data for Mapbox geocoding"));
    }

    // ---- Google places: maps/api/place/autocomplete/json, maps/api/place/details/json ----

    Reply places(Request r) {
        // No API key is read in this stub, while Google answers requests that lack a valid key
        // with status REQUEST_DENIED.
        if (!r.is("GET", 5) || !r.path.get(1).equals("api") || !r.path.get(2).equals("place") || !r.path.get(4).equals("json"))
            return null;
        if (r.path.get(3).equals("autocomplete")) {
            String input = r.q("input");
            // A missing input gets HTTP 400 here, while Google's Places web service reports
            // INVALID_REQUEST in the body of a 200 reply. The details branch below does the same
            // for a missing place_id.
            if (input == null || input.trim().isEmpty())
                return Reply.json(400, obj("status", "INVALID_REQUEST", "predictions", new ArrayList<>()));
            String restriction = r.q("locationrestriction");
            double[] box = null;
            if (restriction != null) {
                // Only rectangle restrictions are understood by this stub, while Google also
                // accepts a circle given as radius and centre.
                if (!restriction.startsWith("rectangle:"))
                    throw new IllegalArgumentException("locationrestriction must be rectangle:swlat,swlng|nelat,nelng");
                box = numbers(restriction.substring(10).replace('|', ','), ",", 4);
            }
            String components = r.q("components");
            List<Map<String, Object>> predictions = new ArrayList<>();
            // Google also takes "uk", ISO 3166's exceptionally reserved code for the United Kingdom.
            if (components == null || components.toLowerCase(Locale.UK).matches(".*country:(gb|uk)\\b.*"))
                for (Poi p : matches(input.trim(), box, 5))
                    predictions.add(obj("place_id", p.id, "description", p.name + ", " + p.address,
                            "structured_formatting", obj("main_text", p.name, "secondary_text", p.address),
                            "types", Arrays.asList("point_of_interest", "establishment")));
            return Reply.json(obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions));
        }
        if (r.path.get(3).equals("details")) {
            String id = r.q("place_id");
            if (id == null || id.isEmpty())
                return Reply.json(400, obj("status", "INVALID_REQUEST"));
            for (Poi p : pois)
                if (p.id.equals(id))
                    return Reply.json(obj("status", "OK", "result", obj("place_id", p.id, "name", p.name,
                            "formatted_address", p.address, "geometry", obj("location", obj("lat", p.lat, "lng", p.lon)))));
            return Reply.json(obj("status", "NOT_FOUND"));
        }
        return null;
    }

    /** Places and stations whose name contains the text, name prefixes first, inside the box (s, w, n, e). */
    private List<Poi> matches(String text, double[] box, int limit) {
        String t = text.toLowerCase(Locale.UK);
        List<Poi> out = new ArrayList<>();
        for (Poi p : pois)
            if (p.name.toLowerCase(Locale.UK).contains(t)
                    && (box == null || p.lat >= box[0] && p.lon >= box[1] && p.lat <= box[2] && p.lon <= box[3]))
                out.add(p);
        out.sort((a, b) -> Boolean.compare(!a.name.toLowerCase(Locale.UK).startsWith(t), !b.name.toLowerCase(Locale.UK).startsWith(t)));
        return out.subList(0, Math.min(limit, out.size()));
    }

    private static double[] numbers(String s, String separator, int count) {
        String[] parts = s.split(separator);
        if (parts.length != count)
            throw new IllegalArgumentException("Expected " + count + " numbers in " + s);
        double[] out = new double[count];
        for (int i = 0; i < count; i++)
            out[i] = Double.parseDouble(parts[i].trim());
        return out;
    }
}
