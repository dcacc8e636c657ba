/*
 * Ties CloudSync2's online state to the network. It checks only when the host calls onStart() or
 * onResume() and does not listen for network changes, so a change while the activity stays resumed
 * is picked up only at the next of these calls.
 */
package com.cv.valtenix.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.views.CloudSync2;

/**
 * Follows the connectivity state of the app while the main screen is in the foreground. The host
 * activity calls onStart() and onResume(); each call reads the current network state and keeps the
 * cloud sync connection in line with it: online while a network is connected, offline otherwise.
 */
public class AppStateMonitor {

    private Context context;

    public AppStateMonitor(Activity activity) {
        // The application context is held so the monitor does not keep the activity alive.
        this.context = activity.getApplicationContext();
    }

    public void onStart() {
        checkConnectivity();
    }

    public void onResume() {
        checkConnectivity();
    }

    /**
     * True when the active network is connected (or connecting). Without a ConnectivityManager the
     * app is taken to be online, so the sync is never held offline by mistake.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline; a connection still being set up already counts
        // as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void checkConnectivity() {
        // Any failure, such as one thrown by CloudSync2, is logged and swallowed, so the lifecycle
        // callbacks never throw from here. goOnline() or goOffline() is called on every check,
        // even when the state has not changed.
        try {
            if (isConnected()) {
                CloudSync2.getInstance().goOnline();
            } else {
                CloudSync2.getInstance().goOffline();
            }
        } catch (Exception e) {
            AppUtils.logError("Connectivity check failed: " + e.getMessage());
        }
    }
}
