/*
 * Application class that stores itself in a static field when created, giving other classes a
 * global Context, and lazily creates one shared PrefsStore. onCreate runs in this order: crash
 * reporting setup, starting AutoStartService, registering the clipboard notification channel, then
 * ad SDK initialisation.
 */
package com.cv.valtenix.db;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.cv.valtenix.service.AutoStartService;
import com.cv.valtenix.service.ClipboardNotificationManager;
import com.facebook.ads.AudienceNetworkAds;

import io.fabric.sdk.android.Fabric;

public class SMCApp extends MultiDexApplication {

    private PrefsStore prefs;

    /**
     * Returns null until onCreate has run.
     */
    public static SMCApp getInstance() {
        return instance;
    }

    private static SMCApp instance;

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel is only available on API 26+
            NotificationChannel channel = new NotificationChannel(ClipboardNotificationManager.channelId, "Multi Clipboard Notification", NotificationManager.IMPORTANCE_MIN);
            // A null sound keeps notifications on this channel silent.
            channel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public PrefsStore getPrefs() {
        // Created on the first call and reused by every later call.
        if(prefs == null) {
            prefs = new PrefsStore(this);
        }

        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup, so code started further down can already call
        // getInstance.
        instance = this;

        // Set up Crashlytics
        Fabric.with(this, new Crashlytics());
        // auto start service
        AutoStartService.start(getApplicationContext());
        createNotificationChannel();

        // BEGIN Facebook Audience ads
        try{
            AudienceNetworkAds.initialize(this);
            AudienceNetworkAds.isInitialized(this);
        } catch (Exception e){
           e.printStackTrace();
        }

        // END Facebook Audience ads


    }
}
