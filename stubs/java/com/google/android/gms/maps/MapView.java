// Stand-in for the Google Maps MapView (play-services-maps), which shows a map drawn by the Play
// services app. This one is a plain placeholder FrameLayout; it hands its GoogleMap (which keeps
// the map state in memory) to getMapAsync callbacks, posted on the main looper once onCreate has
// been called. The other lifecycle calls have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    static final int PLACEHOLDER_COLOR = 0xffe5e3df;

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean created;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    public final void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    public final void onStart() {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onStop() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    /**
     * There is no main-thread check here, while the real getMapAsync throws when called off the
     * main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    private void deliver() {
        if (created) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (map == null) {
                    map = new GoogleMap(this);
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
}
