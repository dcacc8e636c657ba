// Stand-in for Facebook Audience Network (ads, not served): a banner. Plain: loadAd shows a
// placeholder ad (a simple grey "Ad" view of the banner's height) and calls the listener on the
// main looper as the SDK would: onAdLoaded, then onLoggingImpression; a tap on the placeholder
// calls onAdClicked. After destroy nothing more is called.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {

    private final AdSize adSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed;

    /**
     * placementId is ignored, so every id loads the same placeholder. The SDK requests an ad for
     * the placement and calls onError when none can be served.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                showPlaceholder();
                if (adListener != null)
                    adListener.onAdLoaded(AdView.this);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && adListener != null)
                            adListener.onLoggingImpression(AdView.this);
                    }
                });
            }
        });
    }

    private void showPlaceholder() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed && adListener != null)
                    adListener.onAdClicked(AdView.this);
            }
        });
        int width = adSize.getWidth() > 0 ? (int) (adSize.getWidth() * density) : ViewGroup.LayoutParams.MATCH_PARENT;
        addView(placeholder, new LayoutParams(width, (int) (adSize.getHeight() * density)));
    }

    @Override
    public void destroy() {
        destroyed = true;
        adListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
