/*
 * Runs a two-stage line-status load in the background and reports each stage to the host activity
 * through TaskCallbacks. The fragment keeps its instance across activity recreation, so the task
 * and its flags survive while onAttach rebinds callbacks to the new activity. startTask launches a
 * LoadTask on the thread pool. The task publishes a first result and then a second, and the
 * boolean passed to the callbacks tells the two apart. cancelTask and onDestroy stop further
 * reports.
 */
package org.calrera;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import org.calrera.data.ServiceLocator;

public class RetainedTaskFragment extends Fragment {

    // callback interface through which the task can report its
    // progress and results back to the Activity.
    public interface TaskCallbacks {
        void onResults(SparseArray<TflDataRetriever.LineStatus> sparseResults, boolean weekday);
        void onError(RetrieverException error, boolean weekday);
        void onTaskStarted();
    }

    private TaskCallbacks callbacks = null;
    private LoadTask task = null;
    /**
     * True from startTask until the task finishes or is cancelled; startTask checks it to avoid
     * launching a second task unless forced.
     */
    private boolean running = false;
    /**
     * When set, the matching fetch is skipped and the held result is reported instead.
     */
    private SparseArray<TflDataRetriever.LineStatus> cachedResults = null;
    private SparseArray<TflDataRetriever.LineStatus> cachedWeekendResults = null;

    public boolean isRunning() {
        return running;
    }

    // we override onAttach() to make sure the container Activity
    // has implemented the callback interface, which will allow us
    // to report progress back to the Activity.
    @Override
    public void onAttach(Activity activity) {
        AppUtils.noOp();
        super.onAttach(activity);

        // Fails at once if the host can't receive results, instead of failing later inside a task
        // callback.
        if (!(activity instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        callbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle state) {
        AppUtils.noOp();
        super.onCreate(state);
        // Keeps this instance, with its task and flags, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        AppUtils.noOp();
        cancelTask();
        super.onDestroy();
    }

    public void cancelTask() {
        AppUtils.noOp();
        if (running && task != null) {
            // cancel(false) lets a fetch in progress run to its end; afterwards progress is no
            // longer delivered, and onCancelled clears running.
            task.cancel(false);
            task = null;
        }
    }

    public void startTask(boolean force) {
        AppUtils.noOp();
        // With force set, a new task starts even while one is running; the earlier task is not
        // cancelled here.
        if (!running || force) {
            task = new LoadTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            running = true;
        }
    }

    private class LoadTask extends AsyncTask<Void, LoadTask.LoadResult, Void> {

        class LoadResult {
            RetrieverException error = null;
            SparseArray<TflDataRetriever.LineStatus> sparseResults;
            boolean weekend = false;
            LoadResult(boolean weekend) {
                this.weekend = weekend;
            }
        }

        @Override
        protected void onPreExecute() {
            callbacks.onTaskStarted();
        }

        // Perform the loading in the background,
        @Override
        protected Void doInBackground(Void... args) {
            AppUtils.noOp();

            LoadResult result;

            result = new LoadResult(false);
            TflDataRetriever retriever = (TflDataRetriever) ServiceLocator.getInstance().getDataRetriever();

            if (cachedResults == null) {
                try {
                    result.sparseResults = retriever.fetchTubeStatus();
                } catch (RetrieverException e) {
                    result.error = e;
                }
            } else {
                result.sparseResults = cachedResults;
            }
            // The first result is published before the second fetch starts, so the activity can
            // show it early.
            publishProgress(result);

            LoadResult weekendResult = new LoadResult(true);
            if (cachedWeekendResults == null) {
                // If the first fetch failed, the second is not attempted and reports the same
                // error.
                if (result.error == null) {
                    try {
                        weekendResult.sparseResults = retriever.fetchLineStatuses();
                    } catch (RetrieverException e) {
                        weekendResult.error = e;
                    }
                } else {
                    weekendResult.error = result.error;
                }
            } else {
                weekendResult.sparseResults = cachedWeekendResults;
            }
            publishProgress(weekendResult);

            return null;
        }

        @Override
        protected void onCancelled() {
            AppUtils.noOp();
            // Cancellation replaces onPostExecute, so running must be cleared here too.
            running = false;
        }

        @Override
        protected void onProgressUpdate(LoadResult[] results){
            AppUtils.logMessage("weekend = " + results[0].weekend);
            if (!isCancelled()) {
                if (results[0].error != null || callbacks == null) {
                    // The boolean is true for the first stage and false for the second, the
                    // inverse of weekend.
                    callbacks.onError(results[0].error, !results[0].weekend);
                } else {
                    callbacks.onResults(results[0].sparseResults, !results[0].weekend);
                }
            }
        }

        @Override
        protected void onPostExecute(Void ignored) {
            AppUtils.noOp();
            running = false;
        }
    }

}
