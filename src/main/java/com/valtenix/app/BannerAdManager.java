/*
 * Shows a Facebook Audience Network banner in a LinearLayout unless AppUtils.isPremium or
 * AppUtils.isTestLab returns true. The constructor builds the AdView and adds it to the container.
 * loadAd checks both conditions again, installs a listener that shows the container on load and
 * hides it on error, and starts loading. destroy releases the view.
 */
package com.valtenix.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cv.valtenix.db.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class BannerAdManager {

    public Context context;
    private LinearLayout container;
    private AdView adView;

    public BannerAdManager(Context context, LinearLayout adContainer) {
        this.context = context;
        this.container = adContainer;

        // On either early return adView stays null, so later loadAd calls return without loading.
        if (AppUtils.isPremium(context))
            return;

        if (AppUtils.isTestLab(context))
            return;

        adView = new AdView(context, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        adContainer.addView(adView);
    }

    public void loadAd() {

        // Premium is checked again on every load, so an upgrade after construction removes and
        // destroys the banner and stops loading.
        if (AppUtils.isPremium(context)) {
            if (adView != null) {
                container.removeView(adView);
                adView.destroy();
            }
            adView = null;
            return;
        }

        if (AppUtils.isTestLab(context))
            return;

        if (adView == null)
            return;

        if (container == null)
            return;

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Checked because the callback can arrive after destroy has cleared container.
                if (container != null)
                    container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                if (container != null)
                    container.setVisibility(View.GONE);
            }

        });

        adView.loadAd();
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        context = null;
        container = null;
    }
}
