// Stand-in for the Google Maps SupportMapFragment (play-services-maps), which shows a map drawn by
// the Play services app. This one is an androidx Fragment (usable from a layout's <fragment>)
// showing a plain placeholder View; it hands its GoogleMap (which keeps the map state in memory)
// to getMapAsync callbacks, posted on the main looper once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(MapView.PLACEHOLDER_COLOR);
        return placeholder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    /**
     * There is no main-thread check here, while the real getMapAsync throws when called off the
     * main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        new Handler(Looper.getMainLooper()).post(() -> {
            View view = getView();
            if (view == null || pending.isEmpty()) {
                return;
            }
            if (map == null) {
                map = new GoogleMap(view);
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback c : callbacks) {
                c.onMapReady(map);
            }
            map.settle();
        });
    }
}
