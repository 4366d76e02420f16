/*
 * Shows a welcome dialog in which the user chooses personalised or non-personalised ads and reads
 * the privacy and terms text. Back, outside touches and cancel do not close it. The stored
 * preference only preselects a radio button. Pressing OK reports the checked button's choice to
 * the target fragment or host, which must implement ConsentListener. The terms text carries a
 * clickable span that opens TermsActivity.
 */
package org.calrera.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.calrera.AppUtils;
import org.calrera.activities.TermsActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

/**
 * Welcome dialog for accepting ad consent
 */

public class WelcomeDialogFragment extends DialogFragment {


    // This is the interface that the creator of this fragment should implement in order to get callbacks
    public interface ConsentListener {
        /**
         * true when the checked radio button's tag is "ads_pers", false otherwise.
         */
        public void onConsent(boolean personalisedAdsConsent);
    }

    private ConsentListener listener = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // the target fragment, if any, gets the callbacks, else the host context
        if (getTargetFragment() != null) {
            // The cast throws ClassCastException when the target or host does not implement
            // ConsentListener.
            listener = (ConsentListener) getTargetFragment();
        } else {
            listener = (ConsentListener) context;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.welcome_dialog, null);
        final View title = inflater.inflate(R.layout.centered_dialog_title, null);
        builder.setView(v);

        builder.setIcon(R.mipmap.icon);
        builder.setCancelable(false);
        builder.setCustomTitle(title);

        final RadioGroup rg = (RadioGroup) v.findViewById(R.id.radiogroup);
        final RadioButton pers = (RadioButton) v.findViewById(R.id.radioButtonPersonalised);
        final RadioButton nonPers = (RadioButton) v.findViewById(R.id.radioButtonNonPersonalised);

        final SharedPreferences prefs = getActivity().getSharedPreferences("welcome_screen", Context.MODE_PRIVATE);
        // Read from the "welcome_screen" preferences, defaulting to true so personalised is
        // preselected when nothing is stored; this dialog only reads it.
        boolean adsPersonalised = prefs.getBoolean("showRelevantAds", true);

        if (adsPersonalised) {
            pers.setChecked(true);
        } else {
            nonPers.setChecked(true);
        }

        builder.setPositiveButton(getString(R.string.welcome_dialog_ok), (dialog, which) -> {
        	int id = rg.getCheckedRadioButtonId();
        	RadioButton rb = (RadioButton) v.findViewById(id);
            // The choice comes from the checked button's tag, not its id. One button is checked
            // above, and tapping cannot uncheck a radio button in a group, so a checked button is
            // always found.
            boolean personalisedAds = (rb.getTag().toString().compareTo("ads_pers") == 0);
			listener.onConsent(personalisedAds);
        });

        TextView message = (TextView) v.findViewById(R.id.welcome_message);
		SpannableStringBuilder message_text = new SpannableStringBuilder();
        String app_name = getString(R.string.app_name);

		// The privacy text is HTML with the app name and policy text filled in; the terms string
		// becomes a link by spanning its whole length.
		SpannableString pp_msg = new SpannableString(Html.fromHtml(getString(R.string.privacy_policy_text, app_name, getString(R.string.privacy_policy))));
		SpannableString tos_msg = new SpannableString(getString(R.string.terms_of_service));

		ClickableSpan tos_span = new TermsLinkSpan();
		tos_msg.setSpan(tos_span, 0, tos_msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		message_text.append(pp_msg).append(" ").append(tos_msg).append(".");
		message_text.append("\n");
		message_text.append("\n");

		message_text.append(getString(R.string.ads_reason));
		message_text.append("\n");
		// LinkMovementMethod lets taps reach the ClickableSpan and any HTML links in the text.
		message.setMovementMethod(LinkMovementMethod.getInstance());
		message.setText(message_text);

		TextView message_2 = (TextView) v.findViewById(R.id.welcome_message_2);
		// The builder is reused for the second message, so both its text and its spans are cleared
		// first.
		message_text.clear();
		message_text.clearSpans();
		String message_3 = getString(R.string.welcome_message_3);
		Spanned spanned = Html.fromHtml(message_3);
		message_text.append(spanned);
		message_2.setMovementMethod(LinkMovementMethod.getInstance());
		message_2.setText(message_text);

        final Dialog dialog = builder.create();
        // With the builder's setCancelable(false) and the back-key listener below, outside touches
        // and back do not close it, leaving the OK button to do so.
        dialog.setCanceledOnTouchOutside(false);
        // the back key must not close the dialog
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        return dialog;
    }

    /**
     * An inner class, so onClick can use the fragment's activity to start TermsActivity; a failure
     * to start is reported instead of thrown.
     */
    public class TermsLinkSpan extends ClickableSpan {

        public TermsLinkSpan() {
            super();
        }

        @Override
        public void onClick(View textView) {
            Intent intent = new Intent(getActivity(), TermsActivity.class);
            try {
                startActivity(intent);
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }
}
