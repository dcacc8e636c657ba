/*
 * Checks when the main screen shows its community prompt, a MaterialStyledDialog. The prompt is
 * driven by a launch counter and a first-hit date kept in one private preferences file. launch
 * starts the activity once and returns the prompt if it is showing. The tests write the counter or
 * the date straight into the preferences to jump to a given state, then check what each dialog
 * button does to later launches.
 */
package com.cv.valtenix.common;

import com.valtenix.app.FreshProcess;
import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommunityPromptTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }

    /**
     * This is the preferences file that holds the prompt's counter and date; the tests edit it
     * directly to skip launches.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GOOGLE_COMMUNITY_erd_rating", Context.MODE_PRIVATE);
    }

    /** Launches the main screen and returns the community prompt it shows, or null. */
    private static MaterialStyledDialog launch() {
        // Clears the dialogs recorded by earlier launches, so that only this launch's prompt can
        // be found.
        ShadowDialog.reset();
        // The tour is marked as done and the auto-start check is switched off, so neither of them
        // shows at launch in place of the prompt.
        AppUtils.getPreferences().putBoolean("first_install", true);
        AppUtils.getPreferences().putBoolean("checkAutoStartService", false);
        Robolectric.buildActivity(AppMainActivity.class).setup();
        // Runs the work posted during startup, so that a prompt queued there is already showing
        // when the dialogs are scanned.
        ShadowLooper.idleMainLooper();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialStyledDialog && dialog.isShowing()) {
                return (MaterialStyledDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void promptAfterLaunchCountWithLaterAndJoin() {
        // The first five launches show nothing; the sixth shows the prompt.
        for (int i = 0; i < 5; i++) {
            assertNull(launch());
        }
        MaterialStyledDialog prompt = launch();
        assertNotNull(prompt);
        // The neutral button only postpones: the next launch shows no prompt.
        prompt.getActionButton(DialogAction.NEUTRAL).performClick();
        assertNull(launch());

        // Putting the counter back to 5 makes the very next launch show the prompt again, just as
        // the sixth launch did at first.
        prefs().edit().putInt("GOOGLE_COMMUNITY_KEY_LAUNCH_TIMES", 5).commit();
        launch().getActionButton(DialogAction.POSITIVE).performClick();
        Intent join = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://community.example/join", join.getDataString());
        // After the positive button, even a counter of 50 brings no prompt, so joining ends the
        // prompt for good.
        prefs().edit().putInt("GOOGLE_COMMUNITY_KEY_LAUNCH_TIMES", 50).commit();
        assertNull(launch());
    }

    @Test
    public void promptAfterDaysAndNeverAgain() {
        // A first-hit date eight days back (8 × 86,400,000 ms) is enough for the prompt to show on
        // the very first launch.
        prefs().edit().putLong("GOOGLE_COMMUNITY_KEY_FIRST_HIT_DATE", System.currentTimeMillis() - 8 * 86400000L).commit();
        // The negative button ends the prompt as well: a counter of 50 brings no prompt
        // afterwards.
        launch().getActionButton(DialogAction.NEGATIVE).performClick();
        prefs().edit().putInt("GOOGLE_COMMUNITY_KEY_LAUNCH_TIMES", 50).commit();
        assertNull(launch());
    }
}
