/*
 * Drives the settings screen, its backup screen and the About, Attributions, Terms and FAQ screens
 * through Robolectric, checking results in shared preferences, files, content providers and the
 * application object. Two pairs of overloaded helpers tap and confirm: one for the framework
 * PreferenceFragment with its ListView and android.app dialogs, one for the androidx
 * PreferenceFragmentCompat with its RecyclerView and DialogFragments. After each interaction the
 * main looper is idled, so posted work such as fragment transactions and click handlers has run
 * before anything is asserted. Robolectric only records the activities a screen starts, so each
 * test reads the next started intent and builds that activity itself.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calrera.activities.TermsActivity;
import org.calrera.data.DataRetriever.JourneyPlannerInput.AddressType;
import org.calrera.data.DataRetriever.JourneyPlannerInput.JourneyAddress;
import org.calrera.dialogs.WelcomeDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, its data dialogs, the favourites backup screen and the info screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Taken from Robolectric's runtime for every test; it holds the stop list, the recent journeys
     * and the context for preferences and files.
     */
    private ProbusApp app;

    @Before
    public void setUp() {
        // Throws ClassCastException unless the test application is a ProbusApp.
        app = (ProbusApp) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Settings as MainActivity.openSettings starts it, with its preferences fragment. */
    private SettingsActivity.PrefsFragment openSettings() {
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // view exists when it is looked up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // Idling runs the pending fragment transaction that adds the preferences fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // The framework fragment manager, not the support one; the cast fails if the container
        // holds another fragment type.
        return (SettingsActivity.PrefsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Taps the row of a preference in the settings list; returns the row. */
    private static View click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity: the adapter has to hand back the very Preference object that
            // findPreference returned.
            if (adapter.getItem(i) == preference) {
                // A new row is built with no view to recycle; it is returned so the caller can
                // read what it shows, such as the summary.
                View row = adapter.getView(i, null, list);
                // PreferenceFragment turns a click on a list item into a click on that item's
                // preference, which runs its handler or toggles its value.
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return row;
            }
        }
        // Reached when the key is not among the adapter's items, for example when the preference
        // is absent from the list.
        throw new AssertionError(key);
    }

    /** Taps the row of a preference in the backup list. */
    private static void click(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (key.equals(adapter.getItem(i).getKey())) {
                // The view holder exists only for rows the RecyclerView has laid out, so the
                // preference has to be within the laid-out rows.
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // fail carries the key as its message when no row has that key.
        fail(key);
    }

    /** Confirms the settings screen's dialog. */
    private static void confirm() {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog is cast to android.app.AlertDialog, since the settings screen opens
        // framework dialogs, not appcompat ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the backup screen's dialog. */
    private static void confirm(SettingsBackupActivity activity) {
        // The backup screen shows its dialogs as DialogFragments tagged "backup_restore_dialog",
        // and their dialog is an appcompat AlertDialog.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("backup_restore_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int recentSearches() {
        // The suggestions URI is built from the same authority resource the app registers,
        // followed by the search_suggest_query path.
        Uri uri = Uri.parse("content://" + app.getString(R.string.search_provider_authority) + "/search_suggest_query");
        // Try-with-resources closes the cursor, and the result is its row count.
        try (Cursor c = app.getContentResolver().query(uri, null, null, new String[]{null}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void versionAnalyticsSwitchAndLicences() throws Exception {
        SettingsActivity.PrefsFragment settings = openSettings();
        // The version row shows the version name as its summary, read from the row that click
        // returns.
        assertEquals("1.0.17", ((TextView) click(settings, "app_version").findViewById(android.R.id.summary)).getText().toString());

        click(settings, "hasGAEnabled");
        // The default of true means this only passes once the click has stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hasGAEnabled", true));

        click(settings, "open_source");
        // The licences intent is only recorded by Robolectric, so AttributionsActivity is built
        // from it by hand.
        Intent licences = shadowOf(settings.getActivity()).getNextStartedActivity();
        AttributionsActivity attributions = Robolectric.buildActivity(AttributionsActivity.class, licences).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(attributions.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isAdded());
    }

    @Test
    public void changelogAboutAndTheConsentDialogWithItsTerms() throws Exception {
        SettingsActivity.PrefsFragment settings = openSettings();
        click(settings, "changelog");
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.linear_listview);
        // raw/news: "Version 1.0.17", then its items without the "#".
        assertEquals("Version 1.0.17\n", ((TextView) rows.getChildAt(0).findViewById(R.id.changelog_item)).getText().toString());
        assertEquals("Arrivals now show the bus registration when you expand a row",
                ((TextView) rows.getChildAt(1).findViewById(R.id.changelog_item)).getText().toString());

        click(settings, "app_intro");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings.getActivity()).getNextStartedActivity()).setup().get();
        String help = ((TextView) about.findViewById(R.id.message)).getText().toString();
        // The help text is passed as the failure message, so a failed assertion prints what was
        // shown.
        assertTrue(help, help.contains("See live arrivals at any bus stop"));
        // The contact link takes taps and opens the address it shows.
        TextView contact = about.findViewById(R.id.message_3);
        assertTrue(contact.getMovementMethod() instanceof LinkMovementMethod);
        Spanned contactText = (Spanned) contact.getText();
        // Only the first URLSpan of the contact text is tapped.
        URLSpan link = contactText.getSpans(0, contactText.length(), URLSpan.class)[0];
        link.onClick(contact);
        String shown = contactText.subSequence(contactText.getSpanStart(link), contactText.getSpanEnd(link)).toString();
        // The address shown in the text, parsed as a Uri, has to equal the data of the intent the
        // tap started.
        assertEquals(Uri.parse(shown), shadowOf(about).getNextStartedActivity().getData());

        click(settings, "hasPersonalisedAds");
        // The settings activity holds the preferences in its framework fragment manager and the
        // consent dialog in its support fragment manager, under the tag "welcome_dialog".
        WelcomeDialogFragment consent = (WelcomeDialogFragment) ((SettingsActivity) settings.getActivity())
                .getSupportFragmentManager().findFragmentByTag("welcome_dialog");
        assertTrue(consent.getDialog().isShowing());
        // The terms link of the consent text opens the terms with the privacy policy address.
        TextView message = consent.getDialog().findViewById(R.id.welcome_message);
        Spanned text = (Spanned) message.getText();
        // The span is clicked directly; its activity start is recorded on the settings activity
        // that hosts the dialog.
        text.getSpans(0, text.length(), WelcomeDialogFragment.TermsLinkSpan.class)[0].onClick(message);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(settings.getActivity()).getNextStartedActivity()).setup().get();
        String content = ((TextView) terms.findViewById(R.id.terms_content)).getText().toString();
        assertTrue(content, content.contains("Privacy policy: " + app.getString(R.string.privacy_policy)));
    }

    @Test
    public void clearSearchHistoryEmptiesTheRecentSearchesAndThePointsCache() throws Exception {
        // As MainActivity records a searched route, a planned journey and its points.
        new SearchRecentSuggestions(app, app.getString(R.string.search_provider_authority), 1).saveRecentQuery("14", null);
        // saveRecentQuery writes on a background thread, so the row count is polled until the
        // query shows up.
        NewsTest.waitFor(() -> recentSearches() == 1);
        app.getRecentJourneys().add(new RecentJourneys.Entry(new JourneyAddress("Piccadilly Circus", null, AddressType.TEXT),
                new JourneyAddress("Holborn", null, AddressType.TEXT)));
        // commit() writes synchronously, so the cache is in place before the settings screen
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("journey_planner_points_cache", "[\"Holborn\"]").commit();

        click(openSettings(), "clear_search");
        // Clearing takes effect only after the confirmation dialog's positive button is pressed.
        confirm();
        assertEquals(0, recentSearches());
        assertTrue(app.getRecentJourneys().getEntries().isEmpty());
        // The points cache is reset to an empty JSON array, not removed; a removed key would read
        // back as null here.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("journey_planner_points_cache", null));
    }

    /**
     * Only the id and the original name are set; the other fields keep their defaults.
     */
    private static StopListManager.StopItem stop(String id, String name) {
        StopListManager.StopItem stop = new StopListManager.StopItem();
        stop.id = id;
        stop.origName = name;
        return stop;
    }

    /**
     * The ids are listed in the manager's order, so the restore check below also checks order.
     */
    private List<String> stopIds() {
        List<String> ids = new ArrayList<>();
        for (StopListManager.StopItem stop : app.getStopListManager().getStops())
            ids.add(stop.id);
        return ids;
    }

    @Test
    public void backupRemoveAllAndRestoreTheFavourites() throws Exception {
        // With storage mounted and the permission granted, the backup screen shows its
        // preferences, not the permission screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The two stops share a name but have different ids, so both have to survive the backup
        // and restore.
        app.getStopListManager().addStop(stop("55514", "Piccadilly Circus"));
        app.getStopListManager().addStop(stop("69085", "Piccadilly Circus"));

        SettingsActivity.PrefsFragment settings = openSettings();
        click(settings, "backup_restore");
        Intent backupIntent = shadowOf(settings.getActivity()).getNextStartedActivity();
        SettingsBackupActivity backupActivity = Robolectric.buildActivity(SettingsBackupActivity.class, backupIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat backup = (PreferenceFragmentCompat) backupActivity.getSupportFragmentManager().findFragmentById(R.id.settings_content);

        click(backup, "favorites_backup");
        confirm(backupActivity);
        assertEquals(app.getString(R.string.favourites_backedup), ShadowToast.getTextOfLatestToast());

        // The settings fragment opened earlier is still attached, so its remove row can be tapped
        // after the backup screen.
        click(settings, "remove_favourites");
        confirm();
        // The stop file holds one JSON object per line; the first line's "stops" array has to be
        // empty after removal.
        try (BufferedReader file = new BufferedReader(new InputStreamReader(app.openFileInput("probus.stops")))) {
            assertEquals(0, new JSONObject(file.readLine()).getJSONArray("stops").length());
        }
        assertTrue(stopIds().isEmpty());

        click(backup, "favorites_restore");
        confirm(backupActivity);
        assertEquals(app.getString(R.string.favourites_restored), ShadowToast.getTextOfLatestToast());
        // The restore brings back both ids in the order they were added.
        assertEquals(Arrays.asList("55514", "69085"), stopIds());

        // With no stop file, as after a new install, a backup keeps the earlier one.
        app.deleteFile("probus.stops");
        // This backup runs with the stop file deleted; the restore still gives both stops, so the
        // earlier backup was not overwritten.
        click(backup, "favorites_backup");
        confirm(backupActivity);
        click(backup, "favorites_restore");
        confirm(backupActivity);
        assertEquals(app.getString(R.string.favourites_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("55514", "69085"), stopIds());
    }

    @Test
    public void backupScreenAsksForTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, SettingsBackupActivity.class);
        // On its first launch without the permission, the backup screen asks for write access to
        // external storage.
        SettingsBackupActivity first = Robolectric.buildActivity(SettingsBackupActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // A denial is simulated by passing the request's own code and permissions with
        // PERMISSION_DENIED.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the denial the screen shows the explanation fragment instead of the backup
        // preferences.
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.settings_content) instanceof SettingsBackupActivity.BackupPermissionFragment);

        // After a denial the screen explains instead of asking; its button leads to the app's system settings.
        ActivityController<SettingsBackupActivity> controller = Robolectric.buildActivity(SettingsBackupActivity.class, intent).setup();
        SettingsBackupActivity next = controller.get();
        // The second launch asks for nothing, because the earlier denial is remembered.
        assertEquals(null, shadowOf(next).getLastRequestedPermission());
        next.findViewById(R.id.button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(next).getNextStartedActivity().getAction());

        // Granted there, the screen shows the backup preferences; with no backup file, restore is off.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming makes the screen check the permission again, now granted, and swap
        // in the backup preferences.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat backup = (PreferenceFragmentCompat) next.getSupportFragmentManager().findFragmentById(R.id.settings_content);
        androidx.preference.Preference restore = backup.findPreference("favorites_restore");
        // No backup was made in this test, so restore shows the no-backup summary and is disabled.
        assertEquals(app.getString(R.string.settings_app_data_no_backup_found), restore.getSummary());
        assertFalse(restore.isEnabled());
    }

    @Test
    public void faqShowsTheQuestionsOfRawFaq() throws Exception {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class, new Intent(app, FaqActivity.class)).setup().get();
        LinearLayout items = activity.findViewById(R.id.linear_listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++)
            shown.add(((TextView) items.getChildAt(i).findViewById(R.id.faq_item)).getText().toString());
        List<String> questions = new ArrayList<>();
        // The raw file is read from the source tree, a path relative to the module directory the
        // tests run in.
        try (BufferedReader faq = new BufferedReader(new FileReader("src/main/res/raw/faq"))) {
            String line;
            while ((line = faq.readLine()) != null)
                if (!line.startsWith("#"))
                    questions.add(line);
        }
        assertFalse(questions.isEmpty());
        // containsAll allows other rows to be shown as well, such as the answers.
        assertTrue(shown.containsAll(questions));
        // Answers are shown as text, without their HTML tags.
        assertTrue(shown.get(1).contains("stop code") && !shown.get(1).contains("<b>"));
    }
}
