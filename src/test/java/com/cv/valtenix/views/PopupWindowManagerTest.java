/*
 * Drives the floating bubble service to open its popup window, then checks the popup's tabs and
 * header, the list/grid switch, the settings button, the editor's back key, screen off and the
 * missing overlay permission. Every test starts the clipboard service with the bubble enabled and
 * the overlay permission granted, and the service is destroyed after the test. Windows are found
 * by asking the shadow window manager for the views currently added to it, so an assertNull on the
 * popup means it was removed. An event-bus message opens the popup, and an idle of the main looper
 * lets it attach.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardControllerService;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowManagerTest {
    /**
     * The Robolectric application, through which windows, strings, preferences and started
     * activities are all read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that the After method can destroy the same service that the Before method created.
     */
    private ServiceController<ClipboardControllerService> service;

    @Before
    public void startWithBubble() {
        FreshProcess.reset();
        // Settings are saved under AppSettings.KEY before the service is created, so the service
        // finds the bubble enabled when it starts, and the idle lets it add the bubble window.
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePointEnable(true);
        AppUtils.getPreferences().putObject(AppSettings.KEY, settings);
        service = Robolectric.buildService(ClipboardControllerService.class).create();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first added window of the given type, or null when none is attached.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    private BubblePopupView openPopup() {
        // Returns null if the service added no popup, which the permission test relies on.
        EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
        ShadowLooper.idleMainLooper();
        return window(BubblePopupView.class);
    }

    private static List<String> texts(View view, List<String> out) {
        // Only visible text is collected, depth first, so views that are hidden or gone add
        // nothing to the list.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<RecyclerView> lists(View view, List<RecyclerView> out) {
        // Stops at a RecyclerView without descending into it, so its item rows are never searched
        // for nested lists.
        if (view instanceof RecyclerView) out.add((RecyclerView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void touchDown(View view, float x, float y) {
        // One ACTION_DOWN with equal down and event times; the coordinates are relative to the
        // view, so negative values fall outside it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Job: pages with tabs, header follows the page, list/grid remembered, outside touch closes it. */
    @Test
    public void popupShowsPagesSwitchesLayoutAndClosesOnOutsideTouch() {
        BubblePopupView popup = openPopup();
        assertNotNull(popup);
        // The bubble stays attached but is set to GONE while the popup is open.
        assertEquals(View.GONE, window(BubbleView.class).getVisibility());
        List<String> shown = texts(popup, new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.clipboard)));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.cap_notes)));
        TextView header = popup.findViewById(R.id.window_header_text);
        assertEquals(app.getString(R.string.multi_clipboard), header.getText().toString());
        ViewPager pager = popup.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Changing the page alone updates the header; no idle is needed between the two lines.
        assertEquals(app.getString(R.string.notes), header.getText().toString());

        // The layout switch is stored at once under "layoutView" and applied to the list on every
        // page.
        popup.findViewById(R.id.view_layout).performClick();
        assertEquals("gridView", AppUtils.getPreferences().getString("layoutView"));
        List<RecyclerView> recyclers = lists(pager, new ArrayList<RecyclerView>());
        // Exactly two lists are expected, one per pager page, and each must use the staggered
        // grid.
        assertEquals(2, recyclers.size());
        for (RecyclerView list : recyclers) {
            assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        }

        // a touch outside the window closes it and brings the bubble back
        touchDown(popup, -20, -20);
        ShadowLooper.idleMainLooper();
        assertNull(window(BubblePopupView.class));
        assertEquals(View.VISIBLE, window(BubbleView.class).getVisibility());

        // the next popup is built anew and keeps the grid
        BubblePopupView again = openPopup();
        // Identity comparison: the reopened popup must be a new view object, so the grid comes
        // from the saved preference and not from a reused view.
        assertTrue(again != popup);
        for (RecyclerView list : lists(again.findViewById(R.id.pager), new ArrayList<RecyclerView>())) {
            assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        }
    }

    /** The settings button closes the popup and opens the main screen on Settings. */
    @Test
    public void settingsButtonOpensMainScreenOnSettings() {
        BubblePopupView popup = openPopup();
        popup.findViewById(R.id.action_settings_app).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(window(BubblePopupView.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), started.getComponent().getClassName());
        // Both extras must be present: "action" set to "settings" and the boolean flag set to
        // true; a missing flag reads as false.
        assertEquals("settings", started.getStringExtra("action"));
        assertTrue(started.getBooleanExtra("SETTING_FRAGEMENT_OPEN", false));
    }

    /** Back in an editor page returns to the list it came from (clip editor to clips, note editor to notes). */
    @Test
    public void backInEditorReturnsToItsList() {
        BubblePopupView popup = openPopup();
        ViewPager pager = popup.findViewById(R.id.pager);
        // Runs the notes page (1) first and the clips page (0) second, so each pass really changes
        // the current page, starting from 0.
        for (int page = 1; page >= 0; page--) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            RecyclerView list = popup.findViewById(page == 0 ? R.id.copy_list_recycle_view : R.id.note_list_recycle_view);
            // A RecyclerView creates no rows until it is measured and laid out, so without this
            // the row 0 view holder would be null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            assertTrue("no rows on page " + page, list.getChildCount() > 0);
            // Tapping the first card swaps the pager into a single-page editor, which is why the
            // page count drops from 2 to 1.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view_with_layout).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(1, pager.getAdapter().getCount());
            assertTrue(pager.getChildAt(0) instanceof TextItemEditView);

            // Back must restore both pages, keep the page the editor came from and leave the popup
            // open, unlike the outside touch above.
            popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ShadowLooper.idleMainLooper();
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals(page, pager.getCurrentItem());
            assertNotNull(window(BubblePopupView.class));
        }
    }

    /** Screen off closes the popup. */
    @Test
    public void screenOffClosesThePopup() {
        assertNotNull(openPopup());
        // A broadcast only, with no other input; the idle lets the receiver remove the popup and
        // show the bubble.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(window(BubblePopupView.class));
        assertEquals(View.VISIBLE, window(BubbleView.class).getVisibility());
    }

    /** Without the draw-over-apps permission it says so and opens the permission screen. */
    @Test
    public void withoutPermissionSaysSoAndOpensPermissionScreen() {
        // Set after the Before method has granted it, so only the popup request sees the
        // permission missing; openPopup then finds no popup and returns null.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(openPopup());
        assertEquals(app.getString(R.string.draw_over_other_app), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }
}
