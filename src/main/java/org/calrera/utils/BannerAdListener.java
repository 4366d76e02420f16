/*
 * Reacts to banner load results for AdBannerManager. A failure hides the banner container and
 * starts a slide-down animation on it. A successful load hides the progress spinner and makes the
 * container visible again if an earlier failure had set it to GONE.
 */
package org.calrera.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

class BannerAdListener extends AdListener {
    final ProgressBar progressBar;
    final RelativeLayout bannerLayout;
    final AdBannerManager owner;

    BannerAdListener(AdBannerManager owner, ProgressBar progressBar, RelativeLayout bannerLayout) {
       this.owner = owner;
       this.progressBar = progressBar;
       this.bannerLayout = bannerLayout;
    }

    @Override
    public void onAdFailedToLoad(int i) {
        bannerLayout.setVisibility(View.GONE);
        Animation slideDown = AnimationUtils.loadAnimation(ServiceLocator.getContext(), R.anim.slid_down);
        bannerLayout.startAnimation(slideDown);
        super.onAdFailedToLoad(i);
    }

    @Override
    public void onAdLoaded() {
        progressBar.setVisibility(View.GONE);
        // This check matters because a failed earlier load leaves the container GONE, and a later
        // successful load must bring it back.
        if (bannerLayout.getVisibility() == View.GONE) {
            bannerLayout.setVisibility(View.VISIBLE);
        }
        super.onAdLoaded();
    }

 }
