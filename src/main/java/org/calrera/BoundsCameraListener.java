/*
 * Fits the map's camera to a fixed bounding box on the first camera-change event, then removes
 * itself as the camera listener so the fit happens once.
 */
package org.calrera;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

class BoundsCameraListener  implements GoogleMap.OnCameraChangeListener {

    final TicketsOfficeMapActivity activity;

    final LatLngBounds bounds;


    BoundsCameraListener(TicketsOfficeMapActivity act, LatLngBounds bnds)
    {
        activity = act;
        bounds = bnds;
    }

    @Override
    public void onCameraChange(CameraPosition position)
    {
        activity.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        // Clearing the listener matters because moveCamera itself raises another camera change;
        // without this the view would snap back to the bounds on every later move.
        activity.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
    }
}
