/*
 * Loads the stops of one bus line in a background task and then opens the route screen.
 * doInBackground takes the first BusLineParams and asks the DataRetriever for the route of the
 * chosen direction. It fills each stop's position and names through fillStopInfo, then copies the
 * caller's fields onto the fetched result. onPostExecute, on the UI thread, either starts
 * BusRoutesActivity with that result or shows a toast picked from the error type. A
 * RetrieverException reaches the UI step inside BusLineResult rather than being thrown.
 */
package org.calrera;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.ProgressTask;

public class BusLineLoadTask<CustomActivity extends BaseActivity> extends
		ProgressTask<CustomActivity, BusLineParams, Void, BusLineLoadTask.BusLineResult> {

	/**
	 * Carries the outcome from doInBackground to onPostExecute: error is set when the retriever
	 * failed, params when the fetch finished. Both stay null when there was no activity or the
	 * task was cancelled before the fetch.
	 */
	static class BusLineResult {
		RetrieverException error =null;
		BusLineParams params = null;
	}

	public BusLineLoadTask(boolean progress) {
		super(progress);
	}
	
	@Override
	protected BusLineResult doInBackground(BusLineParams... params) {
        AppUtils.noOp();
		BusLineResult result = new BusLineResult();
		if (getActivity() != null) {
			DataRetriever dataRetriever = ServiceLocator.getInstance().getDataRetriever();
			try {
				if (!isCancelled()) {
					// Only params[0] is read. The direction at selectedIndex drives the fetch and
					// also supplies routeId and stopLetter below, so selectedIndex must be a valid
					// index into directions.
					String mSelectedLineId = params[0].busLine;
                    int indexInList=params[0].selectedIndex;
					String stopCode = params[0].directions.get(indexInList).getStopId();
					BusLineParams result2 = dataRetriever.fetchRouteParams(mSelectedLineId, params[0].directions.get(indexInList));
					// fillStopInfo edits the list in place, dropping entries with an empty stop
					// id, so the list assigned back is the same object.
					if (result2.lines.size() > 0) {
						ArrayList<LineDirection> lstLineDirFull = result2.lines;
						lstLineDirFull = fillStopInfo(lstLineDirFull);
						result2.lines = lstLineDirFull;
					}
					// The fetched params lack the caller's context, so callerData, the caller's
					// directions and its stop id are copied over; busLine is stored upper-cased,
					// e.g. "n29" becomes "N29".
					result2.callerData = params[0].callerData;
					result2.stopDirections = params[0].directions;
					result2.busLine = mSelectedLineId.toUpperCase();
					// routeId gets the stop id of the selected direction, read at the top of the
					// try block.
					result2.routeId = stopCode;
					result2.stopId = params[0].stopId;
					result2.stopLetter = params[0].directions.get(indexInList).getStopLetter();
                    // The timestamp is set one second past the current time in milliseconds.
                    result2.timestamp = (new Date()).getTime() + 1000L;
					result.params = result2;
				}
            } catch (RetrieverException e) {
                result.error = e;
            }
		}
		return result;
	}

	@Override
	protected void onPostExecute(BusLineResult result) {
        AppUtils.noOp();
		super.onPostExecute(result);
		// Nothing is shown when the activity is gone or the task was cancelled.
		if (getActivity() != null) {
            getActivity().setUtilsHelper(null);
			if (!isCancelled()) {
				if (result.error == null) {
					dismissProgressDialog();
					BusLineParams params = result.params;
					// A fetch with no lines shows the same invalid_route message that NO_RESULT
					// gives below.
					if (params.lines != null && params.lines.size() > 0) {
						Intent intent = new Intent(getActivity(), BusRoutesActivity.class);
						intent.putExtra("org.calrera.params", params);
						// FLAG_ACTIVITY_SINGLE_TOP makes an instance already on top of the stack
						// receive the intent instead of a new one being created.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						getActivity().startActivity(intent);
					} else {
						Toast.makeText(getActivity(), R.string.invalid_route, Toast.LENGTH_LONG).show();
					}
				} else {
					int errorId;
					// UNREACHABLE_OR_TIMEOUT maps to network_unreachable, NO_RESULT to
					// invalid_route, and any other type to page_error.
					switch (result.error.getErrorType()) {
                    case UNREACHABLE_OR_TIMEOUT:
                        errorId = R.string.network_unreachable;
                        break;
                    case NO_RESULT:
						errorId = R.string.invalid_route;
						break;
					default:
						errorId = R.string.page_error;
						break;
					}
					Toast.makeText(getActivity(), errorId, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * Adds position, order, name and indicator from the stop-info retriever to each direction,
     * looking up all remaining stop ids in one batch call and closing the retriever right after
     * it.
     */
    private ArrayList<LineDirection> fillStopInfo(
            ArrayList<LineDirection> lstLineDir) {
        AbstractStopInfoRetriever stopInfoHelper = ServiceLocator.getInstance().getStopInfoRetriever();
        ArrayList<String> lstStopIds = new ArrayList<>();
        // Entries with an empty stop id are removed through the iterator, which keeps the loop
        // valid while the list shrinks.
        for (Iterator<LineDirection> iterator = lstLineDir.iterator(); iterator.hasNext(); ) {
            LineDirection lDir =  iterator.next();
            if (lDir.getStopId().length()>0) {
                lstStopIds.add(lDir.getStopId());
            } else {
                iterator.remove();
            }
        }
        HashMap<String, AbstractStopInfoRetriever.StopDetails>
                mapStopInfo = stopInfoHelper.getStopInfos(lstStopIds);
        stopInfoHelper.close();
        for(LineDirection lDir : lstLineDir) {
            // The map is read with the id as returned by stripLeadingZeros, while getStopInfos was
            // given the ids unchanged; an entry with no match is logged and keeps its defaults.
            String sStopId=AppUtils.stripLeadingZeros(lDir.getStopId());
            AbstractStopInfoRetriever.StopDetails si = mapStopInfo.get(sStopId);
            if(si==null) {
                AppUtils.logDebugMessage("Missing stopid "+ lDir.getStopId());
                continue;
            }
            lDir.setLongitude(si.longitude);
            lDir.setLatitude(si.latitude);
            // The stop order is written to both order and stopIndex.
            lDir.setOrder(si.order);
            lDir.setStopIndex(si.order);
            // An existing destination name is kept, but the indicator always replaces the stop
            // letter.
            if (lDir.getDestinationName() == null) {
                lDir.setDestinationName(si.name);
            }
            lDir.setStopLetter(si.indicator);
        }
        return lstLineDir;
    }
}
