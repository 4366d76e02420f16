/*
 * Provides the application-wide service registry: one Application object that builds and hands out
 * the database helper, stop list, location helper and recent-journeys objects, and leaves four
 * factory methods to a concrete subclass. The constructor and onCreate both store the object in a
 * static field, so code without a Context can reach it. onCreate reads a first-boot flag and an
 * analytics preference, and passes their combination to initTracking and the crash-reporting
 * setup. initTracking starts Firebase Remote Config on a background thread. A successful fetch
 * posts true to a LiveData that screens can observe. Most getters return null until onCreate has
 * run.
 */
package org.calrera.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.fabric.sdk.android.Fabric;

import org.calrera.AppUtils;
import org.calrera.LocationHelper;
import org.calrera.ProbusDatabaseHelper;
import org.calrera.RecentJourneys;
import org.calrera.StopListManager;
import org.calrera.db.DatabaseHelper;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public abstract class ServiceLocator extends MultiDexApplication implements ProviderInstaller.ProviderInstallListener {

    /**
     * Kept in a field because SharedPreferences holds registered change listeners only weakly, so
     * an unreferenced listener could be collected and stop receiving changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new FeatureFlagListener(this);

    private StopListManager stopListManager = null;
    private LocationHelper ldManager = null;
    private RecentJourneys pdManager = null;

    /**
     * Set first by the constructor and again in onCreate. getInstance() and getContext() read it,
     * so both return null before the application object exists.
     */
    static ServiceLocator instance;
    private DatabaseHelper helper = null;
    private ProviderCapabilities featureFlags = null;
    private boolean resumeFlag = false;

    private boolean gaEnabled = false;
    FirebaseAnalytics analytics = null;

    /**
     * Starts with no value, so observers get nothing until a fetch succeeds.
     */
    private MutableLiveData<Boolean> remoteConfigReady = new MutableLiveData<>();


    private void initTracking(boolean prefGAEnabled) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        try {
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setAnalyticsCollectionEnabled(prefGAEnabled);
        } catch (Exception e) {
            AppUtils.reportError(e);
        }

        // The Remote Config setup runs off the calling thread. postValue in the completion
        // listener delivers the value to observers on the main thread, whichever thread the
        // listener runs on.
        new Thread(() -> {
            try {
                FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings.Builder config = new FirebaseRemoteConfigSettings.Builder();
                config.setDeveloperModeEnabled(false);
                // 60 * 15 = 900 seconds; a fetch within that interval of the last one may be
                // served from the cached values.
                config.setMinimumFetchIntervalInSeconds(60L * 15L);    //15 minutes

                firebaseRemoteConfig.setConfigSettings(config.build());
                // These XML defaults answer parameter lookups until fetched values are activated.
                firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

                firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener((OnCompleteListener<Boolean>) task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        // remoteConfigReady is only touched on a successful fetch. After a
                        // failure, observers of getRemoteConfigLiveData() get no value.
                        remoteConfigReady.postValue(true);
                        AppUtils.logMessage("RemoteConfig params updated: " + updated);

                    } else {
                        AppUtils.logMessage("RemoteConfig params failed to updated");
                    }
                });
            } catch (Exception ex) {
                AppUtils.reportWarning(ex);
            }
        }).start();

        settings.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }


    public ServiceLocator() {
        instance = this;
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    /**
     * Casting the application context throws ClassCastException if the running Application is not
     * a ServiceLocator.
     */
    public static ServiceLocator getInstance(Context context) {
        return (ServiceLocator) context.getApplicationContext();
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The first call creates the flags through the subclass factory. Later calls return that same
     * cached object.
     */
    public ProviderCapabilities getFeatureFlags() {
        if (featureFlags == null)
            featureFlags = createFeatureFlags();
        return featureFlags;
    }

    /**
     * Calls createDataSource on every call, so each caller gets a newly created object rather than
     * a shared one.
     */
    public DataInitializer getDataInitializer() {
        return createDataSource();
    }

    /**
     * Set when a screen opened from the main screen wants it to restore its previous state on
     * return; reading it clears it.
     */
    public void setResumeFlag(boolean resumeFlag) {
        this.resumeFlag = resumeFlag;
    }

    /**
     * Reads and clears in one step: after setResumeFlag(true), the first call returns true and any
     * later call returns false.
     */
    public boolean takeResumeFlag() {
        boolean result = resumeFlag;
        resumeFlag = false;
        return result;
    }

    public DatabaseHelper getDatabaseHelper() {
        return helper;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }


    public LocationHelper getLocationHelper() {
        return ldManager;
    }

    public RecentJourneys getRecentJourneys() {
        return pdManager;
    }


    public LiveData<Boolean> getRemoteConfigLiveData() {
        return remoteConfigReady;
    }

    public StopListManager getStopListManager() {
        return stopListManager;
    }

    public boolean isGaEnabled() {
        return gaEnabled;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        ServiceLocator.instance = this;
        AppUtils.logMessage("APPLICATION STARTS HERE ------------------------------------------------");

        try {
            // Class.forName loads and initializes AsyncTask here, on the thread running onCreate;
            // any failure is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // All four helpers get the application context, not this object, so they never hold the
        // Application through a narrower context type.
        helper = new ProbusDatabaseHelper(this.getApplicationContext());
        stopListManager = new StopListManager(this.getApplicationContext());
        ldManager = new LocationHelper(this.getApplicationContext());
        pdManager = new RecentJourneys(this.getApplicationContext());


        SharedPreferences prefs = this.getSharedPreferences("welcome_screen", Context.MODE_PRIVATE);
        // "first_boot" defaults to true, so notFirstBoot stays false until false is stored under
        // that key in "welcome_screen". On the first launch, analytics and crash reporting stay
        // off.
        boolean notFirstBoot = !prefs.getBoolean("first_boot", true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // With no stored preference, analytics counts as enabled.
        boolean prefGAEnabled = settings.getBoolean("hasGAEnabled", true);

        // Collection is enabled only if this is not the first boot and the preference is on.
        initTracking(notFirstBoot && prefGAEnabled);

        try {
            MobileAds.initialize(ServiceLocator.this, getString(R.string.admob_app_id));
        } catch (Exception ignored) {
            AppUtils.reportError(ignored);
        }

        // Uses the same condition as analytics, so Crashlytics starts only when collection was
        // enabled above.
        if (notFirstBoot && prefGAEnabled) {
            try {
                Fabric.with(this, new Crashlytics());
            } catch (Exception ignored) {
                AppUtils.reportError(ignored);
            }
        }

        try {
            // The security provider update runs asynchronously. Its outcome arrives in
            // onProviderInstalled or onProviderInstallFailed, and both do nothing.
            ProviderInstaller.installIfNeededAsync(this, ServiceLocator.this);
        } catch (Exception ignored) {
            AppUtils.reportError(ignored);
        }


    }

    /**
     * The flavour-specific subclass supplies these; getFeatureFlags and getDataInitializer depend
     * on the first two.
     */
    public abstract ProviderCapabilities createFeatureFlags();

    public abstract StopsCache createDataSource();

    public abstract DataRetriever getDataRetriever();

    public abstract AbstractStopInfoRetriever getStopInfoRetriever();


    @Override
    public void onProviderInstalled() {
        AppUtils.noOp();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        AppUtils.noOp();
    }

    /**
     * Only stores the flag read by isGaEnabled; it does not change the analytics collection
     * setting made in initTracking.
     */
    public void setGaEnabled(boolean gaEnabled) {
        this.gaEnabled = gaEnabled;
    }

    public static ServiceLocator getApp(Activity activity) {
        return (ServiceLocator) activity.getApplication();
    }
}
