/*
 * Starts the clipboard controller as a foreground service after boot or on request, and stops it,
 * but only starts it while the smart copy setting is on.
 */
package com.cv.valtenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.cv.valtenix.model.AppSettings;

public class AutoStartService extends BroadcastReceiver {
    private static boolean serviceRunning = false;

    public static void start(Context context) {
        if (!AppSettings.getInstance().isSmartCopyEnable()) {
            return;
        }
        // A repeated start while the flag is set sends no second start request; stop clears the
        // flag so the next start goes through.
        if (serviceRunning) {
            return;
        }
        serviceRunning = true;
        // startForegroundService is used, so on Android 8 and later the started service must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(context, new Intent(context, ClipboardControllerService.class));
    }

    public static void stop(Context context) {
        if (!serviceRunning) {
            return;
        }
        serviceRunning = false;
        context.stopService(new Intent(context, ClipboardControllerService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            start(context);
        }
    }
}
