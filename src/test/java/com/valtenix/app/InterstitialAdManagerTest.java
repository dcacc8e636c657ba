/*
 * Checks that ads follow the purchase state. With no purchase, the main screen shows a banner, and
 * saving a note opens an interstitial as InterstitialAdManager's counter allows. With the
 * remove-ads preference set, neither ad appears. startMain opens the main screen with two startup
 * flags preset. editNote saves a note in the editor and reports whether an AudienceNetworkActivity
 * was started.
 */
package com.valtenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.views.EditViewActivity;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset(); // no purchase flags, the ad counter as at start
    }

    private static AppMainActivity startMain() {
        // Both flags are written before the activity is built so its startup sees them.
        AppUtils.getPreferences().putBoolean("first_install", true);
        AppUtils.getPreferences().putBoolean("checkAutoStartService", false);
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Edits a new note in EditViewActivity and saves it; returns the screen started afterwards. */
    private static Intent editNote(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class);
        intent.putExtra("dataObject", new TemplateTextBean());
        EditViewActivity edit = Robolectric.buildActivity(EditViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View save = edit.getSupportActionBar().getCustomView().findViewById(R.id.editview_save);
        // Save is pressed once before the text is set and once after; only the activities started
        // after both presses are inspected.
        save.performClick();
        ((EditText) edit.findViewById(R.id.content_text)).setText(text);
        save.performClick();
        ShadowLooper.idleMainLooper();
        Intent next;
        Intent ad = null;
        // Drains every activity started since the last read and keeps the last one whose component
        // is AudienceNetworkActivity; intents with no component are skipped by the null check.
        // Draining also empties the queue, so the next call sees only its own starts.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (AudienceNetworkActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                ad = next;
            }
        }
        return ad;
    }

    @Test
    public void freeUserGetsBannerAndInterstitialAsCounterSays() {
        AppMainActivity activity = startMain();
        ViewGroup banner = (ViewGroup) activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_wrapper).getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // With the counter reset by FreshProcess, the first save shows an interstitial and the
        // save right after it does not.
        assertTrue(editNote("first") != null);
        assertNull(editNote("second"));
    }

    @Test
    public void premiumUserGetsNoAds() {
        AppUtils.getPreferences().putBoolean("IS_RMOVEADD", true);
        // The cached flag is cleared after the preference is written, so the next read takes the
        // new value.
        AppUtils.removeAdsCache = null;
        AppMainActivity activity = startMain();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_wrapper).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_view)).getChildCount());
        // No exit ad is loaded either.
        assertNull(activity.exitAdLoader.getAd());
        assertNull(editNote("first"));
    }
}
