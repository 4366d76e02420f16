/*
 * Shows a Street View panorama in a screen with a toolbar whose back arrow closes it. The title
 * and coordinates come from the starting intent's "title" string and "coords" double array, and
 * the panorama fragment, once ready, is handed to a callback given the activity, saved state and
 * those coordinates.
 */
package org.calrera;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.StreetViewPanorama;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class StreetViewActivity extends BaseActivity {
	
	StreetViewPanorama panorama = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.streetview);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(this.getIntent().getStringExtra("title"));

      toolbar.setNavigationOnClickListener(v -> StreetViewActivity.this.finish());

		// The array is passed on as read, and is null if the extra was not set.
		final double[] places = this.getIntent().getDoubleArrayExtra("coords");
		
		SupportStreetViewPanoramaFragment streetViewFragment = (SupportStreetViewPanoramaFragment)
				getSupportFragmentManager().findFragmentById(R.id.map);

		streetViewFragment.getStreetViewPanoramaAsync(new StreetViewCallback(this, savedInstanceState, places));
	}

}
