/*
 * When the waiting-time dialog is cancelled, detaches the activity's current progress task by
 * passing null to setUtilsHelper.
 */
package org.calrera;

import android.content.DialogInterface;

import org.calrera.utils.ProgressTask;

class WaitingTimeCancelListener implements DialogInterface.OnCancelListener {

    final WaitingTimeActivity.MessageHandler messageHandler;
    final WaitingTimeActivity activity;

    WaitingTimeCancelListener(WaitingTimeActivity.MessageHandler messageHandler, WaitingTimeActivity activity) {
        this.messageHandler = messageHandler;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.setUtilsHelper((ProgressTask) null);
    }
}
