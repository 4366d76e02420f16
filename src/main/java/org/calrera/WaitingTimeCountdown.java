/*
 * Counts down to the next automatic refresh of the waiting-time screen. Each tick shows the whole
 * seconds left in the activity's stop time view; at the end it shows "0s", clears the activity's
 * timer reference and refreshes.
 */
package org.calrera;

import android.os.CountDownTimer;

class WaitingTimeCountdown extends CountDownTimer {

    final WaitingTimeActivity activity;

    WaitingTimeCountdown(WaitingTimeActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        AppUtils.noOp();
        activity.countDownTimer = null;
        activity.stopTimeView.setText("0s");
        activity.refresh();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (activity.stopTimeView != null) {
            // Integer division truncates, so 4999 ms shows as "4s".
            int secondsLeft = (int) (millisUntilFinished / 1000);
            activity.stopTimeView.setText(Integer.toString(secondsLeft) + "s");
        }
    }
}
