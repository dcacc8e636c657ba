/*
 * Loads and shows a Facebook Audience Network interstitial and limits how often it appears, with
 * no ads when AppUtils.isPremium or AppUtils.isTestLab returns true. loadInterstitial creates the
 * ad with a listener that reloads it after each dismissal. shouldShowInterstitial counts calls in
 * static fields shared by every instance and tries to show the ad once the count reaches
 * adFrequency.
 */
package com.valtenix.app;

import android.app.Activity;

import com.cv.valtenix.common.ErrorReporter;
import com.cv.valtenix.db.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class InterstitialAdManager {

    public static int adFrequency = 2; // show ad every configured count of clicks
    public static int adCounter = 2; // set counter with configured count to not wait for counter to start

    public InterstitialAd interstitialAd;

    /**
     * Requests a new ad only when none is loaded, and hands any exception to ErrorReporter so
     * callers do not receive it.
     */
    private void reloadAdSafely() {
        try {
            if (interstitialAd != null) {
                if (!interstitialAd.isAdLoaded())
                    interstitialAd.loadAd();
            }
        } catch (Exception e) {
            ErrorReporter.getErrorMessage(e);
        }
    }

    public void loadInterstitial(Activity activity) {

        if (AppUtils.isPremium(activity))
            return;

        if (AppUtils.isTestLab(activity))
            return;

        // An already loaded ad is kept. Otherwise the old ad is destroyed and a new instance
        // replaces it.
        if (interstitialAd != null)
            if (interstitialAd.isAdLoaded())
                return;
            else
                interstitialAd.destroy();

        interstitialAd = new InterstitialAd(activity, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                reloadAdSafely();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Returns true only when a loaded ad was shown; otherwise it starts a reload so that a later
     * call may succeed.
     */
    public boolean showInterstitial() {
        try {
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
                return true;
            } else {
                reloadAdSafely();
                return false;
            }
        } catch (Exception e) {
            ErrorReporter.getErrorMessage(e);
            return false;
        }
    }

    /**
     * With both values at 2, the first call shows a loaded ad and resets the counter to 1, the
     * next call raises it to 2 and returns false, and the third shows again. When no ad is ready
     * the counter stays at the threshold, so each following call retries.
     */
    public boolean shouldShowInterstitial() {

        if (adCounter >= adFrequency) {

            boolean isShown = showInterstitial();

            if (isShown)
                adCounter = 1;

            return isShown;
        }
        adCounter = adCounter + 1;
        return false;
    }

    public void destroy() {
        if (interstitialAd != null)
            interstitialAd.destroy();
    }
}
