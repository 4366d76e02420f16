// Stand-in for the AdMob AdRequest (play-services-ads). Ads are never loaded here, so the request
// keeps nothing of what it is given.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /** The real parameter type is Class<? extends MediationExtrasReceiver>. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
