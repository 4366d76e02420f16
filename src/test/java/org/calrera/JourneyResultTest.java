/*
 * Robolectric tests that drive the journey results activity through its list, details, map, bottom
 * sheet, share and location features. Before each test, plan() builds a journey request and stores
 * both the request and the planned result in fields. start() then launches the activity with them
 * as extras that have been written to and read back from a Parcel. Helpers read list rows, open
 * the first bus journey, load earlier or later journeys and step the main looper. Expected texts
 * are computed from the same info object the screen receives, so the assertions follow whatever
 * journeys the retriever returns rather than fixed times.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.calrera.data.DataRetriever;
import org.calrera.dialogs.DateTimePickerDialog;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AnchorBottomSheetBehavior;
import org.calrera.utils.MapIcons;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The journey results screen, started with the extras MainActivity's plan task builds from the
 * local server's answer for Piccadilly Circus to Holborn tomorrow at 10:00 (bus 38, 19 and 14
 * journeys at 175 pence and a walk).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class JourneyResultTest {
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Reset by plan() before every test, then used both as an intent extra and as the source of
     * expected texts.
     */
    private DataRetriever.JourneyPlannerInput input;
    /**
     * Rows, legs, fares and map paths are all checked against this result.
     */
    private TflDataRetriever.JourneyInfo info;
    /**
     * The locale is fixed so the formatted times use the same two-digit 24-hour "HH:mm" form that
     * the row and detail headers are compared with.
     */
    private final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.UK);

    @Before
    public void plan() throws Exception {
        DataRetriever retriever = LocalServer.importData().getDataRetriever();
        DataRetriever.JourneyPlannerInput.AddressType coords = DataRetriever.JourneyPlannerInput.AddressType.COORDS;
        input = new DataRetriever.JourneyPlannerInput();
        // Coordinates are given as a "lat,lon" string and marked with the COORDS address type.
        input.from = new DataRetriever.JourneyPlannerInput.JourneyAddress("Piccadilly Circus", "51.5099,-0.1342", coords);
        input.to = new DataRetriever.JourneyPlannerInput.JourneyAddress("Holborn", "51.5175,-0.1200", coords);
        // The day is added before the hour is set, so a run at 23:30 still asks for 10:00 on the
        // next calendar day.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        input.date = tomorrow.getTime();
        // The travel-time mode is stored as the enum's ordinal; LEAVE is why the list header
        // starts with "Leaving".
        input.timeType = DateTimePickerDialog.DateTimeSelection.TravelTimeMode.LEAVE.ordinal();
        input.options = new Bundle();
        // The cast assumes this retriever returns the concrete journey info type that the screen's
        // extras carry.
        info = (TflDataRetriever.JourneyInfo) retriever.planJourney(input, "en");
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so the clock is advanced one second to run
        // posted and delayed work, such as layout and animations, that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the screen with the intent the plan task sends, parcelled as it is on the way. */
    private JourneyResultActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyResultActivity.class);
        intent.putExtra("org.calrera.journey_info", info);
        intent.putExtra("org.calrera.journey_input", input);
        // The intent is written to a Parcel and read back, so the activity receives unparcelled
        // copies and the Parcelable code of info and input is exercised.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that createFromParcel reads from the start rather than
        // from the end of what was written.
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // setup() takes the activity through create, start, resume and visible before the looper
        // is idled.
        JourneyResultActivity activity = Robolectric.buildActivity(JourneyResultActivity.class, sent).setup().get();
        idle();
        return activity;
    }

    /** The journey rows as the list shows them, without its header and footer. */
    private static List<View> rows(JourneyResultActivity activity) {
        ListView list = activity.findViewById(R.id.JourneyResult);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Header views take the first adapter positions and footers the last. With one header,
        // four journeys and one footer the count is 6, so i runs from 1 to 4; passing a null
        // convertView builds fresh row views.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
            rows.add(adapter.getView(i, null, list));
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the first journey that takes a bus; returns its index. */
    private int openBusJourney(JourneyResultActivity activity) {
        int index = 0;
        // The first journey with a non-zero fare is taken as the bus journey; walk-only journeys
        // have fare 0. The loop assumes at least one such journey exists.
        while (info.journeys.get(index).fare == 0)
            index++;
        ListView list = activity.findViewById(R.id.JourneyResult);
        // getChildAt indexes the laid-out children, so this only works while the row is on screen;
        // the header count is added for the same offset that rows() skips.
        list.getChildAt(list.getHeaderViewsCount() + index).findViewById(R.id.selection_card).performClick();
        idle();
        return index;
    }

    @Test
    public void listShowsEachJourneyWithTimesAndFare() {
        JourneyResultActivity activity = start();
        // The header uses the default locale and the "EEE dd MMM, HH:mm" pattern of the requested
        // date.
        assertEquals("Leaving " + new SimpleDateFormat("EEE dd MMM, HH:mm").format(input.date),
                ((TextView) activity.findViewById(R.id.JourneyDate)).getText().toString());
        List<View> rows = rows(activity);
        assertEquals(4, info.journeys.size());
        assertEquals(info.journeys.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            TflDataRetriever.JourneyInfo.JourneyItem journey = info.journeys.get(i);
            // Integer division of milliseconds gives whole minutes, so 10:05 to 10:31 is 1,560,000
            // / 60000 = 26, expected as "10:05 - 10:31  (26 min)" with two spaces before the
            // bracket.
            long minutes = (journey.arrivalTime.getTime() - journey.departureTime.getTime()) / 60000;
            assertEquals(hhmm.format(journey.departureTime) + " - " + hhmm.format(journey.arrivalTime)
                    + "  (" + minutes + " min)", text(rows.get(i), R.id.journey_time));
            // The view with the journey_duration id holds the fare: £1.75 for every journey that
            // costs anything and empty text for the walk.
            assertEquals(journey.fare == 0 ? "" : "£1.75", text(rows.get(i), R.id.journey_duration));
            // One icon child is expected per leg.
            assertEquals(journey.legs.size(), ((android.view.ViewGroup) rows.get(i).findViewById(R.id.journey_images)).getChildCount());
        }
        // The walk all the way has no fare and names its start; a bus journey names its stop.
        View walk = rows.get(3);
        // The walk is expected as the fourth and last journey, with a single leg.
        assertEquals(1, info.journeys.get(3).legs.size());
        assertEquals("via Piccadilly Circus", text(walk, R.id.journey_firstdest));
        assertEquals(info.journeys.get(3).legs.get(0).duration + " min", text(walk, R.id.journey_walktime));
        assertEquals("via Piccadilly Circus (Stop S)", text(rows.get(0), R.id.journey_firstdest));
    }

    /** Departure times ("HH:mm") of the rows shown, in list order. */
    private static List<String> departures(JourneyResultActivity activity) {
        List<String> times = new ArrayList<>();
        for (View row : rows(activity))
            times.add(text(row, R.id.journey_time).substring(0, 5));
        return times;
    }

    /** Clicks the list's header (earlier) or footer (later) button and waits for the new rows. */
    private static List<String> loadMore(JourneyResultActivity activity, boolean later) throws InterruptedException {
        ListView list = activity.findViewById(R.id.JourneyResult);
        int shown = rows(activity).size();
        // The header button sits at adapter position 0 and the footer button at the last position.
        list.getAdapter().getView(later ? list.getAdapter().getCount() - 1 : 0, null, list)
                .findViewById(R.id.button).performClick();
        // The extra journeys arrive from background work, so the loop sleeps in real time and then
        // drains the main looper until the row count changes. It gives up after 200 rounds of 50
        // ms (about 10 s), returning the unchanged list so that the caller's size check fails.
        for (int i = 0; i < 200 && rows(activity).size() == shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return departures(activity);
    }

    @Test
    public void earlierAndLaterAddJourneysBeforeAndAfterTheShownOnes() throws Exception {
        JourneyResultActivity activity = start();
        List<String> shown = departures(activity);
        // Zero-padded 24-hour strings sort lexically in time order within one day, so min and max
        // pick the earliest and latest departures.
        String earliest = java.util.Collections.min(shown), latest = java.util.Collections.max(shown);

        List<String> withLater = loadMore(activity, true);
        assertTrue(withLater.size() > shown.size());
        List<String> sorted = new ArrayList<>(withLater);
        java.util.Collections.sort(sorted);
        // Equality with its sorted copy proves the merged list is in ascending departure order.
        assertEquals(sorted, withLater);
        assertTrue(withLater.containsAll(shown));
        // every added journey leaves after the latest one shown before
        assertEquals(shown.size(), withLater.indexOf(latest) + 1);

        List<String> withEarlier = loadMore(activity, false);
        assertTrue(withEarlier.size() > withLater.size());
        assertTrue(withEarlier.get(0).compareTo(earliest) < 0);
        // The earlier journeys are prepended: the tail of the new list equals the previous list
        // exactly.
        assertEquals(withLater, withEarlier.subList(withEarlier.size() - withLater.size(), withEarlier.size()));
    }

    private static View detailRow(RecyclerView details, int position) {
        // The view holder is null for a position that is not bound, so every position read must be
        // laid out.
        return details.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void openingAJourneyShowsItsLegsAndDrawsThemOnTheMap() {
        JourneyResultActivity activity = start();
        TflDataRetriever.JourneyInfo.JourneyItem journey = info.journeys.get(openBusJourney(activity));
        List<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails> legs = journey.legs;
        // Opening a journey moves the pager to page 1; page 0 is the list, as the back test
        // checks.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.JourneyPager)).getCurrentItem());
        assertEquals("Journey details", activity.getSupportActionBar().getTitle());
        // The details header separates the times with a box-drawing dash, not the hyphen used in
        // list rows.
        assertEquals(hhmm.format(journey.departureTime) + " ─ " + hhmm.format(journey.arrivalTime),
                ((TextView) activity.findViewById(R.id.journey_type_date)).getText().toString());

        // a row for the start of each leg, one for the leg, and one for the destination
        RecyclerView details = activity.findViewById(R.id.JourneyDetails);
        // Row 2i is the start of leg i, row 2i+1 is the leg itself, and row 2n is the destination,
        // so 3 legs give 7 rows.
        assertEquals(2 * legs.size() + 1, details.getAdapter().getItemCount());
        int busRow = -1;
        for (int i = 0; i < legs.size(); i++) {
            TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails leg = legs.get(i);
            // startsWith allows the start row to add text after the stop name, as in "Piccadilly
            // Circus (Stop S)".
            assertTrue(text(detailRow(details, 2 * i), R.id.journey_start).startsWith(leg.departureStop));
            assertEquals(leg.departureTime, text(detailRow(details, 2 * i), R.id.journey_time_start));
            String how = text(detailRow(details, 2 * i + 1), R.id.journey_destination);
            // Only the first means of each leg decides whether it is checked as a walk or as a
            // ride.
            if (leg.means.get(0).mode == TflDataRetriever.TransportMode.FOOT_PATH) {
                assertEquals("Walk to " + leg.arrivalStop, how);
            } else {
                assertTrue(how, how.endsWith(" towards " + leg.means.get(0).directions.get(0)));
                // The count is the stops passed plus the alighting stop: 5 stop names give "6
                // stops (… mins)".
                assertEquals((leg.stopNames.size() + 1) + " stops (" + leg.duration + " mins)",
                        text(detailRow(details, 2 * i + 1), R.id.journey_time));
                // busRow is left at the row of the last non-walk leg, which the stop list and
                // warning checks below use.
                busRow = 2 * i + 1;
            }
        }
        TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails last = legs.get(legs.size() - 1);
        assertEquals(last.arrivalStop, text(detailRow(details, 2 * legs.size()), R.id.journey_start));
        assertEquals(last.arrivalTime, text(detailRow(details, 2 * legs.size()), R.id.journey_time_start));

        // each leg's path is drawn (a bus leg as a dark line under one in its colour), with start,
        // end and change markers
        GoogleMap map = activity.map;
        List<List<LatLng>> drawn = new ArrayList<>();
        // A bus leg is drawn twice with the same points, so only distinct point lists are kept, in
        // drawing order, and compared with the legs' paths.
        for (Polyline line : map.getPolylines())
            if (!drawn.contains(line.getPoints()))
                drawn.add(line.getPoints());
        List<List<LatLng>> paths = new ArrayList<>();
        for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails leg : legs)
            paths.add(leg.pathPoints);
        assertEquals(paths, drawn);
        // There is one marker for the start, one for the end and one per change: n legs have n − 1
        // changes, giving 2 + n − 1 = n + 1 markers. The start marker comes first and the end
        // marker second.
        assertEquals(legs.size() + 1, map.getMarkers().size());
        assertEquals(legs.get(0).departureStop, map.getMarkers().get(0).getTitle());
        assertEquals(last.arrivalStop, map.getMarkers().get(1).getTitle());
        // the route fills the map strip above the anchored sheet
        int sheetTop = activity.findViewById(R.id.bottomSheet).getTop();
        assertTrue(map.getCameraPosition().zoom > 12);
        // Leg 1 is the bus leg here; each of its points must project below the top of the map and
        // above the sheet.
        for (LatLng point : paths.get(1)) {
            Point p = map.getProjection().toScreenLocation(point);
            assertTrue(p.y + " above " + sheetTop, p.y > 0 && p.y < sheetTop);
        }

        // the stop count unfolds the bus leg's stops
        detailRow(details, busRow).findViewById(R.id.journey_time).performClick();
        idle();
        String stops = text(detailRow(details, busRow + 1), R.id.info);
        for (String stop : legs.get(busRow / 2).stopNames)
            assertTrue(stops, stops.contains(stop));
        // only the stops passed: the path has a point for each, and for boarding and alighting
        TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails bus = legs.get(busRow / 2);
        // The path has one point per stop passed plus the boarding and alighting points, so it is
        // two longer than stopNames.
        assertEquals(bus.pathPoints.size() - 2, bus.stopNames.size());
        assertFalse(stops, stops.contains(bus.departureStop));

        // the bus leg's warning chip opens its disruption
        View chip = detailRow(details, busRow).findViewById(R.id.journey_warning);
        assertEquals(View.VISIBLE, chip.getVisibility());
        chip.performClick();
        idle();
        // The warning opens an alert dialog; its text is read from the platform message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Routes 14, 19 and 38 diverted: Shaftesbury Avenue is closed"));
        dialog.dismiss();

        // tapping the walk zooms to it and lowers the sheet
        detailRow(details, 1).findViewById(R.id.journey_destination_container).performClick();
        idle();
        LatLng from = legs.get(0).pathPoints.get(0), to = legs.get(0).pathPoints.get(1);
        assertEquals((from.latitude + to.latitude) / 2, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals((from.longitude + to.longitude) / 2, map.getCameraPosition().target.longitude, 1e-4);
        assertTrue(map.getCameraPosition().zoom > 16);
        // 4 is the same lowered state that the header tap produces below.
        assertEquals(4, AnchorBottomSheetBehavior.from(activity.findViewById(R.id.bottomSheet)).getState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startAndEndMarkersAreFilledWithTheScreensBackground() {
        // as the screen makes them for the map's start and end markers
        Bitmap icon = MapIcons.applyJourneyMarker(start(), true, new MarkerOptions());
        // The pixel at the horizontal centre, six pixels from the top, must match the screen's
        // background colour.
        assertEquals(0xFFF2F2F2, icon.getPixel(icon.getWidth() / 2, 6));
    }

    private static void touch(View view, int action, float y, long time) {
        // The down time is 0 and x is the view's horizontal centre; the event is recycled after
        // dispatch because obtain takes it from a pool.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, time, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void sheetMovesBetweenAnchoredCollapsedAndExpanded() {
        JourneyResultActivity activity = start();
        openBusJourney(activity);
        View sheet = activity.findViewById(R.id.bottomSheet);
        AnchorBottomSheetBehavior<View> behavior = AnchorBottomSheetBehavior.from(sheet);
        GoogleMap map = activity.map;
        // While the sheet sits in its opening state, the map's scroll gestures are off.
        assertEquals(6, behavior.getState());
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());

        // tapping the header collapses the sheet: the map takes gestures and shows the whole route
        activity.findViewById(R.id.header).performClick();
        idle();
        assertEquals(4, behavior.getState());
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
        activity.findViewById(R.id.header).performClick();
        idle();
        assertEquals(6, behavior.getState());
        // a tap on the map lowers the anchored sheet
        map.performMapClick(map.getCameraPosition().target);
        idle();
        assertEquals(4, behavior.getState());

        // dragging the header up expands the sheet
        View coordinator = activity.findViewById(R.id.journey_coord);
        // The drag starts 10 px below the sheet top and moves up to y = 5 in ten equal steps 10 ms
        // apart. With the top at 600, y is 610 and each step is 60.5 px; the up event follows at
        // 110 ms.
        float y = sheet.getTop() + 10;
        // Events go to the coordinator so the sheet behavior can intercept the drag.
        touch(coordinator, android.view.MotionEvent.ACTION_DOWN, y, 0);
        for (int i = 1; i <= 10; i++)
            touch(coordinator, android.view.MotionEvent.ACTION_MOVE, y - i * (y - 5) / 10, i * 10);
        touch(coordinator, android.view.MotionEvent.ACTION_UP, 5, 110);
        idle();
        assertEquals(3, behavior.getState());

        // back lowers the sheet to anchored, then returns to the list
        activity.onBackPressed();
        idle();
        assertEquals(6, behavior.getState());
        activity.onBackPressed();
        idle();
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.JourneyPager)).getCurrentItem());
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // ISO-8859-1 maps every byte to exactly one char, so the binary PDF decodes without
            // replacements and its text can be searched byte for byte.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void shareWritesThePdfAfterTheStoragePermissionAndSendsIt() throws Exception {
        JourneyResultActivity activity = start();
        TflDataRetriever.JourneyInfo.JourneyItem journey = info.journeys.get(openBusJourney(activity));
        android.view.MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_share);
        assertNotNull(share);

        // without storage access the system is asked; a refusal is remembered, and the next
        // share explains first
        activity.onOptionsItemSelected(share);
        // The first share asks for storage permission with request code 1. The next line drains
        // any started activity so that only the chooser is seen later.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // After the refusal the next share shows the explanation dialog, tagged
        // "permission_dialog", instead of asking again.
        activity.onOptionsItemSelected(share);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("permission_dialog"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once access is granted, the chooser is already started when the call returns, with no
        // looper idling in between.
        activity.onOptionsItemSelected(share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("Piccadilly Circus - Holborn", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdfUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.calrera.london.tfl.bustimes.journeyplanner.provider", pdfUri.getAuthority());
        // The content URI's path maps to journey.pdf at the root of external storage, which is the
        // file read below.
        assertEquals("/external/journey.pdf", pdfUri.getPath());
        String pdf = read(new java.io.FileInputStream(new java.io.File(
                android.os.Environment.getExternalStorageDirectory(), "journey.pdf")));
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("From: Piccadilly Circus"));
        assertTrue(pdf.contains("To: Holborn"));
        // Leg 0 of this journey is a walk and leg 1 a bus whose line name is printed.
        assertTrue(pdf.contains("Walk to " + journey.legs.get(0).arrivalStop));
        assertTrue(pdf.contains(journey.legs.get(1).means.get(0).lineName + " towards "));
    }

    @Test
    public void myPositionAsksForLocationThenCentresOnTheLastFix() {
        JourneyResultActivity activity = start();
        openBusJourney(activity);
        View myPosition = activity.findViewById(R.id.my_position);
        // Without location access, the first tap shows the explanation dialog; its positive button
        // then requests the permission with code 10.
        myPosition.performClick();
        idle();
        androidx.fragment.app.DialogFragment rationale = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("permission_dialog");
        ((androidx.appcompat.app.AlertDialog) rationale.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5136);
        fix.setLongitude(-0.1365);
        fix.setTime(System.currentTimeMillis());
        android.location.LocationManager manager = (android.location.LocationManager)
                activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The shadow location manager serves this GPS fix as the last known position once the
        // permission is granted.
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        myPosition.performClick();
        idle();
        assertEquals(new LatLng(51.5136, -0.1365), activity.map.getCameraPosition().target);
        // After the second tap the camera centres exactly on the fix at zoom 15.
        assertEquals(15f, activity.map.getCameraPosition().zoom, 0f);
    }
}
