/*
 * Stand-in for the remote services the app talks to, which cannot be reached here: the TfL
 * unified API (api.tfl.gov.uk), the TfL countdown instant_V1 service, the service alerts feed,
 * the Twitter token and user timeline endpoints, Mapbox geocoding and the Google place search used
 * by the Places stand-in. One local HTTP server (JDK com.sun.net.httpserver + Gson) answers on the
 * same paths and queries, computing every answer from a small data set and the request; the app
 * is pointed at it with the system property org.calrera.server.
 *
 * Data: the app's src/main/res/raw/bus_stop, bus_routes and stations (stops, routes, stations),
 * and, in stubs/server/data/ (all relative to the working directory, the project root):
 *   services.json  per route: first and last departure (HH:mm), headwayMinutes, speedKmh, fleet
 *                  (registration prefix); the running time between stops follows from distance
 *   lines.json     tube/rail lines {id, name, mode, statuses[{severity, description, category,
 *                  reason, additionalInfo?, fromMinutes/toMinutes relative to now, or days:
 *                  ["SATURDAY",..] for those service days, 04:30 to 04:30}]}; none active = good service
 *   shops.json     ticket shops {name, address, postcode, lat, lon}
 *   places.json    places for search and journey planning {id, name, address, lat, lon}
 *   alerts.json    service alerts {routes, stops (stop codes), diversion, fromMinutes, toMinutes
 *                  relative to now, header, description (HTML)}
 *   tweets.json    {"TfLTravelAlerts": [{minutesAgo, text}], "TfLBusAlerts": [..]}
 *
 * Run: main(port) (default 8123, 0 = any free port); tests use start(port), getBaseUrl(), stop().
 */
package org.calrera.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final TransitData data;
    private final TflApi tfl;
    private final JourneyPlanner planner;
    private final WebApis web;
    private volatile Clock clock = Clock.systemDefaultZone();
    private HttpServer server;
    private ExecutorService executor;

    /** Reads the data relative to the working directory, which must be the project root. */
    public StubServer() throws IOException {
        this(Paths.get("").toAbsolutePath());
    }

    public StubServer(Path projectRoot) throws IOException {
        data = TransitData.load(projectRoot);
        tfl = new TflApi(data);
        planner = new JourneyPlanner(data);
        web = new WebApis(data);
    }

    /** The clock all answers are computed from (its zone is the local time of the data). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Starts listening on 127.0.0.1 at port (0 = a free port) and returns the base URL. */
    public synchronized String start(int port) throws IOException {
        // Listens on the loopback address over plain HTTP, while the real TfL, Twitter, Mapbox and
        // Google endpoints are reached only over HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        return getBaseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Local server on " + s.getBaseUrl() + " (run the app with -Dorg.calrera.server=" + s.getBaseUrl() + ")");
        Thread.currentThread().join();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex, ZonedDateTime.now(clock));
            reply = route(r);
            if (reply == null)
                reply = Reply.error(404, "No resource at " + ex.getRequestURI().getRawPath());
        } catch (IllegalArgumentException e) {
            reply = Reply.error(400, e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(Request r) {
        String first = r.path.isEmpty() ? "" : r.path.get(0);
        switch (first) {
            case "StopPoint":
                return tfl.stopPoint(r);
            case "Line":
                return tfl.line(r);
            case "Place":
                return tfl.shops(r);
            case "interfaces":
                return tfl.countdown(r);
            case "london-1":
                return tfl.alerts(r);
            case "Journey":
                return planner.plan(r);
            case "oauth2":
                return web.token(r);
            case "1.1":
                return web.timeline(r);
            case "geocoding":
                return web.geocode(r);
            case "maps":
                return web.places(r);
            default:
                return null;
        }
    }

    /** A parsed request: decoded path segments, query parameters (names in any case), now. */
    static final class Request {
        final String method, body;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Headers headers;
        final ZonedDateTime now;

        Request(HttpExchange ex, ZonedDateTime now) throws IOException {
            this.method = ex.getRequestMethod();
            this.headers = ex.getRequestHeaders();
            this.now = now;
            for (String seg : ex.getRequestURI().getRawPath().split("/"))
                if (!seg.isEmpty())
                    path.add(decode(seg.replace("+", "%2B")));
            query.putAll(form(ex.getRequestURI().getRawQuery()));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; )
                    buf.write(b, 0, n);
            }
            body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }

        String q(String name) {
            return query.get(name);
        }

        boolean is(String method, int segments) {
            return this.method.equalsIgnoreCase(method) && path.size() == segments;
        }

        double number(String name) {
            String v = q(name);
            try {
                return Double.parseDouble(v);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Parameter " + name + " must be a number, was " + v);
            }
        }

        static Map<String, String> form(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty())
                        out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            return out;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new IllegalArgumentException("Bad escape in " + s);
            }
        }
    }

    /** Status, content type and body of an answer. */
    static final class Reply {
        final int status;
        final String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value));
        }

        static Reply json(Object value) {
            return json(200, value);
        }

        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }

        /** The unified API's error object, which the app recognises by httpStatusCode. */
        static Reply error(int status, String message) {
            return json(status, obj("httpStatusCode", status, "httpStatus", status == 404 ? "NotFound" : "BadRequest",
                    "message", message));
        }
    }

    /** An ordered JSON object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static <T> List<T> list(T one) {
        return Collections.singletonList(one);
    }
}
