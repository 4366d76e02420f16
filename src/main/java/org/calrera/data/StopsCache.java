/*
 * Holds one lazily opened SQLite database for stop data and decides whether the bundled data must
 * be imported again. needsInitialization compares the stored fingerprint with the current
 * "versionCode/dbVersion" value and closes the database it opened for the check. initialize runs
 * the subclass's loadData and then closes the database. storeFingerprint saves the current value,
 * so the next check finds nothing to do.
 */
package org.calrera.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import org.calrera.AppUtils;

/**
 * The local stop database filled from the bundled files. A fingerprint of the app version and the
 * database version is stored after a complete import; a different fingerprint means the data has
 * to be imported again.
 */
public abstract class StopsCache implements DataInitializer {
    private static final String FINGERPRINT_KEY = "data_fingerprint";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database = null;

    public StopsCache(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public abstract void loadData();

    /**
     * Opens the database once; returns false when it cannot be opened.
     */
    public boolean openDatabase(boolean readOnly) {
        // An open database is reused, and readOnly matters only when it is opened again. A
        // database already open keeps the mode it was opened with.
        if (database == null || !database.isOpen()) {
            try {
                database = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
            } catch (Exception e) {
                AppUtils.reportError(e);
                database = null;
            }
        }
        return database != null;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void closeDatabase() {
        if (database != null)
            database.close();
        database = null;
    }

    private String fingerprint() {
        Context context = ServiceLocator.getInstance();
        // This stays 0 if the package lookup fails.
        long versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.reportError(e);
        }
        // The database is opened read-only if needed and left open. A value of -1 marks a database
        // that cannot be opened, so version code 42 gives "42/-1".
        int dbVersion = openDatabase(true) ? database.getVersion() : -1;
        return versionCode + "/" + dbVersion;
    }

    public void storeFingerprint() {
        PreferenceManager.getDefaultSharedPreferences(ServiceLocator.getInstance()).edit()
                .putString(FINGERPRINT_KEY, fingerprint()).apply();
    }

    @Override
    public boolean needsInitialization() {
        // The empty default can never equal a fingerprint, because a fingerprint always contains
        // "/", so a first start always needs initialization.
        String stored = PreferenceManager.getDefaultSharedPreferences(ServiceLocator.getInstance()).getString(FINGERPRINT_KEY, "");
        boolean needed = !stored.equals(fingerprint());
        // fingerprint() may have opened the database read-only; closing it here makes the import
        // reopen it in the mode it asks for.
        closeDatabase();
        return needed;
    }

    @Override
    public void initialize() {
        loadData();
        // The database stays closed after the import until a caller opens it again.
        closeDatabase();
    }
}
