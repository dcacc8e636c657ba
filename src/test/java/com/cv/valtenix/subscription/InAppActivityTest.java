/*
 * Robolectric tests of how billing results turn into the app's stored purchase flags.
 * InAppBillingService.setOwned and clearOwned decide which products the store reports. Each test
 * then launches the main screen through startMainAndBilling, starts DonationManager directly, or
 * opens InAppActivity's product list, and reads the flags back through AppUtils. Owned remove-ad
 * and subscription products set their flags, the donation flag stays set after ownership is
 * cleared, and a cancelled purchase sets nothing.
 */
package com.cv.valtenix.subscription;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.donation.DonationManager;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.valtenix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset(); // nothing owned, no purchase flags read yet
    }

    private static AppMainActivity startMainAndBilling() {
        // Both values are written before every launch, so the repeated starts within one test all
        // begin with the same two preferences.
        AppUtils.getPreferences().putBoolean("first_install", true);
        AppUtils.getPreferences().putBoolean("checkAutoStartService", false);
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // Advances the clock 1.1 s to run work the activity scheduled with a delay, then runs
        // anything that work posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void billingLeavesAppFreeUntilAProductIsOwned() {
        AppMainActivity activity = startMainAndBilling();
        // First launch with nothing owned leaves the app free.
        assertFalse(AppUtils.isPremium(activity));

        InAppBillingService.setOwned("com.cv.remove_ad_product");
        // Second launch, now with the product owned: the billing run stores IS_RMOVEADD.
        activity = startMainAndBilling();
        assertTrue(AppUtils.getPreferences().getBoolean("IS_RMOVEADD", false));
        assertTrue(AppUtils.isPremium(activity));
        // The hidden ad wrapper is checked only on a third launch, after the second launch has
        // stored the flag.
        activity = startMainAndBilling();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_wrapper).getVisibility());
    }

    @Test
    public void ownedDonationAndSubscriptionSetTheirFlags() {
        InAppBillingService.setOwned("com.cv.small_amount");
        // The extra "subs" argument registers this product as a subscription; the donation uses
        // the one-argument form.
        InAppBillingService.setOwned("com.cv.pro_subscription", "subs");
        new DonationManager(RuntimeEnvironment.getApplication()).startBilling();
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtils.isDonated());
        assertTrue(AppUtils.isSubscribed());

        InAppBillingService.clearOwned();
        // A new billing run after clearing sees no owned products.
        new DonationManager(RuntimeEnvironment.getApplication()).startBilling();
        ShadowLooper.idleMainLooper();
        assertFalse(AppUtils.isSubscribed());
        // The subscription flag follows the store's current answer, while the donation flag stays
        // set once stored.
        assertTrue(AppUtils.isDonated());
    }

    @Test
    public void listsProductsAndReportsTheStoreAnswer() {
        InAppBillingService.setOwned("com.cv.tiny_amount");
        InAppActivity screen = Robolectric.buildActivity(InAppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // One list row per entry in InAppActivity.PRODUCTS.
        assertEquals(InAppActivity.PRODUCTS.length, screen.productList.getAdapter().getCount());
        // Row 2 is the tiny donation, labelled as owned because setOwned registered it before the
        // screen opened.
        assertEquals("Donation: tiny amount (owned)", screen.productList.getAdapter().getItem(2));

        // The store answers this purchase with a cancellation, which is reported in a toast.
        screen.productList.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("User Canceled"));
        // A cancelled purchase must not set the remove-ad flag.
        assertTrue(AppUtils.getPreferences().getBoolean("IS_RMOVEADD", false) == false);
    }
}
