/*
 * Checks the three-page product tour. Next moves one page forward, and Done shows only on the last
 * page. Next on the last page finishes the activity. Back steps one page back and finishes from
 * the first page, and Skip and Done both finish.
 */
package com.cv.valtenix.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.valtenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProductTourActivityTest {

    /**
     * setup takes the activity through create, start and resume, so its views are ready for the
     * test.
     */
    private ProductTourActivity start() {
        ActivityController<ProductTourActivity> controller =
                Robolectric.buildActivity(ProductTourActivity.class).setup();
        return controller.get();
    }

    /**
     * Idles the main looper after the click, so the page change and the visibility updates posted
     * by it take effect before the asserts.
     */
    private void click(ProductTourActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nextShowsPagesDoneOnThirdAndLastPageFinishes() {
        ProductTourActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.done).getVisibility());

        click(activity, R.id.next);
        assertEquals(1, pager.getCurrentItem());
        click(activity, R.id.next);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());
        assertFalse(activity.isFinishing());

        // On the third page Next does not move further; it finishes the activity.
        click(activity, R.id.next);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesOnePageBackAndLeavesOnFirstPage() {
        ProductTourActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        click(activity, R.id.next);
        click(activity, R.id.next);
        // Back from page 2 goes to page 1, and Done is hidden again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.done).getVisibility());
        // The first of these two presses returns to page 0; the second, made on page 0, finishes
        // the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipAndDoneFinish() {
        ProductTourActivity activity = start();
        click(activity, R.id.skip);
        assertTrue(activity.isFinishing());

        // A new activity is started because the first one is already finishing.
        activity = start();
        click(activity, R.id.next);
        click(activity, R.id.next);
        click(activity, R.id.done);
        assertTrue(activity.isFinishing());
    }
}
