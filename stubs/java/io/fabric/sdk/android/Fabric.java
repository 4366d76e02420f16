// Stand-in for the legacy Fabric SDK entry point, whose kits report to Fabric's servers. Nothing
// is started or kept here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
