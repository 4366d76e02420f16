/*
 * Shows the welcome dialog from the settings screen when its preference is clicked, adding it
 * under the tag "welcome_dialog" only if no fragment with that tag is present, so repeated clicks
 * do not stack copies. The hosting activity must be an AppCompatActivity for the casts.
 */
package org.calrera;

import android.preference.Preference;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import org.calrera.dialogs.WelcomeDialogFragment;

class WelcomeDialogClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity.PrefsFragment fragment;

    WelcomeDialogClickListener(SettingsActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        WelcomeDialogFragment dialog = new WelcomeDialogFragment();
        if (((AppCompatActivity) fragment.getActivity()).getSupportFragmentManager().findFragmentByTag("welcome_dialog") == null) {
            FragmentTransaction ft = ((AppCompatActivity) fragment.getActivity()).getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "welcome_dialog");
            // Commits synchronously, so a quick second click already finds the tag, and does not
            // throw if the activity state was already saved.
            ft.commitNowAllowingStateLoss();
        }
        return true;
    }

}
