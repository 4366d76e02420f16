/*
 * AndroidX preference that, when tapped, asks its PreferenceManager to show its dialog. Which
 * dialog appears is decided by the hosting preference screen.
 */
package org.calrera;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class RestoreFavoritesPreferenceDialog extends DialogPreference {
    public RestoreFavoritesPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RestoreFavoritesPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        getPreferenceManager().showDialog(this);
    }
}
