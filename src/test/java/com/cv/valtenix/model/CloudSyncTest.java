/*
 * Robolectric tests of the CloudSync backup screen, opened through the drawer of AppMainActivity.
 * The first test marks a purchase as owned, starts billing, signs up a Firebase user and stores
 * name and email before opening the screen. It then checks the account header, checks that Sync
 * now shows a toast and writes firebase-database.json, and checks that Sign out clears the user
 * and the stored name while the donated status stays in the drawer header. The second test opens
 * the screen while signed out and checks that Sign in launches AuthActivity.
 */
package com.cv.valtenix.model;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.donation.DonationManager;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.valtenix.app.AuthActivity;
import com.valtenix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The backup screen, opened from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * Only openBackupScreen sets this, so tearDown takes the activity through pause, stop and
     * destroy only when a test built one.
     */
    private ActivityController<AppMainActivity> controller;

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void backupScreenShowsAccountSyncsNowAndSignOutClearsHeader() {
        // The product must be owned before startBilling so DonationManager reads the purchase; the
        // header's donated status later comes from it.
        InAppBillingService.setOwned("com.cv.small_amount");
        new DonationManager(RuntimeEnvironment.getApplication()).startBilling();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        // Lets the billing and sign-up callbacks finish before the activity is built, so it starts
        // with a signed-in, paid user.
        ShadowLooper.idleMainLooper();
        AppUtils.getPreferences().putString("name", "Ann");
        AppUtils.getPreferences().putString("email", "ann@example.com");
        AppMainActivity main = openBackupScreen();
        assertEquals(View.VISIBLE, main.profileLayout.getVisibility());

        assertEquals("Ann", text(main, R.id.cloud_sync_name));
        assertEquals("ann@example.com", text(main, R.id.cloud_sync_email));
        // The status line stays hidden while signed in and idle.
        assertEquals(View.GONE, main.findViewById(R.id.cloud_sync_status).getVisibility());

        main.findViewById(R.id.cloud_sync_now).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // Sync writes the remote data into this JSON file in the app's files directory, so the
        // file existing shows the sync ran.
        assertTrue(new File(main.getFilesDir(), "firebase-database.json").exists());

        main.findViewById(R.id.cloud_sync_sign_out).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppUtils.getPreferences().getString("name", null));
        assertEquals(View.GONE, main.profileLayout.getVisibility());
        assertEquals(View.VISIBLE, main.signInLayout.getVisibility());
        // the purchase status stays in the header when signed out
        assertEquals(main.getString(R.string.subscription_status_donated), main.subscriptionStatusText.getText().toString());
        assertEquals(View.VISIBLE, main.subscriptionStatusText.getVisibility());
        assertEquals(View.VISIBLE, ((View) main.subscriptionStatusText.getParent()).getVisibility());
        // Once signed out, the name field falls back to the sign-in prompt.
        assertEquals(main.getString(R.string.sign_in_to_sync), text(main, R.id.cloud_sync_name));
    }

    @Test
    public void signedOutBackupScreenOpensAuthActivity() {
        AppMainActivity main = openBackupScreen();
        assertEquals(main.getString(R.string.sign_in_to_sync), text(main, R.id.cloud_sync_name));
        // Drains the activity starts made during setup, so the next poll returns only the one
        // caused by the Sign in click.
        while (shadowOf(main).getNextStartedActivity() != null) { }

        main.findViewById(R.id.cloud_sync_sign_in).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
    }

    private AppMainActivity openBackupScreen() {
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        // Lets startup work posted to the main looper finish before the drawer is used.
        ShadowLooper.idleMainLooper();
        AppMainActivity main = controller.get();
        // Selects drawer item 7 with its listener firing; the assertion below checks that this put
        // CloudSync in content_frame.
        main.drawerNavigator.drawer.setSelection(7L, true);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CloudSync);
        return main;
    }

    private static String text(AppMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
