/*
 * Clicks each link on the help, website and FAQ screens of the main activity and the About
 * activity, and checks the intent that each click starts. A helper selects a drawer entry, idles
 * the main looper so the fragment transaction commits, and returns the fragment now in the content
 * frame. A second helper clicks a row and pops the next intent the application started. Because
 * that intent is removed from the queue, each click must be followed by exactly one read, in the
 * same order as the clicks.
 */
package com.cv.valtenix.views;

import com.valtenix.app.FreshProcess;
import org.junit.Before;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.faq.FaqFragment;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.valtenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Before
    public void freshProcess() {
        // Runs before every test so the preferences written below and the activity built after
        // them start from a reset process.
        FreshProcess.reset();
    }

    /**
     * Selecting with the second argument true fires the drawer's listener as a real tap would, and
     * idling lets the posted fragment transaction run before the lookup, which would otherwise
     * still return the old fragment.
     */
    private static Fragment open(AppMainActivity activity, long drawerId) {
        activity.drawerNavigator.drawer.setSelection(drawerId, true);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Intent clickAndGet(View root, int id) {
        View row = root.findViewById(id);
        // MaterialRippleLayout hands its click listener to its child, which takes the tap.
        (row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : row).performClick();
        // Advancing the main looper clock by one second lets any delayed click handling run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns null when nothing was started, so a dead link fails on the getDataString call
        // that follows.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void helpWebsiteFaqAndAboutStartTheirIntents() {
        // These flags are stored before the activity is built so that its startup reads them.
        AppUtils.getPreferences().putBoolean("first_install", true);
        AppUtils.getPreferences().putBoolean("checkAutoStartService", false);
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Drawer identifier 6 leads to the fragment whose view holds all the link rows checked
        // below.
        View help = open(activity, 6L).getView();
        assertEquals("vnd.youtube:exampleVid0", clickAndGet(help, R.id.video_link_youtube).getDataString());
        assertEquals("https://www.facebook.com/examplepage", clickAndGet(help, R.id.facebook_link).getDataString());
        assertEquals("market://details?id=" + activity.getPackageName(), clickAndGet(help, R.id.rate_us_link).getDataString());
        assertEquals("http://app.example/", clickAndGet(help, R.id.website_link).getDataString());
        assertEquals("http://app.example/guide.html#/manage", clickAndGet(help, R.id.help_link).getDataString());
        assertEquals("https://privacy.example/", clickAndGet(help, R.id.privacy_policy).getDataString());
        // The mail row starts a chooser, and the send intent it wraps travels in EXTRA_INTENT.
        Intent chooser = clickAndGet(help, R.id.mail_link);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is used as the failure message, so a mismatch prints the text that was actually
        // sent.
        assertTrue(body, body.contains("MANUFACTURER: ") && body.contains("MODEL: ") && body.contains("SDK: "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.suggestion_feedback)));

        // Drawer identifier 4 shows the website offer, whose send button wraps a mailto intent in
        // the same way.
        View website = open(activity, 4L).getView();
        mail = clickAndGet(website, R.id.need_website_send).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@vendor.example", mail.getDataString());
        assertEquals("Need a Website", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Drawer identifier 3 must show the FAQ list, with one adapter row for each entry in the
        // faq_questions array.
        Fragment faq = open(activity, 3L);
        assertTrue(faq instanceof FaqFragment);
        assertEquals(activity.getResources().getStringArray(R.array.faq_questions).length,
                ((ListView) faq.getView()).getAdapter().getCount());

        About about = Robolectric.buildActivity(About.class).setup().get();
        // The activity's content root holds one layout, and that layout's first child holds the
        // rows; row 1 is the version line, which reads, for example, "Version 4.0.3" if the
        // version string is "Version".
        ViewGroup rows = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        rows = (ViewGroup) rows.getChildAt(0);
        assertEquals(about.getString(R.string.version) + " 4.0.3", ((TextView) rows.getChildAt(1)).getText().toString());
        StringBuilder started = new StringBuilder();
        // Clicks only the clickable rows, top to bottom, and joins their data strings, each
        // followed by a space, so the expected string ends with a space.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.isClickable()) {
                row.performClick();
                started.append(shadowOf(about).getNextStartedActivity().getDataString()).append(' ');
            }
        }
        assertEquals("http://app.example/ https://www.facebook.com/examplepage mailto:info@vendor.example ", started.toString());
    }
}
