/*
 * Handles taps on the clipboard notification. A dismiss broadcast is ignored, while any other
 * action code, including row copy and text taps, copies the row's text with a toast and closes the
 * notification shade.
 */
package com.cv.valtenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cv.valtenix.db.AppUtils;

public class ClipboardNotificationClickHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int actionCode = intent.getIntExtra("ACTION_CODE", -1);
        // Dismissing the notification needs no further handling
        if (actionCode == 1414) {
            return;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        AppUtils.copyWithToast(context, text);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
