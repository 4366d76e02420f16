// Stand-in for the Play Core AppUpdateInfo: what the Play Store knows about a newer version.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** The stand-in never has an update, so no update type is allowed. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
