// Stand-in for Facebook Audience Network (ads, not served): the callbacks of a banner load, called
// on the main thread.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
