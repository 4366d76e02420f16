/*
 * Shows an OK/Cancel alert whose message, title and request code travel in the fragment arguments
 * from newInstance. It reports the choice, with that code, to the target fragment or else the host
 * activity, which must implement ConfirmListener.
 */
package org.calrera.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    private ConfirmListener listener = null;

    /**
     * code echoes the value given to newInstance, so one listener can tell several dialogs apart;
     * confirmationValue is true for OK and false for Cancel.
     */
    public interface ConfirmListener {
        void onConfirm(int code, boolean confirmationValue);
    }

    public static ConfirmDialogFragment newInstance(String message, String title, int code) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("msg", message);
        args.putString("title", title);
        args.putInt("code", code);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // the target fragment, if any, gets the callbacks, else the host activity
        if (getTargetFragment() != null) {
            // A target or activity that does not implement ConfirmListener makes this cast throw
            // ClassCastException.
            listener = (ConfirmListener) getTargetFragment();
        } else {
            listener = (ConfirmListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity()
        );

        String message = getArguments().getString("msg", "");
        final String title = getArguments().getString("title", "");
        // -1 when no code was stored, as happens if the fragment was created without newInstance.
        final int code = getArguments().getInt("code", -1);

        if (message != null) {
            builder.setMessage(message);
        }
        builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> listener.onConfirm(code, true));
        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> listener.onConfirm(code, false));
        return builder.create();
    }
}
