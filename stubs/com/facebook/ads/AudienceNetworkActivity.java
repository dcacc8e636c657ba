// Stand-in for Facebook Audience Network (ads, not served): the full-screen screen an
// InterstitialAd shows itself in (the real SDK declares it in its manifest; here it must be declared
// in the app's). Plain: a grey "Ad" placeholder with a close button; it reports shown, tapped and
// closed to the InterstitialAd that started it.
package com.facebook.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AudienceNetworkActivity extends Activity {

    static final String EXTRA_AD_ID = "adInterstitialUniqueId";

    private String adId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        adId = getIntent().getStringExtra(EXTRA_AD_ID);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.LTGRAY);
        TextView placeholder = new TextView(this);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialAd.clicked(adId);
            }
        });
        root.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setText("\u00d7");
        close.setContentDescription("Close ad");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        if (savedInstanceState == null)
            InterstitialAd.displayed(adId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing())
            InterstitialAd.dismissed(adId);
    }
}
