/*
 * Framework DialogPreference whose positive button deletes every saved stop through the stop list
 * manager. Any other button leaves the stops untouched.
 */
package org.calrera;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import org.calrera.data.ServiceLocator;

public class RemoveFavoritesPreferenceDialog extends DialogPreference {
    public RemoveFavoritesPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RemoveFavoritesPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ServiceLocator.getInstance().getStopListManager().clearStops();
        }
    }
}
