/*
 * Opens AppMainActivity straight into settings and drives each settings page through its widgets.
 * It checks the preferences and AppSettings values those widgets write. Rows of the settings list
 * open sub-pages in content_frame, and back returns to the list. The bubble test follows the
 * overlay-permission round trip: a dialog leads to the system settings screen, and the permission
 * state when the result returns decides whether the bubble stays on and the controller service is
 * started.
 */
package com.valtenix.app;

import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.cv.valtenix.calendarstock.ColorPickerDialog;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.service.LockAdminReceiver;
import com.cv.valtenix.views.AdvanceSettingsFragment;
import com.cv.valtenix.views.BubbleSettingsFragment;
import com.cv.valtenix.views.NotificationSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }

    private AppMainActivity startInSettings() {
        AppUtils.getPreferences().putBoolean("first_install", true);
        AppUtils.getPreferences().putBoolean("checkAutoStartService", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppMainActivity.class);
        // With this extra, the activity opens with the settings list in content_frame, which shown
        // and openRow expect.
        intent.putExtra("SETTING_FRAGEMENT_OPEN", true);
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment shown(AppMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a row of the settings list and returns the page it opened. */
    private static Fragment openRow(AppMainActivity activity, int row) {
        // The shown page's root view is the list; performItemClick is given no row view and the
        // row as both position and id.
        ListView list = (ListView) shown(activity).getView();
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        return shown(activity);
    }

    private static void back(AppMainActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Turning the bubble switch on raises a dialog. Its positive button starts the
     * overlay-permission request for a result, and the returned intent lets the test answer that
     * request.
     */
    private static Intent askOverlayPermission(AppMainActivity activity, Fragment page) {
        ((Switch) page.getView().findViewById(R.id.bubble_enable)).setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void settingsPagesWriteTheValuesTheirReadersUse() {
        AppMainActivity activity = startInSettings();

        Fragment page = openRow(activity, 0);
        assertTrue(page instanceof AdvanceSettingsFragment);
        assertEquals(activity.getString(R.string.advance_settings), String.valueOf(activity.getTitle()));
        ((Switch) page.getView().findViewById(R.id.bubble_enable_gesture)).setChecked(true);
        ((Switch) page.getView().findViewById(R.id.keep_source_formatting)).setChecked(true);
        ((Switch) page.getView().findViewById(R.id.show_creation_date)).setChecked(true);
        assertTrue(AppUtils.getPreferences().getBoolean("BUBBLE_GESTURE"));
        assertTrue(AppUtils.getPreferences().getBoolean("KEEP_SOURCE_FORMATING"));
        assertTrue(AppUtils.getPreferences().getBoolean("SHOW_CREATION_DATE"));
        Switch gesture = (Switch) page.getView().findViewById(R.id.bubble_enable_gesture);
        // The outcome depends on whether LockAdminReceiver is an active device admin. With none,
        // the gesture preference and switch go back off. Once the admin is set, the same call
        // turns both on.
        page.onActivityResult(0, Activity.RESULT_OK, null);
        assertFalse(AppUtils.getPreferences().getBoolean("BUBBLE_GESTURE"));
        assertFalse(gesture.isChecked());
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(activity, LockAdminReceiver.class));
        page.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(AppUtils.getPreferences().getBoolean("BUBBLE_GESTURE"));
        assertTrue(gesture.isChecked());
        // back pops the sub-page and the settings list is shown again.
        back(activity);
        assertTrue(shown(activity) instanceof SettingsFragment);

        page = openRow(activity, 1);
        assertTrue(page instanceof BubbleSettingsFragment);
        ((SeekBar) page.getView().findViewById(R.id.pointer_size)).setProgress(33);
        ((SeekBar) page.getView().findViewById(R.id.pointer_transparent)).setProgress(120);
        ((RadioGroup) page.getView().findViewById(R.id.bubble_style)).check(R.id.empty);
        page.getView().findViewById(R.id.color_picker_choise).performClick();
        ShadowLooper.idleMainLooper();
        ((ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("cal")).onColorSelected(0xFF3F51B5);
        AppSettings settings = AppSettings.getInstance();
        assertEquals(33, settings.getBubblePointerSize());
        assertEquals(120, settings.getBubblePointAlpha());
        // Checking the radio button empty sets bubble style 2.
        assertEquals(2, settings.getBubbleStyle());
        assertEquals(0xFF3F51B5, settings.getBubbleColor());
        back(activity);

        page = openRow(activity, 2);
        assertTrue(page instanceof NotificationSettingsFragment);
        Switch notification = (Switch) page.getView().findViewById(R.id.enable_notification_visibility);
        // Notifications are on by default. Passing true as the default to getBoolean means the
        // assert below fails unless false was actually written.
        assertTrue(notification.isChecked());
        notification.setChecked(false);
        assertFalse(AppUtils.getPreferences().getBoolean("ENABLE_NOTIFICATION", true));
    }

    @Test
    public void bubbleTurnsOnOnlyWhenThePermissionWasGranted() {
        AppMainActivity activity = startInSettings();
        Fragment page = openRow(activity, 1);
        Switch bubble = (Switch) page.getView().findViewById(R.id.bubble_enable);

        Intent permission = askOverlayPermission(activity, page);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        // Dialogs and services left from the first request are cleared, so the asserts below see
        // only what the result brings.
        ShadowAlertDialog.reset();
        // The empty loop reads started services until the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // The result code is RESULT_CANCELED both times; the outcome depends on whether overlays
        // can be drawn when the result arrives.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(AppSettings.getInstance().getBubblePointEnable());
        assertFalse(bubble.isChecked());
        // No service is started when the permission is missing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        permission = askOverlayPermission(activity, page);
        // With the permission granted, the same cancelled result now keeps the bubble on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(AppSettings.getInstance().getBubblePointEnable());
        assertTrue(bubble.isChecked());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ClipboardControllerService.class.getName(), service.getComponent().getClassName());
        // The service is told to turn the bubble on through the enableBubble extra.
        assertTrue(service.getBooleanExtra("enableBubble", false));
    }
}
