/*
 * A preference entry that, when tapped, asks its PreferenceManager to show its dialog; both
 * constructors forward to DialogPreference so the entry can be inflated from preference XML.
 */
package org.calrera;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class BackupFavoritesPreferenceDialog extends DialogPreference {

    public BackupFavoritesPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr)  {
        super(context, attrs, defStyleAttr);
    }

    public BackupFavoritesPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        getPreferenceManager().showDialog(this);
    }

}
