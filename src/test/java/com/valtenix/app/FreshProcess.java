/*
 * Puts process-wide statics back to their start-of-process values. Public fields are written
 * directly, and private ones are set by name through Robolectric's ReflectionHelpers. Each step
 * drops a singleton, cache or flag so that the next access builds it again against the current
 * application. A field name that no longer exists makes ReflectionHelpers throw, which stops the
 * test in its @Before.
 */
package com.valtenix.app;

import com.android.vending.billing.InAppBillingService;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.service.AutoStartService;
import com.cv.valtenix.service.ClipboardNotificationManager;
import com.cv.valtenix.service.PasteAccessibilityService;
import com.cv.valtenix.views.CloudSync2;
import com.cv.valtenix.views.OtpLayoutView;
import com.cv.valtenix.views.RowActionBarView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * The test JVM outlives each Robolectric application, and statics live as long as the JVM (the
 * order of test classes differs between machines). Called first in a test's @Before, this puts
 * the process-wide state back to what a freshly started app process has, so that no subscriber,
 * database helper, cache or purchase of an earlier test's app reaches this one.
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void reset() {
        // the event bus with the subscribers (activities, services, windows) of earlier apps
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the database helper bound to an earlier app's files
        ClipboardDatabase.getInstance().closeInstance();
        // purchase state: the billing stand-in's owned products and the flags read from them
        InAppBillingService.clearOwned();
        AppUtils.donatedCache = null;
        AppUtils.subscribedCache = null;
        AppUtils.removeAdsCache = null;
        // cloud sync and the Firebase stand-ins' singletons with the listeners of earlier apps
        CloudSync2 sync = ReflectionHelpers.getStaticField(CloudSync2.class, "instance");
        if (sync != null) sync.stopListening();
        ReflectionHelpers.setStaticField(CloudSync2.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSync2.class, "userId", null);
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        // caches of settings read once per process
        ReflectionHelpers.setStaticField(RowActionBarView.class, "cachedActions", null);
        ClipboardNotificationManager.notificationEnabled = null;
        // The counter starts at the frequency value. InterstitialAdManagerTest relies on this: the
        // first saved note shows an interstitial and the second does not.
        InterstitialAdManager.adCounter = InterstitialAdManager.adFrequency;
        MainFragment.skipResumeRefresh = false;
        ReflectionHelpers.setStaticField(AutoStartService.class, "serviceRunning", false);
        // the accessibility helper and the one-time-code card of earlier apps
        PasteAccessibilityService.instance = null;
        PasteAccessibilityService.notificationEnabled = null;
        PasteAccessibilityService.showBubbleOnTyping = null;
        PasteAccessibilityService.showNotificationOnTyping = null;
        ReflectionHelpers.setStaticField(PasteAccessibilityService.class, "focusedNode", null);
        ReflectionHelpers.setStaticField(PasteAccessibilityService.class, "typingDetected", null);
        ReflectionHelpers.setStaticField(PasteAccessibilityService.class, "connected", false);
        ReflectionHelpers.setStaticField(OtpLayoutView.class, "instance", null);
    }
}
