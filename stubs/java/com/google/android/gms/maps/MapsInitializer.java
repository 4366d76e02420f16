// Stand-in for the Google Maps MapsInitializer (play-services-maps): nothing to set up here.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * This always returns SUCCESS, while the real one can return a Play services error code.
     */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
