// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk, ads; not
// served): what every ad unit has.
package com.facebook.ads;

public interface Ad {

    void loadAd();

    void destroy();
}
