// Stand-in for the AdMob SDK entry point (play-services-ads). Ads are not served here, so there
// is nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
