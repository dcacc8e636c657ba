/*
 * Preloads one rectangle ad for the exit dialog as soon as an activity creates the loader, and
 * hands it out only after the ad network reports it loaded. The constructor starts the load, the
 * listener sets or clears the loaded flag, getAd() reads that flag, and destroy() releases the
 * view. ExitDialog calls destroy() only when the user really leaves.
 */
package com.cv.valtenix.ads;

import android.app.Activity;

import com.cv.valtenix.db.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Preloads the ad shown by ExitDialog when a user who is not premium leaves the app. Loading starts
 * in the constructor; getAd() stays null until the ad has loaded, and for premium users (and on
 * Test Lab devices) nothing is loaded at all.
 */
public class AdLoader {
    private AdView adView;
    private boolean loaded = false;

    public AdLoader(Activity activity) {
        if (AppUtils.isPremium(activity) || AppUtils.isTestLab(activity)) {
            return;
        }
        // Any failure while building or loading the view leaves adView null, so getAd() and
        // destroy() have nothing to act on.
        try {
            adView = new AdView(activity, "YOUR_EXIT_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // An error after an earlier successful load hides the ad again, so getAd()
                    // then returns null.
                    loaded = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    loaded = true;
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            adView.loadAd();
        } catch (Exception e) {
            adView = null;
        }
    }

    /**
     * The loaded ad view, or null while it is loading, after an error, or when none is loaded.
     */
    public Object getAd() {
        return loaded ? adView : null;
    }

    public void destroy() {
        // The flag is cleared first, so getAd() returns null from here on even if the view is
        // still being torn down.
        loaded = false;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
