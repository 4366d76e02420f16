/*
 * Stand-in for the TfL unified API (stop search, arrivals, route sections and sequences, line
 * status, ticket shops), the TfL countdown instant_V1 service and the service alerts feed, which
 * are remote services; every answer is computed from TransitData and the request's time.
 */
package org.calrera.stubserver;

import org.calrera.stubserver.StubServer.Reply;
import org.calrera.stubserver.StubServer.Request;
import org.calrera.stubserver.TransitData.Alert;
import org.calrera.stubserver.TransitData.LineInfo;
import org.calrera.stubserver.TransitData.LineStatus;
import org.calrera.stubserver.TransitData.RouteDir;
import org.calrera.stubserver.TransitData.Shop;
import org.calrera.stubserver.TransitData.Stop;
import org.calrera.stubserver.TransitData.Visit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.calrera.stubserver.StubServer.list;
import static org.calrera.stubserver.StubServer.obj;

/**
 * Answers TfL requests from a fixed timetable rather than live vehicle data, so the same request
 * at the same time gets the same arrivals, vehicle ids, statuses and alerts, unlike the live
 * services. Each entry method returns null when the HTTP method, path length or path segments do
 * not match. An unknown stop or line gets a 404 reply, and malformed countdown, sequence or status
 * parameters throw IllegalArgumentException.
 */
final class TflApi {

    /** Countdown fields in the order instant_V1 writes them after the row type. */
    private static final List<String> URA_ORDER = Arrays.asList("stoppointname", "stopcode1", "towards",
            "stoppointindicator", "lineid", "linename", "directionid", "destinationtext", "registrationnumber",
            "estimatedtime", "expiretime");
    private static final int WINDOW_MINUTES = 30;
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final TransitData data;

    TflApi(TransitData data) {
        this.data = data;
    }

    // ---- StopPoint/Search/{query}, StopPoint/{naptan}/Arrivals ----

    Reply stopPoint(Request r) {
        if (r.is("GET", 3) && r.path.get(1).equals("Search"))
            return search(r.path.get(2));
        if (r.is("GET", 3) && r.path.get(2).equals("Arrivals"))
            return arrivals(r);
        return null;
    }

    private Reply search(String query) {
        List<Map<String, Object>> matches = new ArrayList<>();
        Stop byCode = data.stopByCode(query);
        for (Stop s : data.stopsByCode.values())
            if (s == byCode || byCode == null && s.name.toLowerCase(Locale.UK).contains(query.toLowerCase(Locale.UK)))
                matches.add(obj("id", s.naptan, "name", s.name, "stopLetter", s.indicator, "towards", s.towards,
                        "modes", list("bus"), "lat", s.lat, "lon", s.lon));
        return Reply.json(obj("query", query, "total", matches.size(), "matches", matches));
    }

    private Reply arrivals(Request r) {
        Stop s = data.stopsByNaptan.get(r.path.get(1));
        if (s == null)
            return Reply.error(404, "The following stop point is not recognised: " + r.path.get(1));
        List<Map<String, Object>> out = new ArrayList<>();
        String mode = r.q("mode");
        if (mode != null && !Arrays.asList(mode.toLowerCase(Locale.UK).split(",")).contains("bus"))
            return Reply.json(out);
        LocalDateTime now = r.now.toLocalDateTime();
        for (Visit v : data.callsAt(s, now, now.plusMinutes(WINDOW_MINUTES))) {
            ZonedDateTime at = v.time.atZone(r.now.getZone());
            out.add(obj("id", v.route.route + "-" + v.route.dir + "-" + v.trip + "-" + s.code, "operationType", 1,
                    "vehicleId", v.route.vehicle(v.trip), "naptanId", s.naptan, "stationName", s.name,
                    "lineId", v.route.route.toLowerCase(Locale.UK), "lineName", v.route.route,
                    "platformName", s.indicator, "direction", v.route.directionName(), "bearing", s.heading,
                    "destinationNaptanId", v.route.destination().naptan, "destinationName", v.route.destination().name,
                    "timestamp", utc(r.now), "timeToStation", ChronoUnit.SECONDS.between(r.now, at),
                    "towards", s.towards, "expectedArrival", utc(at), "timeToLive", utc(at.plusSeconds(30)),
                    "modeName", "bus"));
        }
        return Reply.json(out);
    }

    // ---- countdown: interfaces/ura/instant_V1 ----

    Reply countdown(Request r) {
        if (!r.is("GET", 3) || !r.path.get(1).equals("ura") || !r.path.get(2).equals("instant_V1"))
            return null;
        Set<String> fields = new HashSet<>();
        for (String f : (r.q("ReturnList") == null ? "" : r.q("ReturnList")).split(","))
            fields.add(f.trim().toLowerCase(Locale.UK));
        String codes = r.q("StopCode1"), lineIds = r.q("LineID");
        if (codes == null && lineIds == null)
            throw new IllegalArgumentException("StopCode1 or LineID is required");
        Set<String> lines = new HashSet<>();
        if (lineIds != null)
            for (String l : lineIds.split(","))
                lines.add(l.trim().toLowerCase(Locale.UK));
        long nowMs = r.now.toInstant().toEpochMilli();
        StringBuilder out = new StringBuilder(StubServer.GSON.toJson(Arrays.asList(4, "1.0", nowMs)));
        if (codes == null) {
            for (RouteDir rd : data.routes)
                if (lines.contains(rd.route.toLowerCase(Locale.UK)))
                    row(out, 1, fields, URA_ORDER, lineValues(rd, null, 0));
            return Reply.text(out.toString());
        }
        boolean predictions = fields.contains("estimatedtime");
        LocalDateTime now = r.now.toLocalDateTime();
        for (String code : codes.split(",")) {
            Stop s = data.stopByCode(code);
            if (s == null)
                continue;
            if (!predictions) {
                row(out, 0, fields, URA_ORDER, stopValues(s));
                continue;
            }
            for (Visit v : data.callsAt(s, now, now.plusMinutes(WINDOW_MINUTES))) {
                if (!lines.isEmpty() && !lines.contains(v.route.route.toLowerCase(Locale.UK)))
                    continue;
                long at = v.time.atZone(r.now.getZone()).toInstant().toEpochMilli();
                Map<String, Object> values = lineValues(v.route, s, v.trip);
                values.put("estimatedtime", at);
                values.put("expiretime", at + 60000);
                row(out, 1, fields, URA_ORDER, values);
            }
            for (Alert a : data.alerts) {
                long end = nowMs + a.toMinutes * 60000L;
                if (a.diversion && a.stops.contains(String.valueOf(s.code)) && a.fromMinutes <= 0 && a.toMinutes > 0
                        && (lines.isEmpty() || a.routes.stream().anyMatch(x -> lines.contains(x.toLowerCase(Locale.UK))))) {
                    List<Object> row = new ArrayList<>();
                    row.add(2);
                    for (String f : URA_ORDER.subList(0, 4))
                        if (fields.contains(f))
                            row.add(stopValues(s).get(f));
                    row.add(a.header + ": " + a.description.replaceAll("<[^>]*>", ""));
                    row.add(end);
                    out.append('\n').append(StubServer.GSON.toJson(row));
                }
            }
        }
        return Reply.text(out.toString());
    }

    private static Map<String, Object> stopValues(Stop s) {
        return obj("stoppointname", s.name, "stopcode1", String.valueOf(s.code), "towards", s.towards,
                "stoppointindicator", s.indicator);
    }

    private static Map<String, Object> lineValues(RouteDir rd, Stop s, int trip) {
        Map<String, Object> m = s == null ? obj() : stopValues(s);
        m.put("lineid", rd.route);
        m.put("linename", rd.route);
        m.put("directionid", rd.dir);
        m.put("destinationtext", rd.destination().name);
        m.put("registrationnumber", rd.vehicle(trip));
        return m;
    }

    private static void row(StringBuilder out, int type, Set<String> fields, List<String> order, Map<String, Object> values) {
        List<Object> row = new ArrayList<>();
        row.add(type);
        for (String f : order)
            if (fields.contains(f))
                row.add(values.get(f));
        out.append('\n').append(StubServer.GSON.toJson(row));
    }

    // ---- Line/{route}/Route, Line/{route}/Route/Sequence/{dir}, Line/Mode/{modes}/Status ----

    Reply line(Request r) {
        if (r.is("GET", 4) && r.path.get(1).equals("Mode") && r.path.get(3).equals("Status"))
            return status(r, Arrays.asList(r.path.get(2).toLowerCase(Locale.UK).split(",")));
        if (r.is("GET", 3) && r.path.get(2).equals("Route"))
            return routeSections(r);
        if (r.is("GET", 5) && r.path.get(2).equals("Route") && r.path.get(3).equals("Sequence"))
            return sequence(r.path.get(1), r.path.get(4));
        return null;
    }

    private Reply routeSections(Request r) {
        List<RouteDir> dirs = data.routeDirs(r.path.get(1));
        if (dirs.isEmpty())
            return Reply.error(404, "The following line id is not recognised: " + r.path.get(1));
        String types = r.q("serviceTypes");
        List<Map<String, Object>> sections = new ArrayList<>();
        for (RouteDir rd : dirs)
            if (types == null || types.toLowerCase(Locale.UK).contains("regular"))
                sections.add(obj("name", rd.origin().name + " - " + rd.destination().name, "direction", rd.directionName(),
                        "originationName", rd.origin().name, "destinationName", rd.destination().name,
                        "originator", rd.origin().naptan, "destination", rd.destination().naptan, "serviceType", "Regular"));
        return Reply.json(obj("id", dirs.get(0).route.toLowerCase(Locale.UK), "name", dirs.get(0).route, "modeName", "bus",
                "disruptions", new ArrayList<>(), "routeSections", sections));
    }

    private Reply sequence(String route, String direction) {
        if (!direction.equals("outbound") && !direction.equals("inbound"))
            throw new IllegalArgumentException("direction must be outbound or inbound, was " + direction);
        RouteDir rd = null;
        for (RouteDir d : data.routeDirs(route))
            if (d.directionName().equals(direction))
                rd = d;
        if (rd == null)
            return Reply.error(404, "The following line id is not recognised: " + route);
        // stop coordinates with a point halfway between each pair, as [lon,lat]
        StringBuilder ls = new StringBuilder("[[");
        List<Map<String, Object>> stops = new ArrayList<>();
        List<String> naptans = new ArrayList<>();
        for (int i = 0; i < rd.stops.size(); i++) {
            Stop s = rd.stops.get(i);
            if (i > 0) {
                Stop p = rd.stops.get(i - 1);
                ls.append(String.format(Locale.ROOT, ",[%.6f,%.6f],", (p.lon + s.lon) / 2, (p.lat + s.lat) / 2));
            }
            ls.append(String.format(Locale.ROOT, "[%.6f,%.6f]", s.lon, s.lat));
            stops.add(obj("id", s.naptan, "name", s.name, "stopLetter", s.indicator, "lat", s.lat, "lon", s.lon));
            naptans.add(s.naptan);
        }
        ls.append("]]");
        return Reply.json(obj("lineId", rd.route.toLowerCase(Locale.UK), "lineName", rd.route, "direction", direction,
                "isOutboundOnly", false, "mode", "bus", "lineStrings", list(ls.toString()), "stations", stops,
                "orderedLineRoutes", list(obj("name", rd.origin().name + " - " + rd.destination().name,
                        "naptanIds", naptans, "serviceType", "Regular"))));
    }

    private Reply status(Request r, List<String> modes) {
        LocalDateTime now = r.now.toLocalDateTime(), from = now, to = now;
        if (r.q("startDate") != null || r.q("endDate") != null) {
            try {
                from = LocalDateTime.parse(r.q("startDate"));
                to = LocalDateTime.parse(r.q("endDate"));
            } catch (DateTimeParseException | NullPointerException e) {
                throw new IllegalArgumentException("startDate and endDate must both be yyyy-MM-ddTHH:mm:ss");
            }
            if (to.isBefore(from))
                throw new IllegalArgumentException("endDate is before startDate");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (LineInfo line : data.lines) {
            if (!modes.contains(line.mode))
                continue;
            List<Map<String, Object>> statuses = new ArrayList<>();
            for (LineStatus st : line.statuses) {
                LocalDateTime[] period = period(st, now, from, to);
                if (period != null)
                    statuses.add(obj("lineId", line.id, "statusSeverity", st.severity,
                            "statusSeverityDescription", st.description, "reason", st.reason,
                            "validityPeriods", list(obj("fromDate", utc(period[0].atZone(r.now.getZone())),
                                    "toDate", utc(period[1].atZone(r.now.getZone())),
                                    "isNow", !now.isBefore(period[0]) && now.isBefore(period[1]))),
                            "disruption", obj("category", st.category, "categoryDescription", st.category,
                                    "description", st.reason, "additionalInfo", st.additionalInfo)));
            }
            if (statuses.isEmpty())
                statuses.add(obj("lineId", line.id, "statusSeverity", 10, "statusSeverityDescription", "Good Service",
                        "validityPeriods", new ArrayList<>()));
            out.add(obj("id", line.id, "name", line.name, "modeName", line.mode, "lineStatuses", statuses));
        }
        return Reply.json(out);
    }

    /**
     * The status's validity period that overlaps [from, to], or null when none does. A day-long
     * status covers that day's service, from 04:30 to 04:30 the next morning.
     */
    private static LocalDateTime[] period(LineStatus st, LocalDateTime now, LocalDateTime from, LocalDateTime to) {
        if (st.days != null) {
            for (LocalDate d = from.toLocalDate().minusDays(1); !d.isAfter(to.toLocalDate()) && !d.isAfter(from.toLocalDate().plusDays(14)); d = d.plusDays(1)) {
                LocalDateTime start = d.atTime(4, 30), end = d.plusDays(1).atTime(4, 30);
                if (st.days.contains(d.getDayOfWeek().name()) && !start.isAfter(to) && end.isAfter(from))
                    return new LocalDateTime[]{start, end};
            }
            return null;
        }
        LocalDateTime start = now.plusMinutes(st.fromMinutes), end = now.plusMinutes(st.toMinutes);
        return start.isAfter(to) || end.isBefore(from) ? null : new LocalDateTime[]{start, end};
    }

    // ---- Place?lat=..&lon=..&radius=..&type=OysterTicketShop ----

    Reply shops(Request r) {
        if (!r.is("GET", 1))
            return null;
        double lat = r.number("lat"), lon = r.number("lon");
        double radius = r.q("radius") == null ? 1000 : r.number("radius");
        String type = r.q("type");
        List<Map<String, Object>> places = new ArrayList<>();
        List<Shop> found = new ArrayList<>();
        for (Shop s : data.shops)
            if (TransitData.metres(lat, lon, s.lat, s.lon) <= radius)
                found.add(s);
        found.sort((a, b) -> Double.compare(TransitData.metres(lat, lon, a.lat, a.lon), TransitData.metres(lat, lon, b.lat, b.lon)));
        if (type == null || type.toLowerCase(Locale.UK).contains("oysterticketshop"))
            for (Shop s : found)
                places.add(obj("id", "OysterTicketShop_" + data.shops.indexOf(s), "commonName", s.name,
                        "distance", Math.round(TransitData.metres(lat, lon, s.lat, s.lon) * 10) / 10.0,
                        "placeType", "OysterTicketShop",
                        "additionalProperties", Arrays.asList(
                                obj("category", "Address", "key", "address", "sourceSystemKey", "StaticObjects", "value", s.address),
                                obj("category", "Address", "key", "postCode", "sourceSystemKey", "StaticObjects", "value", s.postcode)),
                        "children", new ArrayList<>(), "lat", s.lat, "lon", s.lon));
        return Reply.json(obj("centrePoint", Arrays.asList(lat, lon), "places", places));
    }

    // ---- alerts feed: london-1/alerts ----

    Reply alerts(Request r) {
        if (!r.is("GET", 2) || !r.path.get(1).equals("alerts"))
            return null;
        long now = r.now.toInstant().toEpochMilli();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Alert a : data.alerts)
            if (a.toMinutes > 0)
                out.add(obj("routes", a.routes, "stopids", a.stops, "start", now + a.fromMinutes * 60000L,
                        "end", now + a.toMinutes * 60000L, "header", a.header, "description", a.description));
        return Reply.json(obj("alerts", out, "lastUpdate", now - now % 60000));
    }

    static String utc(ZonedDateTime t) {
        return t.withZoneSameInstant(ZoneOffset.UTC).format(UTC);
    }
}
