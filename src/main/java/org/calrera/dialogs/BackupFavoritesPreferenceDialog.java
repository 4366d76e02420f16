/*
 * A preference whose display step is handed to a listener. It overrides m() without calling the
 * base version, so that step does only what the listener does.
 */
package org.calrera.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import preferences.DialogDisplayListener;

public class BackupFavoritesPreferenceDialog extends DialogPreference {

    public BackupFavoritesPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackupFavoritesPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Hands this preference to the manager's dialog listener, if one is set.
    @Override
    public final void m() {
        DialogDisplayListener listener = this.i.i;
        // With no listener set, the call does nothing at all.
        if (listener != null) {
            listener.displayDialog(this);
        }
    }
}
