/*
 * Checks the line status screen, the bus alerts list, the travel alert posts and the push handler
 * for config updates, all with data from the local server imported fresh before each test. Each
 * screen is built with Robolectric and read after waitFor has idled the main looper until its
 * background load has posted results. Status rows are reached through the fragments the view pager
 * tags, and recycler rows are bound by hand so their text can be read without layout. The last
 * test stops the server to see both screens report it.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.calrera.activities.AlertsActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AppPrefs;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Line status, bus alerts, the travel alert posts and the config push, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Rule
    public LocalServer server = new LocalServer();

    private ProbusApp app;

    @Before
    public void setUp() {
        // importData loads the test data and returns the application, which the tests use as a
        // Context for intents, strings and preferences.
        app = LocalServer.importData();
    }

    /** Idles the main looper until the background work the screen started has posted its result. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, idling the main looper after each sleep so posted
        // results are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ListView statusList(NewsOrStatusActivity activity, int tab) {
        // The pager adapter tags its fragments "android:switcher:" plus the pager id plus the
        // position, so this finds tab 0 or tab 1 without going through the adapter.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return fragment.getView().findViewById(R.id.status_list);
    }

    /** The rows of a status tab by line name, in the order the list shows them. */
    private static LinkedHashMap<String, View> rows(NewsOrStatusActivity activity, int tab) {
        ListView list = statusList(activity, tab);
        ListAdapter adapter = list.getAdapter();
        LinkedHashMap<String, View> rows = new LinkedHashMap<>();
        // Starts after the header views, whose positions come first in the list's adapter; a later
        // row with the same line name would replace the earlier one in the map.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.tube_name)).getText().toString(), row);
        }
        return rows;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tube_status)).getText().toString();
    }

    @Test
    public void lineStatusNowAndThisWeekendAndADisruption() throws Exception {
        // As MainActivity.openNews starts it.
        Intent intent = new Intent(app, NewsOrStatusActivity.class);
        intent.putExtra(AlertsActivity.EXTRA_TITLE, app.getString(R.string.news_and_info));
        intent.putExtra(AlertsActivity.EXTRA_JUST_BUSES, false);
        NewsOrStatusActivity activity = Robolectric.buildActivity(NewsOrStatusActivity.class, intent).setup().get();
        // Waits on the weekend tab, which is read last, until it lists more than one entry.
        waitFor(() -> statusList(activity, 1).getCount() > 1);
        assertTabTitlesRead(activity);

        LinkedHashMap<String, View> now = rows(activity, 0);
        // lines.json: central minor delays and northern severe delays around now, others good.
        assertEquals("Bus", now.keySet().iterator().next());
        assertEquals("Minor Delays", status(now.get("Central")));
        assertEquals("Severe Delays", status(now.get("Northern")));
        assertEquals("Good Service", status(now.get("Bakerloo")));
        assertEquals(TflDataRetriever.TubeLine.CENTRAL.getColor(),
                ((ColorDrawable) now.get("Central").findViewById(R.id.tube_name).getBackground()).getColor());
        List<String> order = new ArrayList<>(now.keySet());
        // The severely delayed Northern line is listed before Bakerloo, which has a good service.
        assertTrue(order.indexOf("Northern") < order.indexOf("Bakerloo"));

        LinkedHashMap<String, View> weekend = rows(activity, 1);
        // District, DLR and Waterloo & City are closed on Saturdays and Sundays.
        assertEquals("Planned Closure", status(weekend.get("District")));
        assertEquals("Part Closure", status(weekend.get("DLR")));
        assertEquals("Service Closed", status(weekend.get("Waterloo & City")));
        assertEquals("Good Service", status(weekend.get("Bakerloo")));

        // Tapping the disrupted Northern line shows its disruption.
        now.get("Northern").findViewById(R.id.tube_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("stop_alert");
        RecyclerView alerts = dialog.getDialog().findViewById(R.id.bus_alerts_list);
        // The alert row is created and bound by hand because the dialog's list is not laid out;
        // position 0 is its only row, as asserted below.
        RecyclerView.ViewHolder holder = alerts.getAdapter().createViewHolder(alerts, 0);
        alerts.getAdapter().bindViewHolder(holder, 0);
        String text = ((TextView) holder.itemView.findViewById(R.id.news_content)).getText().toString();
        assertTrue(text, text.contains("Severe delays on the Bank branch because of a faulty train at Old Street"));
        assertEquals(1, alerts.getAdapter().getItemCount());

        // Switches to night mode and builds a second activity so the tab title colours are checked
        // in the dark theme too.
        AppPrefs.setNightMode(app, true);
        assertTabTitlesRead(Robolectric.buildActivity(NewsOrStatusActivity.class, intent).setup().get());
    }

    /** Both tab titles read on the tab bar, the selected one in another colour. */
    private static void assertTabTitlesRead(NewsOrStatusActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Every tab title must be readable on the tab bar's theme colour, and the two titles must
        // differ so the selected tab can be told apart.
        int bar = AppUtils.resolveThemeColor(activity, R.attr.titlebackgroundcolor);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            int colour = MainScreenTest.findText(tab.view, tab.getText().toString()).getCurrentTextColor();
            MainScreenTest.assertReadable(colour, bar);
            colours.add(colour);
        }
        assertEquals(2, colours.size());
        assertNotEquals(colours.get(0), colours.get(1));
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Creates a view holder of type 0 for every position, so all rows of these lists are
            // taken to share one view type.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void busRowOpensTheAlertsAndTypingARouteNarrowsThem() throws Exception {
        NewsOrStatusActivity status = Robolectric.buildActivity(NewsOrStatusActivity.class,
                new Intent(app, NewsOrStatusActivity.class)).setup().get();
        waitFor(() -> statusList(status, 0).getCount() > 1);
        rows(status, 0).get("Bus").findViewById(R.id.tube_status).performClick();
        // Robolectric records the started activity without running it, so AlertsActivity is built
        // from that intent by hand.
        Intent started = shadowOf(status).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), started.getComponent().getClassName());
        AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.bus_alerts_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // alerts.json: the current and future route alerts of the feed (the expired one is not served).
        assertEquals(new HashSet<>(Arrays.asList("Routes 14, 19 and 38 diverted", "Savoy Street stops closed",
                "Route 88: delays on Whitehall", "Route 73: Euston bus station stops moved")),
                new HashSet<>(texts(list, R.id.news_title)));
        ((TextView) activity.findViewById(R.id.alert_search)).setText("88");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("route 88", texts(list, R.id.news_bus_or_stop).get(0));

        // A stop id and words of the description find their alerts; the words are highlighted.
        ((TextView) activity.findViewById(R.id.alert_search)).setText("67831");
        waitFor(() -> texts(list, R.id.news_title).equals(Arrays.asList("Routes 14, 19 and 38 diverted")));
        ((TextView) activity.findViewById(R.id.alert_search)).setText("Gas Main");
        waitFor(() -> texts(list, R.id.news_title).equals(Arrays.asList("Routes 14, 19 and 38 diverted")));
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        Spanned content = (Spanned) ((TextView) holder.itemView.findViewById(R.id.news_content)).getText();
        BackgroundColorSpan mark = content.getSpans(0, content.length(), BackgroundColorSpan.class)[0];
        // The highlighted text is lower case while the query was "Gas Main", so the match ignores
        // case and marks the text as it stands in the content.
        assertEquals("gas main", content.subSequence(content.getSpanStart(mark), content.getSpanEnd(mark)).toString());
    }

    @Test
    public void travelAlertPostsAndARowsContextMenu() throws Exception {
        NewsOrStatusActivity status = Robolectric.buildActivity(NewsOrStatusActivity.class,
                new Intent(app, NewsOrStatusActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = status.findViewById(R.id.toolbar);
        // Toolbar item id 1 starts the posts reader, which is then built from the recorded intent.
        status.onOptionsItemSelected(toolbar.getMenu().findItem(1));
        Intent started = shadowOf(status).getNextStartedActivity();
        TwitterFeedReaderActivity activity = Robolectric.buildActivity(TwitterFeedReaderActivity.class, started).setup().get();
        ListView list = activity.findViewById(R.id.tweet_list);
        waitFor(() -> list.getCount() > 0);

        // Each timeline's posts, newest first, as getTravelAlerts joins them.
        JsonObject accounts = JsonParser.parseReader(new FileReader("stubs/server/data/tweets.json")).getAsJsonObject();
        List<String> expected = new ArrayList<>();
        // The expected order lists all posts of the first account, then the second, each in file
        // order, matching how the two timelines are joined.
        for (String account : new String[]{"TfLTravelAlerts", "TfLBusAlerts"})
            for (JsonElement post : accounts.getAsJsonArray(account))
                expected.add(post.getAsJsonObject().get("text").getAsString());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tweet_news)).getText().toString());
        assertEquals(expected, shown);

        // A tap opens the row's context menu; "go to url" opens the post's first link.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the list lay out, so getChildAt(0) returns a row to click.
        list.performItemClick(list.getChildAt(0), 0, 0);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getCount());
        // Item 1 of the two-item context menu is "go to url", which opens the post's first link.
        shadowOf(menu).clickOnItem(1);
        assertEquals(Uri.parse("http://t.co/nrth4rn"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void configPushMarksTheConfigStale() {
        RemoteConfigPushService service = Robolectric.setupService(RemoteConfigPushService.class);
        // A data message carrying CONFIG_STATE makes the service set CONFIG_STALE in the default
        // preferences, so the config is fetched again later.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("CONFIG_STATE", "1").build());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CONFIG_STALE", false));

        // When the messaging backend reports dropped messages, the service subscribes to the
        // update topic again.
        service.onDeletedMessages();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("PUSH_RC_UPDATE"));
    }

    @Test
    public void statusAndPostsReportAnUnreachableServer() throws Exception {
        // Stopping the server before any screen starts makes every request fail to connect.
        server.server().stop();
        String unreachable = app.getString(R.string.network_unreachable);

        NewsOrStatusActivity status = Robolectric.buildActivity(NewsOrStatusActivity.class,
                new Intent(app, NewsOrStatusActivity.class)).setup().get();
        // Both status tabs must show the network message and hide their progress spinner.
        for (int tab = 0; tab < 2; tab++) {
            Fragment fragment = status.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
            TextView message = fragment.getView().findViewById(R.id.message);
            waitFor(() -> message.getText().toString().equals(unreachable));
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress).getVisibility());
        }

        TwitterFeedReaderActivity posts = Robolectric.buildActivity(TwitterFeedReaderActivity.class,
                new Intent(app, TwitterFeedReaderActivity.class)).setup().get();
        TextView message = posts.findViewById(R.id.empty_nearby_message);
        waitFor(() -> message.getText().toString().equals(unreachable));
    }
}
