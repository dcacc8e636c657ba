/*
 * Robolectric test that steps through the intro pager and checks each slide's title, text, image
 * and background colour. Tapping Done must finish the activity and start
 * ClipboardControllerService with enableSwipeGesture set. Run with overlay permission, that
 * service must add a visible slider view to the window manager and store ENABLE_SIDEBAR. Tapping
 * Skip must finish the activity without starting any service.
 */
package com.cv.valtenix.leftmenu;

import com.valtenix.app.FreshProcess;
import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.service.ClipboardControllerService;
import com.valtenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void freshProcess() {
        // Runs before every test so each one starts from a fresh process state instead of whatever
        // an earlier test left behind.
        FreshProcess.reset();
    }

    private static void click(View button) {
        button.performClick();
        // Some of the click's work is posted to the main looper, so idling it makes the assertions
        // see the pager or activity after the click has taken effect.
        ShadowLooper.idleMainLooper();
    }

    private static void assertSlide(IntroActivity activity, Fragment slide, int text, int color) {
        View view = slide.getView();
        // Every slide must carry the same literal title; only the description and the background
        // colour change from slide to slide.
        assertEquals("Title", ((TextView) view.findViewById(R.id.intro_slide_title)).getText().toString());
        assertEquals(activity.getString(text), ((TextView) view.findViewById(R.id.intro_slide_description)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.intro_slide_image)).getDrawable());
        // The background is cast to ColorDrawable, so a slide with any other background fails with
        // a ClassCastException instead of an assertion message.
        assertEquals(ContextCompat.getColor(activity, color), ((ColorDrawable) view.getBackground()).getColor());
    }

    private static Intent nextStartedService() {
        // Removes and returns the oldest recorded service start for the application, or null once
        // none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void threeSlidesThenDoneFinishesAndStartsSwipeGestureSkipOnlyFinishes() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        List<Fragment> slides = activity.getSlides();
        assertEquals(3, slides.size());
        assertSlide(activity, slides.get(0), R.string.screen1, R.color.material_blue_500);

        // Next on slide 0 moves the pager to index 1, and a second Next reaches the last slide at
        // index 2, where Done is shown.
        click(activity.findViewById(com.github.paolorotolo.appintro.R.id.next));
        assertEquals(1, activity.getPager().getCurrentItem());
        assertSlide(activity, slides.get(1), R.string.screen2, R.color.material_teal_500);
        click(activity.findViewById(com.github.paolorotolo.appintro.R.id.next));
        assertEquals(2, activity.getPager().getCurrentItem());
        assertSlide(activity, slides.get(2), R.string.swipe_gesture_intro, R.color.material_indigo_500);

        // Drains every service start queued so far, such as those from app start, so the next poll
        // returns only what Done starts.
        while (nextStartedService() != null) { } // what the app start requested
        View done = activity.findViewById(com.github.paolorotolo.appintro.R.id.done);
        assertEquals(View.VISIBLE, done.getVisibility());
        click(done);
        assertTrue(activity.isFinishing());
        Intent started = nextStartedService();
        assertEquals(ClipboardControllerService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("enableSwipeGesture", false));
        // the service puts the edge slider on the screen, and keeps it on at its next start
        ShadowSettings.setCanDrawOverlays(true);
        // The intent that Done produced is replayed through create and startCommand (flags 0,
        // start id 1), so the extra is handled along the real start path.
        Robolectric.buildService(ClipboardControllerService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        boolean slider = false;
        // One visible view whose class name ends in SliderImageView, among all views added to
        // windows, is enough to pass.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            slider |= view.getClass().getName().endsWith("SliderImageView") && view.getVisibility() == View.VISIBLE;
        }
        assertTrue("slider shown", slider);
        assertTrue(AppUtils.getPreferences().getBoolean("ENABLE_SIDEBAR", false));

        // A separate activity is used for Skip. The Done check already emptied the service queue,
        // so null here shows Skip started nothing.
        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(skipped.findViewById(com.github.paolorotolo.appintro.R.id.skip));
        assertTrue(skipped.isFinishing());
        assertNull(nextStartedService());
    }
}
