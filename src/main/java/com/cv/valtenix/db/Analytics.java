/*
 * Application class that sets up Crashlytics through Fabric, keeps itself in a static field for
 * getInstance, then starts AutoStartService, runs StartupTask and calls AppBootstrap.init, in that
 * order.
 */
package com.cv.valtenix.db;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.cv.valtenix.AppBootstrap;
import com.cv.valtenix.service.AutoStartService;
import com.cv.valtenix.startup.StartupTask;

public class Analytics extends MultiDexApplication {

    private static Analytics instance;

    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        // getInstance returns null until this line has run.
        instance = this;
        AutoStartService.start(getApplicationContext());
        new StartupTask(this).run();
        AppBootstrap.init(this);
    }

    public static Analytics getInstance() {
        return instance;
    }
}
