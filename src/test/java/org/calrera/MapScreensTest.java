/*
 * Tests that start the nearby stops map, the ticket shops map and the Street View screen under
 * Robolectric with the extras their callers put in. The expected values come from the imported
 * database and from the LocalServer rule's server. Expected marker sets are built with the same
 * nearby search the app uses and compared with the map's markers by stop id. Each map screen fills
 * its map asynchronously, so a test waits for the map and then idles the looper before reading
 * markers.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The nearby stops map, the ticket shops map and Street View, started with the intents their
 * callers build from the database and the local server; the ad banner of the map screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Each test gets its own server on a free port, and requests made by the app and the retriever
     * go to it.
     */
    @Rule
    public LocalServer server = new LocalServer();

    private static final LatLng PICCADILLY = new LatLng(51.5099, -0.1342);
    private static final LatLng WARREN_STREET = new LatLng(51.5246, -0.1382);

    /**
     * Assigned in setUp before each test, once the data import has finished.
     */
    private ProbusApp app;

    @Before
    public void setUp() {
        // Importing first means the database already holds the stops and routes the nearby search
        // reads.
        app = LocalServer.importData();
    }

    /** Marker titles as the map screens write them, by stop id, for the stops near a point. */
    private Map<String, String> stopsNear(LatLng point) {
        // Keys are stop ids, so a stop that appears in several line directions collapses into one
        // entry. For indicator "S", name "Piccadilly Circus" and id "55514", the title is "(S)
        // Piccadilly Circus (ID 55514)".
        Map<String, String> titles = new HashMap<>();
        for (LineDirection d : app.getStopInfoRetriever().searchNearby(point, 600).lineDirections)
            titles.put(d.getStopId(), "(" + d.getIndicator() + ") " + d.getName() + " (ID " + d.getStopId() + ")");
        return titles;
    }

    private static Map<String, String> markerTitles(GoogleMap map) {
        Map<String, String> titles = new HashMap<>();
        // Each marker's tag is read as the stop id string, keying the map the same way as
        // stopsNear.
        for (Marker m : map.getMarkers())
            titles.put((String) m.getTag(), m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, String stopId) {
        for (Marker m : map.getMarkers())
            if (stopId.equals(m.getTag()))
                return m;
        // Throwing AssertionError fails the test with the missing id in the message.
        throw new AssertionError("no marker for " + stopId);
    }

    private NearStopMapActivity openNearbyMap() throws Exception {
        // As MainActivity.openNearbyMapFor: the nearby list's stops, the address and a stop to show.
        Intent intent = new Intent(app, NearStopMapActivity.class);
        // The same nearby result as stopsNear, with the same point and the same 600, so the
        // markers can be compared with it.
        intent.putExtra("org.calrera.lines", app.getStopInfoRetriever().searchNearby(PICCADILLY, 600).lineDirections);
        intent.putExtra("org.calrera.lines.me", "Piccadilly Circus, London W1J 9HP");
        intent.putExtra("org.calrera.show", "55514");
        NearStopMapActivity activity = Robolectric.buildActivity(NearStopMapActivity.class, intent).setup().get();
        // The map is set once it is ready, and the idle call then runs the posted marker work.
        BusRoutesTest.waitFor(() -> activity.map != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void nearbyMapShowsEveryStopNearThePointAndAnInfoWindowTapOpensItsArrivals() throws Exception {
        NearStopMapActivity activity = openNearbyMap();
        Map<String, String> expected = stopsNear(PICCADILLY);
        // Checking the size first keeps an empty result from passing the comparison.
        assertEquals(16, expected.size());
        assertEquals(expected, markerTitles(activity.map));
        assertEquals("Piccadilly Circus, London W1J 9HP", ((TextView) activity.findViewById(R.id.UpperText)).getText().toString());

        // The stop the caller asked for has its balloon open: title, routes, towards.
        Marker shown = marker(activity.map, "55514");
        assertTrue(shown.isInfoWindowShown());
        View balloon = activity.map.getInfoWindowView();
        assertEquals("(S) Piccadilly Circus (ID 55514)", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        // The second snippet line holds the direction the stop's buses head towards.
        assertEquals("Trafalgar Square", ((TextView) balloon.findViewById(R.id.balloon_item_snippet_second)).getText().toString());
        // The ads stand-in fills no ad: the banner hides.
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());

        // Tapping the open info window starts WaitingTimeActivity, with arrivals from the server
        // in the extra.
        activity.map.performInfoWindowClick(shown);
        BusRoutesTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent arrivals = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaitingTimeActivity.class.getName(), arrivals.getComponent().getClassName());
        WaitingTimeResults results = arrivals.getParcelableExtra("org.calrera.waitingTimes");
        assertEquals("Piccadilly Circus", results.arrivals.get(0).stopName);
    }

    @Test
    public void nearbyMapControlsNightStyleTrafficPanAndMyPosition() throws Exception {
        // The preference is written before the screen opens, so the map takes the night style. Its
        // JSON must equal the raw resource file read as UTF-8.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("night_mode", true).commit();
        NearStopMapActivity activity = openNearbyMap();
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/mapstyle_night")), "UTF-8"),
                activity.map.getMapStyle().getJson());
        activity.findViewById(R.id.traffic_light).performClick();
        assertTrue(activity.map.isTrafficEnabled());

        // A pan: the stops near the new camera centre replace the others.
        activity.map.performCameraGesture(CameraUpdateFactory.newLatLng(WARREN_STREET));
        Map<String, String> expected = stopsNear(WARREN_STREET);
        BusRoutesTest.waitFor(() -> markerTitles(activity.map).equals(expected));

        // My position: the stops near the location fix replace the others.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.my_pos).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PICCADILLY.latitude);
        fix.setLongitude(PICCADILLY.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        Map<String, String> near = stopsNear(PICCADILLY);
        BusRoutesTest.waitFor(() -> markerTitles(activity.map).equals(near));
    }

    @Test
    public void ticketShopsMapShowsOneMarkerPerShopAndOpensTheMapsApp() throws Exception {
        // As MainActivity's TicketsOfficeTask: the retriever's shops near the current address.
        Address here = new Address(Locale.UK);
        here.setLatitude(PICCADILLY.latitude);
        here.setLongitude(PICCADILLY.longitude);
        // The shops come from the data retriever, that is, from the local server, for a point at
        // Piccadilly.
        ArrayList<Address> shops = app.getDataRetriever().findNearbyOysterShops(here);
        Intent intent = new Intent(app, TicketsOfficeMapActivity.class);
        intent.putParcelableArrayListExtra("org.calrera.addressList", shops);
        TicketsOfficeMapActivity activity = Robolectric.buildActivity(TicketsOfficeMapActivity.class, intent).setup().get();
        BusRoutesTest.waitFor(() -> activity.map != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, shops.size());
        // Markers are in the same order as the list. Each marker's title is the feature name, its
        // snippet starts with the first address line and a newline, and its position is the
        // shop's.
        assertEquals(shops.size(), activity.map.getMarkers().size());
        for (int i = 0; i < shops.size(); i++) {
            Marker m = activity.map.getMarkers().get(i);
            assertEquals(shops.get(i).getFeatureName(), m.getTitle());
            assertTrue(m.getSnippet().startsWith(shops.get(i).getAddressLine(0) + "\n"));
            assertEquals(new LatLng(shops.get(i).getLatitude(), shops.get(i).getLongitude()), m.getPosition());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());

        // The maps app is installed: an info window tap sends it the shop's geo: position.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "MapsActivity";
        Marker first = activity.map.getMarkers().get(0);
        Intent geo = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:" + first.getPosition().latitude + ","
                + first.getPosition().longitude + "?q=" + first.getPosition().latitude + ","
                + first.getPosition().longitude + "(" + first.getTitle() + ")"));
        geo.setPackage("com.google.android.apps.maps");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, maps);
        activity.map.performInfoWindowClick(first);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Only the data is compared: the started intent must carry the same geo URI.
        assertEquals(geo.getData(), sent.getData());
    }

    @Test
    public void streetViewPlacesThePanoramaAtTheStop() {
        // As BusRouteFragment.showStreetView builds it for stop 55514.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class);
        // The coordinates are latitude then longitude. The panorama must be placed at exactly that
        // point, with the title shown in the action bar.
        intent.putExtra("coords", new double[]{51.50965, -0.13530});
        intent.putExtra("title", "Piccadilly Circus (S)");
        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(51.50965, -0.13530), activity.panorama.getLocation().position);
        assertEquals("Piccadilly Circus (S)", activity.getSupportActionBar().getTitle().toString());
    }
}
