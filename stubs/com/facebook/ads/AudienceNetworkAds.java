// Stand-in for Facebook Audience Network (ads, not served): the start of the SDK, which
// SMCApp calls at app start. Plain: it records that the SDK was started for this process.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    private static volatile boolean initialized;

    public static void initialize(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context is null");
        initialized = true;
        Log.i("AudienceNetworkAds", "Audience Network (stand-in) initialized");
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
