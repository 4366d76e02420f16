package org.calrera;

import android.content.DialogInterface;

import org.calrera.utils.ProgressTask;

class CancelListener implements DialogInterface.OnCancelListener {
    final MainActivity m;
    CancelListener(MainActivity m) {
        this.m = m;
    }
    @Override
    public void onCancel(DialogInterface d) {
        // Clearing the task when the dialog is cancelled tells the activity no task is in
        // progress.
        m.setUtilsHelper((ProgressTask)null);
    }
}
