// Stand-in for Facebook Audience Network (ads, not served): the callbacks of an interstitial, on
// the main thread: those of AdListener, then shown and closed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
