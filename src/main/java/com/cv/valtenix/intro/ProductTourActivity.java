/*
 * Runs a four-page swipe tour in which each page is a LayoutFragment built from a fixed layout.
 * The pager's page-change listener drives the whole tour. Scrolling from the third page toward the
 * fourth clears the white pager background. Selecting a page updates three circle indicators and
 * the done button, and reaching the fourth page finishes the activity. Skip and done finish at
 * once, next moves one page forward, and back moves one page back until the first page.
 * setupIndicators must add its circles before updateIndicators reads them.
 */
package com.cv.valtenix.intro;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtenix.app.R;

public class ProductTourActivity extends AppCompatActivity {
    /**
     * Written on every scroll callback with the left-hand page index.
     */
    int currentPosition;
    /**
     * Tracks whether the pager currently has the white background, so the colour is changed only
     * when the state flips and not on every scroll frame.
     */
    boolean opaqueBackground = true;
    ImageButton nextButton;
    Button skipButton;
    Button doneButton;
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    LinearLayout circlesLayout;

    /**
     * Builds a new LayoutFragment for each of the four page positions. The state adapter may
     * destroy off-screen pages and rebuild them through getItem.
     */
    private class WelcomePagerAdapter extends FragmentStatePagerAdapter {
        WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 match getCount; the pager never asks for any other position, so the
            // null default is not reached.
            switch (position) {
                case 0:
                    return LayoutFragment.newInstance(R.layout.welcome_fragment1);
                case 1:
                    return LayoutFragment.newInstance(R.layout.welcome_fragment2);
                case 2:
                    return LayoutFragment.newInstance(R.layout.welcome_fragment3);
                case 3:
                    return LayoutFragment.newInstance(R.layout.welcome_fragment_last);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // There are four pages but only three indicator circles; the last page has no circle
            // because selecting it finishes the tour.
            return 4;
        }
    }

    /**
     * Adds three circle images to the circles layout and highlights the first one. This must run
     * before any page selection, because updateIndicators casts the first three children to
     * ImageView.
     */
    private void setupIndicators() {
        this.circlesLayout = (LinearLayout) findViewById(R.id.circles);
        float density = getResources().getDisplayMetrics().density;
        // Converts 5dp to pixels and rounds to the nearest integer. For example, density 2.0 gives
        // 10.0 + 0.5, which truncates to 10 px, and density 1.5 gives 8.0, which truncates to 8
        // px.
        int padding = (int) ((5.0f * density) + 0.5f);
        for (int i = 0; i < 3; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.circle_indicator);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(padding, 0, padding, 0);
            this.circlesLayout.addView(imageView);
        }
        // Marks page 0 as current, since the pager opens there and no selection callback fires for
        // the initial page.
        updateIndicators(0);
    }

    /**
     * Highlights the circle at position and clears the others. It needs at least three ImageView children in
     * circlesLayout, so it must not run before setupIndicators. For position == 3 no circle matches, so
     * all three are cleared.
     */
    private void updateIndicators(int position) {
        if (position < 4) {
            for (int i = 0; i < 3; i++) {
                ImageView imageView = (ImageView) this.circlesLayout.getChildAt(i);
                if (i == position) {
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.text_selected));
                } else {
                    imageView.setColorFilter(ContextCompat.getColor(this, android.R.color.transparent));
                }
            }
        }
    }

    /**
     * Skip, done and reaching the last page all end the tour through this single method.
     */
    private void finishTour() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // On the first page, back leaves the tour the normal way; on any later page it only moves
        // one page back.
        if (this.viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // translucent status bar
        if (Build.VERSION.SDK_INT >= 19) {
            // Requests a translucent status bar, which is only applied on API 19 and above.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_tutorial);
        this.skipButton = (Button) findViewById(R.id.skip);
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductTourActivity.this.finishTour();
            }
        });
        this.nextButton = (ImageButton) findViewById(R.id.next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward with animation. Pressing next on page 2 selects page 3,
                // which finishes the tour through onPageSelected.
                ProductTourActivity.this.viewPager.setCurrentItem(ProductTourActivity.this.viewPager.getCurrentItem() + 1, true);
            }
        });
        this.doneButton = (Button) findViewById(R.id.done);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductTourActivity.this.finishTour();
            }
        });
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the pair being dragged between, so it is 2 for the
                // whole drag from page 2 to page 3.
                currentPosition = position;
                // the pager background is cleared while scrolling from the third page onto the last one
                if (position == 2 && positionOffset > (-0.0f)) {
                    // Clears the background only on the first frame of that drag, then leaves it
                    // until the scroll moves elsewhere.
                    if (opaqueBackground) {
                        ProductTourActivity.this.viewPager.setBackgroundColor(0);
                        opaqueBackground = false;
                        return;
                    }
                    return;
                } else if (!opaqueBackground) {
                    // Any scroll state other than page 2 partly offset restores white, including
                    // settling back on page 2 with offset 0, because 0.0f is not greater than
                    // -0.0f.
                    ProductTourActivity.this.viewPager.setBackgroundColor(ContextCompat.getColor(ProductTourActivity.this.getApplicationContext(), R.color.white));
                    opaqueBackground = true;
                    return;
                } else {
                    return;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Updates the circles before anything else. When position 3 is passed, all circles
                // are cleared just before the tour finishes.
                ProductTourActivity.this.updateIndicators(position);
                // The done button appears only on the third page and is hidden on pages 0 and 1.
                if (position == 2) {
                    ProductTourActivity.this.doneButton.setVisibility(View.VISIBLE);
                } else if (position < 2) {
                    // Hides done again when the user swipes back from page 2.
                    ProductTourActivity.this.doneButton.setVisibility(View.GONE);
                } else if (position == 3) {
                    // reaching the last page ends the tour
                    ProductTourActivity.this.finishTour();
                }
            }
        });
        // Runs after the listener is attached but before any user swipe, so the circles exist
        // before the first onPageSelected call.
        setupIndicators();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onCreate having failed before the pager was assigned; removing the
        // listener stops callbacks to a destroyed activity.
        if (this.viewPager != null) {
            this.viewPager.clearOnPageChangeListeners();
        }
    }
}
