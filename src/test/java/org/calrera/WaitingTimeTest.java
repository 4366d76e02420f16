/*
 * Drives the arrivals screen end to end under Robolectric. Each test picks a data source through a
 * remote-config default, opens the screen the way ArrivalsLoader does from a host activity, and
 * reads the bound list back as text. rows() flattens the adapter into strings, and minutes()
 * groups those strings by header and route into minute lists. assertHeadways and assertSooner then
 * compare the lists with the headways from the server's services file and with shifts of the
 * server clock. The clock is fixed in setUp and moved forward inside tests, and the main looper is
 * idled by hand, so posted work and countdowns run only when a test lets them.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.calrera.data.ServiceLocator;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The arrivals screen as ArrivalsLoader opens it, against the local server at a fixed time: every
 * route's buses come every headway minutes (stubs/server/data/services.json).
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingTimeTest {
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * 11:00 UTC is 12:00 in Europe/London in May, because of summer time. A fixed instant makes
     * the minute values repeatable.
     */
    private static final Instant NOON = Instant.parse("2024-05-15T11:00:00Z");
    /**
     * Maps each route name to its headway minutes, filled in setUp. If a route shown on screen is
     * missing here, assertHeadways fails with a NullPointerException when the null is unboxed to
     * int.
     */
    private final Map<String, Integer> headways = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        LocalServer.importData();
        // Every test starts at NOON, and tests move time forward by calling setClock again.
        server.server().setClock(Clock.fixed(NOON, ZoneId.of("Europe/London")));
        // Each array element must have both "route" and "headwayMinutes". A missing field throws
        // in setUp and fails every test. The path is relative to the working directory.
        for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/server/data/services.json")).getAsJsonArray())
            headways.put(e.getAsJsonObject().get("route").getAsString(), e.getAsJsonObject().get("headwayMinutes").getAsInt());
    }

    private static void useSource(String source) {
        // Only the default value of the key is set. The tests use "unified" or "legacy" and set it
        // before each open() that depends on it.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("data_source_1_0_16", source));
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds in all, idling the main looper
     * before each read so posted work runs. null and Boolean.FALSE count as not ready, and any
     * other value is returned; a Supplier<Boolean> yielding true returns Boolean.TRUE.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(50);
        }
        // Fails the test instead of letting it hang when the value never arrives.
        throw new AssertionError("timed out");
    }

    /** Loads the stops' arrivals with ArrivalsLoader from a screen and opens the Intent it starts. */
    private WaitingTimeActivity open(long groupId, String... ids) throws InterruptedException {
        // AboutActivity serves here as a host whose started Intents the shadow records.
        AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ArrivalsLoader loader = new ArrivalsLoader(host);
        loader.setGroupId(groupId);
        loader.load(new ArrayList<>(Arrays.asList(ids)), "bus");
        // The Intent is polled for because the loader may start the screen only after its work
        // completes.
        Intent intent = waitFor(() -> shadowOf(host).getNextStartedActivity());
        // Building the screen from that Intent gives it the same extras a real launch would.
        return Robolectric.buildActivity(WaitingTimeActivity.class, intent).setup().get();
    }

    private static void menu(WaitingTimeActivity activity, int id) {
        // Items are looked up by number after preparing a fresh menu. As used here, 0 is the
        // filter, 1 refresh, 2 the favourite toggle, 4 settings and 5 the clock view.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
    }

    private static RecyclerView list(WaitingTimeActivity activity) {
        return activity.findViewById(R.id.WaitingTimeResult);
    }

    /** The rows as the list binds them: "(letter) name" headers, then "route time" rows. */
    private static List<String> rows(WaitingTimeActivity activity) {
        RecyclerView list = list(activity);
        // Unchecked cast: the adapter's own holder type is unknown here, so it is treated as the
        // base ViewHolder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a freshly created and bound holder instead of a laid-out child,
            // so rows beyond the screen are included too.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            TextView line = holder.itemView.findViewById(R.id.BusLine);
            TextView info = holder.itemView.findViewById(R.id.info);
            // Rows with a BusLine view are arrivals joined as "route time", rows with only an info
            // view are headers, and rows with neither are skipped.
            if (line != null)
                rows.add(line.getText() + " " + ((TextView) holder.itemView.findViewById(R.id.ExpectedTime)).getText());
            else if (info != null)
                rows.add(info.getText().toString());
        }
        return rows;
    }

    /** Minutes per route of "route time" rows, per header for a group ("" for a single stop). */
    private static Map<String, Map<String, List<Integer>>> minutes(List<String> rows) {
        // LinkedHashMap keeps headers and routes in display order.
        Map<String, Map<String, List<Integer>>> out = new LinkedHashMap<>();
        // Rows before any header land under "", which is how a single stop's arrivals are keyed.
        String header = "";
        for (String row : rows) {
            String[] f = row.split(" ");
            // A row is an arrival only if it splits into exactly two words and the second is
            // digits or "due". "(S) Piccadilly Circus" splits into three words, so it becomes the
            // current header.
            if (f.length != 2 || !f[1].matches("\\d+|due")) {
                header = row;
                continue;
            }
            // "due" counts as 0 minutes, so the rows "14 due" then "14 8" give 14 -> [0, 8].
            out.computeIfAbsent(header, h -> new LinkedHashMap<>()).computeIfAbsent(f[0], r -> new ArrayList<>())
                    .add(f[1].equals("due") ? 0 : Integer.parseInt(f[1]));
        }
        return out;
    }

    /** The next bus within a headway, then one every headway minutes up to the 30-minute window. */
    private void assertHeadways(Map<String, List<Integer>> byRoute, String... routes) {
        // sorted() orders numerically, so callers must list the routes in numeric order, e.g. "9",
        // "14", "19", "38".
        assertEquals(Arrays.asList(routes), sorted(byRoute.keySet()));
        for (Map.Entry<String, List<Integer>> e : byRoute.entrySet()) {
            int headway = headways.get(e.getKey());
            List<Integer> m = e.getValue();
            // With headway 8, [3, 11, 19, 27] passes because 3 < 8 and 27 + 8 = 35 > 30. [3, 11,
            // 19] fails because 19 + 8 = 27, so a bus inside the window would be missing.
            assertTrue(e.getKey() + " " + m, m.get(0) < headway && m.get(m.size() - 1) + headway > 30);
            // Each gap must equal the headway exactly, so a missing middle bus shows up as a
            // doubled gap.
            for (int i = 1; i < m.size(); i++)
                assertEquals(e.getKey() + " " + m, headway, m.get(i) - m.get(i - 1));
        }
    }

    private static List<String> sorted(java.util.Collection<String> routes) {
        List<String> out = new ArrayList<>(routes);
        // Plain string order would put "14" before "9". parseInt throws for a route name that is
        // not a number.
        out.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return out;
    }

    private static String text(WaitingTimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void arrivalsOfAStopInMinutes() throws Exception {
        useSource("unified");
        WaitingTimeActivity activity = open(-1, "55514");
        // A single stop has no header rows, so all its arrivals are under "".
        assertHeadways(minutes(rows(activity)).get(""), "9", "14", "19", "38");
        // The header: name, letter, "Stop ID | towards", and the alert icon, as the diversion of
        // 14, 19 and 38 in the alerts feed names routes of this stop.
        assertEquals("Piccadilly Circus", text(activity, R.id.stop_name));
        assertEquals("S", text(activity, R.id.stop_marker));
        assertEquals("Stop ID 55514 | towards Trafalgar Square", text(activity, R.id.stop_details));
        // The icon can appear only once the alerts have been fetched, so its visibility is polled.
        waitFor(() -> activity.findViewById(R.id.stop_warning).getVisibility() == View.VISIBLE);
    }

    @Test
    public void arrivalsOfAStopGroupFromTheCountdownService() throws Exception {
        useSource("legacy");
        // 67831 (Shaftesbury Avenue) has no buses while 14, 19 and 38 are diverted.
        WaitingTimeActivity activity = open(-1, "55514", "69085", "67831");
        List<String> rows = rows(activity);
        // Each stop's arrivals stand together under one header.
        assertEquals(2, rows.stream().filter(row -> row.startsWith("(")).count());
        Map<String, Map<String, List<Integer>>> byStop = minutes(rows);
        // Both headers share a name and differ only by letter, so the key set is what tells the
        // two stops apart.
        assertEquals(new HashSet<>(Arrays.asList("(S) Piccadilly Circus", "(T) Piccadilly Circus")), byStop.keySet());
        assertHeadways(byStop.get("(S) Piccadilly Circus"), "9", "14", "19", "38");
        assertHeadways(byStop.get("(T) Piccadilly Circus"), "9", "14", "19", "38");
    }

    /** Every bus of the first list still within the window shows the given minutes sooner. */
    private static void assertSooner(Map<String, List<Integer>> before, Map<String, List<Integer>> after, int minutes) {
        for (Map.Entry<String, List<Integer>> e : before.entrySet())
            for (int m : e.getValue())
                if (m >= minutes)
                    assertTrue(e.getKey() + " " + after, after.get(e.getKey()).contains(m - minutes));
    }

    @Test
    public void refreshFetchesAgain() throws Exception {
        useSource("unified");
        // commit() writes the preferences synchronously, before the screen is opened. "20" is the
        // seconds of the automatic countdown exercised below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bus_refresh", true).putString("bus_refresh_time", "20").commit();
        WaitingTimeActivity activity = open(-1, "55514");
        Map<String, List<Integer>> first = minutes(rows(activity)).get("");

        // The refresh menu item, two minutes later.
        server.server().setClock(Clock.fixed(NOON.plusSeconds(120), ZoneId.of("Europe/London")));
        refresh(activity);
        List<String> second = rows(activity);
        assertSooner(first, minutes(second).get(""), 2);

        // The automatic refresh when its 20 seconds have counted down, five minutes later.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_time_2).getVisibility());
        server.server().setClock(Clock.fixed(NOON.plusSeconds(300), ZoneId.of("Europe/London")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Halfway through the 20 seconds, the label reads 10s or 9s depending on where the tick
        // falls.
        assertTrue(text(activity, R.id.stop_time_2).matches("(9|10)s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // At 19 seconds the rows still equal those of the manual refresh, so no early fetch
        // happened.
        assertEquals(second, rows(activity));
        // The twentieth second triggers the refresh. The server clock now reads NOON + 300 s, so
        // buses appear 5 minutes sooner than in the first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !activity.swipeRefresh.isRefreshing());
        assertSooner(first, minutes(rows(activity)).get(""), 5);
    }

    private static void filter(WaitingTimeActivity activity, String route) {
        menu(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the matching route item checks it, and the positive button applies the choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(route))
                items.performItemClick(items.getChildAt(i), i, i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result apply before the caller reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void refresh(WaitingTimeActivity activity) throws InterruptedException {
        menu(activity, 1);
        // The refresh is taken as finished once the swipe indicator stops.
        waitFor(() -> !activity.swipeRefresh.isRefreshing());
    }

    private static List<String> without(List<String> rows, String route) {
        List<String> out = new ArrayList<>(rows);
        // The trailing space keeps a short route from matching longer ones: without(rows, "1")
        // removes "1 4" but not "14 4".
        out.removeIf(row -> row.startsWith(route + " "));
        return out;
    }

    @Test
    public void routeFilterHidesTheRouteAndIsKept() throws Exception {
        useSource("unified");
        StopListManager manager = ServiceLocator.getInstance().getStopListManager();
        // A favourite stop keeps its filter in the favourite; the filter applies to the arrivals
        // of the last refresh.
        WaitingTimeActivity activity = open(-1, "55514");
        // Makes 55514 a favourite first, because a single stop's filter is stored in its favourite
        // entry.
        menu(activity, 2);
        server.server().setClock(Clock.fixed(NOON.plusSeconds(120), ZoneId.of("Europe/London")));
        refresh(activity);
        List<String> refreshed = rows(activity);
        filter(activity, "38");
        // The filter applies to the rows of the last refresh, so the filtered list equals that
        // refresh minus route 38.
        assertEquals(without(refreshed, "38"), rows(activity));
        assertEquals("38", manager.findStop("55514").filter);
        // A newly opened screen for the same stop applies the stored filter without any dialog.
        assertEquals(Arrays.asList("9", "14", "19"), sorted(minutes(rows(open(-1, "55514"))).get("").keySet()));

        // A group keeps it in the group, through refreshes.
        useSource("legacy");
        StopListManager.StopGroup group = new StopListManager.StopGroup("Piccadilly Circus");
        group.setStopIds(new ArrayList<>(Arrays.asList("55514", "69085")));
        // The returned id is passed to open(), which ties the screen to the group and its filter.
        long id = manager.addStopGroup(group);
        WaitingTimeActivity groupScreen = open(id, "55514", "69085");
        filter(groupScreen, "14");
        assertEquals(Collections.singletonList("14"), manager.getStopGroup(id).getRouteFilters());
        refresh(groupScreen);
        // Both the refreshed screen and a newly opened one must hide route 14 at every stop of the
        // group.
        for (WaitingTimeActivity screen : Arrays.asList(groupScreen, open(id, "55514", "69085")))
            for (Map<String, List<Integer>> stop : minutes(rows(screen)).values())
                assertEquals(Arrays.asList("9", "19", "38"), sorted(stop.keySet()));
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheStop() throws Exception {
        WaitingTimeActivity activity = open(-1, "55514");
        // The favourites file in the app's files directory is read directly to check what was
        // persisted.
        File stops = RuntimeEnvironment.getApplication().getFileStreamPath("probus.stops");
        menu(activity, 2);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        String saved = new String(Files.readAllBytes(stops.toPath()), StandardCharsets.UTF_8);
        // Checked as substrings of the saved JSON rather than by parsing it.
        assertTrue(saved, saved.contains("\"id\":\"55514\"") && saved.contains("\"orig_name\":\"Piccadilly Circus\""));
        menu(activity, 2);
        // After the second toggle, the file no longer mentions the id anywhere.
        assertFalse(new String(Files.readAllBytes(stops.toPath()), StandardCharsets.UTF_8).contains("55514"));
    }

    /** Taps the first row of the route and picks the dialog's item. */
    private static void tapArrival(WaitingTimeActivity activity, String route, int choice) {
        // past the list's guard against taps within a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = list(activity);
        // Only laid-out children are searched, so the route needs a visible row; the first match
        // is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.BusLine);
            if (line != null && line.getText().toString().equals(route)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // As the test uses them, item 0 opens the route and item 1 the timetable.
        dialog.getListView().performItemClick(null, choice, choice);
    }

    @Test
    public void showRouteAndTimetableOfAnArrival() throws Exception {
        useSource("unified");
        WaitingTimeActivity activity = open(-1, "55514");
        tapArrival(activity, "38", 0);
        Intent route = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(BusRoutesActivity.class.getName(), route.getComponent().getClassName());
        BusLineParams params = route.getParcelableExtra("org.calrera.params");
        assertEquals("38", params.busLine);
        assertEquals("55514", params.stopId);
        // Route 38 calls at Piccadilly Circus (S) on its outbound run.
        assertEquals("1", params.routeId);
        boolean listed = false;
        for (LineDirection stop : params.lines)
            listed |= "55514".equals(stop.getStopId());
        assertTrue(listed);

        tapArrival(activity, "38", 1);
        Intent timetable = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(TimeTableActivity.class.getName(), timetable.getComponent().getClassName());
        assertEquals("38", timetable.getStringExtra("org.calrera.busLine"));
        assertEquals("1", timetable.getStringExtra("org.calrera.routeId"));
        assertNotNull(timetable.getParcelableExtra("org.calrera.timetable"));
    }

    @Test
    public void noBusesOrNoServerShowTheCodesMessage() throws Exception {
        useSource("unified");
        // 67831 (Shaftesbury Avenue) has no buses while 14, 19 and 38 are diverted.
        WaitingTimeActivity quiet = open(-1, "67831");
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.EmptyView).getVisibility());
        assertEquals("No buses due", text(quiet, R.id.EmptyMessage));

        // The countdown service answers a code that it does not know with no rows at all.
        useSource("legacy");
        WaitingTimeActivity unknown = open(-1, "99999");
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.EmptyView).getVisibility());
        assertEquals("No buses due", text(unknown, R.id.EmptyMessage));

        // With the server stopped the fetch fails, which shows a different message from an empty
        // answer.
        server.server().stop();
        WaitingTimeActivity offline = open(-1, "55514");
        assertEquals(View.VISIBLE, offline.findViewById(R.id.EmptyView).getVisibility());
        assertEquals("Cannot reach the server. Please try again.", text(offline, R.id.EmptyMessage));
    }

    @Test
    public void clockViewAndSettings() throws Exception {
        useSource("unified");
        WaitingTimeActivity activity = open(-1, "55514");
        List<String> countdown = rows(activity);
        menu(activity, 5);
        assertTrue(org.calrera.utils.AppPrefs.isBusTimeAsTimetable(activity));
        // Each time in minutes becomes the clock time it falls on, as the screen is opened again.
        for (List<String> clock : Arrays.asList(rows(activity), rows(open(-1, "55514")))) {
            // The screen computed its times a moment before this read, so a minute boundary may
            // fall between the two, and the earlier minute is also accepted. For example, 5
            // minutes computed at 12:04:59.9 shows 12:09, while now is 12:05:00.1 and gives 12:10.
            long now = System.currentTimeMillis();
            // SimpleDateFormat uses the JVM's default time zone, the same one the comparison
            // assumes the screen uses.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            for (int i = 0; i < countdown.size(); i++) {
                String[] f = countdown.get(i).split(" ");
                // Only rows with a number of minutes are compared; "due" rows and headers are
                // skipped.
                if (f.length == 2 && f[1].matches("\\d+")) {
                    long at = now + Integer.parseInt(f[1]) * 60000L;
                    String expected = f[0] + " " + format.format(at);
                    String earlier = f[0] + " " + format.format(at - 60000);
                    assertTrue(clock.get(i), clock.get(i).equals(expected) || clock.get(i).equals(earlier));
                }
            }
        }
        menu(activity, 4);
        // Menu item 4 starts the settings screen as an Intent recorded by the shadow.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
