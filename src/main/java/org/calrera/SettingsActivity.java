/*
 * Hosts the app's settings screen: the activity sets up a toolbar whose back arrow finishes it,
 * then places PrefsFragment in the settings_content container. PrefsFragment loads the preference
 * XML in onCreate and then attaches click handlers to preferences looked up by key, so each key
 * used there must exist in that XML or findPreference returns null. The changelog handler builds
 * an AlertDialog whose rows come line by line from a raw text resource. A consent choice made in
 * the welcome dialog comes back through onConsent and is saved to a private SharedPreferences
 * file.
 */
package org.calrera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.calrera.activities.BaseActivity;
import org.calrera.dialogs.WelcomeDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class SettingsActivity extends BaseActivity implements WelcomeDialogFragment.ConsentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.menu_settings);
        // The navigation arrow simply finishes this activity instead of navigating to a parent
        // activity.
        toolbar.setNavigationOnClickListener(v -> finish());

        // PrefsFragment is a framework PreferenceFragment, so it goes through the framework
        // getFragmentManager rather than the support manager.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content, new PrefsFragment())
                .commit();
    }

    @Override
    public void onConsent(boolean showRelevantAds) {
        // Reached through the ConsentListener interface; the flag is stored under showRelevantAds
        // in the welcome_screen file, and apply writes it to disk asynchronously.
        SharedPreferences prefs = getSharedPreferences("welcome_screen", Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean("showRelevantAds", showRelevantAds)
                .apply();
    }

    public static class PrefsFragment extends PreferenceFragment {


        /**
         * Must run after addPreferencesFromResource, because every lookup below assumes its key is
         * already in the inflated hierarchy.
         */
        private void initPreferences() {
            Preference pref = findPreference("app_version");
            pref.setSummary("1.0.17");

            pref = findPreference("open_source");
            pref.setOnPreferenceClickListener(new AttributionsClickListener(this));

            pref = findPreference("changelog");
            pref.setOnPreferenceClickListener(preference -> {
                showChangelog();
                return true;
            });

            pref = findPreference("app_intro");
            // what_is is used as a format pattern that takes the app name as its single argument.
            pref.setTitle(String.format(getString(R.string.what_is), getString(R.string.app_name)));
            pref.setOnPreferenceClickListener(preference -> {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                // A failed start is reported and swallowed, and the click still returns true as
                // handled.
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    AppUtils.reportError(ex);
                }
                return true;
            });

            SwitchPreference gaPref = (SwitchPreference) findPreference("hasGAEnabled");
            // Returning false leaves the click unconsumed, so the switch's own default handling
            // still runs.
            gaPref.setOnPreferenceClickListener(v -> false);

            pref = findPreference("hasPersonalisedAds");
            pref.setOnPreferenceClickListener(new WelcomeDialogClickListener(this));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML has to be inflated before initPreferences, or its findPreference calls would
            // return null.
            addPreferencesFromResource(R.xml.preferences);
            initPreferences();
        }


        private void showChangelog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.changelog);

            // Inflated with no parent because the dialog supplies its own container through
            // setView.
            View chgLogView = getActivity().getLayoutInflater().inflate(R.layout.changelog_dialog_content, null);
            builder.setView(chgLogView);
            AlertDialog dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    (dialog1, which) -> {

                    });
            LinearLayout listView = chgLogView.findViewById(R.id.linear_listview);

            try {
                InputStream inputStream = getResources().openRawResource(R.raw.news);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String currentline;
                // Each line of the raw file becomes one row, and the loop stops when readLine
                // returns null at the end of the stream.
                while ((currentline = reader.readLine()) != null) {

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // attachToRoot is false so the row takes listView's layout params but is only
                    // added once its text is set.
                    View itemLayout = inflater.inflate(R.layout.changelog_item, listView, false);
                    TextView txt = itemLayout.findViewById(R.id.changelog_item);

                    // Every '#' is removed, not just the leading one, so "# Issue #3 fixed"
                    // becomes "Issue 3 fixed", shown as a plain row with its bullet.
                    if (currentline.startsWith("#")) {
                        txt.setText(currentline.replaceAll("#", "").trim());
                    } else {
                        // version header: highlighted and shown without bullet
                        SpannableStringBuilder finalString = new SpannableStringBuilder(currentline);
                        final StyleSpan bold = new StyleSpan(Typeface.BOLD);
                        finalString.setSpan(bold, 0, currentline.length(), 0);

                        final ForegroundColorSpan fcs = new ForegroundColorSpan(AppUtils.resolveThemeColor(getActivity(),
                                R.attr.changelog_version_color));
                        finalString.setSpan(fcs, 0, currentline.length(), 0);

                        // 1.15f draws the header text 15% larger than the row's normal size.
                        final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.15f);
                        finalString.setSpan(sizeSpan, 0, currentline.length(), 0);

                        // Appended after the spans are set, the newline adds a blank line below
                        // the header.
                        finalString.append("\n");
                        txt.setText(finalString, TextView.BufferType.SPANNABLE);
                        itemLayout.findViewById(R.id.bullet).setVisibility(View.GONE);
                    }
                    listView.addView(itemLayout);
                }
                reader.close();
                inputStream.close();
            } catch (Exception e) {
                AppUtils.reportError(e);
            }

            dialog.show();

        }
    }
}
