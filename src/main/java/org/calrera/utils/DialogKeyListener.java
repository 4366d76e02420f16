/*
 * When Back is pressed on a ProgressTask's dialog, dismisses the dialog, cancels the task without
 * interrupting it, and passes null to the activity's setUtilsHelper; other keys are left
 * unhandled.
 */
package org.calrera.utils;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyListener implements DialogInterface.OnKeyListener {

    final ProgressTask task;

    DialogKeyListener(ProgressTask task) {
        this.task = task;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
            task.cancel(false);
            if (task.activity != null) task.activity.setUtilsHelper((ProgressTask)null);
            return true;
        } else {
            return false;
        }
    }
}
