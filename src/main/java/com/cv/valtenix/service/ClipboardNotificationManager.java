/*
 * Builds and posts the clipboard notification that also serves as the controller service's
 * foreground notification, with recent copies as rows in its expanded view. show rebuilds the
 * whole builder; update reuses an existing builder and only swaps in a fresh clip list, building
 * from scratch when none exists yet. Both are gated by the smart copy setting and a cached
 * notification preference, and each post goes through startForeground on the given service.
 */
package com.cv.valtenix.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.valtenix.app.R;
import com.cv.valtenix.common.ErrorReporter;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.db.ResourceHelper;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;

import java.util.List;

public class ClipboardNotificationManager {
    private static int notificationId = 123232;
    public static String channelId = "SmartMultiClipboard";
    /**
     * Cached on first read from ENABLE_NOTIFICATION, default true; later preference changes take
     * effect only once this static is reset or assigned.
     */
    public static Boolean notificationEnabled;
    private NotificationCompat.Builder builder;

    private boolean isNotificationEnabled() {
        if (notificationEnabled == null) {
            notificationEnabled = AppUtils.getPreferences().getBoolean("ENABLE_NOTIFICATION", true);
        }
        return notificationEnabled;
    }

    private void buildNotification(ClipboardControllerService context) {
        builder = new NotificationCompat.Builder(context, channelId);

        // Tapping the notification body restarts the controller service with notificationEvent
        // set, which makes onStartCommand open the action window.
        Intent openControllerIntent = new Intent(context, ClipboardControllerService.class);
        openControllerIntent.putExtra("notificationEvent", true);

        PendingIntent pi = PendingIntent.getService(context, 0,
                openControllerIntent,
                0);

        Bitmap ntImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smc_icon_notification);

        // Dismissing the notification broadcasts action code 1414 to the click handler, which
        // returns without doing anything.
        Intent closeNotificationIntent = new Intent(context, ClipboardNotificationClickHandler.class);
        closeNotificationIntent.putExtra("ACTION_CODE", 1414);

        PendingIntent closeNotificationPendingIntent = PendingIntent.getBroadcast(context, 1, closeNotificationIntent, 0);
        builder.setDeleteIntent(closeNotificationPendingIntent);

        builder.setContentIntent(pi)
                .setSmallIcon(R.drawable.paste_special)
                .setContentTitle(ResourceHelper.getString(R.string.app_name))
                .setContentText(ResourceHelper.getString(R.string.expand_to_show_more))
                .setLargeIcon(ntImage)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .extend(new NotificationCompat.WearableExtender().setBackground(ntImage)
                )
                .setColor(ContextCompat.getColor(context, R.color.transparent));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        // Attaching List as last part of Notification
        attachClipList(context);
        showNotification(context);
    }

    private void showNotification(ClipboardControllerService context) {
        try {
            // startForeground with this id makes the clip notification the service's foreground
            // one; failures are reported and shown as a long toast instead of propagating.
            context.startForeground(notificationId, builder.build());
        } catch (Throwable t) {
            ErrorReporter.getErrorMessage(t);
            try {
                Toast.makeText(context, ResourceHelper.getString(R.string.unable_to_process_request) + "\n" + t.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }

    private void attachClipList(ClipboardControllerService context) {
        // With an empty list the builder's big content view is cleared, so a reused builder
        // no longer lists clips that are gone.
        List<CopyBean> clipList = ClipboardDatabase.getInstance().getRecentCopies(4);
        // If at least one item then attaching the list to custom view
        if (clipList.size() > 0) {
            // A new rows builder is made on each call, so row request codes start again at 6666
            // and refreshed rows replace the earlier row intents.
            NotificationRowsBuilder rowsBuilder = new NotificationRowsBuilder(context);
            for (int index = 0; index < clipList.size(); index++) {
                rowsBuilder.addRow(clipList.get(index));
            }
            builder.setCustomBigContentView(rowsBuilder.getRemoteViews());
        } else {
            builder.setCustomBigContentView(null);
        }
    }

    public void show(ClipboardControllerService context) {
        if (context == null) {
            return;
        }
        if (!AppSettings.getInstance().isSmartCopyEnable()) {
            return;
        }
        if (!isNotificationEnabled()) {
            return;
        }
        buildNotification(context);
    }

    public void update(ClipboardControllerService context) {
        if (context == null) {
            return;
        }
        if (!AppSettings.getInstance().isSmartCopyEnable()) {
            return;
        }
        if (!isNotificationEnabled()) {
            return;
        }
        // A null builder means buildNotification has never run, so update builds the full
        // notification once.
        if (builder == null) {
            buildNotification(context);
        } else {
            attachClipList(context);
            showNotification(context);
        }
    }
}
