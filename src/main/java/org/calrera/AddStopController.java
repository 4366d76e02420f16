/*
 * Adds a bus stop to the saved stop list by its id. addStop starts a background task that takes
 * the stop's name from the local stop-info retriever or, when the stop is not known locally,
 * fetches its details over the network in the current language. A modal loading dialog is shown by
 * onStop and removed by onStart around the task. On success a StopItem goes to the stop list
 * manager and then the listener. Whenever the task finishes and the activity is still present, an
 * ADD_STOP local broadcast is sent, and it carries the item only when one was added.
 */
package org.calrera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;

public class AddStopController extends BaseActivityHolder {

    /**
     * Intent extra key for the added StopItem. Concatenating a Package object uses its toString
     * rather than the bare package name, so senders and readers must both use this constant and
     * not rebuild the string.
     */
    public static final String ADD_STOP_EXTRA_KEY = AddStopController.class.getPackage() + "ADD_STOP";

    /**
     * Called on the UI thread with the stop's id after the stop has been stored.
     */
    public interface OnStopAddedListener {
        void onStopAdded(String stopId);
    }

    private ProgressDialog progressDialog = null;
    private AddStopTask addTask = null;
    private OnStopAddedListener listener = null;

    public AddStopController(BaseActivity baseActivity, OnStopAddedListener listener) {
        super(baseActivity);
        this.listener = listener;
    }

    @Override
    public void onStart() {
        if (this.progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows an indeterminate loading dialog. Back cancels the task and dismisses the dialog, and
     * any other key is left to the dialog's default handling.
     */
    @Override
    public void onStop() {
        this.progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.loading), true);
        progressDialog.setOnKeyListener((dialog, keyCode, intent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // After cancel, AsyncTask skips onPostExecute, so this handler sends the ADD_STOP
                // broadcast itself, with no extra, so that listeners still learn the operation
                // ended.
                addTask.cancel(false);
                dialog.dismiss();
                Intent newIntent = BroadcastHelper.createIntent(BroadcastHelper.BroadcastType.ADD_STOP);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newIntent);
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Each call starts a new task on the shared thread pool, so several additions can run at once,
     * but addTask keeps only the latest.
     */
    public void addStop(String stopId) {
        this.addTask = new AddStopTask();
        addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stopId);
    }

    private class AddStopTask extends AsyncTask<String, Void, AddStopTask.StopFetchResult> {

        private String stopId = null;

        /**
         * Runs off the UI thread. A local hit yields details that hold only the id and name.
         * Otherwise the network result or its RetrieverException is stored. The retriever is
         * closed in both cases, because the exception is caught before that point.
         */
        @Override
        protected StopFetchResult doInBackground(String... params) {
            String language = AppUtils.currentLanguage(getActivity());

            StopFetchResult result = new StopFetchResult();

            stopId = params[0];
            AbstractStopInfoRetriever retriever = ServiceLocator.getInstance().getStopInfoRetriever();

            AbstractStopInfoRetriever.StopDetails stopDetails = retriever.getStopDetails(stopId);
            if (stopDetails != null) {
                result.info = new DataRetriever.StopDetails(stopId);
                result.info.name = stopDetails.name;
            } else {
                try {
                    result.info = ServiceLocator.getInstance().getDataRetriever().
                            fetchStopInfo(stopId, language);
                } catch (RetrieverException e) {
                    result.error = e;
                    AppUtils.reportError(e);
                }
            }

            retriever.close();

            return result;
        }

        @Override
        protected void onPreExecute() {
            AddStopController.this.onStop();
        }

        @Override
        protected void onPostExecute(StopFetchResult stopFetchResult) {
            AddStopController.this.onStart();
            Intent broadcastIntent = BroadcastHelper.createIntent(BroadcastHelper.BroadcastType.ADD_STOP);

            // On the error path the error type picks the message: UNREACHABLE_OR_TIMEOUT shows
            // network_unreachable, NO_RESULT shows invalid_stop, and GET_PAGE_ERROR or
            // MALFORMED_PAGE falls to page_error.
            if (stopFetchResult.error != null){
                int resourceId = R.string.invalid_stop;
                if (stopFetchResult.error != null) {
                    switch (stopFetchResult.error.getErrorType()) {
                        case UNREACHABLE_OR_TIMEOUT: {
                            resourceId = R.string.network_unreachable;
                            break;
                        }
                        case NO_RESULT: {
                            resourceId = R.string.invalid_stop;
                            break;
                        }
                        default: {
                            resourceId = R.string.page_error;
                        }
                    }
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), resourceId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (getActivity() == null) {
                    //we don't go any further because we can't (and say nothing) to the user...
                } else {
                    // A null or empty name counts as an invalid stop: a toast is shown, nothing is
                    // stored, and the broadcast below still goes out, but without the extra.
                    String title = stopFetchResult.info.name;
                    if (!TextUtils.isEmpty(title)) {
                        StopListManager.StopItem stopToAdd = new StopListManager.StopItem();
                        stopToAdd.id = stopId;
                        stopToAdd.origName = title;
                        stopToAdd.note = "";
                        AbstractStopInfoRetriever retriever = ServiceLocator.getInstance().getStopInfoRetriever();
                        // A second local lookup decides the position. A stop unknown locally is
                        // given the device's current location, and it keeps no coordinates when no
                        // fix is available.
                        AbstractStopInfoRetriever.StopDetails stopDetails = retriever.getStopDetails(stopId);
                        retriever.close();

                        if (stopDetails == null) {
                            Location nowLoc = ServiceLocator.getInstance().getLocationHelper().getLocation();
                            if (nowLoc != null) {
                                stopToAdd.latitude = nowLoc.getLatitude();
                                stopToAdd.longitude = nowLoc.getLongitude();
                            }
                        }

                        String towards = stopFetchResult.info.towards;
                        if (towards != null) {
                            stopToAdd.towards = towards;
                        }
                        String routeCode = stopFetchResult.info.stopLetter;
                        if (routeCode != null) {
                            stopToAdd.marker = routeCode;
                        }

                        // The extra is attached before the stop list is updated and the listener
                        // is called, and the broadcast itself is sent last, below.
                        broadcastIntent.putExtra(ADD_STOP_EXTRA_KEY, stopToAdd);
                        ServiceLocator.getInstance().getStopListManager().addStop(stopToAdd);
                        if (listener != null) {
                            listener.onStopAdded(stopId);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.invalid_stop, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Sent for success and failure alike when the activity still exists; only the success
            // path attaches ADD_STOP_EXTRA_KEY.
            if (getActivity() != null) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
            }
        }

        /**
         * Carries the fetched details or the error that stopped the fetch, and onPostExecute
         * checks error first.
         */
        class StopFetchResult {
            DataRetriever.StopDetails info = null;
            RetrieverException error = null;
        }
    }
}
