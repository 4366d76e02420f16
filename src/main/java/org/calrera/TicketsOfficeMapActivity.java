/*
 * Shows the addresses passed in the launching intent as markers on a Google map, and lets the user
 * open a tapped marker in the Google Maps app. onCreate first checks Play services and only then
 * creates the MapView and asks for the map asynchronously. onMapReady hands the map to setupMap,
 * which configures it and then calls addMarkers. Each lifecycle callback is forwarded to the
 * MapView, and the ad banner manager is paused, resumed and destroyed alongside it. Tapping an
 * info window builds a geo URI for that marker.
 */
package org.calrera;

import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import java.util.HashMap;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AdBannerManager;
import org.calrera.utils.AppPrefs;

public class TicketsOfficeMapActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Assigned in setupMap once the map is ready and null before that, so addMarkers must only run
     * after it is set.
     */
    GoogleMap map = null;
    /**
     * Filled from the intent in addMarkers and cleared in onDestroy.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private AdBannerManager lifecycle = null;
    /**
     * Maps each added marker to the position of its address in addresses.
     */
    private HashMap<Marker,Integer> markerIndex = new HashMap<>();

    private MapView mapView = null;

    /**
     * Renders the whole info window from the maps_balloon layout. The views are inflated once and
     * reused for every marker, so each call must reset any text or visibility an earlier marker
     * changed.
     */
    class BalloonInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view = null;
        private TextView titleView = null;
        private TextView firstSnippetView = null;
        private TextView secondSnippetView = null;

        BalloonInfoWindowAdapter() {

            view = getLayoutInflater().inflate(R.layout.maps_balloon, null);
            titleView = view.findViewById(R.id.balloon_item_title);
            firstSnippetView = view.findViewById(R.id.balloon_item_snippet_first);
            secondSnippetView = view.findViewById(R.id.balloon_item_snippet_second);
        }

        @Override
        public View getInfoContents(Marker mark) {
            // Not consulted, because getInfoWindow always returns a view.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            titleView.setText(marker.getTitle());
            String text = marker.getSnippet();
            // The snippet built in addMarkers is the address line plus a trailing newline,
            // optionally followed by the phone text. split drops the trailing empty string, so an
            // address without a phone gives one part and one with a phone gives two.
            String parts[] = text.split("\n");

            if (parts.length>0)
            {
                // The second view is hidden when the snippet has no phone part.
                firstSnippetView.setText(parts[0]);
                firstSnippetView.setVisibility(View.VISIBLE);
            }
            if (parts.length>1)
            {
                secondSnippetView.setText(parts[1]);
                secondSnippetView.setVisibility(View.VISIBLE);
            }
            else
            {
                secondSnippetView.setVisibility(View.GONE);
            }

            return view;
        }
    }

    private void setupMap(GoogleMap mMap) {

        // Change map style if night mode
        try {
            if (AppPrefs.isNightMode(TicketsOfficeMapActivity.this)) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(TicketsOfficeMapActivity.this, R.raw.mapstyle_night));
            }
        } catch (Exception ex) {
            // A style that fails to load is only reported; the map keeps its default look and
            // setup continues.
            AppUtils.reportError(ex);
        }

        try {
            // A failure here is reported and setup carries on regardless.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception ex) {
            AppUtils.reportError(ex);
        }

        map = mMap;
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(true);
        // Info window taps are routed to onInfoWindowClick.
        map.setOnInfoWindowClickListener(this);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setInfoWindowAdapter(new BalloonInfoWindowAdapter());
        map.setIndoorEnabled(false);
        try {
            // Throws SecurityException when location permission has not been granted; the map then
            // shows no my-location layer.
            map.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            // do nothing
        }
        // Padding keeps the controls and the fitted markers clear of the edges: 24 dp at the left,
        // right and top, and 35 dp at the bottom.
        int left = AppUtils.dpToPx(getApplicationContext(), 24.0F);
        int bottom = AppUtils.dpToPx(getApplicationContext(), 35.0F);

        int top = AppUtils.dpToPx(getApplicationContext(), 24.0F);
        map.setPadding(left, top, left, bottom );

        // Markers are added last, after map is assigned, because addMarkers adds them through that
        // field.
        addMarkers();

    }

    /**
     * Returns true only when Play services are available. A recoverable problem shows the platform
     * error dialog with request code 0, and any other problem shows a long toast. Both return
     * false, and onCreate then skips creating the map.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,this,0).show();
                return false;
            } else {
                Toast.makeText(this,R.string.play_Service_error, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    private void addMarkers() {
        AppUtils.noOp();
        // Collects every marker position so the camera bounds can cover all of them.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        Bundle extras = getIntent().getExtras();
        if (extras!=null)
        {
            // The addresses arrive as a parcelable list under this key. They are appended to the
            // field, and then every held address gets a marker.
            ArrayList<Address> newAddresses = extras.getParcelableArrayList("org.calrera.addressList");
            for (int i=0;i<newAddresses.size();i++)
            {
                addresses.add(newAddresses.get(i));
            }
            for (int i = 0; i < addresses.size(); i++) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()));
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tickets_map_marker));
                options.title(addresses.get(i).getFeatureName());
                // This is the snippet format BalloonInfoWindowAdapter splits: the address line, a
                // newline, then optionally the localised phone label, a colon and the number.
                String snippet = addresses.get(i).getAddressLine(0) + "\n";
                if (addresses.get(i).getPhone()!=null)
                {
                    snippet += getString(R.string.phone)+": "+ addresses.get(i).getPhone();
                }
                options.snippet(snippet);
                builder.include(options.getPosition());
                // The marker returned by addMarker is keyed to index i.
                markerIndex.put(map.addMarker(options),i);
            }
        }

        try
        {
            // build throws IllegalStateException when no position was included, for example with
            // no extras or an empty list. That is reported, and no camera listener is set.
            LatLngBounds bounds = builder.build();

            BoundsCameraListener cameraListener = new BoundsCameraListener(this, bounds);
            // The bounds go to a BoundsCameraListener registered for camera changes, rather than
            // moving the camera here.
            map.setOnCameraChangeListener(cameraListener);
        } catch (IllegalStateException exception)
        {
            AppUtils.reportError(exception);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        AppUtils.noOp();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tickets);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.ticket_offices);

        // The toolbar's up arrow is handled by CloseClickListener2.
        toolbar.setNavigationOnClickListener(new CloseClickListener2(this));
        lifecycle = new AdBannerManager(this);
        mapView = findViewById(R.id.map);

        // Without Play services the MapView is neither created nor asked for a map, so onMapReady
        // never runs and no markers are added.
        if (checkPlayServices()) {
            //Create the maps
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onDestroy() {
        AppUtils.noOp();
        // Each MapView forward is wrapped so that an exception is reported instead of stopping the
        // rest of the teardown and the super call.
        try
        {
            mapView.onDestroy();
        } catch (Exception e){ AppUtils.reportError(e);}

        lifecycle.destroy();
        // Clearing drops the parcelled addresses this activity holds.
        addresses.clear();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        AppUtils.noOp();
        super.onLowMemory();
        try
        {
            mapView.onLowMemory();
        } catch (Exception e){ AppUtils.reportError(e);}
    }

    @Override
    protected void onPause()
    {
        AppUtils.noOp();
        // Pause order is banner, map, then super; onResume runs the reverse.
        lifecycle.pause();
        try
        {
            mapView.onPause();
        } catch (Exception e){ AppUtils.reportError(e);}
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        AppUtils.noOp();
        super.onResume();
        try
        {
            mapView.onResume();
        } catch (Exception e){ AppUtils.reportError(e);}
        lifecycle.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        AppUtils.noOp();
        super.onSaveInstanceState(outState);
        try
        {
            // Lets the MapView save its own state into the same bundle that onCreate later passes
            // back to mapView.onCreate.
            mapView.onSaveInstanceState(outState);
        } catch (Exception e){ AppUtils.reportError(e);}
    }

    @Override
    public void onStart() {
        super.onStart();
        try
        {
            mapView.onStart();
        } catch (Exception e){ AppUtils.reportError(e);}
    }

    @Override
    public void onStop(){
        try
        {
            mapView.onStop();
        } catch (Exception e){ AppUtils.reportError(e);}
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Skips setup if the activity is already finishing when the asynchronous callback arrives,
        // or if no map was delivered.
        if (!isFinishing() && map != null) {
            setupMap(map);
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Builds a geo URI that centres on the marker and labels it with its title. For latitude
        // 51.5, longitude -0.1 and the title Office, the string is
        // geo:51.5,-0.1?q=51.5,-0.1(Office).
        try {
            double lat =marker.getPosition().latitude;
            double lng = marker.getPosition().longitude;
            String uriBegin = "geo:" + lat + "," + lng;
            String query = lat + "," + lng + "(" + marker.getTitle() + ")";
            String uriString = uriBegin + "?q=" + query;
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is restricted to the Google Maps package. If that package is not
            // installed, resolveActivity returns null and nothing is started.
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception ex)
        {
            // Any failure while building or launching the intent is reported rather than ending
            // the tap with an exception.
            AppUtils.reportError(ex);
        }
    }
}
