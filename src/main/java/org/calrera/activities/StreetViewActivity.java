/*
 * Displays a Street View panorama under a toolbar whose title comes from the launching intent's
 * "title" extra. The panorama fragment with id map is asked for its panorama asynchronously, and
 * StreetViewReadyCallback receives it together with the saved state. An ActivityTracker follows
 * the lifecycle: it is paused before super.onPause, resumed after super.onResume and released
 * before super.onDestroy.
 */
package org.calrera.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.StreetViewPanoramaFragment;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

import ui.BaseActivity;
import ui.StreetViewReadyCallback;

import appbar.ActionBarHelper;

import tracking.ActivityTracker;

public class StreetViewActivity extends BaseActivity {
	
	public static final int DEFAULT_VALUE = 0;

    public ActivityTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.streetview);

        tracker = new ActivityTracker(this);

		Toolbar toolbar = this.findViewById(R.id.toolbar);
        setToolbar(toolbar);
        
		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.setDisplayHomeAsUpEnabled(true);
		actionBarHelper.setTitle(getIntent().getStringExtra("title"));
		toolbar.setNavigationOnClickListener(new ClickListener(this, ClickListener.UP));

		StreetViewPanoramaFragment streetViewPanoramaFragment = (StreetViewPanoramaFragment)
	            getFragmentManager().findFragmentById(R.id.map);
	    // The cast requires the map fragment in the framework fragment manager to be a
	    // StreetViewPanoramaFragment. The saved state is passed along to the callback, which
	    // receives the panorama when it is ready.
	    streetViewPanoramaFragment.getStreetViewPanoramaAsync(
	            new StreetViewReadyCallback(this, savedInstanceState));
	}



	static final class ClickListener implements View.OnClickListener {

	    public final static int UP = 1;

	    final StreetViewActivity activity;
        final int type;

        ClickListener(StreetViewActivity activity, int type) {
            this.activity = activity;
            this.type = type;
        }

	    @Override
	    public void onClick(View v) {
	        if (type == UP) {
	            activity.finish();
	        }
	    }
	}

    @Override
    public void onDestroy() {
        tracker.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        tracker.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.resume();
    }
}
