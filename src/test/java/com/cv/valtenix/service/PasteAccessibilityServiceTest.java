/*
 * Robolectric test of the paste helper for focused text fields of other apps. focusField sends a
 * view-focused accessibility event whose source node records paste actions. otherEventAfter
 * advances the shared clock and sends an event with no field. bubble() and clipboardText() read
 * back the overlay and the clipboard. The single test runs in a fixed order: stored clips and
 * bubble settings, then both services, then focus, the timeout, notification dismissal, the
 * receiver's two action codes, and pasting into a field that accepts and then one that refuses.
 * Each step relies on the notification, bubble and field left by the step before.
 */
package com.cv.valtenix.service;

import com.valtenix.app.FreshProcess;
import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.views.BubbleView;
import com.valtenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// The service's typing clock (System.currentTimeMillis) follows Robolectric's clock.
@Config(instrumentedPackages = "com.cv.valtenix.service.PasteAccessibilityService")
public class PasteAccessibilityServiceTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }
    /**
     * Every getNotification lookup uses this id, so it has to equal the id the service posts
     * under; any other value makes those lookups return null.
     */
    private static final int NOTIFICATION_ID = 123232;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * A one-element array lets the node's lambda, which may only capture effectively final
     * variables, see the value flipped near the end of the test.
     */
    private final boolean[] pasteAccepted = {true};
    /**
     * Replaced on each focusField call; the paste assertions read the node from the most recent
     * focus.
     */
    private AccessibilityNodeInfo field;

    /** The user focuses a text field of another app. */
    private void focusField(PasteAccessibilityService service) {
        field = AccessibilityNodeInfo.obtain();
        // The node returns true only for ACTION_PASTE, and only while pasteAccepted[0] is true.
        // Every other action, set-text included, returns false, which forces the fallback path at
        // the end of the test.
        shadowOf(field).setOnPerformActionListener((action, args) -> action == AccessibilityNodeInfo.ACTION_PASTE && pasteAccepted[0]);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // The event names another app's package and an EditText class, with the node below
        // attached as its source.
        event.setPackageName("com.example.chat");
        event.setClassName("android.widget.EditText");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(field);
        // Delivered straight to the service, as the system would, without moving the clock.
        service.onAccessibilityEvent(event);
    }

    /** Some other event (no field) after the given seconds. */
    private void otherEventAfter(PasteAccessibilityService service, int seconds) {
        // The clock moves before the event so the service sees that much time since the focus.
        // Three seconds and then four more put the hiding point between 3 and 7 seconds after
        // focus.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // No source node is attached, so this event carries no field.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.chat");
        event.setClassName("android.widget.FrameLayout");
        service.onAccessibilityEvent(event);
    }

    private View bubble() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The bubble is another overlay window; null means the service never added one.
            if (view instanceof BubbleView) return view;
        }
        return null;
    }

    private String clipboardText() {
        // Only the text of the first item of the primary clip is compared.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void fieldShowsNotificationAndBubbleTimeoutHidesButtonsAndPasteWork() throws Exception {
        // Captured before the new clip is inserted, so firstRun.get(0) is the clip expected to
        // move to the second row once "latest clip" becomes the newest.
        List<CopyBean> firstRun = ClipboardDatabase.getInstance().getRecentCopies(4);
        Thread.sleep(1100); // clips are dated to the wall-clock second
        ClipboardDatabase.getInstance().insertCopy(new CopyBean("latest clip", 1));
        AppSettings settings = AppSettings.getInstance();
        settings.setBubblePointEnable(true);
        // Settings are stored before the services start, so the bubble setting is already in place
        // when they start.
        AppUtils.getPreferences().putObject(AppSettings.KEY, settings);
        // Overlay permission is granted, without which no bubble window would exist for bubble()
        // to find.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupService(ClipboardControllerService.class);
        PasteAccessibilityService service = Robolectric.setupService(PasteAccessibilityService.class);
        // setupService does not call onServiceConnected, so it is called here before any event is
        // sent.
        service.onServiceConnected();

        focusField(service);
        Notification notification = shadowOf(notifications).getNotification(NOTIFICATION_ID);
        assertNotNull(notification);
        // bigContentView is a RemoteViews; apply inflates it into real views under a throwaway
        // parent so its rows can be read.
        ViewGroup expanded = (ViewGroup) notification.bigContentView.apply(app, new FrameLayout(app));
        ViewGroup rows = (ViewGroup) expanded.findViewById(R.id.copy_list);
        // Four rows, newest first: the clip just inserted, then the newest clips from firstRun.
        assertEquals(4, rows.getChildCount());
        assertEquals("latest clip", ((TextView) rows.getChildAt(0).findViewById(R.id.copy_text)).getText().toString());
        assertEquals(firstRun.get(0).getCopyText(), ((TextView) rows.getChildAt(1).findViewById(R.id.copy_text)).getText().toString());
        // The bubble appears together with the notification on the same focus event.
        assertEquals(View.VISIBLE, bubble().getVisibility());

        otherEventAfter(service, 3);
        assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
        assertEquals(View.VISIBLE, bubble().getVisibility());
        otherEventAfter(service, 4);
        // Seven seconds in all have passed. The notification is cancelled, and the bubble below is
        // set to GONE rather than removed, so bubble() still finds it.
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
        assertEquals(View.GONE, bubble().getVisibility());

        // The user dismisses the notification: its delete intent resets typing, the next field shows it again.
        focusField(service);
        // The new focus reposts the notification; this copy is kept only for its deleteIntent.
        notification = shadowOf(notifications).getNotification(NOTIFICATION_ID);
        // Cancelling plays the user swiping the notification away. The shadow does not fire the
        // delete intent, so its saved intent is handed to the receiver by hand on the next line.
        notifications.cancel(NOTIFICATION_ID);
        new PasteAccessibilityService.SwitchButtonListener().onReceive(app, shadowOf(notification.deleteIntent).getSavedIntent());
        // A focus straight after the dismissal must bring back both the notification and the
        // bubble.
        focusField(service);
        assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
        assertEquals(View.VISIBLE, bubble().getVisibility());

        // Its receiver: code 1313 saves the text as the newest clip, any other code copies it.
        Thread.sleep(1100);
        // The sleep before this call makes this clip's second later than that of "latest clip", so
        // getRecentCopies(1) returns it.
        new PasteAccessibilityService.SwitchButtonListener().onReceive(app,
                new Intent(app, PasteAccessibilityService.SwitchButtonListener.class).putExtra("ACTION_CODE", 1313).putExtra(Intent.EXTRA_TEXT, "saved from notification"));
        assertEquals("saved from notification", ClipboardDatabase.getInstance().getRecentCopies(1).get(0).getCopyText());
        // 1212 stands for any code other than 1313 and takes the copy path.
        new PasteAccessibilityService.SwitchButtonListener().onReceive(app,
                new Intent(app, PasteAccessibilityService.SwitchButtonListener.class).putExtra("ACTION_CODE", 1212).putExtra(Intent.EXTRA_TEXT, "copied from notification"));
        // Idling lets any main-thread work queued by onReceive run before the clipboard is read.
        ShadowLooper.idleMainLooper();
        assertEquals("copied from notification", clipboardText());

        // Paste into the focused field: pasted once.
        PasteAccessibilityService.pasteText(app, "pasted text");
        // pasteText acts on the node from the last focusField: the clipboard holds the text, and
        // the node is then asked to paste it.
        assertEquals("pasted text", clipboardText());
        // Exactly one recorded action shows the node was asked once and nothing else was tried
        // after an accepted paste.
        assertEquals(1, shadowOf(field).getPerformedActions().size());
        assertEquals(AccessibilityNodeInfo.ACTION_PASTE, (int) shadowOf(field).getPerformedActions().get(0));

        // A field that takes neither paste nor set-text: the text is copied, the bubble hides, the user is told.
        pasteAccepted[0] = false;
        // With paste refused, and set-text always refused, the text still ends up on the
        // clipboard, a toast reports it and the bubble is hidden.
        PasteAccessibilityService.pasteText(app, "not pasted");
        // Runs the queued work so the toast and the bubble change are visible to the assertions.
        ShadowLooper.idleMainLooper();
        assertEquals("not pasted", clipboardText());
        assertEquals(app.getString(R.string.not_supported_copied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bubble().getVisibility());
    }
}
