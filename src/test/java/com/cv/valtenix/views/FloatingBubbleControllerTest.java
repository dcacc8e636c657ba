/*
 * Robolectric tests of the floating bubble overlay that ClipboardControllerService adds through
 * the window manager. Each test starts from the reset state with overlay permission granted and
 * the bubble enabled in stored AppSettings, starts the service and finds the bubble among the
 * shadow window manager's views. Touches are raw motion events and time passes only through
 * idle(), so each gesture's timing is set by the test. Settings reach the bubble through
 * preferences plus an EventBus BubbleMessage, positions are stored as an "x|y" string, and
 * gestures act only when the BUBBLE_GESTURE preference is true.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.service.LockAdminReceiver;
import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the After method and restarts inside a test can destroy the
     * running service.
     */
    private ServiceController<ClipboardControllerService> service;

    @Before
    public void enableBubble() {
        FreshProcess.reset();
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePointEnable(true);
        // Saved before any service starts, so the bubble is enabled when the service is created.
        save(settings);
    }

    @After
    public void stopService() {
        // Null when a test never started the service.
        if (service != null) service.destroy();
    }

    private void save(AppSettings settings) {
        // Settings are stored as one object under AppSettings.KEY, where the service reads them.
        AppUtils.getPreferences().putObject(AppSettings.KEY, settings);
    }

    private void startService() {
        service = Robolectric.buildService(ClipboardControllerService.class).create();
        // Runs work the service posted at creation, such as adding its windows.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The first window of the requested type, or null when none was added.
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    private static WindowManager.LayoutParams params(View view) {
        // The cast holds for views added through the window manager, which carry
        // WindowManager.LayoutParams.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event is a single pointer at (x, y) with down time equal to event time; events are
        // not recycled.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // Down and up at one point with no clock change in between make a tap.
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    private void idle(int millis) {
        // Advances the main-looper clock and runs whatever became due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Job: overlay shown, drag and release snaps and saves, tap opens the popup, off removes it. */
    @Test
    public void bubbleIsDraggedTappedAndTurnedOff() {
        startService();
        BubbleView bubble = window(BubbleView.class);
        assertNotNull(bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());

        // drag towards the left edge and let go: it snaps to x = 0 and that place is saved
        touch(bubble, MotionEvent.ACTION_DOWN, 200, 200);
        // A move 150 px left and 100 px down, then release at the same point.
        touch(bubble, MotionEvent.ACTION_MOVE, 50, 300);
        touch(bubble, MotionEvent.ACTION_UP, 50, 300);
        // One second lets the snap animation finish before the position is read.
        idle(1000);
        assertEquals(0, params(bubble).x);
        // The stored location is "x|y"; after snapping, x is 0.
        assertEquals("0|" + params(bubble).y, AppUtils.getPreferences().getString("BUBBLE_LOCATION"));

        // a tap opens the popup window and hides the bubble
        tap(bubble);
        idle(1000);
        assertNotNull(window(BubblePopupView.class));
        // The bubble is hidden, not removed, while the popup window is open.
        assertEquals(View.GONE, bubble.getVisibility());

        // the settings screen turns the bubble off
        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePointEnable(false);
        // The disabled setting is saved before the event, so the service reads it when handling
        // DESTROY_AND_RELEASE.
        save(settings);
        EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.DESTROY_AND_RELEASE));
        // No idle comes between the post and this check, so the window is removed while the event
        // is delivered.
        assertNull(window(BubbleView.class));
    }

    /** Fixed position keeps the bubble where it is dropped; a new start puts it there. */
    @Test
    public void fixedPositionKeepsTheDroppedPlace() {
        AppSettings settings = AppSettings.getInstance();
        // Fixed position: the bubble stays where it is dropped instead of snapping to an edge.
        settings.setBubblePositionAdjust(true);
        save(settings);
        startService();
        BubbleView bubble = window(BubbleView.class);
        touch(bubble, MotionEvent.ACTION_DOWN, 200, 200);
        touch(bubble, MotionEvent.ACTION_MOVE, 150, 250);
        touch(bubble, MotionEvent.ACTION_UP, 150, 250);
        idle(1000);
        int x = params(bubble).x, y = params(bubble).y;
        // Still away from the left edge, so no snap happened.
        assertTrue(x > 0);
        assertEquals(x + "|" + y, AppUtils.getPreferences().getString("BUBBLE_LOCATION"));

        service.destroy();
        startService();
        // A new service instance places the bubble at the stored x and y.
        assertEquals(x, params(window(BubbleView.class)).x);
        assertEquals(y, params(window(BubbleView.class)).y);
    }

    /** Size, transparency, colour and style settings are applied on REFRESH_BUBBLE. */
    @Test
    public void settingsChangeTheBubble() {
        startService();
        BubbleView bubble = window(BubbleView.class);
        // Width before any setting changes, for comparison.
        int before = params(bubble).width;

        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePointerSize(100);
        settings.setBubblePointAlpha(10);
        settings.setBubbleColor(Color.RED);
        settings.setBubbleStyle(2);
        save(settings);
        // REFRESH_BUBBLE makes the running bubble take the stored settings; nothing is restarted.
        EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.REFRESH_BUBBLE));

        assertTrue(params(bubble).width > before);
        // Size 100 makes the bubble wider, and it stays square.
        assertEquals(params(bubble).width, params(bubble).height);
        assertEquals(55, bubble.getImageAlpha());
        // The colour is applied as a red SRC_ATOP colour filter.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), bubble.getColorFilter());
        // Style 2 selects the ic_adjust_black_24dp drawable.
        assertEquals(R.drawable.ic_adjust_black_24dp, shadowOf(bubble.getDrawable()).getCreatedFromResId());
    }

    /** Without the draw-over-apps permission no bubble is added; the user is sent to allow it. */
    @Test
    public void withoutPermissionNoBubbleAndPermissionScreen() {
        // Permission is withdrawn before the service starts.
        ShadowSettings.setCanDrawOverlays(false);
        startService();
        assertNull(window(BubbleView.class));
        // Instead of adding the bubble, the service shows a toast and opens the overlay permission
        // screen.
        assertEquals(app.getString(R.string.draw_over_other_app), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
    }

    /** Double tap locks only with gestures on and LockAdminReceiver an active admin. */
    @Test
    public void doubleTapLocksOnlyAsActiveDeviceAdmin() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // fixed position: no snap animation, whose frames would run the test clock past the double-tap time
        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePositionAdjust(true);
        save(settings);
        startService();
        BubbleView bubble = window(BubbleView.class);

        // Two taps 100 ms apart, then a full second so any timer waiting for a second tap has run
        // out before the check.
        tap(bubble); idle(100); tap(bubble); idle(1000);
        // With gestures off, a double tap only explains the gesture.
        assertEquals(app.getString(R.string.bubble_gesture_info2), ShadowToast.getTextOfLatestToast());

        AppUtils.getPreferences().putBoolean("BUBBLE_GESTURE", true);
        tap(bubble); idle(100); tap(bubble); idle(1000);
        // Gestures on but LockAdminReceiver not yet an active admin: the device stays unlocked.
        assertFalse(keyguard.isDeviceLocked());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Makes LockAdminReceiver an active device admin.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, LockAdminReceiver.class));
        tap(bubble); idle(100); tap(bubble); idle(1000);
        // Now the double tap locks the device.
        assertTrue(keyguard.isDeviceLocked());
        // No popup opened: both taps counted as one double tap and neither as a single tap.
        assertNull(window(BubblePopupView.class));
    }

    /** Long press with gestures on frees memory of other apps and says how much. */
    @Test
    public void longPressFreesMemoryWithGesturesOn() {
        // Installs another package for the memory gesture to act on.
        shadowOf(app.getPackageManager()).addPackage("com.example.game");
        startService();
        BubbleView bubble = window(BubbleView.class);

        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding for 1500 ms before the up event counts as a long press.
        idle(1500);
        touch(bubble, MotionEvent.ACTION_UP, 100, 100);
        // With gestures off, a long press only explains the gesture.
        assertEquals(app.getString(R.string.bubble_gesture_info1), ShadowToast.getTextOfLatestToast());

        AppUtils.getPreferences().putBoolean("BUBBLE_GESTURE", true);
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        idle(1500);
        touch(bubble, MotionEvent.ACTION_UP, 100, 100);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the package whose background processes were killed.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        // The toast reports the freed amount in MB, which is 0 here.
        assertEquals(app.getString(R.string.memory_released) + 0 + app.getString(R.string.mb), ShadowToast.getTextOfLatestToast());
    }
}
