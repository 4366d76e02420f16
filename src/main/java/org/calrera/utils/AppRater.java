/*
 * Counts app launches in the "apprater" preferences and prompts for a rating once enough launches
 * and days have passed. countLaunch updates the counters and calls showRateDialog(true) when both
 * limits are met. showIfDue always opens the dialog in its non-due form, which has only a cancel
 * button. Rate now and no thanks set dontshowagain, which stops all further counting; later resets
 * only the launch count.
 */
package org.calrera.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class AppRater {

    private Activity activity = null;

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    public void showIfDue() {
        showRateDialog(false);
    }

    public void countLaunch() {

        try {
            SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
            SharedPreferences.Editor editor = prefs.edit();

            // Once the user has rated or declined, counting stops and countLaunch never shows the
            // dialog again.
            if (prefs.getBoolean("dontshowagain", false))
                return;

            //get the number of launches
            long launchCount = prefs.getLong("launch_count", 0) + 1;

            editor.putLong("launch_count", launchCount);

            //get the initial date of the first launch
            Long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);

            // A stored 0 means no launch has been recorded yet, so the current time becomes the
            // start of the 15-day wait.
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", dateFirstLaunch);
            }

            // The counters are written before the dialog can appear, so this launch is counted
            // even if the dialog closes the activity.
            editor.apply();

            //after 15 days and 30 launches show rate dialog box
            if (launchCount >= 30 && System.currentTimeMillis() >= dateFirstLaunch + (15 * 24 * 60 * 60 * 1000L)) {
                // Needs both conditions: at least 30 launches and at least 15 days (1,296,000,000
                // ms) since the first launch, so 40 launches in 10 days still shows nothing.
                showRateDialog(true);
            }
        } catch (Exception ignored) {}
    }

    private void showRateDialog(boolean rateDue) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // One editor is shared by all button handlers, and each handler applies its own change
        // before dismissing.
        @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = activity.getSharedPreferences("apprater", 0).edit();

        //get the LayoutInflater
        LayoutInflater inflater = activity.getLayoutInflater();

        //pass null as the parent ViewGroup
        View layout = inflater.inflate(R.layout.rate_dialog, null);

        builder.setView(layout);

        //change the dialog title through the custom view
        String title = activity.getString(R.string.rate_dialog_title,activity.getString(R.string.app_name));
        ((TextView) layout.findViewById(R.id.title)).setText(title);

        //change the dialog message through the custom view
        String message = activity.getString(R.string.rate_message,activity.getString(R.string.app_name));
        ((TextView) layout.findViewById(R.id.message)).setText(message);

        final AlertDialog dialog = builder.create();

        //when the dialog is due, offer "later" and "no thanks"; otherwise only a cancel button
        if (rateDue) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.rate_later), (dialog1, which) -> {

                AppUtils.logSelectContent("RATE_DIALOG","RATE_LATER");

                // Only the count is reset while the first-launch date stays, so the dialog comes
                // back after 30 more launches with no new 15-day wait.
                editor.putLong("launch_count", 0);
                editor.apply();
                dialog.dismiss();

                //close the activity
                activity.finish();
            });
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.rate_notx), (dialog12, which) -> {

                AppUtils.logSelectContent("RATE_DIALOG","RATE_NO");

                // Declining also finishes the activity, just as later does.
                editor.putBoolean("dontshowagain", true);
                editor.apply();
                dialog.dismiss();

                //close the activity
                activity.finish();
            });
        }else {
            // In the non-due form, cancel only closes the dialog and writes nothing.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog13, which) -> {
            });
        }

        //the "Rate now" button opens the store listing
        MaterialButton ratenow_button = layout.findViewById(R.id.rate_now);
        ratenow_button.setOnClickListener(v -> {
            try {
                AppUtils.logSelectContent("RATE_DIALOG","RATE_APP");

                // The flag is applied before the store is opened, so the prompt stays off even if
                // opening the listing throws and gets reported.
                editor.putBoolean("dontshowagain", true);
                editor.apply();

                AppUtils.openStoreListing(activity);
            } catch (Exception ex) {
                AppUtils.reportError(ex);
            }

            //close this dialog
            dialog.dismiss();
        });

        MaterialButton feedback_button = layout.findViewById(R.id.send_feedback);
        // Sending feedback leaves the dialog open and changes no stored preference.
        feedback_button.setOnClickListener(v -> {
            AppUtils.logSelectContent("RATE_DIALOG","SEND_FEEDBACK");
            AppUtils.sendFeedbackEmail(activity);
        });

        dialog.show();
    }
}
