/*
 * Tests that drive MainActivity under Robolectric from a launcher intent, each with its own local
 * server from the LocalServer rule, and check what the screen shows and starts. The helpers are
 * built to be chained: startAgain writes the "welcome_screen" preferences and imports the data,
 * then calls start, which builds the activity and runs the looper through waitFor until start-up
 * settles. Every test then reads results from shared state: those preferences, ShadowDialog's list
 * of shown dialogs, and the intents the activity started. ShadowDialog's list keeps growing across
 * starts within one test, so an unchanged count after a second start proves that start showed no
 * new dialog.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.calrera.activities.TermsActivity;
import org.calrera.data.ServiceLocator;
import org.calrera.dialogs.WelcomeDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AppPrefs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen as the launcher starts it: first-start import and consent, the what's-new and
 * remote-config dialogs, the drawer, the options menu and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Before each test the rule starts a fresh server on a free port and points the app at it.
     * Afterwards it stops the server and clears the property, so a test never sees another test's
     * server.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /** Runs the main looper (advancing its clock) until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time so that background threads can progress, then
        // advances the main looper's clock by 50 ms. So 200 rounds give 200 × 50 ms = 10 s of
        // looper time and about 4 s of real sleeping.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more so that a condition that never held fails the test
        // here, not later.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the main screen with the launcher's intent and waits for its start-up task. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the activity take the same path as a start from
        // the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start, postCreate and resume. visible() then
        // attaches its window, so views can be found and clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        // The start-up work is treated as finished once the activity's utils helper reads null, so
        // the wait ends there.
        waitFor(() -> controller.get().getUtilsHelper() == null);
        return controller;
    }

    /** A later start of the installed version: data imported, consent given, news seen. */
    static ActivityController<MainActivity> startAgain() throws InterruptedException {
        // commit() writes synchronously, so the activity sees these values when it starts. Version
        // 59 is the value the consent step stores (see the first test), so this start counts as
        // neither a first boot nor an upgrade.
        LocalServer.importData().getSharedPreferences("welcome_screen", 0).edit()
                .putBoolean("first_boot", false).putInt("version", 59).commit();
        return start();
    }

    /**
     * Peeking first means the wait does not consume the intent. The get then pops it, so
     * successive calls return successive started activities in order.
     */
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartImportsTheDataThenAsksForConsentOnce() throws Exception {
        ProbusApp app = (ProbusApp) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        // The first shown dialog is the import's progress dialog. By the time start() returns it
        // is closed and the data needs no more import.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        assertFalse(app.getDataInitializer().needsInitialization());

        DialogFragment welcome = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("welcome_dialog");
        AlertDialog dialog = (AlertDialog) welcome.getDialog();
        assertTrue(dialog.isShowing());
        // Only the welcome dialog: no what's-new on the first start.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        TextView message = dialog.findViewById(R.id.welcome_message);
        Spanned text = (Spanned) message.getText();
        // The terms link's span is clicked directly instead of through a touch, which should start
        // TermsActivity.
        text.getSpans(0, text.length(), WelcomeDialogFragment.TermsLinkSpan.class)[0].onClick(message);
        assertEquals(TermsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Choosing the non-personalised option and confirming must store first_boot false,
        // showRelevantAds false and the current version. It must also request a permission with
        // code 10.
        dialog.findViewById(R.id.radioButtonNonPersonalised).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        SharedPreferences prefs = app.getSharedPreferences("welcome_screen", 0);
        assertFalse(prefs.getBoolean("first_boot", true));
        assertFalse(prefs.getBoolean("showRelevantAds", true));
        assertEquals(59, prefs.getInt("version", 0));
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The first instance is fully torn down, then a fresh start runs with the stored
        // preferences. It finds no welcome fragment, and the dialog count stays at 2 (progress
        // plus welcome), so nothing new is shown.
        controller.pause().stop().destroy();
        MainActivity next = start().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("welcome_dialog"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anUpgradeListsTheNewsOfTheNewVersionOnce() throws Exception {
        // A stored version of 58, one below the 59 the app stores as current, makes this start an
        // upgrade, which shows the what's-new dialog.
        LocalServer.importData().getSharedPreferences("welcome_screen", 0).edit()
                .putBoolean("first_boot", false).putInt("version", 58).commit();
        start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("VERSION 1.0.17", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        List<String> expected = new ArrayList<>();
        // The path is relative to the module directory the tests run in. Only the first block, up
        // to the first blank line, is the newest version's news. Its lines starting with '#' are
        // the items, with the '#' signs removed, so "# Faster search" becomes "Faster search".
        for (String line : Files.readAllLines(Paths.get("src/main/res/raw/news"))) {
            if (line.trim().isEmpty())
                break;
            if (line.startsWith("#"))
                expected.add(line.replace("#", "").trim());
        }
        LinearLayout list = dialog.findViewById(R.id.linear_listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.changelog_item)).getText().toString());
        // Checking the count first keeps the next assertion from passing when both lists are
        // empty.
        assertEquals(3, expected.size());
        assertEquals(expected, shown);

        // The second start reads the version stored by the first, so it must add no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void remoteConfigMessageShowsOncePerId() throws Exception {
        // setDefaultsAsync sets in-app default values, which the app reads when it has no fetched
        // ones. The message is a JSON object with the text and an id. A second start with the same
        // id must show nothing.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Map<String, Object> values = new HashMap<>();
        values.put("alert_message_enabled", "true");
        values.put("alert_message", "{\"warning_msg\":\"Route 14 is diverted\",\"warning_id\":\"7\"}");
        config.setDefaultsAsync(values);
        startAgain();
        // The alert appears only after the config is read, so the test waits for a dialog before
        // reading it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Route 14 is diverted", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        int dialogs = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The drawer slides as its window is drawn: draws frames while the clock runs. */
    private static void drawFrames(MainActivity activity) {
        // A 10×10 bitmap is enough to draw into. Ten rounds of 100 ms advance the clock by 1 s in
        // all, drawing a frame after each step so the drawer animation can run to its end.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void select(NavigationView navigation, MainActivity.QuickMenuItem item) {
        // performIdentifierAction runs the item's action as a tap would, with no flags.
        navigation.getMenu().performIdentifierAction(item.getId(), 0);
    }

    @Test
    public void drawerEntriesOpenWhatTheyName() throws Exception {
        ActivityController<MainActivity> controller = startAgain();
        MainActivity activity = controller.get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        ViewPager pager = activity.findViewById(R.id.mainpager);

        // The pages are at these indices: nearby 2, journey 0, favourites 1. The favourites page
        // stays selected for the night-mode checks further down.
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_NEARBY);
        assertEquals(2, pager.getCurrentItem());
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_JOURNEY);
        assertEquals(0, pager.getCurrentItem());
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_FAVOURITE);
        assertEquals(1, pager.getCurrentItem());

        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_SETTINGS);
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_FAQ);
        assertEquals(FaqActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_SHARE);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share entry wraps an ACTION_SEND intent in a chooser, under EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_EMAIL_PROBUS);
        // The email entry starts an intent whose data is a mailto URI.
        assertEquals("mailto:support@example.org", nextStarted(activity).getData().toString());
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_RATE);
        // The latest dialog can still be an earlier one for a while, so the test waits until it
        // holds the rate view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rate_now) != null);
        // The update entry stays hidden: the in-app update stand-in finds no update.
        assertFalse(navigation.getMenu().findItem(MainActivity.QuickMenuItem.QUICKMENU_NEW_VERSION.getId()).isVisible());

        // Tickets without the location permission: the rationale first, then the request.
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_TICKETS);
        // Without the permission, a rationale dialog fragment comes first. Only its positive
        // button leads to the request with code 10.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("permission_dialog_location") != null);
        Dialog rationale = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permission_dialog_location")).getDialog();
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The day background is read before the switch so it can be compared with the night one.
        int dayBackground = AppUtils.resolveThemeColor(activity, R.attr.app_background);
        select(navigation, MainActivity.QuickMenuItem.QUICKMENU_NIGHTMODE);
        // Switching night mode recreates the activity. The controller returns the new instance
        // once recreation is done.
        waitFor(() -> controller.get() != activity);
        MainActivity night = controller.get();
        assertNotEquals(dayBackground, AppUtils.resolveThemeColor(night, R.attr.app_background));
        NavigationView nightNavigation = night.findViewById(R.id.navigation_view);
        // After the switch, the entry's title offers to turn night mode off.
        assertEquals(night.getString(R.string.fav_quickmenu_nightmode_off),
                nightNavigation.getMenu().findItem(MainActivity.QuickMenuItem.QUICKMENU_NIGHTMODE.getId()).getTitle().toString());
        // every entry, the checked one (the favourites page's) too, reads on the night drawer
        assertTrue(nightNavigation.getMenu().findItem(MainActivity.QuickMenuItem.QUICKMENU_FAVOURITE.getId()).isChecked());
        // The drawer's fill colour is the background. Text colour and icon tint are checked in
        // both the checked state and the default (empty) state.
        int drawer = ((MaterialShapeDrawable) nightNavigation.getBackground()).getFillColor().getDefaultColor();
        for (int[] state : new int[][]{{android.R.attr.state_checked}, {}}) {
            assertReadable(nightNavigation.getItemTextColor().getColorForState(state, 0), drawer);
            assertReadable(nightNavigation.getItemIconTintList().getColorForState(state, 0), drawer);
        }
    }

    /** Text in this colour stands out from the background as WCAG asks of large text. */
    static void assertReadable(int colour, int background) {
        // Blending the colour's alpha over the drawer judges a translucent colour as it is seen.
        // The ratio runs from 1 to 21, and the failure message gives both colours in hex and the
        // ratio.
        double contrast = ColorUtils.calculateContrast(ColorUtils.compositeColors(colour, background), background);
        assertTrue(Integer.toHexString(colour) + " on " + Integer.toHexString(background) + ": " + contrast, contrast >= 3);
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null.
     * Views that are not groups end the search at themselves.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void locationIsAskedForThroughTheSnackbarOrTheSettings() throws Exception {
        // One saved stop and a recorded permission denial are set up before the start, so start-up
        // reads both.
        StopListManager.StopItem stop = new StopListManager.StopItem();
        stop.id = "55514";
        stop.origName = "Piccadilly Circus";
        ServiceLocator.getInstance().getStopListManager().addStop(stop);
        AppPrefs.setLocationPermissionDenied(RuntimeEnvironment.getApplication());
        MainActivity activity = startAgain().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> findText(root, activity.getString(R.string.give_permission_rationale_short)) != null);
        // Denied for good (no rationale due): the action offers the settings, and asks again.
        TextView action = findText(root, activity.getString(R.string.menu_settings));
        // The action requests the permission again with code 10 and also starts an activity. That
        // intent is popped here so that the later nextStarted sees the location settings intent
        // instead.
        action.performClick();
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity();

        // With location switched off, the tickets entry shows the enable-location dialog instead
        // of the permission rationale. Its positive button opens the location source settings.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        select(activity.findViewById(R.id.navigation_view), MainActivity.QuickMenuItem.QUICKMENU_TICKETS);
        AlertDialog disabled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.enable_network), ((TextView) disabled.findViewById(android.R.id.message)).getText().toString());
        disabled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());
    }

    @Test
    public void optionsMenuFollowsThePageAndBackClosesOverlaysFirst() throws Exception {
        MainActivity activity = startAgain().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ViewPager pager = activity.findViewById(R.id.mainpager);
        Menu menu = toolbar.getMenu();
        // The page shown by startAgain carries settings and news in its toolbar.
        assertNotNull(menu.findItem(R.id.menu_settings));
        assertNotNull(menu.findItem(R.id.menu_news));
        // No location update is running, so no refresh item.
        assertNull(menu.findItem(R.id.menu_refresh));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_news));
        assertEquals(NewsOrStatusActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        pager.setCurrentItem(0);
        // The menu is rebuilt after the page change is posted, so the test waits for settings to
        // disappear before checking the rest.
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_settings) == null);
        assertNull(toolbar.getMenu().findItem(R.id.menu_news));
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_search));

        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_search));
        View search = activity.findViewById(R.id.search_content);
        assertEquals(View.VISIBLE, search.getVisibility());
        // One key event is reused for every back press. Each press closes one layer at a time:
        // first search, then the drawer, then on the plain screen it counts a launch.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, search.getVisibility());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The menu key opens the drawer, and drawFrames lets the slide finish before isDrawerOpen
        // is checked.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        drawFrames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        drawFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
        assertEquals(0, rater.getLong("launch_count", 0));
        // Back on the plain screen counts a launch for the rate prompt.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The launch count goes from 0 to 1 only on the last back press, none of the earlier ones.
        assertEquals(1, rater.getLong("launch_count", 0));
    }
}
