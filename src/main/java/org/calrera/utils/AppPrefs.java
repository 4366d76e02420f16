/*
 * Reads and writes four boolean flags in the default shared preferences, and each getter returns
 * false for a flag that was never stored. The two permission-denied flags can only be set to true
 * here, never cleared. They are written with a synchronous commit, while night mode and timetable
 * display are written with apply.
 */
package org.calrera.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppPrefs {


    public static boolean isLocationPermissionDenied(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loc_permission_denied",false);
    }

    public static boolean isBackupPermissionDenied(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("backup_permission_denied",false);
    }

    public static boolean isNightMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("night_mode",false);
    }

    public static boolean isBusTimeAsTimetable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bus_time_as_timetable",false);
    }

    /**
     * commit blocks until the value is written to disk, so the flag is stored before the caller
     * continues.
     */
    public static void setBackupPermissionDenied(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("backup_permission_denied",true).commit();
    }

    public static void setLocationPermissionDenied(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("loc_permission_denied",true).commit();
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a
     * following isNightMode call already sees the new value.
     */
    public static void setNightMode(Context context, boolean nightMode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("night_mode",nightMode).apply();
    }

    public static void setBusTimeAsTimetable(Context context, boolean busTimeAsTimetable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bus_time_as_timetable",busTimeAsTimetable).apply();
    }

}
