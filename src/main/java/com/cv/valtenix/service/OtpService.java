/*
 * A started, unbound service that passes each received SMS text to a single OtpPopupManager and
 * removes the overlay when the service is destroyed. onCreate builds the manager before any
 * onStartCommand runs, and onDestroy relies on it existing.
 */
package com.cv.valtenix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.ContextThemeWrapper;

import com.cv.valtenix.views.OtpPopupManager;
import com.valtenix.app.R;

/**
 * Started by IncomingMSGService with the text of a received SMS in the "message" extra. Shows
 * the one-time-code card for it; OtpPopupManager decides whether the text holds a code and
 * removes the card when it does not.
 */
public class OtpService extends Service {
    private OtpPopupManager popupManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One manager for the service's lifetime. The card is built on the application context
        // (OtpLayoutView holds the first context it is given), themed like the other overlays.
        popupManager = new OtpPopupManager(new ContextThemeWrapper(getApplicationContext(), R.style.AppTheme));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped; a missing extra passes null on to showOtp.
        if (intent != null) {
            popupManager.showOtp(intent.getStringExtra("message"));
        }
        // A restarted service has no message to show.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        popupManager.hideOverlay();
    }
}
