/*
 * Sets up the banner ad for an activity when it is constructed. It sizes the ad view from the
 * screen height and attaches a BannerAdListener that hides or shows the banner container. It then
 * builds a request that honours the stored ad-personalisation choice and loads it. The adView
 * field stays null when the activity has no banner layout, and destroy, pause and resume then do
 * nothing, so callers can forward lifecycle events without checks.
 */
package org.calrera.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class AdBannerManager {

    private AdView adView = null;

    public AdBannerManager(Activity activity) {

        try {

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            RelativeLayout bannerLayout = activity.findViewById(R.id.banner);
            if (bannerLayout != null) {

                ProgressBar progressBar = activity.findViewById(R.id.progress);

                // Converts the pixel height to dp; for example, 1920 px at density 3.0 gives 640
                // dp, which falls in the middle band below and yields a 50 dp ad.
                int screenHeightDp = Math.round(dm.heightPixels / dm.density);

                int adHeight;

                // 400 dp or less gets 32, anything above 720 gets 90, and the range 401 to 720
                // inclusive gets 50.
                if (screenHeightDp <= 400)
                    adHeight = 32;
                else if (screenHeightDp > 720)
                    adHeight = 90;
                else
                    adHeight = 50;

                // If the layout has a banner but no R.id.ads view, the next line throws; the
                // exception is caught and reported, and adView is left null.
                adView = activity.findViewById(R.id.ads);

                adView.setMinimumHeight(AppUtils.dpToPx(activity, adHeight));

                adView.setAdListener(new BannerAdListener(this, progressBar, bannerLayout));

                //build ad request
                AdRequest.Builder builder = new AdRequest.Builder();

                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                builder.addTestDevice("2EDC31B7E1D308324EC9D985DAB03682");

                // Defaults to true, so personalised ads are requested until a false value is
                // stored under the welcome_screen preferences.
                boolean allowRelevantAds = activity.getSharedPreferences("welcome_screen", 0)
                            .getBoolean("showRelevantAds", true);

                if (!allowRelevantAds) {
                    Bundle extras = new Bundle();
                    // The "npa" extra set to "1" asks the ad network for non-personalised ads, and
                    // in this branch no location is attached.
                    extras.putString("npa", "1");

                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                else if (AppUtils.hasLocationPermission(activity)) {

                    ServiceLocator locator = ServiceLocator.getInstance(activity);

                    Location loc = locator.getLocationHelper().getLocation();

                    // Without a current fix, the city coordinates from string resources are used;
                    // a malformed resource value throws into the catch below and no ad is loaded.
                    if (loc == null) {
                        loc = new Location("network");
                        loc.setLatitude(Float.parseFloat(activity.getString(R.string.city_lat)));
                        loc.setLongitude(Float.parseFloat(activity.getString(R.string.city_longit)));
                    }

                    builder.setLocation(loc);
                }

                // Loading is skipped whenever AppUtils.isFirebaseTestLab returns true, so the
                // banner keeps its progress bar in that case.
                if (!AppUtils.isFirebaseTestLab(activity)) {
                    adView.loadAd(builder.build());
                }
            }
        }
        catch (Exception ex) {
            // Any failure during setup is reported instead of propagated, so the activity still
            // starts, just without an ad.
            AppUtils.reportError(ex);
        }
    }

    /**
     * Exceptions from the ad view are swallowed here and in pause and resume, so lifecycle
     * callbacks never fail because of the ad.
     */
    public void destroy() {
        if (adView!=null) {
            try {
                adView.destroy();
            }
            catch (Exception ex) {
            }
        }
    }

    public void pause() {
        if (adView!=null) {
            try {
                adView.pause();
            }
            catch (Exception ignored) {
            }
        }
    }

    public void resume() {
        if (adView!=null) {
            try {
                adView.resume();
            }
            catch (Exception ignored) {
            }
        }
    }
}
