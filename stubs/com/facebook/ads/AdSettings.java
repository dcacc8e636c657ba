// Stand-in for Facebook Audience Network (ads, not served): the test devices registered by the
// app; kept in memory.
package com.facebook.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * The hash is only stored in a set nothing reads; the SDK would serve test ads to that device.
     */
    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
