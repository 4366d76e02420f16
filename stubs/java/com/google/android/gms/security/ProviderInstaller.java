// Stand-in for the Play services ProviderInstaller (play-services-basement), which patches the
// security provider from the Play services app. There is nothing to patch here: installing
// always succeeds, reported posted on the main looper.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeededAsync(Context context,
                                            final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}
