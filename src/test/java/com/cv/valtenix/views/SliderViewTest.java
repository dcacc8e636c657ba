/*
 * Starts ClipboardControllerService under Robolectric and finds the windows it adds by scanning
 * the views held by the shadow window manager. Each test writes its side and offset preferences
 * before the service starts, then sends raw touch events to the slider window. The tests check the
 * slider's gravity and offset, that a long press and drag saves the new offset, and that only an
 * 80 px swipe away from the edge attaches a BubblePopupView. The slider also hides when that
 * happens. Overlay permission and the sidebar flag are set before each test, and the service is
 * destroyed after it.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.service.ClipboardControllerService;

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
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SliderViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until startService runs, which is why the teardown checks it; each startService
     * call replaces the previous controller.
     */
    private ServiceController<ClipboardControllerService> service;

    @Before
    public void enableSidebar() {
        FreshProcess.reset();
        ShadowSettings.setCanDrawOverlays(true);
        AppUtils.getPreferences().putBoolean("ENABLE_SIDEBAR", true);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private void startService() {
        service = Robolectric.buildService(ClipboardControllerService.class).create();
        // Runs the main-thread work posted during service creation, so the slider window is
        // attached before any lookup.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first attached window view of the given type, or null when none is attached.
     */
    private View window(Class<?> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) return view;
        }
        return null;
    }

    private View slider() {
        return window(SliderView.SliderImageView.class);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * Down time and event time are both now, and meta state is 0; the event goes straight to the
     * view rather than through window input.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
        // One second of idle time lets any delayed work the slider posts after the gesture run
        // before the assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Job: attached on the saved side, a swipe opens the popup, long press + drag saves the place. */
    @Test
    public void sliderOnSavedSideSwipesOpenAndDragMoves() {
        AppUtils.getPreferences().putInt(SliderView.PREF_KEY, SliderView.SIDE_RIGHT);
        // The offset for a side is kept under PREF_KEY, then "_", then the side constant; here the
        // right side starts at 40 px.
        AppUtils.getPreferences().putInt(SliderView.PREF_KEY + "_" + SliderView.SIDE_RIGHT, 40);
        startService();
        View slider = slider();
        assertNotNull(slider);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, params(slider).gravity);
        assertEquals(40, params(slider).y);

        // long press, then drag down by 60 px: the new offset is saved
        touch(slider, MotionEvent.ACTION_DOWN, 310, 200);
        // Holding for 1500 ms between down and move runs well past the long-press timeout, so the
        // move that follows counts as a drag.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        touch(slider, MotionEvent.ACTION_MOVE, 310, 260);
        touch(slider, MotionEvent.ACTION_UP, 310, 260);
        // Dragging from y=200 to y=260 adds 60 px to the saved 40, giving 100 in both the layout
        // params and the stored preference.
        assertEquals(100, params(slider).y);
        assertEquals(100, AppUtils.getPreferences().getInt(SliderView.PREF_KEY + "_" + SliderView.SIDE_RIGHT, 0));
        assertNull(window(BubblePopupView.class));

        // swipe away from the right edge: the popup opens and the slider hides
        swipe(slider, 310, 200, 200, 200);
        // Moving from x=310 to x=200 is 110 px away from the right edge, which is past the
        // threshold.
        assertNotNull(window(BubblePopupView.class));
        assertEquals(View.GONE, slider.getVisibility());
    }

    /** Only a swipe of 80 px or more away from the edge opens it: left needs a rightward swipe, bottom an upward one. */
    @Test
    public void onlyASwipeAwayFromTheEdgeOpens() {
        // No side preference is written, so the slider is expected on the left.
        startService();
        View left = slider();
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, params(left).gravity);
        // Moving from x=10 to x=60 is only 50 px, which is under the 80 px threshold.
        swipe(left, 10, 200, 60, 200);
        // This move covers 100 px, but it goes toward the left edge, so it does not open the
        // popup.
        swipe(left, 100, 200, 0, 200);
        assertNull(window(BubblePopupView.class));
        // Moving from x=10 to x=100 is 90 px away from the edge, so the popup opens.
        swipe(left, 10, 200, 100, 200);
        assertNotNull(window(BubblePopupView.class));
        // The first controller is destroyed here because startService overwrites the field, and
        // teardown only destroys the latest one.
        service.destroy();

        AppUtils.getPreferences().putInt(SliderView.PREF_KEY, SliderView.SIDE_BOTTOM);
        startService();
        View bottom = slider();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params(bottom).gravity);
        // A 200 px sideways swipe along the bottom edge does not count.
        swipe(bottom, 100, 460, 300, 460);
        assertNull(window(BubblePopupView.class));
        // Moving from y=460 to y=370 is an upward swipe of 90 px, so the popup opens.
        swipe(bottom, 100, 460, 100, 370);
        assertNotNull(window(BubblePopupView.class));
    }

    /** With the sidebar off no slider is attached. */
    @Test
    public void noSliderWhenSidebarOff() {
        // This overrides the flag that setup turned on, and it must come before the service
        // starts.
        AppUtils.getPreferences().putBoolean("ENABLE_SIDEBAR", false);
        startService();
        assertNull(slider());
    }
}
