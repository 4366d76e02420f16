// Stand-in for the Google Maps SupportStreetViewPanoramaFragment (play-services-maps), whose
// imagery comes from Google's servers. This one is an androidx Fragment (usable from a layout's
// <fragment>) showing a plain placeholder View; it hands its StreetViewPanorama to
// getStreetViewPanoramaAsync callbacks, posted on the main looper once its view exists.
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

public class SupportStreetViewPanoramaFragment extends Fragment {

    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public SupportStreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(0xff9e9e9e);
        return placeholder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    /**
     * There is no main-thread check here, while the real method throws when called off the main
     * thread.
     */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        pending.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null || pending.isEmpty()) {
                return;
            }
            List<OnStreetViewPanoramaReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnStreetViewPanoramaReadyCallback c : callbacks) {
                c.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
