/*
 * Robolectric tests of the route screen for route 14. Each test opens the screen from the Intent
 * that BusLineLoadTask starts for a given direction and stop. Expected stops are read directly
 * from the bundled raw files, while arrivals, alerts, path and timetable data come from the
 * LocalServer rule. Helpers bind each adapter row off screen to read its texts, and waitFor pumps
 * the main looper until background tasks have posted back. The tests cover the stop list and its
 * alert markers, the stop menu, the direction picker and refresh, the map tab, and the timetable
 * with its date change.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.calrera.activities.BaseActivity;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.favourites.BusRouteMapFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bus route screen opened as BusLineLoadTask opens it for route 14 of the data set, its map
 * tab and the timetable screen, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class BusRoutesTest {
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Taken from LocalServer.importData. It supplies route 14's directions and its path from the
     * server.
     */
    private TflDataRetriever retriever;
    /** A screen that runs BusLineLoadTask (the task needs only a BaseActivity to start from). */
    private BaseActivity caller;

    @Before
    public void setUp() {
        // The retriever is obtained before the caller activity is built.
        retriever = (TflDataRetriever) LocalServer.importData().getDataRetriever();
        caller = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about ten seconds, and idles the main looper each
     * round so tasks posting back to it can finish. The final assertion fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Route 14's stops in one direction from res/raw: "id|towards|lat|lon" each. */
    private static List<String> dataStops(String direction) throws Exception {
        // Keys each stop by field 1, the value route lines list, and maps it to "f0|f5|lat|lon".
        // Field 4 holds "lat,lon", so the line "A;B;c;d;51.5,-0.1;X" becomes "A|X|51.5|-0.1".
        Map<String, String> byNaptan = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("src/main/res/raw/bus_stop"))) {
            String[] f = line.split(";");
            byNaptan.put(f[1], f[0] + "|" + f[5] + "|" + f[4].replace(',', '|'));
        }
        List<String> stops = new ArrayList<>();
        // Route lines read "route;direction;stop,stop,...". The prefix includes both semicolons,
        // so route 140 or direction 10 does not match route 14 direction 1. Stops stay in the
        // file's order.
        for (String line : Files.readAllLines(Paths.get("src/main/res/raw/bus_routes")))
            if (line.startsWith("14;" + direction + ";"))
                for (String naptan : line.split(";")[2].split(","))
                    stops.add(byNaptan.get(naptan));
        return stops;
    }

    /** Runs BusLineLoadTask with the params the arrivals screen's direction picker builds. */
    private Intent loadRoute(String directionId, String stopId) throws Exception {
        // selectedIndex is set to the direction with the requested id. If no id matches, it keeps
        // the value BusLineParams starts with.
        ArrayList<LineDirection> directions = retriever.getLineDirections(
                new ArrayList<>(Collections.singletonList("14")), "en").get("14");
        BusLineParams query = new BusLineParams();
        query.directions = directions;
        for (int i = 0; i < directions.size(); i++)
            if (directions.get(i).getId().equals(directionId))
                query.selectedIndex = i;
        query.busLine = "14";
        query.stopId = stopId;
        query.count = directions.size();
        BusLineLoadTask<BaseActivity> task = new BusLineLoadTask<>(true);
        task.setActivity(caller);
        // The task runs on the thread pool. The test waits until the caller has a started activity
        // queued; peek leaves the intent queued, and getNext takes it off.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        return shadowOf(caller).getNextStartedActivity();
    }

    /** Each row of the stop list as the list's adapter binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<View> rows(BusRoutesActivity activity) {
        // A fresh holder is created and bound for every position, instead of reading the
        // RecyclerView's children. This includes rows that are not laid out on screen, but these
        // views are not attached to the list.
        RecyclerView list = activity.findViewById(R.id.BusRoutes);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> stopRows(BusRoutesActivity activity) {
        List<String> out = new ArrayList<>();
        for (View row : rows(activity))
            out.add(text(row, R.id.StopId) + "|" + text(row, R.id.Address));
        return out;
    }

    /**
     * Keeps the first two parts of each "id|towards|lat|lon" entry.
     */
    private static List<String> idAndTowards(List<String> stops) {
        List<String> out = new ArrayList<>();
        for (String s : stops)
            out.add(s.split("\\|")[0] + "|" + s.split("\\|")[1]);
        return out;
    }

    private ActivityController<BusRoutesActivity> open(Intent intent) {
        // Fails first if the task started any screen other than the route screen.
        assertEquals(BusRoutesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BusRoutesActivity> c = Robolectric.buildActivity(BusRoutesActivity.class, intent).setup();
        // Runs work posted during setup, so the list is filled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void stopListShowsTheDirectionsStopsWithAlertsAndATapOpensTheStopsArrivals() throws Exception {
        BusRoutesActivity activity = open(loadRoute("1", "55514")).get();
        // The list must match direction 1 of the data file row for row, in order.
        assertEquals(idAndTowards(dataStops("1")), stopRows(activity));
        assertEquals("14", text(activity.getWindow().getDecorView(), R.id.BusNumber));
        assertEquals("WARREN STREET STATION", text(activity.getWindow().getDecorView(), R.id.Destination));

        // The alerts feed's diversion of route 14 names stop 67831 (Shaftesbury Avenue, U).
        waitFor(() -> activity.findViewById(R.id.stop_warning).getVisibility() == View.VISIBLE);
        // Every row other than 67831 must have its alert marker GONE.
        for (View row : rows(activity))
            assertEquals(text(row, R.id.StopId).equals("67831") ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.alert_info).getVisibility());

        // The list has scrolled to the requested stop, 55514 (Piccadilly Circus, the fifth row).
        RecyclerView list = activity.findViewById(R.id.BusRoutes);
        // This clicks a holder the list itself laid out, unlike rows(), so the click goes through
        // the list's real item listener.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent arrivals = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaitingTimeActivity.class.getName(), arrivals.getComponent().getClassName());
        // The arrivals screen receives the route as its priority line and results already fetched
        // for the stop, with at least one arrival time.
        assertEquals("14", arrivals.getStringExtra("org.calrera.priorityLine"));
        WaitingTimeResults results = arrivals.getParcelableExtra("org.calrera.waitingTimes");
        assertEquals("Piccadilly Circus", results.arrivals.get(0).stopName);
        assertTrue(results.arrivals.get(0).times.size() > 0);
    }

    @Test
    public void stopMenuAddsTheStopToFavouritesAndOpensStreetView() throws Exception {
        BusRoutesActivity activity = open(loadRoute("1", "55514")).get();
        RecyclerView list = activity.findViewById(R.id.BusRoutes);
        View row = list.findViewHolderForAdapterPosition(4).itemView;
        // Item 0 of the stop's menu adds the stop to favourites under its id. After the looper
        // runs, the fifth row, bound again, shows a right-hand compound drawable on its line text.
        row.findViewById(R.id.More).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.add_favourites), menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals("Piccadilly Circus", ServiceLocator.getInstance().getStopListManager().findStop("55514").origName);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) rows(activity).get(4).findViewById(R.id.BusLine)).getCompoundDrawables()[2] != null);

        row.findViewById(R.id.More).performClick();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the same menu opens Street View. The title is the stop name with its letter in
        // brackets, and the coordinates are [lat, lon], compared to 1e-9.
        assertEquals(activity.getString(R.string.see_streetview), menu.getListView().getAdapter().getItem(2));
        menu.getListView().performItemClick(null, 2, 2);
        Intent streetView = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), streetView.getComponent().getClassName());
        assertEquals("Piccadilly Circus (S)", streetView.getStringExtra("title"));
        assertEquals(51.50965, streetView.getDoubleArrayExtra("coords")[0], 1e-9);
        assertEquals(-0.13530, streetView.getDoubleArrayExtra("coords")[1], 1e-9);
    }

    @Test
    public void directionPickerShowsTheOtherDirectionAndRefreshReloadsIt() throws Exception {
        ActivityController<BusRoutesActivity> c = open(loadRoute("1", "55514"));
        BusRoutesActivity activity = c.get();
        // The picker lists one entry, the direction not shown. Choosing it runs the load again and
        // starts the route screen with SINGLE_TOP.
        activity.findViewById(R.id.MoreDirections).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        picker.getListView().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The flag is masked out so that other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A SINGLE_TOP start of the activity on top is delivered to it, paused, as a new intent.
        c.pause().newIntent(next).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(idAndTowards(dataStops("2")), stopRows(activity));
        assertEquals("KNIGHTSBRIDGE STATION", text(activity.getWindow().getDecorView(), R.id.Destination));

        // Refresh reloads the direction shown.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Toolbar item 2 is refresh. It runs the load again for the direction now shown, and the
        // resulting intent is redelivered the same way.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(2)));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        c.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After refresh the list still matches direction 2, not the direction first opened.
        assertEquals(idAndTowards(dataStops("2")), stopRows(activity));
    }

    @Test
    public void mapTabShowsEveryStopAndTheServersPath() throws Exception {
        // Opened with no stop chosen. Toolbar item 1 puts the map fragment into the container.
        BusRoutesActivity activity = open(loadRoute("1", null)).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(1)));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof BusRouteMapFragment);
        // A one-element array lets the lambda store the map. The wait ends when the map is ready
        // and has its single polyline.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getPolylines().size() == 1);

        List<String> stops = dataStops("1");
        List<Marker> markers = map[0].getMarkers();
        // There is one marker per data stop, in the same order. Each title ends with "(ID <stop
        // id>)", and each position is the data's lat/lon.
        assertEquals(stops.size(), markers.size());
        for (int i = 0; i < stops.size(); i++) {
            String[] s = stops.get(i).split("\\|");
            assertTrue(markers.get(i).getTitle().endsWith("(ID " + s[0] + ")"));
            assertEquals(new LatLng(Double.parseDouble(s[2]), Double.parseDouble(s[3])), markers.get(i).getPosition());
        }
        List<LatLng> path = new ArrayList<>();
        for (DataRetriever.PathPoint p : retriever.fetchRouteSequence("14", "1"))
            path.add(new LatLng(p.y, p.x));
        assertEquals(path, map[0].getPolylines().get(0).getPoints());

        // The traffic button turns on the map's traffic layer.
        fragment.getView().findViewById(R.id.traffic_light).performClick();
        assertTrue(map[0].isTrafficEnabled());

        // Follow me: the camera follows the location fixes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(20)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.follow_pos).getVisibility());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5150);
        fix.setLongitude(-0.1300);
        fix.setTime(System.currentTimeMillis());
        // Once the looper runs, the simulated fix at (51.5150, -0.1300) must become the exact
        // camera target.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(51.5150, -0.1300), map[0].getCameraPosition().target);

        // The info window of the fifth marker opens arrivals for the same stop as the fifth list
        // row.
        map[0].performInfoWindowClick(markers.get(4));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        WaitingTimeResults results = shadowOf(activity).getNextStartedActivity().getParcelableExtra("org.calrera.waitingTimes");
        assertEquals("Piccadilly Circus", results.arrivals.get(0).stopName);
    }

    @Test
    public void timetableOpensWithItsExtrasAndADateChangeReloadsIt() throws Exception {
        BusRoutesActivity routes = open(loadRoute("1", null)).get();
        Toolbar toolbar = routes.findViewById(R.id.toolbar);
        // Toolbar item 0 starts the timetable screen, passing the direction's destination as an
        // extra.
        assertTrue(routes.onOptionsItemSelected(toolbar.getMenu().findItem(0)));
        waitFor(() -> shadowOf(routes).peekNextStartedActivity() != null);
        Intent intent = shadowOf(routes).getNextStartedActivity();
        assertEquals("WARREN STREET STATION", intent.getStringExtra("org.calrera.dest"));

        // The started Intent is given to a real TimeTableActivity. It must show the route, the
        // destination, and today's date first in dd/MM/yyyy.
        ActivityController<TimeTableActivity> c = Robolectric.buildActivity(TimeTableActivity.class, intent).setup();
        TimeTableActivity activity = c.get();
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals("14", text(activity.getWindow().getDecorView(), R.id.BusNumber));
        assertEquals("WARREN STREET STATION", text(activity.getWindow().getDecorView(), R.id.Destination));
        TextView date = activity.findViewById(R.id.TimeTableDate);
        assertTrue(date.getText().toString().startsWith(day.format(new java.util.Date())));
        // The retriever's timetable holds only the date: the list is empty and says so.
        assertEquals(0, ((android.widget.ListView) activity.findViewById(R.id.TimeTable)).getCount());

        Toolbar bar = activity.findViewById(R.id.toolbar);
        // Item 0 on the timetable's own toolbar opens the date picker dialog.
        activity.onOptionsItemSelected(bar.getMenu().findItem(0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar next = Calendar.getInstance();
        // The date is three days ahead, and Calendar rolls over the month and year, so 30 January
        // gives 2 February. Calendar.MONTH is zero-based, as updateDate expects.
        next.add(Calendar.DAY_OF_MONTH, 3);
        picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts a reload whose TimeTable extra holds the chosen day. Only the day is
        // compared, not the time.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reloaded = shadowOf(activity).getNextStartedActivity();
        assertEquals(day.format(next.getTime()),
                day.format(((TimeTable) reloaded.getParcelableExtra("org.calrera.timetable")).getDate()));
        // The reload intent is delivered as a new intent to the same activity. The date view
        // fetched earlier must then start with the new day.
        c.newIntent(reloaded);
        assertTrue(date.getText().toString().startsWith(day.format(next.getTime())));
    }
}
