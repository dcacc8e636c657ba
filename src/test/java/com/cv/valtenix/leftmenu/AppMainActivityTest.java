/*
 * Checks the main activity. It covers drawer navigation to fragments and other activities, the
 * settings extra, Back handling with and without an exit ad, the auto-start prompt for three
 * device makers, and a one-time subscription warning. Each test resets the process state, then
 * launches through start, which writes the launch preferences first. Dialogs are read back from
 * ShadowDialog, and started intents are taken from the shadows. idle moves the main looper's clock
 * forward so that delayed work runs before the asserts.
 */
package com.cv.valtenix.leftmenu;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.faq.FaqFragment;
import com.cv.valtenix.model.CloudSync;
import com.cv.valtenix.subscription.InAppActivity;
import com.cv.valtenix.views.About;
import com.cv.valtenix.views.HelpFragment;
import com.cv.valtenix.views.NeedWebsiteFragment;
import com.cv.valtenix.views.TrashFragment;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.valtenix.app.MainFragment;
import com.valtenix.app.R;
import com.valtenix.app.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppMainActivityTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset(); // nothing owned, no purchase flags read yet
    }

    /** Starts the main screen after the first-run tour, with the given prompts still pending. */
    private AppMainActivity start(Intent intent, boolean autoStartPending) {
        AppUtils.getPreferences().putBoolean("first_install", true);
        AppUtils.getPreferences().putBoolean("checkAutoStartService", autoStartPending);
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    /**
     * idleFor moves the looper clock forward by millis and runs the tasks that fall due;
     * idleMainLooper then runs whatever is left ready. For example, idle(2100) moves past a
     * two-second window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(AppMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String title(AppMainActivity activity) {
        return String.valueOf(activity.toolbar.getTitle());
    }

    /**
     * Footer items are selected through setStickyFooterSelection and the other items through
     * setSelection. The true argument makes the drawer act on the item as a tap would, and the
     * idle lets the resulting screen change finish.
     */
    private static void tap(AppMainActivity activity, long id, boolean sticky) {
        if (sticky) {
            activity.drawerNavigator.drawer.setStickyFooterSelection(id, true);
        } else {
            activity.drawerNavigator.drawer.setSelection(id, true);
        }
        idle(0);
    }

    /** The identifier of the selected sticky footer row, or -1. */
    private static long selectedFooterItem(AppMainActivity activity) {
        ViewGroup footer = (ViewGroup) activity.drawerNavigator.drawer.getStickyFooter();
        for (int i = 0; i < footer.getChildCount(); i++) {
            View row = footer.getChildAt(i);
            Object item = row.getTag();
            if (row.isSelected() && item instanceof IDrawerItem) {
                return ((IDrawerItem) item).getIdentifier();
            }
        }
        return -1;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The showing dialog with that title, or null. */
    private static MaterialDialog dialogTitled(int title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing()
                    && RuntimeEnvironment.getApplication().getString(title).equals(String.valueOf(((MaterialDialog) dialog).getTitleView().getText()))) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Stores the premium flag and sets removeAdsCache to null, which the Back tests use so that no
     * exit ad is involved.
     */
    private static void setPremium() {
        AppUtils.getPreferences().putBoolean("IS_RMOVEADD", true);
        AppUtils.removeAdsCache = null;
    }

    @Test
    public void drawerItemsOpenTheirScreensTitlesAndSelection() {
        AppMainActivity activity = start(null, false);
        assertTrue(shown(activity) instanceof MainFragment);
        // At launch the home screen is shown and drawer item 1 is selected.
        assertEquals(1L, activity.drawerNavigator.drawer.getCurrentSelection());

        // Each row gives the drawer id, whether it is a footer item, the fragment expected in
        // content_frame, and the expected toolbar title. The last row returns to home.
        Object[][] screens = {
                {3L, false, FaqFragment.class, R.string.faq_settings},
                {4L, false, NeedWebsiteFragment.class, R.string.need_a_website},
                {6L, false, HelpFragment.class, R.string.help},
                {7L, false, CloudSync.class, R.string.backup_settings},
                {5L, true, SettingsFragment.class, R.string.settings},
                {8L, true, TrashFragment.class, R.string.trash},
                {1L, false, MainFragment.class, R.string.home},
        };
        for (Object[] screen : screens) {
            long id = (Long) screen[0];
            boolean sticky = (Boolean) screen[1];
            tap(activity, id, sticky);
            assertEquals(screen[2], shown(activity).getClass());
            assertEquals(activity.getString((Integer) screen[3]), title(activity));
            if (sticky) {
                assertEquals(id, selectedFooterItem(activity));
            } else {
                assertEquals(id, activity.drawerNavigator.drawer.getCurrentSelection());
            }
        }
        // Takes any intent already started off the queue, so that each check below reads only the
        // intent its own tap started.
        nextStarted();

        // The footer item 2 is checked only after 500 ms of looper time has run; it must then have
        // started InAppActivity.
        tap(activity, 2L, true);
        idle(500);
        assertEquals(InAppActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(activity, 13L, false);
        assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());

        tap(activity, 12L, false);
        Intent community = nextStarted();
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertTrue(community.getDataString().contains("communities"));

        activity.drawerNavigator.drawer.getHeader().findViewById(R.id.share_button).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Clipboard Manager"));

        // Item 11 starts a chooser for a result, wrapping a mail intent whose body carries the app
        // version. Returning RESULT_OK to the activity shows the feedback toast.
        tap(activity, 11L, false);
        Intent ticket = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, ticket.getAction());
        Intent mail = ticket.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@vendor.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP VERSION: 4.0.3"));
        shadowOf(activity).receiveResult(ticket, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.feedback_sent)));
    }

    @Test
    public void settingsExtraOpensSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppMainActivity.class);
        intent.putExtra("SETTING_FRAGEMENT_OPEN", true);
        AppMainActivity activity = start(intent, false);
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.settings), title(activity));
    }

    /**
     * The first Back stays in the app and shows the press-again hint. After 2100 ms the two-second
     * window has passed, so the second Back only starts a new window, and the third Back, made
     * within that window, exits.
     */
    @Test
    public void secondBackWithinTwoSecondsExits() {
        setPremium();
        AppMainActivity activity = start(null, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.pressagain), ShadowToast.getTextOfLatestToast());
        idle(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadedExitAdGivesExitDialog() {
        AppMainActivity activity = start(null, false);
        // A free user has an exit ad loaded from launch, so Back opens the exit dialog titled with
        // the app name instead of the hint.
        assertNotNull(activity.exitAdLoader.getAd());
        activity.onBackPressed();
        MaterialDialog exit = dialogTitled(R.string.app_name);
        Object usedLoader = activity.exitAdLoader;
        exit.getActionButton(DialogAction.NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
        // The negative button keeps the app open and replaces the ad loader with a new one, which
        // the identity check confirms. The positive button finishes the activity.
        assertTrue(activity.exitAdLoader != usedLoader);
        activity.onBackPressed();
        dialogTitled(R.string.app_name).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        // a premium user's Back (no exit ad, the hint instead) is secondBackWithinTwoSecondsExits
    }

    @Test
    public void autoStartPromptOnXiaomiOppoAndVivo() {
        // Each row gives a manufacturer name and the package and activity of that maker's
        // auto-start settings screen.
        String[][] vendors = {
                {"Xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"OPPO", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
        };
        // MANUFACTURER is a static field changed by reflection; the finally block restores it so
        // that later tests see the real value.
        String original = Build.MANUFACTURER;
        try {
            for (String[] vendor : vendors) {
                ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", vendor[0]);
                ComponentName component = new ComponentName(vendor[1], vendor[2]);
                ActivityInfo info = new ActivityInfo();
                info.packageName = vendor[1];
                info.name = vendor[2];
                // Registers the settings activity with the shadow package manager, so that the app
                // can find it on this simulated device.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

                AppMainActivity activity = start(null, true);
                // The prompt is looked for only after a second of looper time has run.
                idle(1000);
                dialogTitled(R.string.check_auto_start).getActionButton(DialogAction.POSITIVE).performClick();
                assertEquals(component, shadowOf(activity).getNextStartedActivity().getComponent());
                // The positive button opens that maker's screen and stores false. The relaunch
                // below uses buildActivity rather than start, because start would set the pending
                // flag back to true.
                assertFalse(AppUtils.getPreferences().getBoolean("checkAutoStartService", true));
                ShadowDialog.reset();
                Robolectric.buildActivity(AppMainActivity.class).setup();
                idle(1000);
                assertNull(dialogTitled(R.string.check_auto_start));
            }
            // Cancel shows the warning; its OK ends the prompt too.
            AppMainActivity activity = start(null, true);
            idle(1000);
            dialogTitled(R.string.check_auto_start).getActionButton(DialogAction.NEGATIVE).performClick();
            MaterialDialog warning = dialogTitled(R.string.warning_clipboard_service);
            warning.getActionButton(DialogAction.POSITIVE).performClick();
            assertFalse(AppUtils.getPreferences().getBoolean("checkAutoStartService", true));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", original);
        }
    }

    @Test
    public void subscriptionWarningOnceForSignedInUserWithoutPurchase() {
        // A stored email marks the user as signed in; with no purchase after the reset, the
        // warning shows and its positive button opens InAppActivity.
        AppUtils.getPreferences().putString("email", "a@b.example");
        AppMainActivity activity = start(null, false);
        MaterialDialog warning = dialogTitled(R.string.subscription_warning);
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(InAppActivity.class.getName(), nextStarted().getComponent().getClassName());

        ShadowDialog.reset();
        // start rewrites only the tour and auto-start flags, so the warning stays away on this
        // second launch because of state the first warning left behind.
        start(null, false);
        assertNull(dialogTitled(R.string.subscription_warning));
    }
}
