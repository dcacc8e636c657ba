/*
 * Boots the app as a new process would and checks what a first launch produces. Running the
 * Application's onCreate registers the clipboard notification channel and starts
 * ClipboardControllerService. AppMainActivity then shows the app name as its title, the drawer
 * with its fixed items and first folder, and the sample clips and notes. The @Before resets
 * process-wide statics so that state left by earlier tests' applications cannot leak in. The
 * screen is checked by walking the whole decor view tree and collecting the text of every
 * TextView.
 */
package com.valtenix.app;

import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cv.valtenix.db.SMCApp;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.service.ClipboardNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void freshProcess() {
        FreshProcess.reset();
    }

    @Test
    public void appStartsAndMainScreenShowsDrawerAndSampleData() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SMCApp);
        // start it again as a fresh process would (FreshProcess put back the statics it sets)
        shadowOf(app).clearStartedServices();
        app.onCreate();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(ClipboardNotificationManager.channelId));
        // Only the first queued start is checked, so the assertion holds only while
        // ClipboardControllerService is the first service onCreate starts.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardControllerService.class.getName(), service.getComponent().getClassName());

        AppCompatActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // Runs messages still queued on the main looper after setup, so views filled by posted
        // work are in place before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());

        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // drawer: fixed items and the Folders section with the first-run folder
        assertTrue(texts.contains(app.getString(R.string.home)));
        assertTrue(texts.contains(app.getString(R.string.folders)));
        assertTrue(texts.contains(app.getString(R.string.personal)));
        assertTrue(texts.contains(app.getString(R.string.trash)));
        // home screen: the first-run sample clips and notes
        assertTrue(texts.contains(app.getString(R.string.startup_sample1)));
        assertTrue(texts.contains(app.getString(R.string.startup_sample5)));
    }

    /**
     * Depth-first walk that adds the text of every TextView whether or not it is visible, since
     * visibility is never checked. Buttons and EditTexts are TextView subclasses, so their text is
     * collected too.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
