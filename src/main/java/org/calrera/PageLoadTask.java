/*
 * Loads the directions of one line in the background and hands them to a LineDirectionsListener on
 * the UI thread. doInBackground wraps the single line id in a list, asks the DataRetriever for
 * directions in the current app language and keeps the first map entry. onPostExecute passes those
 * directions to the listener or shows a toast chosen from the error type.
 */
package org.calrera;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.ProgressTask;

class PageLoadTask<CustomActivity extends BaseActivity> extends
		ProgressTask<CustomActivity, String, Void, PageLoadTask.PageLoadResult> {

	/**
	 * error is set on a RetrieverException; directions stays null when the map came back empty or
	 * there was no activity.
	 */
	static class PageLoadResult {
		RetrieverException error = null;
		ArrayList<LineDirection> directions = null;
	}

	private LineDirectionsListener listener = null;

	public PageLoadTask(boolean progress, LineDirectionsListener listener) {
		super(progress);
		AppUtils.noOp();
		this.listener = listener;
	}

	@Override
	protected PageLoadResult doInBackground(String... params) {
        AppUtils.noOp();
        String currentLanguage =  AppUtils.currentLanguage(getActivity());
		PageLoadResult result = new PageLoadResult();
		if (getActivity() != null) {
			try {
				DataRetriever dataRetriever = ServiceLocator.getInstance().getDataRetriever();
				ArrayList<String> arrayList = new ArrayList<>();
				arrayList.add(params[0]);
				Map<String, ArrayList<LineDirection>> map = dataRetriever
						.getLineDirections(arrayList, currentLanguage);

				// Only the first entry is read; an empty map leaves directions null, and that null
				// is what the listener then receives.
				if (map.size() > 0) {
					Map.Entry<String, ArrayList<LineDirection>> entry = map
							.entrySet().iterator().next();
					result.directions = entry.getValue();
				}
			} catch (RetrieverException e) {
				result.error = e;
                AppUtils.reportError(e);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(PageLoadResult result) {
        AppUtils.noOp();
		super.onPostExecute(result);
		if (!isCancelled()) {
			if (getActivity() != null) {
                getActivity().setUtilsHelper(null);
				if (result.error == null) {
					listener.onDirectionsLoaded(getActivity(), result.directions);
				} else {
					// page_error is the fallback for error types other than the two cases below.
					int failureMessageId = R.string.page_error;
					switch (result.error.getErrorType()) {
					case NO_RESULT:
						failureMessageId = R.string.no_bus_found;
						break;
					case UNREACHABLE_OR_TIMEOUT:
						failureMessageId = R.string.network_unreachable;
						break;
					default:
						break;
					}
					Toast.makeText(getActivity(), failureMessageId, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
}
