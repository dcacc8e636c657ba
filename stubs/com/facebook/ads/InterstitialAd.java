// Stand-in for Facebook Audience Network (ads, not served): a full-screen ad. Plain: loadAd marks
// a placeholder ad loaded and calls onAdLoaded on the main looper; show() starts
// AudienceNetworkActivity (as the SDK does, so it shows even when the calling screen finishes),
// which shows a simple "Ad" view with a close button and calls onInterstitialDisplayed and
// onLoggingImpression; closing it calls onInterstitialDismissed. A shown ad is used up, so
// isAdLoaded() is false again until the next load. After destroy nothing more is called.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InterstitialAd implements Ad {

    /** The ads being shown, by the id AudienceNetworkActivity gets in its intent. */
    private static final Map<String, InterstitialAd> showing = new HashMap<String, InterstitialAd>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    /**
     * placementId is ignored, so any id loads. The SDK requests an ad for that placement and calls
     * onError when none can be served.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        // No request is made, and onError is never called in this stub.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                loaded = true;
                if (adListener != null)
                    adListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || destroyed)
            return false;
        loaded = false;
        String id = UUID.randomUUID().toString();
        synchronized (showing) {
            showing.put(id, this);
        }
        Intent intent = new Intent(context, AudienceNetworkActivity.class);
        intent.putExtra(AudienceNetworkActivity.EXTRA_AD_ID, id);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
        adListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    static InterstitialAd forId(String id) {
        synchronized (showing) {
            return showing.get(id);
        }
    }

    static void displayed(String id) {
        InterstitialAd ad = forId(id);
        if (ad == null || ad.destroyed || ad.adListener == null)
            return;
        ad.adListener.onInterstitialDisplayed(ad);
        ad.adListener.onLoggingImpression(ad);
    }

    static void clicked(String id) {
        InterstitialAd ad = forId(id);
        if (ad != null && !ad.destroyed && ad.adListener != null)
            ad.adListener.onAdClicked(ad);
    }

    static void dismissed(String id) {
        InterstitialAd ad;
        synchronized (showing) {
            ad = showing.remove(id);
        }
        if (ad != null && !ad.destroyed && ad.adListener != null)
            ad.adListener.onInterstitialDismissed(ad);
    }
}
