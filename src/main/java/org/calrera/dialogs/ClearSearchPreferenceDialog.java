/*
 * Defines a dialog preference with three constructors and a nested confirmation fragment. The
 * fragment reads a title and an optional message from its arguments and builds an alert dialog
 * with OK and Cancel buttons.
 */
package org.calrera.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;

import com.vungle.ads.internal.presenter.q_2;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

import listeners.DismissClickListener;

import alertdialog.DialogBuilder;

public class ClearSearchPreferenceDialog extends DialogPreference {

    public ClearSearchPreferenceDialog(Context context) {
        // Null attributes mean only the defaults apply.
        super(context, null);
    }
    public ClearSearchPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearSearchPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class ClearSearchConfirmFragment extends DialogFragment {

        public static final int DEFAULT_CODE = 0;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fragment needs an arguments bundle before the dialog is built, holding "title"
            // and, if wanted, "msg".
            CharSequence actionMsg = getArguments().getCharSequence("title");
            CharSequence warning = getArguments().getCharSequence("msg");
            DialogBuilder builder = new DialogBuilder(getActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog);
            // An empty or absent message is skipped, so the dialog then shows only its title.
            if (!TextUtils.isEmpty(warning)) {
                builder.setMessage(warning);
            }
            builder.setTitle(actionMsg);

            // OK and Cancel take the platform's stock labels, and each is wired to its own
            // listener object.
            builder.setPositiveButton(android.R.string.ok, new q_2(this, 3));
            builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(12));

            return builder.create();
        }
    }
}
