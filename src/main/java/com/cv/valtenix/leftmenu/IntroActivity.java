package com.cv.valtenix.leftmenu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.cv.valtenix.R;
import com.cv.valtenix.service.FloatingService;
import com.cv.valtenix.views.IntroSlideFragment;
import com.github.paolorotolo.appintro.a_2;

public class IntroActivity extends a_2 {
    private IntroSlideFragment slideFragment;

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void a(Bundle bundle) {
        // Each slide is a new fragment; the field only holds the one being configured.
        slideFragment = new IntroSlideFragment();
        // Retained so the configured slide survives configuration changes such as rotation.
        slideFragment.setRetainInstance(true);
        slideFragment.setContent("Title", getString(R.string.screen1),
                R.drawable.screen1,
                ContextCompat.getColor(getApplicationContext(), R.color.material_blue_500));
        a(slideFragment);
        slideFragment = new IntroSlideFragment();
        slideFragment.setRetainInstance(true);
        slideFragment.setContent("Title", getString(R.string.screen2),
                R.drawable.screen2,
                ContextCompat.getColor(getApplicationContext(), R.color.material_teal_500));
        a(slideFragment);
        slideFragment = new IntroSlideFragment();
        slideFragment.setRetainInstance(true);
        slideFragment.setContent("Title", getString(R.string.swipe_gesture_intro),
                R.drawable.screen3,
                ContextCompat.getColor(getApplicationContext(), R.color.material_indigo_500));
        a(slideFragment);
        a(new String[]{"WINDOW_PERMISSION"}, 3);
        b(Color.parseColor("#3F51B5"));
        c(Color.parseColor("#2196F3"));
        b(true);
        a(true);
        f();
        g();
    }

    @Override
    public void c() {
        // Closes the intro without starting FloatingService.
        finish();
    }

    @Override
    public void d() {
        // Closes the intro without starting FloatingService.
        finish();
    }

    @Override
    public void e() {
        // Base behaviour runs first. The service is then started with the swipe gesture flag,
        // which makes onStartCommand create and show the sidebar.
        super.e();
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("enableSwipeGesture", true);
        startService(intent);
    }
}
