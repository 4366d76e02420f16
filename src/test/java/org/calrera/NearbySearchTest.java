/*
 * Drives the main screen's nearby page and its search overlay end to end against the local server,
 * and works out each expected value straight from the raw data files. Helpers such as raw,
 * stopsNear, stopName and routeStopNames rebuild the stops, routes and termini from res/raw, while
 * launchMain, setLocation and waitFor start the activity, feed it a position and idle the main
 * looper until background results arrive. Row, dialog and suggestion helpers then read what the
 * screen shows so the tests can compare it with the rebuilt data. The shadow geocoder puts every
 * point on one street, so the address line is known in advance.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.calrera.adapters.RecentSearchAdapter;
import org.calrera.data.ServiceLocator;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Page 2 of the main screen (nearby stops and routes) with a location near the data's stops, and
 * the search overlay (stop codes, routes, recent searches), against the local server.
 */
@RunWith(RobolectricTestRunner.class)
// Custom shadows of classes that have default shadows need a sandbox of their own: the extra
// instrumented package gives these tests one, so the other test classes keep the default shadows.
@Config(shadows = {NearbySearchTest.StreetGeocoder.class, NearbySearchTest.RealFilter.class},
        instrumentedPackages = "org.calrera.sandbox")
public class NearbySearchTest {
    // Each test runs against a fresh local server, which is where the screens fetch arrivals,
    // termini and the other remote data.
    @Rule
    public LocalServer server = new LocalServer();

    // A point close enough to the data's stops that exactly sixteen of them fall within 600 m, as
    // the first test asserts; the geocoder shadow ignores it.
    static final double LAT = 51.5099, LON = -0.1342;
    static final String STREET = "Piccadilly, London W1J";

    /** Reverse geocoding for the test: every point is on the same street. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Ignores the max count and returns one address at the asked-for point, so the screen's
         * address line always reads "Near " followed by STREET.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, STREET);
            a.setLatitude(lat);
            a.setLongitude(lon);
            return Collections.singletonList(a);
        }
    }

    /** Filters run on their worker thread, as on a device (Robolectric's own shadow runs them inline). */
    @Implements(Filter.class)
    public static class RealFilter {
    }

    // Each round sleeps 50 ms, then runs whatever background threads have posted to the main
    // looper; 600 rounds cap the wait at about 30 s before the final assertion fails with "timed
    // out".
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    // Robolectric only records started activities, so this waits until one is recorded and then
    // takes it off the queue; the next call therefore sees the activity started after it.
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lines of a res/raw file split on ";". */
    static List<String[]> raw(String name) throws Exception {
        // Reads the source file from the working directory rather than the packaged resource, so
        // the tests must run from the module's root.
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("src/main/res/raw/" + name)))
            rows.add(line.split(";"));
        return rows;
    }

    /** Stop rows of res/raw/bus_stop within 600 m of the point, nearest first, with the distance appended. */
    static List<String[]> stopsNear(double lat, double lon) throws Exception {
        List<String[]> near = new ArrayList<>();
        float[] d = new float[1];
        for (String[] f : raw("bus_stop")) {
            // Column 4 holds "lat,lon"; a row without a comma there would throw on ll[1].
            String[] ll = f[4].split(",");
            Location.distanceBetween(lat, lon, Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), d);
            // Distances are truncated before comparing, so 599.9 m becomes 599 and is kept while
            // 600.2 m becomes 600 and is dropped; the same truncated value is what the screen is
            // expected to show with " m".
            if ((int) d[0] < 600) {
                // The copy is one field longer, so for rows of eight fields the distance lands at
                // index 8, the index the first test reads.
                String[] row = Arrays.copyOf(f, f.length + 1);
                row[f.length] = Integer.toString((int) d[0]);
                near.add(row);
            }
        }
        // Sorts by the appended distance; List.sort is stable, so stops at the same whole metre
        // keep their file order.
        near.sort((a, b) -> Integer.parseInt(a[a.length - 1]) - Integer.parseInt(b[b.length - 1]));
        return near;
    }

    // Matches on column 1, the code that route rows list their stops by, and returns column 2, the
    // display name; null when no stop has that code.
    static String stopName(String naptan) throws Exception {
        for (String[] f : raw("bus_stop"))
            if (f[1].equals(naptan))
                return f[2];
        return null;
    }

    /** The main screen on a page, once its start-up task is done, for a user past the welcome and what's-new dialogs. */
    static ActivityController<MainActivity> launchMain(int page, boolean permission) throws InterruptedException {
        // Data import, permission and preferences all have to be in place before setup() creates
        // the activity, because it reads them while starting.
        Context app = RuntimeEnvironment.getApplication();
        LocalServer.importData();
        if (permission)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The home screen preference is stored as a string, so the page number is converted before
        // it is written.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("homeScreen", Integer.toString(page)).commit();
        // Marks the first boot as done and stores a version number so the welcome and what's-new
        // dialogs stay closed and do not cover the page.
        app.getSharedPreferences("welcome_screen", 0).edit().putBoolean("first_boot", false).putInt("version", 59).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity clears its utils helper once its start-up task has finished, so a null
        // helper is the sign that the page is ready.
        waitFor(() -> controller.get().getUtilsHelper() == null);
        // The device has been up for a while: taps are not taken for repeats of a tap at boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    static MainActivity startMain(int page, boolean permission) throws InterruptedException {
        return launchMain(page, permission).get();
    }

    // The location is pushed through the shadow LocationManager to every registered listener, so
    // it has to be sent after the activity has started listening.
    static void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A current timestamp keeps the fix from looking stale to code that checks its age.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The list's row at a position, laid out as on a tall screen. */
    static View row(RecyclerView list, int position) {
        // An exact 1080 by 30000 px measure lays out every row at once; with a normal height, rows
        // far down would have no view holder and findViewHolderForAdapterPosition would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Fails the test when no dialog has been shown yet, and casts to the appcompat AlertDialog
    // that the list helpers need.
    static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return (AlertDialog) d;
    }

    static void waitForListDialog() throws InterruptedException {
        // Dialogs may be built on a later looper turn, so this also checks the dialog is showing
        // before any item is picked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks the list item of the latest dialog with this text. */
    static void chooseInDialog(String item) {
        // Items are matched by their toString, which for these dialogs is the label shown on
        // screen.
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                // Builds a fresh row view for the click, because the dialog's ListView may not
                // have laid out its children.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    // Opens page 2 with the permission granted, sends the test point, and returns once the list
    // holds as many rows as stopsNear found, so callers read a fully loaded list.
    static MainActivity nearbyLoaded(List<String[]> expected) throws Exception {
        MainActivity activity = startMain(2, true);
        setLocation(LAT, LON);
        RecyclerView list = activity.findViewById(R.id.NearStops);
        waitFor(() -> list.getAdapter().getItemCount() == expected.size());
        return activity;
    }

    @Test
    public void nearbyStopsNearestFirstThenRoutesAndTheAddressLine() throws Exception {
        List<String[]> expected = stopsNear(LAT, LON);
        // Keeps the expected list tied to the data: if the raw stops change, this fails first
        // instead of later comparisons failing in confusing ways.
        assertEquals(16, expected.size());
        MainActivity activity = nearbyLoaded(expected);
        RecyclerView list = activity.findViewById(R.id.NearStops);
        for (int i = 0; i < expected.size(); i++) {
            View row = row(list, i);
            assertEquals(expected.get(i)[0], text(row, R.id.StopId));
            // The screen lower-cases stop names and then title-cases them, so the expected name
            // goes through the same two steps.
            assertEquals(AppUtils.toTitleCase(expected.get(i)[2].toLowerCase()), text(row, R.id.BusLine));
            // Index 8 is the distance stopsNear appended to the row.
            assertEquals(expected.get(i)[8] + " m", text(row, R.id.Distance));
        }
        waitFor(() -> activity.findViewById(R.id.address_line).isShown());
        assertEquals("Near " + STREET, text(activity.getWindow().getDecorView(), R.id.address_line));

        // The title's popup offers the types the stop retriever names: stops and routes.
        activity.findViewById(R.id.title_container).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        // Menu item id 1 switches the page from stops to routes, which the subtitle then shows.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        assertEquals("Bus routes", text(activity.getWindow().getDecorView(), R.id.subtitle));

        // One row per route of the nearby stops, with its two termini from the server.
        Map<String, Set<String>> termini = new TreeMap<>();
        // Each route of every nearby stop gets a set, and TreeMap keeps the routes in one fixed
        // order; a route served by several stops gets put again, but every set is still empty at
        // that point.
        for (String[] stop : expected)
            for (String route : stop[6].split(","))
                termini.put(route, new HashSet<>());
        // For each direction row of a nearby route, the name of its last stop is one terminus; two
        // directions give the two termini the route row should show.
        for (String[] dir : raw("bus_routes"))
            if (termini.containsKey(dir[0])) {
                String[] stops = dir[2].split(",");
                termini.get(dir[0]).add(stopName(stops[stops.length - 1]));
            }
        RecyclerView routes = activity.findViewById(R.id.NearStops);
        waitFor(() -> routes.getAdapter().getItemCount() == termini.size());
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < termini.size(); i++) {
            View row = row(routes, i);
            String route = text(row, R.id.route);
            shown.add(route);
            // The termini are compared as sets, without the "towards " and "or " prefixes, so the
            // screen may show either direction first.
            assertEquals(termini.get(route), new HashSet<>(Arrays.asList(
                    text(row, R.id.terminus_1).replace("towards ", ""), text(row, R.id.terminus_2).replace("or ", ""))));
        }
        // Checks that no route is missing and none is extra, beyond the count waited for above.
        assertEquals(termini.keySet(), shown);
        // The nearest stop's routes come first.
        assertTrue(Arrays.asList(expected.get(0)[6].split(",")).contains(text(row(routes, 0), R.id.route)));

        // Tapping a route opens the map of the nearby stops it serves.
        View row = row(routes, 0);
        String route = text(row, R.id.route);
        row.performClick();
        Intent map = nextStarted(activity);
        assertEquals(NearStopMapActivity.class.getName(), map.getComponent().getClassName());
        // The route reaches the map in upper case, and the list holds one direction entry for each
        // nearby stop that serves the route.
        assertEquals(route.toUpperCase(), map.getStringExtra("org.calrera.line"));
        ArrayList<LineDirection> lines = map.getParcelableArrayListExtra("org.calrera.lines");
        int serving = 0;
        for (String[] stop : expected)
            if (Arrays.asList(stop[6].split(",")).contains(route))
                serving++;
        assertEquals(serving, lines.size());

        // A route's menu leads to the choice of its directions.
        row(routes, 0).findViewById(R.id.more).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of a route row's menu is "Routes"; choosing it opens a list dialog whose labels
        // must be that route's termini.
        assertEquals("Routes", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        waitForListDialog();
        ListView directions = latestDialog().getListView();
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < directions.getAdapter().getCount(); i++)
            labels.add(directions.getAdapter().getItem(i).toString());
        assertEquals(termini.get(route), labels);
    }

    @Test
    public void tappingAStopOpensItsArrivals() throws Exception {
        List<String[]> expected = stopsNear(LAT, LON);
        MainActivity activity = nearbyLoaded(expected);
        row(activity.findViewById(R.id.NearStops), 0).performClick();
        Intent arrivals = nextStarted(activity);
        assertEquals(WaitingTimeActivity.class.getName(), arrivals.getComponent().getClassName());
        // The stop activity gets arrivals already fetched, so the results must carry no error and
        // the nearest stop's name, routes and at least one time.
        WaitingTimeResults results = arrivals.getParcelableExtra("org.calrera.waitingTimes");
        assertNull(results.error);
        assertEquals(expected.get(0)[2], results.arrivals.get(0).stopName);
        assertEquals(Arrays.asList(expected.get(0)[6].split(",")), results.arrivals.get(0).routes);
        assertFalse(results.arrivals.get(0).times.isEmpty());
    }

    @Test
    public void aStopsMenuAddsToFavouritesAndOpensTheMapAndStreetView() throws Exception {
        List<String[]> expected = stopsNear(LAT, LON);
        MainActivity activity = nearbyLoaded(expected);
        RecyclerView list = activity.findViewById(R.id.NearStops);
        String code = expected.get(0)[0];

        row(list, 0).findViewById(R.id.More).performClick();
        // "Show on map" names the tapped stop through the show extra, while passing an entry for
        // every nearby stop.
        chooseInDialog("Show on map");
        Intent map = nextStarted(activity);
        assertEquals(NearStopMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(code, map.getStringExtra("org.calrera.show"));
        assertEquals(expected.size(), map.getParcelableArrayListExtra("org.calrera.lines").size());

        row(list, 0).findViewById(R.id.More).performClick();
        chooseInDialog("Street View");
        Intent street = nextStarted(activity);
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        String[] ll = expected.get(0)[4].split(",");
        double[] coords = street.getDoubleArrayExtra("coords");
        assertEquals(Double.parseDouble(ll[0]), coords[0], 1e-6);
        assertEquals(Double.parseDouble(ll[1]), coords[1], 1e-6);
        // The Street View title joins the stop name with column 3 in brackets.
        assertEquals(expected.get(0)[2] + " (" + expected.get(0)[3] + ")", street.getStringExtra("title"));

        row(list, 0).findViewById(R.id.More).performClick();
        chooseInDialog("Add to favourites");
        assertNotNull(ServiceLocator.getInstance().getStopListManager().findStop(code));
        // Once a stop is a favourite, its row gets a drawable at the end of its name, compound
        // drawable slot 2.
        assertNotNull(((TextView) row(list, 0).findViewById(R.id.BusLine)).getCompoundDrawables()[2]);

        // The map button opens every nearby stop with none singled out.
        activity.findViewById(R.id.fab_gen).performClick();
        Intent all = nextStarted(activity);
        assertEquals(NearStopMapActivity.class.getName(), all.getComponent().getClassName());
        // The floating map button sends no stop to single out, so the show extra is absent.
        assertNull(all.getStringExtra("org.calrera.show"));
    }

    @Test
    public void theEmptyStatesWithoutPermissionAndWithNothingNear() throws Exception {
        // Launched without the location permission: the page shows an Allow button and a message
        // instead of the list.
        ActivityController<MainActivity> controller = launchMain(2, false);
        MainActivity activity = controller.get();
        TextView button = activity.findViewById(R.id.button);
        TextView message = activity.findViewById(R.id.empty_nearby_message);
        assertTrue(button.isShown());
        assertEquals("Allow", button.getText().toString());
        assertEquals("Location permission is off.", message.getText().toString());
        button.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granted, back on the screen, and far from every stop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the page check the permission again after it is granted.
        controller.pause().resume();
        // A point far from every stop in the data, so the nearby list stays empty and shows the
        // "nothing near" message.
        setLocation(51.60, -0.30);
        waitFor(() -> "No bus stops nearby".equals(message.getText().toString()) && message.isShown());
        assertFalse(button.isShown());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.NearStops)).getAdapter().getItemCount());
    }

    /** The stops of one direction of a route in res/raw/bus_routes, in route order. */
    static List<String> routeStopNames(String route, String direction) throws Exception {
        // The first row matching both route and direction wins; names come back in the row's stop
        // order, and null means no such direction.
        for (String[] dir : raw("bus_routes"))
            if (dir[0].equals(route) && dir[1].equals(direction)) {
                List<String> names = new ArrayList<>();
                for (String naptan : dir[2].split(","))
                    names.add(stopName(naptan));
                return names;
            }
        return null;
    }

    static AutoCompleteTextView openSearch(MainActivity activity) {
        // Idles first so the toolbar's menu has been inflated before the search item is looked up
        // in it.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_search));
        assertTrue(activity.findViewById(R.id.search_content).isShown());
        return activity.findViewById(R.id.searchBar);
    }

    /** Types into the search bar and returns the suggestion rows as "first line|second line". */
    static List<String> suggest(AutoCompleteTextView bar, String text) throws Exception {
        bar.setText(text);
        CursorAdapter adapter = (CursorAdapter) bar.getAdapter();
        // Filters run on a worker thread, so an earlier query's cursor may still be in the
        // adapter; waiting until column 3 of the first row equals the typed text makes sure the
        // rows belong to this query.
        waitFor(() -> adapter.getCursor() != null && !adapter.getCursor().isClosed() && adapter.getCursor().getCount() > 0
                && adapter.getCursor().moveToFirst() && text.equals(adapter.getCursor().getString(3)));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row through the adapter rather than from the drop-down, so no popup has
            // to be showing.
            View v = adapter.getView(i, null, (ViewGroup) bar.getParent());
            rows.add(text(v, R.id.first_line) + "|" + text(v, R.id.second_line));
        }
        return rows;
    }

    @Test
    public void searchingACodeOrARouteEndsInArrivalsOrTheRoutesStops() throws Exception {
        MainActivity activity = startMain(1, true);
        AutoCompleteTextView bar = openSearch(activity);

        // Stop ids starting with the typed digits.
        List<String> rows = suggest(bar, "5551");
        List<String> ids = new ArrayList<>();
        for (String[] stop : raw("bus_stop"))
            if (stop[0].startsWith("5551"))
                ids.add(stop[0]);
        // Every stop id starting with the typed digits is suggested once, and each shows as "ID"
        // and the code on its second line.
        assertEquals(ids.size(), rows.size());
        for (String id : ids)
            assertTrue(rows.toString(), rows.toString().contains("|ID " + id));

        // A 5-digit code opens its arrivals.
        bar.setText("55514");
        // Sending the search action with a complete code opens that stop's arrivals without going
        // through a suggestion.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent arrivals = nextStarted(activity);
        WaitingTimeResults results = arrivals.getParcelableExtra("org.calrera.waitingTimes");
        assertEquals("55514", results.arrivals.get(0).stopCode);

        // A route comes first among the suggestions; choosing it asks for the direction.
        rows = suggest(bar, "14");
        assertEquals("14|See routes", rows.get(0));
        // A tap on a drop-down row: the adapter moves to the row, then the bar's listener runs.
        CursorAdapter adapter = (CursorAdapter) bar.getAdapter();
        // getItem moves the cursor to row 0, which the click listener then reads; the listener
        // ignores its view arguments, so nulls are passed.
        adapter.getItem(0);
        bar.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitForListDialog();
        List<String> inbound = routeStopNames("14", "2");
        // Picking the last stop of direction 2 as the destination should bring up exactly that
        // direction's stops, in order.
        chooseInDialog(inbound.get(inbound.size() - 1));
        Intent route = nextStarted(activity);
        assertEquals(BusRoutesActivity.class.getName(), route.getComponent().getClassName());
        BusLineParams params = route.getParcelableExtra("org.calrera.params");
        assertEquals("14", params.busLine);
        List<String> names = new ArrayList<>();
        for (LineDirection stop : params.lines)
            names.add(stop.getName());
        assertEquals(inbound, names);

        // Both searches are kept as recent searches, grouped into routes and stops.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        bar = openSearch(activity);
        ExpandableListView recent = activity.findViewById(R.id.results);
        ExpandableListAdapter groups = recent.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        assertEquals("14", ((RecentSearchAdapter.SearchItem) groups.getChild(0, 0)).text);
        RecentSearchAdapter.SearchItem stop = (RecentSearchAdapter.SearchItem) groups.getChild(1, 0);
        assertEquals("55514", stop.text);
        assertEquals("Piccadilly Circus", stop.title);
        // Leaving the search closed its database; typing again queries it anew.
        assertEquals("ID 55514", suggest(bar, "55514").get(0).split("\\|")[1]);
    }

    @Test
    public void aRouteSuggestionsTimetableButtonOpensTheTimetable() throws Exception {
        MainActivity activity = startMain(1, true);
        AutoCompleteTextView bar = openSearch(activity);
        suggest(bar, "38");
        CursorAdapter adapter = (CursorAdapter) bar.getAdapter();
        View row = adapter.getView(0, null, (ViewGroup) bar.getParent());
        // A route suggestion row has a visible timetable button, which leads to the direction
        // dialog instead of the route's stops.
        assertTrue(row.findViewById(R.id.timetable).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.timetable).performClick();
        waitForListDialog();
        List<String> outbound = routeStopNames("38", "1");
        chooseInDialog(outbound.get(outbound.size() - 1));
        Intent timetable = nextStarted(activity);
        assertEquals(TimeTableActivity.class.getName(), timetable.getComponent().getClassName());
        assertEquals("38", timetable.getStringExtra("org.calrera.busLine"));
        // The chosen destination, the last stop of direction 1, is passed on as the timetable's
        // dest extra.
        assertEquals(outbound.get(outbound.size() - 1), timetable.getStringExtra("org.calrera.dest"));
    }
}
