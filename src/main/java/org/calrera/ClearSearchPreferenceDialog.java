/*
 * A settings dialog that, when confirmed, clears the search suggestion history and the recent
 * journeys store, and resets the cached journey-planner points preference to an empty JSON array.
 */
package org.calrera;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class ClearSearchPreferenceDialog extends DialogPreference {
	private Context context = null;
	
	public ClearSearchPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ClearSearchPreferenceDialog(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button closes the dialog without clearing anything.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			new SearchRecentSuggestions(this.context,
	        		context.getString(R.string.search_provider_authority),
	        		1)
	        		.clearHistory();
			ServiceLocator.getInstance().getRecentJourneys().clear();
            PreferenceManager.getDefaultSharedPreferences(this.context).edit()
                    .putString("journey_planner_points_cache", "[]").commit();
		}
	}    
}
