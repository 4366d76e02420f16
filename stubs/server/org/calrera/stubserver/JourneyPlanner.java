/*
 * Stand-in for the TfL unified API journey planner (Journey/JourneyResults), a remote service.
 * It resolves both ends (coordinates, stop or station ids, place ids, or names, which may need
 * disambiguation) and plans over the data set's bus routes and walking: walk to a stop of a route
 * passing near both ends, ride, walk on; or walk all the way when that is as quick or bus is not
 * an allowed mode. Times follow the routes' service patterns from the requested time.
 */
package org.calrera.stubserver;

import org.calrera.stubserver.StubServer.Reply;
import org.calrera.stubserver.StubServer.Request;
import org.calrera.stubserver.TransitData.Alert;
import org.calrera.stubserver.TransitData.Place;
import org.calrera.stubserver.TransitData.RouteDir;
import org.calrera.stubserver.TransitData.Station;
import org.calrera.stubserver.TransitData.Stop;
import org.calrera.stubserver.TransitData.Visit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.calrera.stubserver.StubServer.list;
import static org.calrera.stubserver.StubServer.obj;

/**
 * Answers journey planner requests from a small data set: each end is resolved to coordinates, a
 * stop, a stop area, a station or a place, and a name matching several gives a 300 reply with
 * disambiguation lists. Each journey is either a walk or a single bus ride with walks to and from
 * it, timed from the routes' service patterns. This is unlike the TfL planner, which also plans
 * tube and rail trips and changes between lines. For each route direction, the quickest ride whose
 * walks are within 15 minutes is kept if it beats walking. Up to three departures per kept route
 * are tried, and the best three are returned. A walk is added when bus is not allowed, no ride
 * qualifies or walking takes at most 30 minutes.
 */
final class JourneyPlanner {

    private static final Pattern COORDS = Pattern.compile("\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Walking pace in metres per minute along streets about a fifth longer than the straight line. */
    private static final double WALK_PACE = 75, DETOUR = 1.2;
    private static final int MAX_WALK_TO_STOP = 15, MAX_ALL_WALK = 30, FARE_PER_BUS = 175;

    /** A resolved journey end. */
    static final class Loc {
        String name, placeType = "StopPoint", icsCode, naptan, stopLetter, stopType;
        double lat, lon;
    }

    /** The best boarding and alighting stops of one route direction for the two ends. */
    private static final class Ride {
        RouteDir route;
        int board, alight, walkTo, walkFrom;

        int minutes() {
            return walkTo + route.offsets[alight] - route.offsets[board] + walkFrom;
        }
    }

    private static final class Option {
        LocalDateTime start, end;
        List<Map<String, Object>> legs = new ArrayList<>();
        int buses;
    }

    private final TransitData data;

    JourneyPlanner(TransitData data) {
        this.data = data;
    }

    Reply plan(Request r) {
        if (!r.is("GET", 5) || !r.path.get(1).equals("JourneyResults") || !r.path.get(3).equals("to"))
            return null;
        LocalDateTime when;
        try {
            LocalDate date = r.q("date") == null ? r.now.toLocalDate() : LocalDate.parse(r.q("date"), DateTimeFormatter.BASIC_ISO_DATE);
            LocalTime time = r.q("time") == null ? r.now.toLocalTime() : LocalTime.parse(r.q("time"), DateTimeFormatter.ofPattern("HHmm"));
            when = date.atTime(time).truncatedTo(ChronoUnit.MINUTES);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("date must be yyyyMMdd and time HHmm");
        }
        boolean arriving = "Arriving".equalsIgnoreCase(r.q("timeIs"));
        String modes = r.q("mode");
        // Only "bus" in the mode list is acted on: a request naming just tube, rail or other modes
        // gets only the walk here, where the TfL planner would route by those modes.
        boolean bus = modes == null || Arrays.asList(modes.toLowerCase(Locale.UK).split(",")).contains("bus");
        List<Loc> from = resolve(r.path.get(2), r.q("fromName")), to = resolve(r.path.get(4), r.q("toName"));
        if (from.isEmpty() || to.isEmpty())
            return Reply.error(404, "No location matches " + (from.isEmpty() ? r.path.get(2) : r.path.get(4)));
        if (from.size() > 1 || to.size() > 1)
            return Reply.json(300, obj("toLocationDisambiguation", disambiguation(to),
                    "fromLocationDisambiguation", disambiguation(from),
                    "viaLocationDisambiguation", obj("matchStatus", "empty"), "recommendedMaxAgeMinutes", 1));

        List<Option> options = options(from.get(0), to.get(0), when, arriving, bus, r.now.toLocalDateTime());
        List<Map<String, Object>> journeys = new ArrayList<>();
        for (Option o : options)
            journeys.add(obj("startDateTime", o.start.format(TIME), "duration", minutes(o.start, o.end),
                    "arrivalDateTime", o.end.format(TIME), "legs", o.legs,
                    "fare", o.buses > 0 ? obj("totalCost", o.buses * FARE_PER_BUS) : null));
        return Reply.json(obj("journeys", journeys, "lines", new ArrayList<>(), "stopMessages", new ArrayList<>(),
                "recommendedMaxAgeMinutes", 1,
                "searchCriteria", obj("dateTime", when.format(TIME), "dateTimeType", arriving ? "Arriving" : "Departing")));
    }

    private List<Option> options(Loc from, Loc to, LocalDateTime when, boolean arriving, boolean bus, LocalDateTime now) {
        List<Ride> rides = new ArrayList<>();
        int allWalk = walkMinutes(from.lat, from.lon, to.lat, to.lon);
        if (bus)
            for (RouteDir rd : data.routes) {
                Ride best = null;
                for (int i = 0; i < rd.stops.size(); i++)
                    for (int j = i + 1; j < rd.stops.size(); j++) {
                        Ride ride = new Ride();
                        ride.route = rd;
                        ride.board = i;
                        ride.alight = j;
                        ride.walkTo = walkMinutes(from.lat, from.lon, rd.stops.get(i).lat, rd.stops.get(i).lon);
                        ride.walkFrom = walkMinutes(rd.stops.get(j).lat, rd.stops.get(j).lon, to.lat, to.lon);
                        if (ride.walkTo <= MAX_WALK_TO_STOP && ride.walkFrom <= MAX_WALK_TO_STOP
                                && !data.diverted(rd.stops.get(i), rd.route) && !data.diverted(rd.stops.get(j), rd.route)
                                && (best == null || ride.minutes() < best.minutes()))
                            best = ride;
                    }
                if (best != null && best.minutes() < allWalk)
                    rides.add(best);
            }
        // the next three buses (or, when arriving, the last three) of each route, best three kept
        List<Option> out = new ArrayList<>();
        for (Ride ride : rides) {
            Option o = busOption(from, to, ride, when, arriving, now);
            for (int k = 0; o != null && k < 3; k++) {
                out.add(o);
                o = busOption(from, to, ride, arriving ? o.end.minusMinutes(1) : o.start.plusMinutes(1), arriving, now);
            }
        }
        sort(out, arriving);
        out = new ArrayList<>(out.subList(0, Math.min(3, out.size())));
        if (!bus || rides.isEmpty() || allWalk <= MAX_ALL_WALK) {
            Option walk = new Option();
            walk.start = arriving ? when.minusMinutes(allWalk) : when;
            walk.end = walk.start.plusMinutes(allWalk);
            walk.legs.add(walkLeg(from, to, walk.start, walk.end));
            out.add(walk);
        }
        sort(out, arriving);
        return out;
    }

    /** Soonest arrival first; when arriving by a time, latest departure first. */
    private static void sort(List<Option> options, boolean arriving) {
        if (arriving)
            options.sort((a, b) -> b.start.compareTo(a.start));
        else
            options.sort((a, b) -> a.end.compareTo(b.end));
    }

    private Option busOption(Loc from, Loc to, Ride ride, LocalDateTime when, boolean arriving, LocalDateTime now) {
        int rideMinutes = ride.route.offsets[ride.alight] - ride.route.offsets[ride.board];
        Visit v = arriving ? data.previous(ride.route, ride.alight, when.minusMinutes(ride.walkFrom))
                : data.next(ride.route, ride.board, when.plusMinutes(ride.walkTo));
        if (v == null)
            return null;
        LocalDateTime board = arriving ? v.time.minusMinutes(rideMinutes) : v.time;
        LocalDateTime alight = board.plusMinutes(rideMinutes);
        Stop on = ride.route.stops.get(ride.board), off = ride.route.stops.get(ride.alight);
        Option o = new Option();
        o.start = board.minusMinutes(ride.walkTo);
        o.end = alight.plusMinutes(ride.walkFrom);
        o.buses = 1;
        if (ride.walkTo > 0)
            o.legs.add(walkLeg(from, stopLoc(on), o.start, board));
        List<Map<String, Object>> stops = new ArrayList<>();
        List<double[]> line = new ArrayList<>();
        for (Stop s : ride.route.stops.subList(ride.board, ride.alight + 1)) {
            // stopPoints: the stops after the boarding one, up to and including the alighting one
            if (!line.isEmpty())
                stops.add(obj("id", s.naptan, "name", s.name, "type", "StopPoint"));
            line.add(new double[]{s.lat, s.lon});
        }
        String dest = ride.route.destination().name;
        o.legs.add(leg("bus", board, alight, stopLoc(on), stopLoc(off), ride.route.route + " bus towards " + dest,
                list(obj("name", ride.route.route, "directions", list(dest),
                        "lineIdentifier", obj("id", ride.route.route.toLowerCase(Locale.UK), "name", ride.route.route, "type", "Line"))),
                stops, line, null, disruptions(ride.route.route, board, alight, now)));
        if (ride.walkFrom > 0)
            o.legs.add(walkLeg(stopLoc(off), to, alight, o.end));
        return o;
    }

    private Map<String, Object> walkLeg(Loc a, Loc b, LocalDateTime start, LocalDateTime end) {
        int metres = (int) Math.round(TransitData.metres(a.lat, a.lon, b.lat, b.lon) * DETOUR);
        return leg("walking", start, end, a, b, "Walk to " + b.name, list(obj("name", "", "directions", list(""))),
                new ArrayList<>(), Arrays.asList(new double[]{a.lat, a.lon}, new double[]{b.lat, b.lon}), metres, new ArrayList<>());
    }

    private static Map<String, Object> leg(String mode, LocalDateTime start, LocalDateTime end, Loc a, Loc b, String summary,
                                           List<Map<String, Object>> routeOptions, List<Map<String, Object>> stops,
                                           List<double[]> line, Integer distance, List<Map<String, Object>> disruptions) {
        StringBuilder ls = new StringBuilder("[");
        for (double[] p : line)
            ls.append(ls.length() > 1 ? "," : "").append(String.format(Locale.ROOT, "[%.6f,%.6f]", p[0], p[1]));
        return obj("duration", minutes(start, end), "instruction", obj("summary", summary, "detailed", summary),
                "departureTime", start.format(TIME), "arrivalTime", end.format(TIME),
                "departurePoint", point(a), "arrivalPoint", point(b),
                "path", obj("lineString", ls.append("]").toString(), "stopPoints", stops),
                "routeOptions", routeOptions, "mode", obj("id", mode, "name", mode, "type", "Mode"),
                "disruptions", disruptions, "plannedWorks", new ArrayList<>(), "distance", distance,
                "isDisrupted", !disruptions.isEmpty());
    }

    /** Alerts on the route that overlap the ride, as the planner's leg disruptions. */
    private List<Map<String, Object>> disruptions(String route, LocalDateTime board, LocalDateTime alight, LocalDateTime now) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Alert a : data.alerts) {
            LocalDateTime start = now.plusMinutes(a.fromMinutes), end = now.plusMinutes(a.toMinutes);
            if (a.routes.contains(route) && start.isBefore(alight) && end.isAfter(board))
                out.add(obj("category", "RealTime", "type", "routeInfo", "categoryDescription", "RealTime",
                        "description", a.header + ": " + a.description.replaceAll("<[^>]*>", ""),
                        "created", start.format(TIME), "lastUpdate", start.format(TIME)));
        }
        return out;
    }

    // ---- resolving the ends ----

    private List<Loc> resolve(String text, String displayName) {
        String s = text.trim();
        List<Loc> out = new ArrayList<>();
        Matcher m = COORDS.matcher(s);
        if (m.matches()) {
            Loc l = new Loc();
            l.lat = Double.parseDouble(m.group(1));
            l.lon = Double.parseDouble(m.group(2));
            if (Math.abs(l.lat) > 90 || Math.abs(l.lon) > 180)
                throw new IllegalArgumentException("Coordinates out of range: " + s);
            l.name = displayName == null || displayName.trim().isEmpty() ? s : displayName;
            l.placeType = "Address";
            out.add(l);
            return out;
        }
        Stop stop = data.stopByCode(s);
        for (Stop st : data.stopsByCode.values())
            if (st.naptan.equalsIgnoreCase(s))
                stop = st;
        if (stop != null)
            return list(stopLoc(stop));
        // candidates by name: bus stop areas (stops sharing a name), stations and places
        Map<String, Loc> areas = new LinkedHashMap<>();
        for (Stop st : data.stopsByCode.values())
            areas.computeIfAbsent(st.name, n -> areaLoc(n));
        List<Loc> candidates = new ArrayList<>(areas.values());
        for (Station st : data.stations)
            candidates.add(stationLoc(st));
        for (Place p : data.places) {
            if (p.id.equalsIgnoreCase(s))
                return list(placeLoc(p));
            candidates.add(placeLoc(p));
        }
        for (Loc l : candidates)
            if (s.equalsIgnoreCase(l.icsCode) || s.equalsIgnoreCase(l.naptan) || s.equalsIgnoreCase(l.name))
                return list(l);
        for (Loc l : candidates)
            if (l.name.toLowerCase(Locale.UK).contains(s.toLowerCase(Locale.UK)))
                out.add(l);
        return out;
    }

    private static Map<String, Object> disambiguation(List<Loc> locs) {
        if (locs.size() == 1)
            return obj("matchStatus", "identified");
        List<Map<String, Object>> options = new ArrayList<>();
        for (Loc l : locs)
            options.add(obj("parameterValue", l.icsCode != null ? l.icsCode : l.lat + "," + l.lon,
                    "place", point(l), "matchQuality", 1000));
        return obj("disambiguationOptions", options, "matchStatus", "list");
    }

    private static Map<String, Object> point(Loc l) {
        return obj("commonName", l.name, "placeType", l.placeType, "lat", l.lat, "lon", l.lon, "icsCode", l.icsCode,
                "naptanId", l.naptan, "stopLetter", l.stopLetter, "stopType", l.stopType);
    }

    private static Loc stopLoc(Stop s) {
        Loc l = new Loc();
        l.name = s.name;
        l.lat = s.lat;
        l.lon = s.lon;
        l.naptan = s.naptan;
        l.stopLetter = s.indicator;
        l.icsCode = TransitData.icsCode(s);
        l.stopType = "NaptanPublicBusCoachTram";
        return l;
    }

    private Loc areaLoc(String name) {
        Loc l = new Loc();
        int n = 0;
        for (Stop s : data.stopsByCode.values())
            if (s.name.equals(name)) {
                l.lat += s.lat;
                l.lon += s.lon;
                l.icsCode = TransitData.icsCode(s);
                n++;
            }
        l.lat /= n;
        l.lon /= n;
        l.name = name;
        l.stopType = "NaptanOnstreetBusCoachStopCluster";
        return l;
    }

    private static Loc stationLoc(Station s) {
        Loc l = new Loc();
        l.name = s.name;
        l.lat = s.lat;
        l.lon = s.lon;
        l.naptan = s.naptan;
        l.icsCode = TransitData.icsCode(s);
        l.stopType = s.type == 4 || s.type == 1 ? "NaptanMetroStation" : "NaptanRailStation";
        return l;
    }

    private static Loc placeLoc(Place p) {
        Loc l = new Loc();
        l.name = p.name;
        l.lat = p.lat;
        l.lon = p.lon;
        l.placeType = "Address";
        return l;
    }

    private static int walkMinutes(double lat1, double lon1, double lat2, double lon2) {
        double m = TransitData.metres(lat1, lon1, lat2, lon2) * DETOUR;
        return m < 30 ? 0 : (int) Math.max(1, Math.round(m / WALK_PACE));
    }

    private static long minutes(LocalDateTime a, LocalDateTime b) {
        return ChronoUnit.MINUTES.between(a, b);
    }
}
