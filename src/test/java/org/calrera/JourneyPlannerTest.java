/*
 * Drives the journey planner page of MainActivity and the screens it opens for a result, using
 * startMain, row, text, waitFor and nextStarted from NearbySearchTest. Each address pick is
 * chained as Android would run it. A tap on a box records a start-for-result, and startForResult
 * builds the requested screen from that intent. The test types or taps there, and returnResult
 * passes the finished screen's code and data back to the caller. plan presses search and returns
 * the JourneyPlannerInput handed to JourneyResultActivity, so tests check both the form's text and
 * what was sent for planning.
 */
package org.calrera;

import static org.calrera.NearbySearchTest.nextStarted;
import static org.calrera.NearbySearchTest.row;
import static org.calrera.NearbySearchTest.startMain;
import static org.calrera.NearbySearchTest.text;
import static org.calrera.NearbySearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import org.calrera.activities.JourneyAddressActivity;
import org.calrera.activities.PlacePickerActivity;
import org.calrera.data.DataRetriever.JourneyPlannerInput;
import org.calrera.data.DataRetriever.JourneyPlannerInput.AddressType;
import org.calrera.data.ServiceLocator;
import org.calrera.dialogs.DateTimePickerDialog;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Page 0 of the main screen, the journey planner, with the screens it opens for addresses and
 * options, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
// Custom shadows of classes that have default shadows need a sandbox of their own: the extra
// instrumented package gives these tests one, so the other test classes keep the default shadows.
@Config(shadows = {NearbySearchTest.StreetGeocoder.class, NearbySearchTest.RealFilter.class},
        instrumentedPackages = "org.calrera.sandbox")
public class JourneyPlannerTest {
    // The rule gives each test the local server that answers the address searches and journey
    // plans.
    @Rule
    public LocalServer server = new LocalServer();

    /** Position of the address row with this title, or -1. */
    static int position(RecyclerView list, String title) {
        // Rows without a recent_title view are skipped, and the first matching row wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (row(list, i).findViewById(R.id.recent_title) != null && title.equals(text(row(list, i), R.id.recent_title)))
                return i;
        return -1;
    }

    /** The screen the caller asked a result of (Robolectric also lists it among the started ones). */
    static ShadowActivity.IntentForResult requested(Activity caller) {
        // The plain started entry is drained first, so a later nextStarted call does not return
        // this screen again.
        shadowOf(caller).getNextStartedActivity();
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    /** Starts the screen a tap asked a result of, as Android would. */
    static <T extends Activity> T startForResult(Class<T> type, ShadowActivity.IntentForResult request) {
        // Fails at once if the tap asked for a different screen.
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume on the requested intent.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** Hands the finished screen's result back to its caller. */
    static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity finished) throws InterruptedException {
        // Waits for the screen to finish, because the result code and data are read from its
        // shadow once it has.
        waitFor(finished::isFinishing);
        // receiveResult matches the request by its intent and delivers the code and data to the
        // caller's onActivityResult.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Types into the address screen and taps the row with this title once the search lists it. */
    static void typeAndPick(JourneyAddressActivity screen, String typed, String title) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.input_address)).setText(typed);
        // Advances the main looper 400 ms so a search delayed after typing gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView list = screen.findViewById(R.id.search_result);
        // Polls until the list holds the title, then looks up its position again for the tap.
        waitFor(() -> position(list, title) >= 0);
        row(list, position(list, title)).performClick();
    }

    /** Picks an address for the from or to box through JourneyAddressActivity. */
    static void chooseAddress(MainActivity main, int box, String typed, String title) throws InterruptedException {
        main.findViewById(box).performClick();
        ShadowActivity.IntentForResult request = requested(main);
        JourneyAddressActivity screen = startForResult(JourneyAddressActivity.class, request);
        typeAndPick(screen, typed, title);
        returnResult(main, request, screen);
    }

    /** Types an address for the from or to box and confirms it with the keyboard's Done key. */
    static void typeAddress(MainActivity main, int box, String address) throws InterruptedException {
        main.findViewById(box).performClick();
        ShadowActivity.IntentForResult request = requested(main);
        JourneyAddressActivity screen = startForResult(JourneyAddressActivity.class, request);
        EditText input = screen.findViewById(R.id.input_address);
        input.setText(address);
        // Done confirms the typed text without picking a row, so the box gets a free-text address;
        // later tests see it sent as TEXT.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnResult(main, request, screen);
    }

    static JourneyPlannerInput plan(MainActivity main) throws InterruptedException {
        // Fails unless at least one journey came back, and returns the input that was sent so
        // callers can check it.
        main.findViewById(R.id.search_button).performClick();
        Intent result = nextStarted(main);
        assertEquals(JourneyResultActivity.class.getName(), result.getComponent().getClassName());
        TflDataRetriever.JourneyInfo info = result.getParcelableExtra("org.calrera.journey_info");
        assertFalse(info.journeys.isEmpty());
        return result.getParcelableExtra("org.calrera.journey_input");
    }

    @Test
    public void fromAStationToAPlaceArrivingByNoonWithoutBuses() throws Exception {
        MainActivity main = startMain(0, false);
        chooseAddress(main, R.id.from_box, "Oxford", "Oxford Circus Underground Station");
        chooseAddress(main, R.id.to_box, "British Museum", "British Museum");
        assertEquals("Oxford Circus Underground Station", text(main.getWindow().getDecorView(), R.id.start_point_street));
        String museum = text(main.getWindow().getDecorView(), R.id.end_point_street);
        assertTrue(museum.startsWith("British Museum, "));
        // Swapping twice puts both ends back.
        main.findViewById(R.id.swap).performClick();
        assertEquals(museum, text(main.getWindow().getDecorView(), R.id.start_point_street));
        main.findViewById(R.id.swap).performClick();
        assertEquals(museum, text(main.getWindow().getDecorView(), R.id.end_point_street));

        // Arrive, then Cancel, leaves the time as it was.
        String leaving = text(main.getWindow().getDecorView(), R.id.time_to);
        main.findViewById(R.id.time_to).performClick();
        DateTimePickerDialog cancelled = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.arriving).performClick();
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-thread work, so any change the cancel posts shows up before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(leaving, text(main.getWindow().getDecorView(), R.id.time_to));

        // Arriving by noon tomorrow.
        main.findViewById(R.id.time_to).performClick();
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        // date_right moves the date one day on, which makes the label read Tomorrow.
        dialog.findViewById(R.id.date_right).performClick();
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(12);
        time.setMinute(0);
        dialog.findViewById(R.id.arriving).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Arriving Tomorrow, 12:00", text(main.getWindow().getDecorView(), R.id.time_to));

        // Least walking, step-free to the platform and no buses.
        main.findViewById(R.id.options).performClick();
        ShadowActivity.IntentForResult request = requested(main);
        JourneyOptionsActivity options = startForResult(JourneyOptionsActivity.class, request);
        // route2 and options3 become the routeType 2 and stepType 3 checked below. Tapping
        // buses_container unticks buses, which also clears checkbox_all.
        options.findViewById(R.id.route2).performClick();
        options.findViewById(R.id.options3).performClick();
        options.findViewById(R.id.buses_container).performClick();
        assertFalse(((CheckBox) options.findViewById(R.id.checkbox_all)).isChecked());
        // menu_done finishes the options screen with its result.
        options.onOptionsItemSelected(((Toolbar) options.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_done));
        returnResult(main, request, options);

        main.findViewById(R.id.search_button).performClick();
        Intent result = nextStarted(main);
        assertEquals(JourneyResultActivity.class.getName(), result.getComponent().getClassName());
        JourneyPlannerInput input = result.getParcelableExtra("org.calrera.journey_input");
        // The station picked from the list is sent as an ID address with its code 1002. The museum
        // goes as COORDS, its latitude and longitude joined by a comma.
        assertEquals(AddressType.ID, input.from.type);
        assertEquals("1002", input.from.altAddress);
        assertEquals(AddressType.COORDS, input.to.type);
        assertEquals("51.5194,-0.127", input.to.altAddress);
        // Each getBoolean default is the opposite of the expected value, so a pass proves the key
        // was really written.
        assertFalse(input.options.getBoolean("bus", true));
        assertTrue(input.options.getBoolean("tube", false));
        assertEquals(2, input.options.getInt("routeType"));
        assertEquals(3, input.options.getInt("stepType"));

        // The server plans a walk that ends at noon tomorrow.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DATE, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        TflDataRetriever.JourneyInfo info = result.getParcelableExtra("org.calrera.journey_info");
        assertTrue(info.arriveBy);
        assertEquals(1, info.journeys.size());
        TflDataRetriever.JourneyInfo.JourneyItem walk = info.journeys.get(0);
        assertEquals(noon.getTime(), walk.arrivalTime);
        // The first means of every leg must be on foot.
        for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails leg : walk.legs)
            assertEquals(TflDataRetriever.TransportMode.FOOT_PATH, leg.means.get(0).mode);

        // The journey is listed among the recent ones.
        RecyclerView recent = main.findViewById(R.id.recent_journeys);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("From: Oxford Circus Underground Station", text(row(recent, 0), R.id.from));
    }

    @Test
    public void fromTheCurrentPositionToATypedAddress() throws Exception {
        MainActivity main = startMain(0, true);
        // The location helper resolves the street for the set position asynchronously. Waiting for
        // it keeps the current-position start from failing, as it does in theFormsErrors.
        NearbySearchTest.setLocation(NearbySearchTest.LAT, NearbySearchTest.LON);
        waitFor(() -> ServiceLocator.getInstance().getLocationHelper().getAddress() != null);
        typeAddress(main, R.id.to_box, "British Museum");

        JourneyPlannerInput input = plan(main);
        // The current position goes as MY_POS, with the street as the address and lat,lon as
        // altAddress.
        assertEquals(AddressType.MY_POS, input.from.type);
        assertEquals(NearbySearchTest.STREET, input.from.address);
        assertEquals(NearbySearchTest.LAT + "," + NearbySearchTest.LON, input.from.altAddress);
        // A typed address goes as TEXT with an empty altAddress.
        assertEquals(new JourneyPlannerInput.JourneyAddress("British Museum", "", AddressType.TEXT), input.to);
    }

    @Test
    public void aRecentJourneyPlansAgainWhenTappedAndCanBeRemoved() throws Exception {
        JourneyPlannerInput.JourneyAddress from = new JourneyPlannerInput.JourneyAddress("Piccadilly Circus", "51.5099,-0.1342", AddressType.COORDS);
        JourneyPlannerInput.JourneyAddress to = new JourneyPlannerInput.JourneyAddress("British Museum", "51.5194,-0.127", AddressType.COORDS);
        // Stored before startMain, so the recent list shows the entry at once.
        ServiceLocator.getInstance().getRecentJourneys().add(new RecentJourneys.Entry(from, to));
        MainActivity main = startMain(0, false);
        RecyclerView recent = main.findViewById(R.id.recent_journeys);
        assertEquals("To: British Museum", text(row(recent, 0), R.id.to));

        // Tapping the row fills both ends of the form, and planning then sends them unchanged.
        row(recent, 0).performClick();
        assertEquals("Piccadilly Circus", text(main.getWindow().getDecorView(), R.id.start_point_street));
        JourneyPlannerInput input = plan(main);
        assertEquals(from, input.from);
        assertEquals(to, input.to);

        row(recent, 0).findViewById(R.id.journey_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the row's popup removes the entry from both the list and the RecentJourneys
        // store.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(0, recent.getAdapter().getItemCount());
        assertTrue(ServiceLocator.getInstance().getRecentJourneys().getEntries().isEmpty());
    }

    @Test
    public void theFormsErrors() throws Exception {
        MainActivity main = startMain(0, false);
        // After a swap the start is the empty destination.
        main.findViewById(R.id.swap).performClick();
        main.findViewById(R.id.search_button).performClick();
        assertEquals("Please choose a start point", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.swap).performClick();
        // The start is the current position, whose address is not known without a location.
        main.findViewById(R.id.search_button).performClick();
        assertEquals("Your current address is not available yet.", ShadowToast.getTextOfLatestToast());

        chooseAddress(main, R.id.from_box, "Oxford", "Oxford Circus Underground Station");
        main.findViewById(R.id.search_button).performClick();
        assertEquals("Please choose a destination", ShadowToast.getTextOfLatestToast());

        chooseAddress(main, R.id.to_box, "Oxford", "Oxford Circus Underground Station");
        main.findViewById(R.id.search_button).performClick();
        // Identical ends get their own message, and the final assert shows that no error case
        // started a screen.
        assertEquals("Start and destination are the same", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anAmbiguousStartIsChosenFromTheServersListAndTypedPointsAreCached() throws Exception {
        MainActivity main = startMain(0, false);
        typeAddress(main, R.id.from_box, "Piccadilly");
        typeAddress(main, R.id.to_box, "British Museum");

        main.findViewById(R.id.search_button).performClick();
        // Searching with the typed start brings up a list dialog of matches. Choosing one makes
        // the start that station, sent by its code 1001.
        NearbySearchTest.waitForListDialog();
        NearbySearchTest.chooseInDialog("Piccadilly Circus Underground Station");
        assertEquals("Piccadilly Circus Underground Station", text(main.getWindow().getDecorView(), R.id.start_point_street));

        JourneyPlannerInput input = plan(main);
        assertEquals(AddressType.ID, input.from.type);
        assertEquals("1001", input.from.altAddress);
        assertEquals(AddressType.TEXT, input.to.type);
        // The typed end is kept among the typed points, the chosen station is not.
        String points = PreferenceManager.getDefaultSharedPreferences(main).getString("journey_planner_points_cache", "");
        // The first argument is the failure message, so a failed check prints the cached string.
        assertTrue(points, points.contains("\"British Museum\"") && !points.contains("Station"));
    }

    @Test
    public void homeSetThroughThePlacesSearchShowsInTheAddressRows() throws Exception {
        MainActivity main = startMain(0, false);
        main.findViewById(R.id.from_box).performClick();
        JourneyAddressActivity screen = startForResult(JourneyAddressActivity.class, requested(main));
        RecyclerView rows = screen.findViewById(R.id.search_result);
        // Home is a fixed row whose subtitle asks for a tap until an address is saved.
        View home = row(rows, position(rows, "Home"));
        assertEquals("Tap to set the address", text(home, R.id.recent_subtitle));
        home.performClick();

        ShadowActivity.IntentForResult request = requested(screen);
        PlacesAutoCompleteActivity places = startForResult(PlacesAutoCompleteActivity.class, request);
        // The places screen learns what it is setting from the title_hint extra.
        assertEquals("Set home address", request.intent.getStringExtra("title_hint"));
        ((EditText) places.findViewById(R.id.autocomplete_places)).setText("Royal Academy");
        // Gives the places search 300 ms of main-loop time to run after the typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView list = places.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        View first = row(list, 0);
        assertEquals("Royal Academy of Arts", text(first, R.id.address_line_1));
        first.performClick();
        returnResult(screen, request, places);

        String address = "Royal Academy of Arts,Burlington House, Piccadilly, London W1J 0BD";
        assertEquals(address, text(row(rows, position(rows, "Home")), R.id.recent_subtitle));
        // The saved address is read back with its coordinates and must match what the row shows.
        AppUtils.SavedAddress saved = AppUtils.loadAddress(true);
        assertEquals(address, saved.address);
        assertEquals(51.5093, saved.latitude, 1e-6);
        assertEquals(-0.1396, saved.longitude, 1e-6);
    }

    @Test
    public void theMapPickerReturnsTheCameraCentre() throws Exception {
        MainActivity main = startMain(0, false);
        main.findViewById(R.id.to_box).performClick();
        ShadowActivity.IntentForResult addressRequest = requested(main);
        JourneyAddressActivity screen = startForResult(JourneyAddressActivity.class, addressRequest);
        RecyclerView rows = screen.findViewById(R.id.search_result);
        row(rows, position(rows, "Choose on map")).performClick();

        ShadowActivity.IntentForResult request = requested(screen);
        PlacePickerActivity picker = startForResult(PlacePickerActivity.class, request);
        // The one-slot array lets the lambda hand the map out; getMapAsync delivers it later,
        // hence the wait.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        map[0].performCameraGesture(CameraUpdateFactory.newLatLng(new LatLng(NearbySearchTest.LAT, NearbySearchTest.LON)));
        shadowOf(Looper.getMainLooper()).idle();
        TextView found = picker.findViewById(R.id.locationFound);
        // Moving the camera makes the picker look up the centre's street, which is polled for in
        // locationFound.
        waitFor(() -> NearbySearchTest.STREET.equals(found.getText().toString()));
        picker.findViewById(R.id.selectLocation).performClick();
        // coords gives the camera centre as lat,lon with six decimal places.
        assertEquals("51.509900,-0.134200", shadowOf(picker).getResultIntent().getStringExtra("coords"));
        // Results go back in turn: picker to the address screen, then the address screen to
        // MainActivity.
        returnResult(screen, request, picker);
        returnResult(main, addressRequest, screen);

        assertEquals(NearbySearchTest.STREET, text(main.getWindow().getDecorView(), R.id.end_point_street));
    }

    @Test
    public void placesFromMapboxWhenItsKeyIsSet() throws Exception {
        // The key default is set before the activity starts, so the address screen finds it when
        // it searches.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("mbox_key_1", "pk.test-token"));
        MainActivity main = startMain(0, false);
        main.findViewById(R.id.to_box).performClick();
        ShadowActivity.IntentForResult request = requested(main);
        JourneyAddressActivity screen = startForResult(JourneyAddressActivity.class, request);
        typeAndPick(screen, "British Museum", "British Museum");
        // The address screen finishes itself after the pick; its result holds a COORDS place with
        // six-decimal coordinates.
        waitFor(screen::isFinishing);
        JourneyAddressActivity.Result result = shadowOf(screen).getResultIntent().getParcelableExtra("org.calrera.result");
        assertEquals(JourneyAddressActivity.PlaceType.COORDS, result.resultType);
        assertEquals("51.519400,-0.127000", result.coords);
    }
    @Test
    public void aStationEndIsPlannedFromItsCodeNotItsName() throws Exception {
        // 1002 is Oxford Circus Underground Station; "Oxford Circus Station" names bus stops.
        JourneyPlannerInput input = new JourneyPlannerInput();
        input.from = new JourneyPlannerInput.JourneyAddress("Oxford Circus Station", "1002", AddressType.ID);
        input.to = new JourneyPlannerInput.JourneyAddress("British Museum", "51.5194,-0.127", AddressType.COORDS);
        // planJourney is called on the retriever directly, with language en and no screen in
        // between.
        TflDataRetriever.JourneyInfo info = (TflDataRetriever.JourneyInfo) LocalServer.importData().getDataRetriever().planJourney(input, "en");
        assertEquals("Oxford Circus Underground Station", info.journeys.get(0).legs.get(0).departureStop);
    }
}
