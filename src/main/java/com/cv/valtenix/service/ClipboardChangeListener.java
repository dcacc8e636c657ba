/*
 * Records each new clipboard text into the clipboard database as the system reports primary clip
 * changes, then posts an event that makes the controller service refresh its notification. Only
 * the first item of a clip is read, and the stored type comes from the first matching MIME type in
 * the order plain text, URI list, HTML. The text last stored is kept, so repeated callbacks for
 * the same text insert nothing. The update event is posted for every non-empty clip not labelled
 * SMC_CLIPBOARD, even when nothing was inserted.
 */
package com.cv.valtenix.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;

import org.greenrobot.eventbus.EventBus;

public class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Set and cleared by the controller service when it adds or removes this listener with the
     * clipboard manager; the listener itself does not read it.
     */
    public boolean listening;
    private Context context;
    /**
     * Starts empty, so the first non-empty clip text seen by a new listener is stored.
     */
    private String lastClipText = "";

    public ClipboardChangeListener(Context context) {
        listening = false;
        if (context instanceof Activity) {
            throw new IllegalArgumentException("Don't pass activity context for CopyReceiver");
        }
        this.context = context;
    }

    @Override
    public void onPrimaryClipChanged() {
        // With smart copy off the callback returns before any database write or event.
        if (!AppSettings.getInstance().isSmartCopyEnable()) {
            return;
        }
        if (lastClipText == null) {
            lastClipText = "";
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboardManager.getPrimaryClip();

        if (clip != null && clip.getItemCount() > 0) {

            // Skip clips carrying the app's own clip description label
            if (clip.getDescription() != null && TextUtils.equals(clip.getDescription().getLabel(), "SMC_CLIPBOARD")) {
                return;
            }

            // A clip declaring both plain text and HTML takes this branch, so it is stored as type
            // 1 plain text.
            if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // Insert Text To DB as PLAIN Text
                if (clip.getItemAt(0).getText() != null) {
                    // Copying the same text twice gives equal coerced strings on the second
                    // callback, so no second row is inserted.
                    if (!lastClipText.equals(clip.getItemAt(0).coerceToText(context).toString())) {
                        lastClipText = clip.getItemAt(0).coerceToText(context).toString();
                        ClipboardDatabase.getInstance().insertCopy(new CopyBean(lastClipText, 1));
                        AppUtils.logError("Saving Clipboard Text, Plain Text");
                    }
                }

            } else if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                if (clip.getItemAt(0).getUri() != null) {
                    if (!lastClipText.equals(clip.getItemAt(0).coerceToText(context).toString())) {
                        lastClipText = clip.getItemAt(0).coerceToText(context).toString();
                        ClipboardDatabase.getInstance().insertCopy(new CopyBean(lastClipText, 3));
                        AppUtils.logError("Saving Clipboard Text, URL Converted to Text");
                    }
                }

            } else if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // getHtmlText() is available from API 16
                    if (clip.getItemAt(0).getHtmlText() != null) {
                        if (!lastClipText.equals(clip.getItemAt(0).coerceToText(context).toString())) {
                            lastClipText = clip.getItemAt(0).coerceToText(context).toString();
                            // With KEEP_SOURCE_FORMATING on, the raw HTML is stored as type 2;
                            // lastClipText still holds the coerced plain text, so duplicates are
                            // detected on that text either way.
                            if (AppUtils.getPreferences().getBoolean("KEEP_SOURCE_FORMATING")) {
                                ClipboardDatabase.getInstance().insertCopy(new CopyBean(clip.getItemAt(0).getHtmlText(), 2));
                            } else {
                                ClipboardDatabase.getInstance().insertCopy(new CopyBean(lastClipText, 1));
                            }
                            AppUtils.logError("Saving Clipboard Text, HTML Converted to Text");
                        }
                    }
                } else {
                    if (clip.getItemAt(0).getText() != null) {
                        if (!lastClipText.equals(clip.getItemAt(0).coerceToText(context).toString())) {
                            lastClipText = clip.getItemAt(0).coerceToText(context).toString();
                            ClipboardDatabase.getInstance().insertCopy(new CopyBean(lastClipText, 1));
                            AppUtils.logError("Saving Clipboard Text, Plain Text");
                        }
                    }
                }
            }
            // Send Copy Changed
            EventBus.getDefault().post(new EventMessages.ClipboardNotificationMessage(BusEvents.ClipboardNotificationEvent.UPDATE_CLIPBOARD_NOTIFICATION));
        }
    }
}
