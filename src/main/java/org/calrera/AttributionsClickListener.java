/*
 * Opens the attributions screen when its settings preference is clicked, starting it from the
 * owning preferences fragment; a start failure is reported, and the click is always reported as
 * handled.
 */
package org.calrera;

import android.content.Intent;
import android.preference.Preference;

class AttributionsClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity.PrefsFragment fragment;

    AttributionsClickListener(SettingsActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(fragment.getActivity(), AttributionsActivity.class);
        try {
            fragment.startActivity(intent);
        }
        catch (Exception e) {
            AppUtils.reportError(e);
        }
        return true;
    }
}
