/*
 * Assembles the expanded clipboard notification as RemoteViews. addRow inflates one row per clip
 * into a container layout, and each row carries two broadcast PendingIntents that hand the clip's
 * full text to the receiver class. Callers add rows in order, then pass getRemoteViews to a
 * notification builder.
 */
package com.cv.valtenix.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.CopyBean;

class NotificationRowsBuilder {
    private int nextRequestCode = 6666;
    private Context context;
    private RemoteViews remoteViews;
    /** The receiver of the row taps; PasteAccessibilityService hands its own. */
    private Class<?> receiverClass = ClipboardNotificationClickHandler.class;

    NotificationRowsBuilder(Context context, Class<?> receiverClass) {
        this(context);
        this.receiverClass = receiverClass;
    }

    public NotificationRowsBuilder(Context context) {
        this.context = context;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_clipboard_notification);
        // Clears the list container so only rows added through addRow appear.
        remoteViews.removeAllViews(R.id.copy_list);
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public void addRow(CopyBean clipItem) {
        String copyStr;
        // Type 2 clips hold HTML, so they are rendered to plain text; the full text goes into the
        // intents while only the shortened text is shown.
        if (clipItem.getCopyItemType() == 2) {
            copyStr = AppUtils.fromHtml(clipItem.getCopyText()).toString();
        } else {
            copyStr = clipItem.getCopyText();
        }

        RemoteViews clip_row = new RemoteViews(context.getPackageName(), R.layout.notification_single_clip_row);
        clip_row.setTextViewText(R.id.copy_text, AppUtils.shortenText(copyStr));

        Intent copyIntent = new Intent(context, receiverClass)
                .putExtra(Intent.EXTRA_TEXT, copyStr)
                .putExtra("ACTION_CODE", 1212);
        // Each PendingIntent gets its own request code, because intents differing only in extras
        // would otherwise share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite its
        // text; the first row uses 6666 and 6667, the second 6668 and 6669.
        PendingIntent pendingCopyIntent = PendingIntent.getBroadcast(context, nextRequestCode++, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        clip_row.setOnClickPendingIntent(R.id.copy_button, pendingCopyIntent);

        Intent dialogIntent = new Intent(context, receiverClass)
                .putExtra(Intent.EXTRA_TEXT, copyStr)
                .putExtra("ACTION_CODE", 1313);
        PendingIntent pendingDialogIntent = PendingIntent.getBroadcast(context, nextRequestCode++, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        clip_row.setOnClickPendingIntent(R.id.copy_text, pendingDialogIntent);

        remoteViews.addView(R.id.copy_list, clip_row);
    }
}
