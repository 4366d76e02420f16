/*
 * Shows ticket offices as markers on a Google map. The MapView gets the activity lifecycle events
 * forwarded, with any exceptions ignored. Map setup in updateMap waits for two flags: mapReady
 * from onMapReady, and layoutReady from either a non-zero size at creation or the first global
 * layout pass. Whichever flag arrives last runs the setup, which styles the map, adds one marker
 * per Address in the intent's "org.calrera.addressList" extra and fits the camera to their bounds.
 * Tapping an info window opens that spot in the Google Maps app when it is installed.
 */
package org.calrera.activities;

import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

import playservices.PlayServicesHelper;

import callbacks.ProbusCallback;

import ui.BaseActivity;
import ui.MarkerInfoAdapter;

import appbar.ActionBarHelper;

import utils.AppUtils;

import tracking.ActivityTracker;

public class TicketsOfficeMapActivity extends BaseActivity implements
        OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	
	public static final int DEFAULT_VALUE = 0;

    public MapView mapView;
	public GoogleMap googleMap = null;
	/**
	 * Filled in updateMap from the intent extras and cleared in onDestroy.
	 */
	public final ArrayList<Address> addresses = new ArrayList<>();
    public ActivityTracker tracker;

    /**
     * Both readiness flags must be true before updateMap does any work; each is set by a separate
     * callback, in either order.
     */
    public boolean layoutReady = false;

    public boolean mapReady = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, new ProbusCallback(14));
		setContentView(R.layout.tickets);
		Toolbar toolbar = this.findViewById(R.id.toolbar);
        setToolbar(toolbar);

		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.setDisplayHomeAsUpEnabled(true);
		actionBarHelper.setTitle(R.string.ticket_offices);
		toolbar.setNavigationOnClickListener(new ClickListener(this));

        tracker = new ActivityTracker(this);

        mapView = this.findViewById(R.id.map);

        // Without Play Services the MapView is neither created nor asked for a map, so onMapReady
        // never runs and no markers appear.
        if(PlayServicesHelper.isAvailable(this)) {
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);

            // wait for the map view to be laid out before continuing
            if(mapView.getWidth() != 0 && mapView.getHeight() != 0) {
                layoutReady = true;
            }
            else {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
	}

    @Override
	public void onDestroy() {
        try {
            mapView.onDestroy();
        } catch (Exception ignore) {}
        tracker.release();
		addresses.clear();
		super.onDestroy();
	}

    @Override
    public void onGlobalLayout() {
        // The listener is removed first so that later layout passes don't call updateMap again.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = true;
        updateMap();
    }

	    // Opens the marker's location in Google Maps, if it is installed
		@Override
	    public void onInfoWindowClick(Marker marker) {
                try {
                    double latitude = marker.getPosition().latitude;
                    double longitude = marker.getPosition().longitude;

                    // Builds a URI such as geo:51.5,-0.1?q=51.5,-0.1(Title) so that the dropped
                    // pin carries the marker's title. resolveActivity returns null when that
                    // package can't handle the intent, and then nothing happens.
                    Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + marker.getTitle() + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                } catch (Exception ignore) {}
	    }
	
		@Override
	    public void onLowMemory() {
	        super.onLowMemory();
            try {
                mapView.onLowMemory();
            } catch (Exception ignore) {}
	    }
			
		@Override
        public void onMapReady(GoogleMap map) {
            googleMap = map;
            mapReady = true;

            updateMap();
        }

        static final class ClickListener implements View.OnClickListener {
	    
	        final TicketsOfficeMapActivity activity;
	    
	        ClickListener(TicketsOfficeMapActivity activity) {
                this.activity = activity;
            }
	    
	        @Override
	        public void onClick(View v) {
                activity.finish();
	        }
	    }

	    @Override
	    public void onPause() {
            tracker.pause();
            try {
                mapView.onPause();
            } catch (Exception ignore) {}
	        super.onPause();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
            try {
                mapView.onResume();
            } catch (Exception ignore) {}
            tracker.resume();
	    }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            try {
                mapView.onSaveInstanceState(outState);
            } catch (Exception ignore) {}
        }

        @Override
        public void onStart() {
            super.onStart();
            try {
                mapView.onStart();
            } catch (Exception ignore) {}
        }

        @Override
        public void onStop() {
            try {
                mapView.onStop();
            } catch (Exception ignore) {}
            super.onStop();
        }

        public void updateMap() {

            // Returns while the activity is finishing or no map has arrived yet, and also until
            // both readiness flags are set.
            if(isFinishing() || googleMap == null) return;

            // the map is set up only once it is ready and laid out
            if(!(layoutReady && mapReady)) {
                return;
            }
        
            try {
                if (AppUtils.isNightMode(this)) {
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
                }
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception ignore) {}

            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            MarkerInfoAdapter infoAdapter = new MarkerInfoAdapter(this);
            googleMap.setInfoWindowAdapter(infoAdapter);
            googleMap.setIndoorEnabled(false);
            
            try {
                // Without location permission this throws SecurityException, which is ignored so
                // the map still works without the my-location layer.
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException ignore) {}

            // 24 dp on the left, top and right and 35 dp at the bottom define the padded area that
            // the camera fit below must stay inside.
            int padding = AppUtils.dpToPx(getApplicationContext(), 24);
            googleMap.setPadding(padding, AppUtils.dpToPx(getApplicationContext(), 24), padding, AppUtils.dpToPx(getApplicationContext(), 35));

        
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
        
            Bundle extras = getIntent().getExtras();
            // When extras exist, the address list extra must also be present, because its size is
            // read without a null check.
            if (extras != null) {
            	ArrayList<Parcelable> addressesAsParcelable = extras.getParcelableArrayList("org.calrera.addressList");
            	for (int i = 0; i < addressesAsParcelable.size(); i++) {
            		addresses.add((Address)addressesAsParcelable.get(i));
            	}
            	for (int i = 0; i < addresses.size(); i++) {
            		MarkerOptions marker =  new MarkerOptions().position(new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()));
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.tickets_map_marker));
                    marker.title(addresses.get(i).getFeatureName());
            		// The snippet is the first address line plus a newline, for example "1 High
            		// St\n". The phone label, ": " and the number are appended only when a phone
            		// is set.
            		String snippet = addresses.get(i).getAddressLine(0) +"\n";
	                if (addresses.get(i).getPhone() != null) {
	                	snippet = new StringBuilder(snippet).append(getString(R.string.phone)).append(": ").append(addresses.get(i).getPhone()).toString();
	                }
            		marker.snippet(snippet);
            		// Each marker's position widens the bounds that the camera fits below.
            		builder.include(marker.getPosition());
		            googleMap.addMarker(marker);
                }
            }
        
            try{
	            // With no addresses the builder has no points and build() throws
	            // IllegalStateException, which is caught so the camera stays where it is. The
	            // inset here is 0 because the map padding already applies.
	            LatLngBounds bounds = builder.build();
	            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));            	
            }
            catch(IllegalStateException ex){}
        }
}
