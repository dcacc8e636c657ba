/*
 * Builds a three-slide AppIntro onboarding screen and sets its bar colours, buttons and page
 * animations. Each slide is a fresh IntroSlideFragment with a string resource, a drawable and a
 * material background colour. Finishing through the fragment-taking done callback starts
 * ClipboardControllerService with the enableSwipeGesture extra set to true, which is the one path
 * here that starts a service.
 */
package com.cv.valtenix.leftmenu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.valtenix.app.R;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.views.IntroSlideFragment;
import com.github.paolorotolo.appintro.AppIntro;

public class IntroActivity extends AppIntro {
    /**
     * Reused for each slide, so after init it holds only the last slide added.
     */
    private IntroSlideFragment slideFragment;

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onSlideChanged() {
    }

    @Override
    public void init(Bundle bundle) {
        slideFragment = new IntroSlideFragment();
        // A retained fragment keeps its instance, and so the content set next, when the activity
        // is recreated on a configuration change.
        slideFragment.setRetainInstance(true);
        slideFragment.setContent("Title", getString(R.string.screen1),
                R.drawable.screen1,
                ContextCompat.getColor(getApplicationContext(), R.color.material_blue_500));
        addSlide(slideFragment);
        slideFragment = new IntroSlideFragment();
        slideFragment.setRetainInstance(true);
        slideFragment.setContent("Title", getString(R.string.screen2),
                R.drawable.screen2,
                ContextCompat.getColor(getApplicationContext(), R.color.material_teal_500));
        addSlide(slideFragment);
        slideFragment = new IntroSlideFragment();
        slideFragment.setRetainInstance(true);
        slideFragment.setContent("Title", getString(R.string.swipe_gesture_intro),
                R.drawable.screen3,
                ContextCompat.getColor(getApplicationContext(), R.color.material_indigo_500));
        addSlide(slideFragment);
        // The second argument is the slide number at which AppIntro asks for the listed
        // permissions.
        askForPermissions(new String[]{"WINDOW_PERMISSION"}, 3);
        setBarColor(Color.parseColor("#3F51B5"));
        setSeparatorColor(Color.parseColor("#2196F3"));
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setFadeAnimation();
        setZoomAnimation();
    }

    @Override
    public void onSkipPressed() {
        // Closes the intro without starting ClipboardControllerService.
        finish();
    }

    @Override
    public void onDonePressed() {
        // Closes the intro without starting ClipboardControllerService.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentSlide) {
        // AppIntro's own done handling runs before the service is started.
        super.onDonePressed(currentSlide);
        Intent intent = new Intent(this, ClipboardControllerService.class);
        intent.putExtra("enableSwipeGesture", true);
        startService(intent);
    }
}
