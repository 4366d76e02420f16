/*
 * Shows a map that the user pans to choose a place, and shows the address of the map centre. Once
 * the map is ready, it centres on a restored point, the device's known location, or fixed city
 * coordinates. Each time the camera settles, the centre is reverse-geocoded off the main thread
 * and written to the address view. The coroutine scope runs on a Job that is replaced on every
 * idle event. The centre and its address survive recreation through the saved state, and the
 * companion function exposes the current centre.
 */
package org.calrera.activities

import android.location.Geocoder
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.material.button.MaterialButton
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.calrera.AppUtils
import org.calrera.london.tfl.bustimes.journeyplanner.R.id
import org.calrera.london.tfl.bustimes.journeyplanner.R
import org.calrera.data.ServiceLocator
import org.calrera.utils.AppPrefs

class PlacePickerActivity : BaseActivity(), CoroutineScope, OnMapReadyCallback,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveStartedListener {

    private lateinit var mMap : GoogleMap
    private var mapCenter: LatLng? = null

    private lateinit var mJob: Job
    /**
     * Any launch reads mJob, so coroutines can only start after onCameraIdle has assigned it.
     */
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main

    private var cameraIdle = false
    override fun onCameraIdle() {
        mapCenter = mMap.cameraPosition.target
        cameraIdle = true
        mapCenter?.let {
            // Cancelling the previous job stops a slower, older lookup from overwriting the
            // address after the user has moved on.
            if (::mJob.isInitialized) mJob.cancel()
            mJob = Job()
            launch {
                // The geocoder can block on the network, so it runs on the IO dispatcher, and the
                // result comes back on Main through the scope's context.
                val address = async(Dispatchers.IO) { geocode(it) }.await()
                // A null result keeps whatever address was shown before.
                address?.let{findViewById<TextView>(id.locationFound).text = it}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_picker)
        setupViews(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If state is saved before onMapReady, there is no camera to read, so nothing is stored.
        if(::mMap.isInitialized) {
            mapCenter = mMap.cameraPosition.target
            val text = findViewById<TextView>(id.locationFound).text.toString()
            // Both keys are written together or not at all, so a restore sees either a full pair
            // or neither.
            if(mapCenter != null && !TextUtils.isEmpty(text)) {
                outState.putParcelable("mapcenter", mapCenter)
                outState.putString("address", text)
            }
        }
        super.onSaveInstanceState(outState)
    }

    private fun setupViews(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(id.pickerToolbar))
        supportActionBar!!.apply {
            setTitle(getString(R.string.picker_activity_title))
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        findViewById<androidx.appcompat.widget.Toolbar>(id.pickerToolbar).setNavigationOnClickListener(FinishClickListener(this))

        val drawable = resources.getDrawable(R.drawable.ic_location_on_black_24dp)
        DrawableCompat.setTint(
            drawable,
            AppUtils.resolveThemeColor(this, R.attr.accent_color)
        )

        val locationFound = findViewById<TextView>(id.locationFound)
        locationFound.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        findViewById<MaterialButton>(id.selectLocation)
            .setOnClickListener(ConfirmClickListener(this, locationFound))

        // The restored centre takes priority over the default in onMapReady.
        savedInstanceState?.let {
            locationFound.text = it.getString("address")
            mapCenter = it.getParcelable("mapcenter")
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap as GoogleMap

        try { //load map styling
            if (AppPrefs.isNightMode(this))
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night))
        } catch (e: Exception) {
            AppUtils.reportError(e)
        }

        try {
            MapsInitializer.initialize(applicationContext)
        } catch (e: Exception) {
            AppUtils.reportError(e)
        }

        // Get a handle to the Map UI settings class Controls
        val controls = mMap.uiSettings
        controls.setCompassEnabled(true)
        controls.setRotateGesturesEnabled(true)
        controls.setZoomControlsEnabled(false)
        controls.setMapToolbarEnabled(false)
        controls.setMyLocationButtonEnabled(true)
        mMap.setIndoorEnabled(false)

        // The casts pick the two listener interfaces this activity implements, so camera events
        // reach onCameraIdle and onCameraMoveStarted.
        mMap.setOnCameraIdleListener(this as GoogleMap.OnCameraIdleListener)
        mMap.setOnCameraMoveStartedListener(this as GoogleMap.OnCameraMoveStartedListener)
        if (AppUtils.hasLocationPermission(this)) {
            // If permission is revoked at runtime, the SecurityException is swallowed and the
            // my-location layer just stays off.
            try {
                if (!mMap.isMyLocationEnabled())
                    mMap.setMyLocationEnabled(true)
            } catch (ignore: SecurityException) {
            }
        }

        // The fallback runs only when nothing was restored. It uses the helper's location if one
        // exists, otherwise the city latitude and longitude parsed from string resources.
        if (mapCenter == null)
            mapCenter = if (ServiceLocator.getInstance().getLocationHelper().hasLocation())
                LatLng(
                    ServiceLocator.getInstance().getLocationHelper().getLocation().latitude,
                    ServiceLocator.getInstance().getLocationHelper().getLocation().longitude
                )
            else
                LatLng(getString(R.string.city_lat).toDouble(), getString(R.string.city_longit).toDouble())
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapCenter, 15f)
        // moveCamera jumps without animation, and the later idle event triggers the first geocode.
        mMap.moveCamera(cameraUpdate)
    }

    override fun onCameraMoveStarted(reason: Int) {
        if(cameraIdle)
            cameraIdle = false
    }

    private fun geocode(lng: LatLng): String? {
        try {
            val loc = resources.configuration.locale
            val geocoder = Geocoder(this, loc)
            // It makes up to three attempts, each asking for a single result, and returns the
            // first non-empty one. An IOException ends all attempts and yields null.
            for (i in 0..2) {
                val addresses = geocoder.getFromLocation(lng.latitude, lng.longitude, 1)
                if (addresses != null && addresses.size > 0) {
                    return AppUtils.formatAddress(addresses[0])
                }
            }
        } catch (ex: IOException) {
            AppUtils.reportError(ex)
        }
        return null
    }

    companion object {
        /**
         * This returns the centre from the last camera idle event, a restored centre, or the
         * default from onMapReady. It is null only if the map has not been centred and no state
         * was restored.
         */
        @JvmStatic fun getSelectedLocation(activity: PlacePickerActivity): LatLng? = activity.mapCenter

        init {
            // This runs once, when the class is loaded, before any instance inflates views that
            // reference vector drawables.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
