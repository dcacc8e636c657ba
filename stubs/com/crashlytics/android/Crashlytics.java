// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reports; not served by any
// registry): the messages and exceptions it would report are written to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    private static final String TAG = "Crashlytics";

    /**
     * Sets up no crash handler, unlike Crashlytics, which reports uncaught crashes; here it only
     * logs this line.
     */
    @Override
    protected Void doInBackground() {
        Log.i(TAG, "Crash reporting started for " + getContext().getPackageName());
        return null;
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
