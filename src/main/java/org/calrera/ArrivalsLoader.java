/*
 * Fetches stop arrival times on a background thread and opens the waiting-time screen with them.
 * load starts an AsyncTask with the stop ids, the direction, and the priority line and group id
 * set beforehand, so the setters must be called before load. Before the fetch the task calls
 * onStop, which puts up a modal loading dialog whose back key cancels the task. Afterwards
 * onPostExecute calls onStart to dismiss that dialog, broadcasts completion, then either toasts an
 * invalid stop or starts WaitingTimeActivity with the results.
 */
package org.calrera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class ArrivalsLoader extends BaseActivityHolder {

    private ProgressDialog progressDialog = null;
    private ArrivalsFetchTask task = null;
    private String priorityLine = null;
    /**
     * -1 means no group; only other values are added to the intent.
     */
    private long groupId = -1;

    public ArrivalsLoader(BaseActivity activity) {
        super(activity);
    }

    public ArrivalsLoader(ProgressDialogActivity activity) {
        super(activity);
    }

    public void setPriorityLine(String priorityLine) {
        this.priorityLine = priorityLine;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * priorityLine and groupId are passed as task parameters, so setter calls made after this
     * point do not affect a fetch already started. The thread pool executor keeps the task from
     * queueing behind other AsyncTasks on the default serial executor.
     */
    public void load(ArrayList<String> stopIds, String direction) {
        task = new ArrivalsFetchTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stopIds, direction, priorityLine, groupId);
    }

    @Override
    public void onStart() {
        AppUtils.noOp();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            AppUtils.reportError(e);
        }
    }

    @Override
    public void onStop() {
        AppUtils.noOp();
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
            // set a listener for the back key
            progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
                // Back sends the same completion broadcast as the normal path, dismisses the
                // dialog and cancels the task without interrupting it; returning true consumes the
                // key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getActivity() != null) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(BroadcastHelper.createIntent(BroadcastHelper.BroadcastType.SHOW_ARRIVALS_COMPLETE));
                    }

                    dialog.dismiss();
                    task.cancel(false);
                    return true;
                }
                return false;
            });
        }
    }

    private class ArrivalsFetchTask extends AsyncTask<Object, Void, ArrivalsFetchTask.ArrivalsResult> {

        /**
         * Task-local copies of the parameters, set in doInBackground and read back in
         * onPostExecute.
         */
        private String direction = null;
        private String priorityLine = null;
        private long groupId = -1;

        @Override
        protected void onPreExecute() {
            AppUtils.noOp();
            // Runs on the main thread before the fetch, so the loading dialog is up before any
            // network work begins.
            onStop();
        }

        @Override
        protected ArrivalsFetchTask.ArrivalsResult doInBackground(Object... parameters) {
            AppUtils.noOp();

            String language = AppUtils.currentLanguage(getActivity());
            ArrivalsFetchTask.ArrivalsResult result = new ArrivalsFetchTask.ArrivalsResult();
            WaitingTimeResults waitingTimeResults;
            @SuppressWarnings("unchecked")
            ArrayList<String> ids = (ArrayList<String>) parameters[0];
            direction = (String)parameters[1];
            priorityLine = (String)parameters[2];
            groupId = (long)parameters[3];
            try {
                waitingTimeResults = ServiceLocator.getInstance().getDataRetriever().getWaitingTimes(ids, direction, language);
                result.results = waitingTimeResults;
            }
            catch (RetrieverException e) {
                result.error = e;
                AppUtils.reportError(e);
            }
            catch (Exception e) {
                // Unexpected exceptions are mapped to GET_PAGE_ERROR, so the result only ever
                // carries a RetrieverException.
                result.error = new RetrieverException(RetrieverException.ErrorType.GET_PAGE_ERROR);
                AppUtils.reportError(e);
            }
            finally {
                // Whatever the outcome, the results end up tagged with the stop ids. On error, a
                // fresh WaitingTimeResults replaces any partial one, typed "bus_group" for more
                // than one id and "bus" otherwise; for example, three ids give "bus_group".
                if (result.results != null) {
                    result.results.stopIds = ids;
                }
                if (result.error != null) {
                    // on error, hand back empty results carrying the error
                    result.results = new WaitingTimeResults();
                    result.results.stopIds = ids;
                    result.results.type = ids.size() > 1 ? "bus_group" : "bus";
                    result.results.error = result.error;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrivalsFetchTask.ArrivalsResult result) {

            AppUtils.noOp();
            onStart();

            Activity activity = getActivity();
            // Nothing is shown if the task was cancelled or the activity is gone.
            if (!isCancelled() && activity != null) {

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(BroadcastHelper.createIntent(BroadcastHelper.BroadcastType.SHOW_ARRIVALS_COMPLETE));

                // A NO_RESULT error shows an invalid-stop toast instead of opening the screen;
                // other errors still open it with the empty results that carry the error.
                if (result.error != null && result.error.getErrorType() == RetrieverException.ErrorType.NO_RESULT) {
                    Toast.makeText(getActivity(), R.string.invalid_stop, Toast.LENGTH_LONG).show();
                }

                else if (result.results != null) {
                    Intent intent = new Intent(getActivity(), WaitingTimeActivity.class);
                    intent.putExtra("org.calrera.waitingTimes", result.results);
                    if (priorityLine != null) {
                        intent.putExtra("org.calrera.priorityLine", priorityLine);
                    }
                    if (groupId != -1) {
                        intent.putExtra("org.calrera.groupID", groupId);
                    }
                    // A failure to start the activity is reported rather than crashing the
                    // callback.
                    try {
                        getActivity().startActivity(intent);
                    }
                    catch (Exception e) {
                        AppUtils.reportError(e);
                    }
                }
            }
        }

        /**
         * Pairs the fetched results with the error so onPostExecute can branch on either.
         */
        class ArrivalsResult {
            WaitingTimeResults results = null;
            RetrieverException error = null;
        }
    }
}
