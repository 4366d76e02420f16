/*
 * Hosts the settings screen. The activity adds the application's lifecycle observer, creates a
 * ConsentHelper and a SettingsViewModel whose LiveData streams it observes, then places a
 * SettingsFragment in settings_content on first creation. The fragment receives the activity as
 * its SubscriptionListener in onAttach, reads the activity's consentHelper while building the
 * preference list, and reports actions back through the SettingsCallbacks methods. Those methods
 * pass setting changes to the view model and start the terms screen, subscription refresh and
 * consent form.
 */
package org.calrera.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.gms.internal.consent_sdk.zzj;

import tasks.UpdateRunnable;

import preferences.BasePreferenceFragment;
import preferences.DelayedUpdater;
import preferences.PrefsManager;

import org.calrera.ProbusApp;
import org.calrera.dialogs.ClearSearchPreferenceDialog;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

import callbacks.ProbusCallback;

import ui.BaseActivity;
import ui.PreferenceClickListener;
import ui.SettingsObserver;

import settings.SettingsCallbacks;
import settings.SettingsViewModel;

import options.OptionsProvider;

import observers.SubscriptionObserver;

import consent.ConsentHelper;

import privacy.PrivacyOptionsRequirementStatus;

import appbar.ActionBarHelper;

import utils.AppUtils;

import viewmodels.ViewModelProvider;

import subscriptions.SubscriptionListener;

public class SettingsActivity extends BaseActivity implements SettingsCallbacks, SubscriptionListener {

	public static final int DEFAULT_VALUE = 0;
	
    public ConsentHelper consentHelper;

    public boolean consentRequested = false;

    public SettingsViewModel viewModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // Adds the application's shared lifecycle observer to this activity's lifecycle; the cast
        // requires the application object to be a ProbusApp.
        getLifecycle().addObserver(((ProbusApp)getApplication()).getLifecycleObserver());

        consentHelper = new ConsentHelper(this);

        // The consent helper and view model are both created before super.onCreate, so they
        // already exist by the time the fragment's onCreatePreferences reads consentHelper.
        initViewModel();

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		setToolbar(toolbar);
		
		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.setDisplayHomeAsUpEnabled(true);
		actionBarHelper.setDisplayShowTitleEnabled(true);
		actionBarHelper.setTitle(R.string.menu_settings);
		toolbar.setNavigationOnClickListener(new ClickListener(this, ClickListener.UP));
		
		// A new SettingsFragment is built only when there is no saved state; after recreation, no
		// second one is made here.
		if (savedInstanceState == null) {
		    FragmentManager fragmentManager = h.a();
		    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
		    transaction.d(new SettingsFragment(), R.id.settings_content);
		    transaction.f(false);
		}
	}

    /**
     * The null guard keeps the first view model, so repeat calls don't register the observers
     * twice. Each observer uses this activity as lifecycle owner; the three SettingsObserver
     * instances are told apart by the ints 0, 1 and 2.
     */
    public void initViewModel() {
        if (viewModel != null)
            return;

        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        viewModel.state.subscriptionChanges.observe(this, new SubscriptionObserver(this));
        viewModel.state.consentInfo.observe(this, new SettingsObserver(this, 0));
        viewModel.state.purchases.observe(this, new SettingsObserver(this, 1));
        viewModel.state.loading.observe(this, new SettingsObserver(this, 2));
    }

    /**
     * Toolbar navigation handler. Only type UP finishes the activity; any other type makes a click
     * do nothing.
     */
    static final class ClickListener implements View.OnClickListener {

	    public final static int UP = 1;

	    private final SettingsActivity activity;
        private final int type;

        public ClickListener(SettingsActivity activity, int type) {
            this.activity = activity;
            this.type = type;
        }

        @Override
	    public void onClick(View v) {
	        if (type == UP) {
	            activity.finish();
	        }
	    }
	}

    @Override
    public void onSettingChanged(String key, boolean value) {
        // Forwards each boolean setting change to the view model, with this activity as the
        // context argument.
        viewModel.saveSetting(this, key, value);
    }

    @Override
    public void openTerms() {
        // Any exception while starting TermsActivity is swallowed, so a failed launch leaves the
        // user on this screen with no message.
        try {
            Intent i = new Intent(this, TermsActivity.class);
            startActivity(i);
        }catch (Exception ignore) {}
    }

    @Override
    public void refreshSubscriptions() {
        // With no network the refresh is not attempted and a no_connection toast is shown;
        // otherwise the view model refresh is called with true.
        if(AppUtils.isNetworkAvailable(getApplicationContext())) {
            viewModel.refreshSubscriptions(true);
        }
        else {
            AppUtils.showToast(this, R.string.no_connection);
        }
    }

    @Override
    public void showConsentForm() {
        // Does nothing when there is no helper. Otherwise, the result of the consent info update
        // goes to the SettingsObserver created with 3.
        if (consentHelper == null) return;
        consentHelper.requestConsentInfoUpdate(this, new SettingsObserver(this, 3));
    }

    /**
     * Preference list for the settings screen. It must be attached to a SubscriptionListener, and
     * onCreatePreferences further needs that listener to be a SettingsActivity so it can read the
     * consent state.
     */
    public static class SettingsFragment extends BasePreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        public static final int DEFAULT_VALUE = 0;

        public SubscriptionListener subscriptionListener;

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // check if dialog is already showing
            if (getParentFragmentManager().B("androidx.preference.PreferenceFragment.DIALOG") != null) {
                return;
            }
            // Only a ClearSearchPreferenceDialog gets the custom confirm fragment, with the
            // preference's U and V values passed as the title and msg arguments. Every other
            // dialog preference falls back to the default handling.
            ClearSearchPreferenceDialog.ClearSearchConfirmFragment f = null;
            if (preference instanceof ClearSearchPreferenceDialog) {
                DialogPreference dialogPreference = (ClearSearchPreferenceDialog) preference;
                CharSequence title =  dialogPreference.U;
                CharSequence msg = dialogPreference.V;
                f = new ClearSearchPreferenceDialog.ClearSearchConfirmFragment();
                Bundle args = new Bundle();
                args.putCharSequence("msg", msg);
                args.putCharSequence("title", title);
                f.setArguments(args);
            }

            if (f != null) {
                // The tag matches the one looked up at the top of this method, so a second tap
                // while the dialog is showing returns early instead of stacking another dialog.
                f.setTargetFragment(this, 0);
                f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            }
            else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
        
        @Override
        public void onCreatePreferences(String rootKey) {
            PrefsManager prefManager = preferenceManager;
            if (prefManager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            
            Context context = requireContext();
            PreferenceScreen screen = prefManager.inflate(context, R.xml.preferences, null);
            Preference root = screen;
            // A non-null rootKey picks a nested PreferenceScreen from preferences.xml as the root;
            // a key naming any other kind of preference throws IllegalArgumentException.
            if (rootKey != null) {
                root = screen.z(rootKey);
                if (!(root instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + rootKey
                            + " is not a PreferenceScreen");
                }
            }
            setPreferenceScreen((PreferenceScreen) root);

            // Everything below needs the host activity; when it is absent, only the screen is set.
            Activity activity = getActivity();

            if(activity != null) {
        
                Preference appVersionPref = findPreference("app_version");

                appVersionPref.v("1.0.41 (127)");
                // Click handlers on this screen are PreferenceClickListener instances told apart
                // by the ints 0 to 6.
                findPreference("open_source").m = new PreferenceClickListener(this, 0);

                findPreference("changelog").m = new PreferenceClickListener(this, 1);

                Preference appIntroPref = findPreference("app_intro");
                // The intro title is the what_is string formatted with the app name, and it is
                // only replaced when it differs from the text the preference already holds.
                String desc = String.format(getString(R.string.what_is), getString(R.string.app_name));
                if (!TextUtils.equals(desc, appIntroPref.o)) {
                    appIntroPref.o = desc;
                    appIntroPref.h();
                }
                appIntroPref.m = new PreferenceClickListener(this, 2);

                ((SwitchPreferenceCompat) findPreference("hasGAEnabled")).l = new PreferenceClickListener(this, 3);

                // This cast relies on the attached listener being the host SettingsActivity.
                // onAttach only checks for SubscriptionListener, so any other host fails here with
                // ClassCastException.
                SettingsActivity settingsActivity = (SettingsActivity) this.subscriptionListener;

                boolean isTracking =
                            ((zzj) settingsActivity.consentHelper.consentInformation)
                                .getPrivacyOptionsRequirementStatus() != PrivacyOptionsRequirementStatus.UNKNOWN;

                boolean locatedInEEA = isTracking &&
                        ((zzj) settingsActivity.consentHelper.consentInformation)
                                .getPrivacyOptionsRequirementStatus() == PrivacyOptionsRequirementStatus.REQUIRED;

                // The status is read twice to derive the flags. UNKNOWN gives isTracking false, so
                // toShowGDPR is true. REQUIRED gives isTracking and locatedInEEA true, so
                // toShowGDPR is true. Any other status gives isTracking true and locatedInEEA
                // false, so toShowGDPR is false.
                boolean toShowGDPR = !isTracking || locatedInEEA;

                Preference gdprPreference = findPreference("gdprConsent");
                // The consent entry gets a click handler only when OptionsProvider(26) is inactive
                // and toShowGDPR holds; otherwise a shown entry is hidden.
                if (!new OptionsProvider(26).isActive() && toShowGDPR) {
                    gdprPreference.m = new PreferenceClickListener(this, 4);
                }
                else if (gdprPreference.D) {
                    // hide the preference and refresh the list
                    gdprPreference.D = false;
                    // Removing the task before posting it leaves at most one queued copy on the
                    // handler, so repeated hides trigger a single list refresh.
                    DelayedUpdater updater = gdprPreference.N;
                    if (updater != null) {
                        Handler handler = updater.handler;
                        UpdateRunnable task = updater.task;
                        handler.removeCallbacks(task);
                        handler.post(task);
                    }
                }

                Preference themePreference = findPreference("theme");
                themePreference.l = new ProbusCallback(13);

                findPreference("restore_purchases").m = new PreferenceClickListener(this, 5);
                findPreference("manage_purchases").m = new PreferenceClickListener(this, 6);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Attachment fails for any host that is not a SubscriptionListener, because
            // subscriptionListener must be set before onCreatePreferences uses it.
            if (!(context instanceof SubscriptionListener)) {
                throw new ClassCastException("$context must implement SubscriptionListener");
            }
            subscriptionListener = (SubscriptionListener) context;
        }

        @Override
        public void onPause() {
            super.onPause();
            // This unregister is paired with the register in onResume, so stored preference
            // changes update the switch only while the fragment is resumed.
            preferenceManager.getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            preferenceManager.getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            
            // keep the switch in sync with the stored value
            if ("hasGAEnabled".equals(key)) {
                // A missing stored value reads as true, so the switch shows on. A null lookup
                // result is skipped.
                TwoStatePreference pref = (SwitchPreferenceCompat) findPreference("hasGAEnabled");
                if (pref != null) {
                    pref.z(sharedPreferences.getBoolean("hasGAEnabled", true));
                }
            }
        }
    }
}
