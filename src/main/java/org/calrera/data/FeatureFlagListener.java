/*
 * Listens for settings changes and, when the analytics flag changes, stores its new value in the
 * locator and passes it to the analytics object if one is set. Other keys are ignored.
 */
package org.calrera.data;

import android.content.SharedPreferences;

/**
 * Applies the analytics switch of the settings screen as soon as it changes.
 */
class FeatureFlagListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final ServiceLocator locator;

    FeatureFlagListener(ServiceLocator locator) {
        this.locator = locator;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("hasGAEnabled".equals(key)) {
            // A flag that is missing from the preferences counts as enabled.
            boolean enabled = prefs.getBoolean(key, true);
            locator.setGaEnabled(enabled);
            if (locator.getAnalytics() != null)
                locator.getAnalytics().setAnalyticsCollectionEnabled(enabled);
        }
    }
}
