/*
 * AsyncTask base that shows a loading dialog on its attached activity before the background work
 * and dismisses it after the result, unless it was built with showProgress false. An activity must
 * be attached with setActivity before execute, or only a warning is logged. The dialog is stored
 * on the activity, and Back on it cancels the task through DialogKeyListener.
 */
package org.calrera.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.calrera.AppUtils;
import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public abstract class ProgressTask<CustomActivity extends BaseActivity, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** instance attributes **/
    CustomActivity activity = null;

    private boolean showProgress = true;

    /** constructor **/
    public ProgressTask(boolean showProgress) {
        this.showProgress = showProgress;
    }

    synchronized public CustomActivity getActivity() {
        return activity;
    }

    /** instance methods **/
    public void dismissProgressDialog() {
        try {
            if (activity!=null) {
                if (activity.getProgressDialog() != null && activity.getProgressDialog().isShowing())
                    activity.getProgressDialog().dismiss();
                else
                    AppUtils.logMessage("WARNING progress dialog was already closed");

                // The reference is cleared even when the dialog was already closed, so the
                // activity never keeps a dismissed dialog.
                activity.setProgressDialog( null);
            }
            else AppUtils.logMessage("WARNING null activity");
        } catch (Exception ignored) {
        }
    }

    public void showProgressDialog() {
        // Setting the flag here means onPostExecute later dismisses the dialog, even for a task
        // built with showProgress false.
        showProgress = true;

        // No dialog is shown on a finishing activity.
        if (activity!=null && !activity.isFinishing()) {
            activity.setProgressDialog(ProgressDialog.show(activity, "", activity.getString(R.string.loading),
                    true));

            activity.getProgressDialog().setOnKeyListener(new DialogKeyListener(this));
        }
        else AppUtils.logMessage("WARNING null activity");
    }

    /** override methods of AsyncTask **/
    @Override
    protected void onPostExecute(Result result) {
        // AsyncTask calls this only for tasks that were not cancelled; a cancelled task gets
        // onCancelled instead, so this dismissal is skipped.
        if (showProgress)
            dismissProgressDialog();
    }

    @Override
    protected void onPreExecute() {
        if (showProgress)
            showProgressDialog();
    }

    synchronized public void setActivity(CustomActivity activity) {
        this.activity = activity;
    }

    synchronized public void clearActivity() {
        this.activity = null;
    }
}
