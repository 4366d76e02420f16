/*
 * Fetches a route timetable on a background thread, opens TimeTableActivity with it on success,
 * and shows a toast on failure. doInBackground expects its strings in the order route id, bus
 * line, destination, and asks the DataRetriever for the timetable at departureTime. onPostExecute
 * skips both outcomes if the task was cancelled, but still clears the activity's utils helper
 * whenever an activity is attached.
 */
package org.calrera;

import android.content.Intent;
import android.widget.Toast;

import java.util.Date;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.ProgressTask;

public class TimetableLoadTask<CustomActivity extends BaseActivity> extends ProgressTask<CustomActivity, String, Void, TimetableLoadTask<CustomActivity>.TimetableResult>
{
    /**
     * Carries the request strings back to the UI thread, together with either the timetable and a
     * success flag or the RetrieverException that stopped the fetch.
     */
    class TimetableResult
    {
        String busLine = null;
        String destination = null;
        String routeId = null;
        boolean success = false;
        RetrieverException error = null;
        TimeTable timetable = null;
    }

    /**
     * Defaults to the moment the task is created; doInBackground reads it, so setDepartureTime
     * must be called before execution to use another time.
     */
    private Date departureTime = new Date();

    public TimetableLoadTask(boolean showProgress)
    {
        super(showProgress);
    }

    public void setDepartureTime(final Date d)
    {
        this.departureTime = d;
    }

    @Override
    protected TimetableResult doInBackground(String... strings)
    {
        TimetableResult result = new TimetableResult();
        try
        {
            DataRetriever r = ServiceLocator.getInstance().getDataRetriever();
            result.busLine = strings[1];
            result.destination = strings[2];
            // Only RetrieverException is caught; if getTimeTable throws one, success stays false
            // and routeId stays null, because both assignments come after the call.
            result.timetable = r.getTimeTable(strings[0], this.departureTime);
            result.routeId = strings[0];
            result.success = true;
        }
        catch (RetrieverException rex)
        {
            result.error = rex;
            AppUtils.reportError(rex);
        }

        return result;
    }
    @Override
    protected void onPostExecute(final TimetableResult result)
    {
        AppUtils.noOp();
        super.onPostExecute(result);

        if (!isCancelled())
        {
            if (result.success)
            {
                try
                {
                    Intent n = new Intent(getActivity(), TimeTableActivity.class);
                    // CLEAR_TOP brings an existing TimeTableActivity to the top and closes the
                    // activities above it, instead of stacking another copy.
                    n.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    n.putExtra("org.calrera.dest", result.destination);
                    n.putExtra("org.calrera.busLine", result.busLine);
                    n.putExtra("org.calrera.routeId", result.routeId);
                    n.putExtra("org.calrera.timetable", result.timetable);

                    if (getActivity() != null)
                        getActivity().startActivity(n);
                }
                catch (Exception ex) {AppUtils.reportError(ex);}
            }
            else // populate error code
            {
                // Uses the generic page error unless the failure was UNREACHABLE_OR_TIMEOUT, which
                // gets the network message; a null error also keeps the generic text.
                int error = R.string.page_error;
                if (result.error != null)
                {
                    switch (result.error.getErrorType())
                    {
                        case UNREACHABLE_OR_TIMEOUT:
                            error = R.string.network_unreachable;
                            break;
                        default:
                            break;
                    }
                }

                if (getActivity() != null)
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        }

        // Runs whether the task succeeded, failed or was cancelled.
        if (getActivity() != null)
            getActivity().setUtilsHelper(null);
    }
}
