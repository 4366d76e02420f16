/*
 * Data of the local stand-in server for the remote transport services (see StubServer): the
 * app's own res/raw bus_stop, bus_routes and stations files, which give stop codes, NaPTAN ids,
 * routes and coordinates, plus the server's data/*.json files, and the timetable and distance
 * arithmetic the answers are computed from.
 */
package org.calrera.stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TransitData {

    /** One row of res/raw/bus_stop. */
    static final class Stop {
        int code;
        String naptan, name, indicator, towards, heading;
        double lat, lon;
        List<String> routes;
    }

    /** One row of res/raw/stations; type 0 bus, 1 tube, 2 rail, 3 overground, 4 dlr. */
    static final class Station {
        int code, type;
        String naptan, name;
        double lat, lon;
    }

    /** data/services.json: when and how often a route runs, and how fast. */
    static final class Service {
        String route, first, last, fleet;
        int headwayMinutes;
        double speedKmh;
    }

    /** One direction of a route (a row of res/raw/bus_routes) with its running times. */
    static final class RouteDir {
        String route;
        int dir;
        List<Stop> stops = new ArrayList<>();
        int[] offsets;
        Service service;
        LocalTime first;
        int trips;

        Stop origin() {
            return stops.get(0);
        }

        Stop destination() {
            return stops.get(stops.size() - 1);
        }

        String directionName() {
            return dir == 2 ? "inbound" : "outbound";
        }

        String vehicle(int trip) {
            return service.fleet + (100 * dir + trip % 60);
        }
    }

    /** A bus of a route direction at one stop of it. */
    static final class Visit {
        final RouteDir route;
        final int index, trip;
        final LocalDateTime time;

        Visit(RouteDir route, int index, int trip, LocalDateTime time) {
            this.route = route;
            this.index = index;
            this.trip = trip;
            this.time = time;
        }
    }

    static final class LineInfo {
        String id, name, mode;
        List<LineStatus> statuses = Collections.emptyList();
    }

    /** A status valid either from/to minutes relative to now, or all day on the given days. */
    static final class LineStatus {
        int severity;
        String description, category, reason, additionalInfo;
        int fromMinutes, toMinutes;
        List<String> days;
    }

    static final class Shop {
        String name, address, postcode;
        double lat, lon;
    }

    static final class Place {
        String id, name, address;
        double lat, lon;
    }

    static final class Alert {
        List<String> routes = Collections.emptyList(), stops = Collections.emptyList();
        boolean diversion;
        int fromMinutes, toMinutes;
        String header, description;
    }

    static final class Tweet {
        int minutesAgo;
        String text;
    }

    final Map<Integer, Stop> stopsByCode = new LinkedHashMap<>();
    final Map<String, Stop> stopsByNaptan = new LinkedHashMap<>();
    final List<Station> stations = new ArrayList<>();
    final List<RouteDir> routes = new ArrayList<>();
    List<LineInfo> lines;
    List<Shop> shops;
    List<Place> places;
    List<Alert> alerts;
    Map<String, List<Tweet>> tweets;

    /** Reads src/main/res/raw and stubs/server/data under the project root. */
    static TransitData load(Path root) throws IOException {
        TransitData d = new TransitData();
        Path raw = root.resolve("src/main/res/raw");
        Path data = root.resolve("stubs/server/data");
        for (String line : Files.readAllLines(raw.resolve("bus_stop"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f.length != 8)
                throw new IOException("bus_stop: expected 8 fields in " + line);
            Stop s = new Stop();
            s.code = Integer.parseInt(f[0]);
            s.naptan = f[1];
            s.name = f[2];
            s.indicator = f[3];
            String[] ll = f[4].split(",");
            s.lat = Double.parseDouble(ll[0]);
            s.lon = Double.parseDouble(ll[1]);
            s.towards = f[5];
            s.routes = Arrays.asList(f[6].split(","));
            s.heading = f[7];
            d.stopsByCode.put(s.code, s);
            d.stopsByNaptan.put(s.naptan, s);
        }
        for (String line : Files.readAllLines(raw.resolve("stations"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            Station s = new Station();
            s.code = Integer.parseInt(f[0]);
            s.naptan = f[1];
            s.name = f[2];
            String[] ll = f[3].split(",");
            s.lat = Double.parseDouble(ll[0]);
            s.lon = Double.parseDouble(ll[1]);
            s.type = Integer.parseInt(f[4]);
            d.stations.add(s);
        }
        Gson gson = new Gson();
        Map<String, Service> services = new LinkedHashMap<>();
        for (Service s : d.<List<Service>>json(gson, data, "services.json", new TypeToken<List<Service>>() { }.getType()))
            services.put(s.route, s);
        for (String line : Files.readAllLines(raw.resolve("bus_routes"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            RouteDir r = new RouteDir();
            r.route = f[0];
            r.dir = Integer.parseInt(f[1]);
            for (String naptan : f[2].split(",")) {
                Stop s = d.stopsByNaptan.get(naptan);
                if (s == null)
                    throw new IOException("bus_routes: unknown stop " + naptan);
                r.stops.add(s);
            }
            r.service = services.get(r.route);
            if (r.service == null)
                throw new IOException("services.json: no service for route " + r.route);
            r.first = LocalTime.parse(r.service.first);
            int span = (int) java.time.Duration.between(r.first, LocalTime.parse(r.service.last)).toMinutes();
            r.trips = (span < 0 ? span + 1440 : span) / r.service.headwayMinutes + 1;
            // running time between stops: the straight distance plus a third for turns and dwell
            double metresPerMinute = r.service.speedKmh * 1000 / 60;
            r.offsets = new int[r.stops.size()];
            for (int i = 1; i < r.stops.size(); i++) {
                double m = metres(r.stops.get(i - 1).lat, r.stops.get(i - 1).lon, r.stops.get(i).lat, r.stops.get(i).lon);
                r.offsets[i] = r.offsets[i - 1] + Math.max(1, (int) Math.round(m * 1.3 / metresPerMinute));
            }
            d.routes.add(r);
        }
        d.lines = d.json(gson, data, "lines.json", new TypeToken<List<LineInfo>>() { }.getType());
        d.shops = d.json(gson, data, "shops.json", new TypeToken<List<Shop>>() { }.getType());
        d.places = d.json(gson, data, "places.json", new TypeToken<List<Place>>() { }.getType());
        d.alerts = d.json(gson, data, "alerts.json", new TypeToken<List<Alert>>() { }.getType());
        d.tweets = d.json(gson, data, "tweets.json", new TypeToken<Map<String, List<Tweet>>>() { }.getType());
        return d;
    }

    private <T> T json(Gson gson, Path dir, String name, Type type) throws IOException {
        return gson.fromJson(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8), type);
    }

    Stop stopByCode(String code) {
        try {
            return stopsByCode.get(Integer.parseInt(code.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    List<RouteDir> routeDirs(String route) {
        List<RouteDir> out = new ArrayList<>();
        for (RouteDir r : routes)
            if (r.route.equalsIgnoreCase(route))
                out.add(r);
        return out;
    }

    /** Buses of route direction r at its stop index i between from and to, inclusive, in order. */
    List<Visit> visits(RouteDir r, int i, LocalDateTime from, LocalDateTime to) {
        List<Visit> out = new ArrayList<>();
        for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            LocalDateTime base = day.atTime(r.first).plusMinutes(r.offsets[i]);
            for (int k = 0; k < r.trips; k++) {
                LocalDateTime t = base.plusMinutes((long) k * r.service.headwayMinutes);
                if (t.isAfter(to))
                    break;
                if (!t.isBefore(from))
                    out.add(new Visit(r, i, k, t));
            }
        }
        return out;
    }

    Visit next(RouteDir r, int i, LocalDateTime t) {
        List<Visit> v = visits(r, i, t, t.plusHours(30));
        return v.isEmpty() ? null : v.get(0);
    }

    Visit previous(RouteDir r, int i, LocalDateTime t) {
        List<Visit> v = visits(r, i, t.minusHours(30), t);
        return v.isEmpty() ? null : v.get(v.size() - 1);
    }

    /** Buses calling at a stop between from and to, soonest first; a terminus has no calls. */
    List<Visit> callsAt(Stop s, LocalDateTime from, LocalDateTime to) {
        List<Visit> out = new ArrayList<>();
        for (RouteDir r : routes)
            for (int i = 0; i < r.stops.size() - 1; i++)
                if (r.stops.get(i) == s && !diverted(s, r.route))
                    out.addAll(visits(r, i, from, to));
        out.sort((a, b) -> a.time.compareTo(b.time));
        return out;
    }

    /** Whether a diversion alert valid now takes the route away from the stop. */
    boolean diverted(Stop s, String route) {
        for (Alert a : alerts)
            if (a.diversion && a.fromMinutes <= 0 && a.toMinutes > 0 && a.routes.contains(route)
                    && a.stops.contains(String.valueOf(s.code)))
                return true;
        return false;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** ICS code (journey planner location code) of a station: its code in the stations file,
     * which the app sends as the station's id. */
    static String icsCode(Station s) {
        return Integer.toString(s.code);
    }

    /** ICS code of the stop area a bus stop belongs to: its NaPTAN id without prefix and side. */
    static String icsCode(Stop s) {
        return "10" + s.naptan.substring(5, 10);
    }
}
