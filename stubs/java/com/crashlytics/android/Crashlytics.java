// Stand-in for the legacy Crashlytics kit, which sends crash reports to Fabric's servers. Nothing
// is sent or kept here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public Crashlytics() {
    }
}
