/*
 * Tests the retriever that LocalServer.importData hands out, with one call per test: arrivals,
 * stop details, route directions and paths, line status, ticket shops, journey plans, alerts and
 * tweets. The LocalServer rule is set up around each test, and setUp builds a fresh retriever, so
 * no state carries over from one test to the next. Tests that check arrivals call atNoon first,
 * which pins the server clock before any request. Some tests read the server's JSON data files
 * themselves, so the expected values come from the same data the server answers from.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Address;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.calrera.data.AbstractJourneyInfo;
import org.calrera.data.AlertDetails;
import org.calrera.data.DataRetriever;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data retriever as ServiceLocator hands it out, against the local server: every answer is
 * checked against the stops, routes and data files the server computes it from.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrieverTest {
    /**
     * JUnit only applies a rule held in a public field; it wraps each test method in the server's
     * setup and teardown.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Declared as TflDataRetriever because the tests call members such as fetchTubeStatus and the
     * LineStatus and JourneyInfo types.
     */
    private TflDataRetriever retriever;

    @Before
    public void setUp() {
        // The cast throws ClassCastException if importData hands out any other DataRetriever,
        // which fails every test at setup.
        retriever = (TflDataRetriever) LocalServer.importData().getDataRetriever();
    }

    /**
     * The path is relative to the working directory the tests run in, and parsing throws unless
     * the file's top level is a JSON array.
     */
    private static JsonArray data(String name) throws Exception {
        return JsonParser.parseReader(new FileReader("stubs/server/data/" + name)).getAsJsonArray();
    }

    /**
     * A set, so a line with several arrivals counts once; a stop with no times gives an empty set.
     */
    private static Set<String> lines(WaitingTimeResults.Arrivals arrivals) {
        Set<String> lines = new HashSet<>();
        for (WaitingTimeResults.WaitingTime time : arrivals.times)
            lines.add(time.lineName);
        return lines;
    }

    /**
     * Today's noon, when every route runs, so the arrivals do not hang on the hour the tests run
     * at; a diversion is kept only while the device's clock is before its end.
     */
    private void atNoon() {
        // The London zone decides which calendar day "today" is, so the date does not depend on
        // the machine's own time zone.
        ZoneId london = ZoneId.of("Europe/London");
        // A fixed clock returns the same instant on every read, so time does not move forward
        // while a test runs.
        server.server().setClock(Clock.fixed(LocalDate.now(london).atTime(12, 0).atZone(london).toInstant(), london));
    }

    @Test
    public void arrivalsFromTheUnifiedApi() throws Exception {
        atNoon();
        // Stop 55514, Piccadilly Circus (S), is served by 9, 14, 19 and 38, every 5 to 10 minutes.
        WaitingTimeResults results = retriever.getWaitingTimes(new ArrayList<>(Collections.singletonList("55514")), "bus", "en");
        // One stop code in the request gives exactly one Arrivals entry.
        assertEquals(1, results.arrivals.size());
        WaitingTimeResults.Arrivals arrivals = results.arrivals.get(0);
        assertEquals("Piccadilly Circus", arrivals.stopName);
        assertEquals("Trafalgar Square", arrivals.towards);
        assertEquals("S", arrivals.stopLetter);
        assertEquals(Arrays.asList("9", "14", "19", "38"), arrivals.routes);
        // Equality of the two sets checks both ways: each listed route has at least one arrival,
        // and no arrival belongs to an unlisted line.
        assertEquals(new HashSet<>(arrivals.routes), lines(arrivals));
        // With buses every 5 to 10 minutes, every predicted wait at noon must fall between 0 and
        // 31 minutes inclusive.
        for (WaitingTimeResults.WaitingTime time : arrivals.times)
            assertTrue(time.minutes >= 0 && time.minutes <= 31);
    }

    @Test
    public void arrivalsOfAStopGroupFromTheCountdownService() throws Exception {
        atNoon();
        // The remote config default is set before getWaitingTimes, so the value "legacy" for
        // data_source_1_0_16 is in place when the retriever reads that key.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("data_source_1_0_16", "legacy"));
        // 67831 (Shaftesbury Avenue) is closed by a diversion of 14, 19 and 38.
        WaitingTimeResults results = retriever.getWaitingTimes(new ArrayList<>(Arrays.asList("55514", "69085", "67831")), "bus", "en");
        // Three codes in a single request come back as type "bus_group", not as plain "bus".
        assertEquals("bus_group", results.type);
        // Results are keyed by stop code, so the checks do not depend on the order of
        // results.arrivals.
        HashMap<String, WaitingTimeResults.Arrivals> byCode = new HashMap<>();
        for (WaitingTimeResults.Arrivals arrivals : results.arrivals)
            byCode.put(arrivals.stopCode, arrivals);
        assertEquals(new HashSet<>(Arrays.asList("9", "14", "19", "38")), lines(byCode.get("55514")));
        assertEquals("Piccadilly Circus", byCode.get("69085").stopName);
        // The closed stop carries the single diversion and no arrival times at all.
        assertEquals(1, byCode.get("67831").diversions.size());
        assertTrue(byCode.get("67831").times.isEmpty());
    }

    @Test
    public void unknownStopCodeEndsInTheRetrieverError() {
        // fail() throws an AssertionError, which is not a RetrieverException, so the catch below
        // cannot swallow it.
        try {
            retriever.getWaitingTimes(new ArrayList<>(Collections.singletonList("99999")), "bus", "en");
            fail();
        } catch (RetrieverException e) {
            assertEquals(RetrieverException.ErrorType.GET_PAGE_ERROR, e.getErrorType());
        }
    }

    @Test
    public void stopNameAndTowardsOfACode() throws Exception {
        DataRetriever.StopDetails stop = retriever.fetchStopInfo("69085", "");
        assertEquals("Piccadilly Circus", stop.name);
        assertEquals("T", stop.stopLetter);
        assertEquals("Green Park Station", stop.towards);
    }

    @Test
    public void routeDirectionsAndPath() throws Exception {
        // The map is keyed by route name, and each route maps to its list of directions.
        HashMap<String, ArrayList<LineDirection>> directions = retriever.getLineDirections(new ArrayList<>(Collections.singletonList("14")), "bus");
        ArrayList<LineDirection> route14 = directions.get("14");
        assertEquals(2, route14.size());
        // Route 14 outbound runs from Knightsbridge (4900010210E) to Warren Street (4900011530N).
        LineDirection outbound = route14.get(0).getId().equals("1") ? route14.get(0) : route14.get(1);
        assertEquals("4900010210E", outbound.getOriginator());
        assertEquals("4900011530N", outbound.getDestination());

        ArrayList<DataRetriever.PathPoint> path = retriever.fetchRouteSequence("14", "1");
        // At least ten points, so a path holding only the two end stops would fail.
        assertTrue(path.size() >= 10);
        // The path starts at the first stop: x is the longitude, y the latitude.
        assertEquals(-0.16040, path.get(0).x, 1e-4);
        assertEquals(51.50150, path.get(0).y, 1e-4);
    }

    @Test
    public void lineStatusNowAndThisWeekend() throws Exception {
        // The SparseArray is keyed by TubeLine ids, so each get has to use getId() and not the
        // enum itself.
        SparseArray<TflDataRetriever.LineStatus> now = retriever.fetchTubeStatus();
        // lines.json: central has minor delays and northern severe delays around now.
        assertTrue(now.get(TflDataRetriever.TubeLine.CENTRAL.getId()).minorDelays);
        assertFalse(now.get(TflDataRetriever.TubeLine.NORTHERN.getId()).goodService);
        assertTrue(now.get(TflDataRetriever.TubeLine.BAKERLOO.getId()).goodService);

        SparseArray<TflDataRetriever.LineStatus> weekend = retriever.fetchLineStatuses();
        // District, DLR and Waterloo & City are closed on Saturdays and Sundays.
        assertFalse(weekend.get(TflDataRetriever.TubeLine.DISTRICT.getId()).goodService);
        assertFalse(weekend.get(TflDataRetriever.TubeLine.DLR.getId()).goodService);
        // Waterloo & City is checked through its disruptions list, not only through the
        // goodService flag.
        assertFalse(weekend.get(TflDataRetriever.TubeLine.WATERLOO.getId()).disruptions.isEmpty());
        assertTrue(weekend.get(TflDataRetriever.TubeLine.BAKERLOO.getId()).goodService);
    }

    @Test
    public void ticketShopsNearAPoint() throws Exception {
        Address here = new Address(Locale.UK);
        here.setLatitude(51.5099);
        here.setLongitude(-0.1342);
        Set<String> expected = new HashSet<>();
        // distanceBetween writes the result in metres into distance[0]; the same one-slot array is
        // reused for every shop.
        float[] distance = new float[1];
        for (JsonElement e : data("shops.json")) {
            JsonObject shop = e.getAsJsonObject();
            android.location.Location.distanceBetween(51.5099, -0.1342, shop.get("lat").getAsDouble(), shop.get("lon").getAsDouble(), distance);
            // Strictly under 1000 metres, so a shop at exactly 1000 metres is not expected.
            if (distance[0] < 1000)
                expected.add(shop.get("name").getAsString());
        }
        Set<String> found = new HashSet<>();
        for (Address shop : retriever.findNearbyOysterShops(here))
            found.add(shop.getFeatureName());
        // Four shops within range keep the fixture from being empty, so the set comparison below
        // has something to test.
        assertEquals(4, expected.size());
        // The retriever's Address objects are matched to the fixture through feature name only.
        assertEquals(expected, found);
    }

    /**
     * A null coordinate string makes that end a TEXT address looked up by name; otherwise it is a
     * COORDS address of the form "lat,lon". The date is the current time.
     */
    private static DataRetriever.JourneyPlannerInput input(String from, String fromCoords, String to, String toCoords) {
        DataRetriever.JourneyPlannerInput input = new DataRetriever.JourneyPlannerInput();
        DataRetriever.JourneyPlannerInput.AddressType coords = DataRetriever.JourneyPlannerInput.AddressType.COORDS;
        DataRetriever.JourneyPlannerInput.AddressType text = DataRetriever.JourneyPlannerInput.AddressType.TEXT;
        input.from = new DataRetriever.JourneyPlannerInput.JourneyAddress(from, fromCoords, fromCoords == null ? text : coords);
        input.to = new DataRetriever.JourneyPlannerInput.JourneyAddress(to, toCoords, toCoords == null ? text : coords);
        input.date = new Date();
        return input;
    }

    @Test
    public void plannedJourneyHasLegs() throws Exception {
        TflDataRetriever.JourneyInfo info = (TflDataRetriever.JourneyInfo) retriever.planJourney(
                input("Piccadilly Circus", "51.5099,-0.1342", "Holborn", "51.5175,-0.1200"), "en");
        assertFalse(info.journeys.isEmpty());
        TflDataRetriever.JourneyInfo.JourneyItem first = info.journeys.get(0);
        assertTrue(first.legs.size() >= 2);
        // The first leg is on foot and the second is by bus, each judged by the first means of its
        // leg.
        assertEquals(TflDataRetriever.TransportMode.FOOT_PATH, first.legs.get(0).means.get(0).mode);
        assertEquals(TflDataRetriever.TransportMode.BUS, first.legs.get(1).means.get(0).mode);
        // A bus leg costs 175 pence.
        assertEquals(175, first.fare);
        // Equal times pass; only an arrival earlier than the departure fails.
        assertFalse(first.arrivalTime.before(first.departureTime));
    }

    @Test
    public void ambiguousOriginGivesTheCandidates() throws Exception {
        // With null coordinates the origin becomes a TEXT address, and the retriever has to ask
        // which "Piccadilly" is meant; the destination has coordinates, so it stays unambiguous.
        AbstractJourneyInfo info = retriever.planJourney(input("Piccadilly", null, "Holborn", "51.5175,-0.1200"), "en");
        assertTrue(info.fromAmbiguous);
        assertFalse(info.toAmbiguous);
        List<String> names = new ArrayList<>();
        for (AbstractJourneyInfo.AddressDetails a : info.originAddresses)
            names.add(a.name);
        assertTrue(names.contains("Piccadilly Circus"));
        assertTrue(names.contains("Piccadilly Arcade"));
    }

    @Test
    public void alertsIndexedByRouteAndStop() {
        AlertDetails alerts = retriever.getAlerts(null);
        // alerts.json: a current diversion of 14, 19 and 38 at stops 67831 and 74831.
        assertTrue(alerts.routeAlerts.containsKey("14"));
        assertTrue(alerts.stopAlerts.containsKey("67831"));
        // The same alert has to appear under both indexes, as the first entry for route 14 and the
        // first entry for stop 67831.
        assertEquals(alerts.routeAlerts.get("14").get(0), alerts.stopAlerts.get("67831").get(0));
    }

    @Test
    public void travelAlertTimelines() throws Exception {
        ArrayList<DataRetriever.TravelAlert> tweets = retriever.getTravelAlerts();
        // tweets.json is an object that maps each account's screen name to its array of tweets.
        JsonObject accounts = JsonParser.parseReader(new FileReader("stubs/server/data/tweets.json")).getAsJsonObject();
        // Both timelines are merged, so the count is the sum of the two arrays: 3 and 2 would give
        // 5.
        assertEquals(accounts.getAsJsonArray("TfLTravelAlerts").size() + accounts.getAsJsonArray("TfLBusAlerts").size(), tweets.size());
        assertEquals("TfLTravelAlerts", tweets.get(0).screenName);
        assertEquals(accounts.getAsJsonArray("TfLTravelAlerts").get(0).getAsJsonObject().get("text").getAsString(), tweets.get(0).text);
        // Strictly newer first, so the merged list is ordered by descending date.
        assertTrue(tweets.get(0).date.after(tweets.get(1).date));
    }
}
