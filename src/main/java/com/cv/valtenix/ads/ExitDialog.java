/*
 * Shows the exit question with the preloaded ad and decides between leaving and staying. The ad
 * view is taken from AdLoader, detached from any earlier dialog and set as the custom view. Only
 * the Close button marks the dialog as exiting, destroys the ad and finishes the activity. Every
 * other way of closing reaches the dismiss listener with the flag unset, which posts the sticky
 * event.
 */
package com.cv.valtenix.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valtenix.app.Events;
import com.valtenix.app.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The exit confirmation with the preloaded exit ad. Close finishes the activity; staying (cancel,
 * back or tapping outside) posts the sticky Events.ExitEvent, so the activity loads a fresh ad for
 * the next time.
 */
public class ExitDialog {

    private ExitDialog() {
    }

    public static void show(final Activity activity, final AdLoader adLoader) {
        // getAd() returns Object, so it is checked to be a View before the cast; a null loader or
        // an ad that has not loaded gives no ad view.
        View adView = adLoader != null && adLoader.getAd() instanceof View ? (View) adLoader.getAd() : null;
        // An ad view shown by an earlier dialog still has that dialog as its parent, and a view
        // with a parent can't be added again, so it is detached first.
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // A one-element array lets the anonymous callbacks change the flag. The dismiss listener
        // runs however the dialog closes, and this flag tells it whether Close was chosen.
        final boolean[] exiting = {false};
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.app_name)
                .positiveText(R.string.close)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Set before dismiss(), because dismiss() runs the dismiss listener, which
                        // must see that the user is leaving and post no event.
                        exiting[0] = true;
                        dialog.dismiss();
                        if (adLoader != null) {
                            adLoader.destroy();
                        }
                        activity.finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!exiting[0]) {
                            EventBus.getDefault().postSticky(new Events.ExitEvent());
                        }
                    }
                });
        if (adView != null) {
            // false leaves the ad unwrapped instead of placing it in a scroll view.
            builder.customView(adView, false);
        }
        builder.show();
    }
}
