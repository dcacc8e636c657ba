/*
 * Robolectric tests of the notification that ClipboardControllerService posts under ID. The
 * expanded bigContentView is inflated into a spare FrameLayout so its copy_list rows can be read
 * and clicked like real views. The tests check that the rows follow the four newest clips, and
 * that tapping a row copies that clip without saving it again. They also check that the content
 * intent restarts the service and shows its action window, and that the expanded view is dropped
 * once no clips remain. Finally they check that the settings switch removes and restores the
 * notification, and that an HTML clip shows and copies as plain text.
 */
package com.cv.valtenix.service;

import com.valtenix.app.FreshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.views.NotificationSettingsFragment;
import com.valtenix.app.R;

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

import java.util.ArrayList;
import java.util.List;

/** The clipboard notification of ClipboardControllerService, its row taps and its setting. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardNotificationManagerTest {
    /**
     * Must equal the id the service posts under; otherwise every getNotification lookup returns
     * null.
     */
    private static final int ID = 123232;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private ServiceController<ClipboardControllerService> service;

    @Before
    public void startService() {
        FreshProcess.reset();
        // Overlay permission is granted before the service is created, so the action window can
        // later be added to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(ClipboardControllerService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private ViewGroup rows() {
        Notification notification = shadowOf(notifications).getNotification(ID);
        // RemoteViews.apply inflates the layout and replays its recorded actions; the FrameLayout
        // only serves as the parent for layout params.
        ViewGroup expanded = (ViewGroup) notification.bigContentView.apply(app, new FrameLayout(app));
        return (ViewGroup) expanded.findViewById(R.id.copy_list);
    }

    private List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        ViewGroup rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.copy_text)).getText().toString());
        }
        return texts;
    }

    private List<String> recentTexts() {
        List<String> texts = new ArrayList<>();
        // The rows are compared against these four newest clips, so the notification must list the
        // same clips in the same order.
        for (CopyBean bean : ClipboardDatabase.getInstance().getRecentCopies(4)) texts.add(bean.getCopyText());
        return texts;
    }

    private String clipboardText() {
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void copy(ClipData clip) throws InterruptedException {
        Thread.sleep(1100); // clips are dated to the second
        clipboard.setPrimaryClip(clip);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationListsLatestClipsFollowsCopiesAndItsTapsWork() throws Exception {
        // Right after the service is created, the rows already show the sample clips that are
        // present after the reset.
        assertEquals(recentTexts(), rowTexts());

        copy(ClipData.newPlainText("chat", "meet at noon"));
        assertEquals("meet at noon", rowTexts().get(0));
        assertEquals(recentTexts(), rowTexts());

        String second = rowTexts().get(1);
        // If the tapped row were saved again, this pause would make it newest. Row 0 staying the
        // earlier copy therefore shows it was skipped.
        Thread.sleep(1100); // a re-saved clip would now be dated newest
        rows().getChildAt(1).findViewById(R.id.copy_text).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(second, clipboardText());
        assertEquals("meet at noon", rowTexts().get(0)); // the app's own copy is not saved again

        // Clears the starts recorded so far, so the next poll returns the intent fired by the
        // notification's content intent.
        shadowOf(app).clearStartedServices();
        shadowOf(notifications).getNotification(ID).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardControllerService.class.getName(), tap.getComponent().getClassName());
        // The tap intent is fed back into the same service instance, whose action window view must
        // then be among the window manager's views.
        service.withIntent(tap).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().contains(service.get().getActionWindow().getView()));
    }

    @Test
    public void notificationListsNoClipsOnceAllAreDeleted() throws Exception {
        assertNotNull(shadowOf(notifications).getNotification(ID).bigContentView);
        for (CopyBean bean : ClipboardDatabase.getInstance().getAllCopies()) {
            ClipboardDatabase.getInstance().deleteCopyPermanently(bean);
        }
        // a copy that is not text saves nothing but updates the notification
        copy(ClipData.newIntent("app", new Intent(Intent.ACTION_VIEW)));
        // With no clips left, the reposted notification has no expanded view at all instead of one
        // with an empty list.
        assertNull(shadowOf(notifications).getNotification(ID).bigContentView);
    }

    @Test
    public void notificationSettingClosesAndShowsIt() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its switch can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NotificationSettingsFragment()).commitNow();
        Switch toggle = (Switch) host.findViewById(R.id.enable_notification_visibility);

        // The first click must cancel the notification and the second must post it again, so the
        // switch starts in the on position.
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(ID));

        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications).getNotification(ID));
    }

    @Test
    public void htmlClipRowShowsAndCopiesPlainText() throws Exception {
        // Even with formatting kept, which stores the markup, the row shows plain text and its
        // copy button puts plain text on the clipboard.
        AppUtils.getPreferences().putBoolean("KEEP_SOURCE_FORMATING", true);
        copy(ClipData.newHtmlText("web", "Big sale", "<b>Big</b> sale"));
        assertEquals("Big sale", rowTexts().get(0));

        rows().getChildAt(0).findViewById(R.id.copy_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Big sale", clipboardText());
    }
}
