/*
 * Accessibility service that remembers the last focused text field in other apps and shows a
 * notification and a bubble point while typing goes on there. It also pastes chosen text into that
 * field. onAccessibilityEvent sorts each event: system UI is ignored, and a plain EditText, or an
 * input-focused EditText found under the source, is recorded. Every other event runs the timeout
 * check. The notification's rows and its dismissal come back through SwitchButtonListener, which
 * saves the text, copies it or resets typing. pasteText puts the text on the clipboard, then
 * pastes into the stored node or falls back to setting its text.
 */
package com.cv.valtenix.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.model.CopyBean;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Watches accessibility events for focused text fields. The first field seen after a reset shows
 * the notification and bubble point, and both are hidden once four seconds pass with no field
 * seen. Its state is static and shared with ClipboardControllerService.
 */
public class PasteAccessibilityService extends AccessibilityService {
    /**
     * Public static handle to the running service, set both in onCreate and on connection.
     */
    public static PasteAccessibilityService instance;
    /**
     * pasteText acts on this node, and it stays null until the first text field has been seen.
     */
    private static AccessibilityNodeInfo focusedNode;

    /**
     * A single fixed id, so each post replaces the earlier notification and one cancel removes it.
     */
    private static int notificationId = 123232;
    /**
     * Lazily filled preference caches. Once set, they are not reread from preferences unless some
     * code sets them back to null.
     */
    public static Boolean notificationEnabled;
    public static Boolean showBubbleOnTyping;
    public static Boolean showNotificationOnTyping;
    /**
     * null after connect, interrupt or destroy; true while typing; false after a timeout, a cancel
     * or a dismissal. Any value other than true lets the next focused field show the notification
     * and bubble again.
     */
    private static Boolean typingDetected = null;
    /**
     * Set when the class loads, so the first timeout check measures from that moment.
     */
    private static long lastEventTime = System.currentTimeMillis();
    private static final boolean DEFAULT_SHOW_BUBBLE_ON_TYPING = true;
    private static final boolean DEFAULT_SHOW_NOTIFICATION_ON_TYPING = true;


    private void onFocusedNode(AccessibilityNodeInfo node) {

        if (node != null) {
            PasteAccessibilityService.focusedNode = node;

            // While typing is already detected only the timestamp moves. The notification is then
            // posted once per typing session, not once per event.
            if (typingDetected != null && typingDetected) {
                lastEventTime = System.currentTimeMillis();
            } else {
                showSmartCopyNotification(getApplicationContext());
                showBubblePoint(getApplicationContext());
                typingDetected = true;
                lastEventTime = System.currentTimeMillis();
            }
        }
    }

    private static boolean isNotificationEnabled(Context context) {
        // The default true applies when ENABLE_NOTIFICATION was never stored.
        if (notificationEnabled == null) {
            notificationEnabled = AppUtils
                    .getPreferences().getBoolean("ENABLE_NOTIFICATION", true);
        }
        return notificationEnabled;
    }

    private static boolean isShowBubbleOnTyping(Context context) {
        if (showBubbleOnTyping == null) {
            showBubbleOnTyping = AppUtils
                    .getPreferences().getBoolean("SHOW_BUBBLE_ON_TYPING", DEFAULT_SHOW_BUBBLE_ON_TYPING);
        }
        return showBubbleOnTyping;
    }

    private void showBubblePoint(Context context) {
        // Posts only when something subscribes to BubbleMessage, so with no bubble listening
        // nothing is sent.
        if (AppSettings.getInstance().getBubblePointEnable() && isShowBubbleOnTyping(context)) {
            if (EventBus.getDefault().hasSubscriberForEvent(EventMessages.BubbleMessage.class)) {
                EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.SHOW));
            }
        }
    }

    private static void hideBubblePoint(Context context) {
        if (AppSettings.getInstance().getBubblePointEnable() && isShowBubbleOnTyping(context)) {
            if (EventBus.getDefault().hasSubscriberForEvent(EventMessages.BubbleMessage.class)) {
                EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.HIDE));
            }
        }
    }

    public static void showSmartCopyNotification(Context context) {
        // Needs both the smart-copy setting and the notification preference; if either is off,
        // nothing is posted.
        if (AppSettings.getInstance().isSmartCopyEnable() && isNotificationEnabled(context)) {
            postNotification(context);
        }
    }

    private static void postNotification(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, ClipboardNotificationManager.channelId);
        Intent notificationIntent = new Intent(context, ClipboardControllerService.class);
        notificationIntent.putExtra("notificationEvent", true);
        // Request code 0 with flags 0 means repeated posts get back the same PendingIntent, so its
        // extras are not updated.
        PendingIntent contentIntent = PendingIntent.getService(context, 0,
                notificationIntent, 0);
        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_smc_icon_notification);
        // Dismissing the notification broadcasts ACTION_CODE 1414 to SwitchButtonListener. That
        // sets typingDetected to false, so the next focused field posts the notification again.
        Intent intentDelete = new Intent(context, SwitchButtonListener.class);
        intentDelete.putExtra("ACTION_CODE", 1414);
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context,
                1, intentDelete, 0);
        mBuilder.setDeleteIntent(pendingIntentDelete);
        mBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.paste_special).setContentTitle(
                context.getResources()
                        .getString(R.string.app_name))
                .setContentText(
                        context.getResources()
                                .getString(R.string.expand_to_show_more)).setLargeIcon(bmp)
                .setAutoCancel(false).setVisibility(Notification.VISIBILITY_PRIVATE)
                .extend(new NotificationCompat.WearableExtender().setBackground(bmp)).setColor(ContextCompat.getColor(context, R.color.transparent));
        // PRIORITY_MIN places it low in the shade on older versions. On Android O and later the
        // channel's importance decides instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MIN);
        }
        // Expanded view lists the most recent copies
        List<CopyBean> lBeans = ClipboardDatabase.getInstance().getRecentCopies(4);
        // With no saved copies, no custom big view is set and only the collapsed title and text
        // show.
        if (lBeans.size() > 0) {
            NotificationRowsBuilder viewBuilder = new NotificationRowsBuilder(context, SwitchButtonListener.class);
            for (int i = 0; i < lBeans.size(); i++) {
                viewBuilder.addRow(lBeans.get(i));
            }
            mBuilder.setCustomBigContentView(viewBuilder.getRemoteViews());
        }
        Notification lNotification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id updates the existing notification in place.
        mNotificationManager.notify(notificationId, lNotification);
    }

    private static boolean isShowNotificationOnTyping(Context context) {
        if (showNotificationOnTyping == null) {
            showNotificationOnTyping = AppUtils
                    .getPreferences().getBoolean("SHOW_NOTIFICATION_ON_TYPING", DEFAULT_SHOW_NOTIFICATION_ON_TYPING);
        }
        return showNotificationOnTyping;
    }

    /**
     * Receives both the notification's delete intent and its row actions. Code 1414 only resets
     * typing. Otherwise a non-empty EXTRA_TEXT becomes a CopyBean of type 1: code 1313 inserts it
     * into ClipboardDatabase, and any other code, including -1 when the extra is absent, copies
     * the text with a toast instead.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action_code = intent.getIntExtra("ACTION_CODE", -1);
            if (action_code == 1414) {
                typingDetected = false;
            } else {
                String str = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(str)) {
                    CopyBean lCopyBean = new CopyBean();
                    lCopyBean.setCopyText(str);
                    lCopyBean.setCopyItemType(1);
                    if (action_code == 1313) {
                        ClipboardDatabase.getInstance().insertCopy(lCopyBean);
                    } else {
                        AppUtils.copyWithToast(context, str);
                    }
                    // Closes the notification shade once the row action is done. Empty text skips
                    // this.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                }
            }
        }
    }

    // Hides the typing UI once no input field has been seen for four seconds.
    private static void onTypingTimeout(Context context) {
        try {
            // Example: with lastEventTime at 10000 ms, a check at 13999 does nothing and one at
            // 14000 hides. The check runs only when an event arrives, so no timer hides the UI on
            // its own.
            if (lastEventTime + 4000 <= System.currentTimeMillis()) {
                typingDetected = false;
                hideBubblePoint(context);
                // The notification is cancelled only when SHOW_NOTIFICATION_ON_TYPING is on
                // (default true). With it off, the notification stays after typing ends.
                if (isShowNotificationOnTyping(context)) {
                    NotificationManager mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(notificationId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used by FloatingService.onDestroy and this service's screen-off receiver. If cancel throws,
     * the exception is ignored and typingDetected keeps its value.
     */
    public static void cancelNotification(Context context) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notificationId);
            typingDetected = false;
        } catch (Exception e) {
        }
    }

    private static boolean connected = false;
    private BroadcastReceiver screenReceiver;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // While smart copy is off, events are ignored entirely, so the notification and bubble
        // keep whatever state they had.
        if (AppSettings.getInstance().isSmartCopyEnable() && accessibilityEvent != null) {
            try {
                AccessibilityNodeInfo accessibilityNodeInfo = accessibilityEvent.getSource();
                if (accessibilityNodeInfo != null) {
                    // System UI events neither record a field nor run the timeout check.
                    if (accessibilityEvent.getPackageName().equals("com.android.systemui")) {
                        return;
                    } else if (accessibilityEvent.getPackageName().equals(getPackageName())) {
                        // This app's own events only run the timeout check, so its own views never
                        // count as a typing field.
                        onTypingTimeout(getApplicationContext());
                        return;
                    } else if (accessibilityEvent.getClassName().equals("android.widget.EditText")
                            || accessibilityEvent.getClassName().equals("android.widget.MultiAutoCompleteTextView")) {
                        onFocusedNode(accessibilityNodeInfo);
                        return;
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // findFocus searches from the event source for the node that holds input
                        // focus.
                        accessibilityNodeInfo = accessibilityNodeInfo
                                .findFocus(AccessibilityNodeInfo.FOCUS_INPUT);

                        if (accessibilityNodeInfo != null
                                && accessibilityNodeInfo.getClassName().equals("android.widget.EditText")) {
                            onFocusedNode(accessibilityNodeInfo);
                            return;
                        }
                    }
                }
                // Any event that did not record a field falls through to here, including one with
                // no source node.
                onTypingTimeout(getApplicationContext());
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onInterrupt() {
        // Reset to null, so the next focused field posts the notification and bubble again.
        typingDetected = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        typingDetected = null;
        // Unregisters the receiver from the most recent connection.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public void onServiceConnected() {
        connected = true;
        typingDetected = null;
        // SCREEN_ON is in the filter but only SCREEN_OFF acts. The receiver of an earlier
        // connection is replaced, and the last one is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    cancelNotification(getApplicationContext());
                }
            }
        };
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        registerReceiver(receiver, filter);
        screenReceiver = receiver;
        // Set again here alongside onCreate.
        instance = this;
    }

    @Override
    public void onCreate() {
        instance = this;
    }

    /**
     * Called with the text to insert, and leaves that text on the clipboard whatever the outcome.
     * If ACTION_PASTE is refused, it tries ACTION_SET_TEXT on Jelly Bean and later. When neither
     * works, it hides the bubble and shows the not-supported toast.
     */
    public static void pasteText(Context context, String pasteText) {
        try {
            // Paste takes the text from the clipboard, so the text is put there first.
            AppUtils.copyToClipboard(context, pasteText);

            // Throws if no field has been focused yet; the catch below then hides the bubble and
            // shows the toast.
            // Fall back to setting the text directly when paste is not accepted
            if (!focusedNode.performAction(AccessibilityNodeInfo.ACTION_PASTE)) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Bundle arguments = new Bundle();
                    // ACTION_SET_TEXT replaces the field's whole content with pasteText instead of
                    // inserting at the cursor.
                    arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                            pasteText);
                    if (!focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
                        EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.HIDE));
                        Toast.makeText(context, R.string.not_supported_copied, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.HIDE));
                    Toast.makeText(context, R.string.not_supported_copied, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            // The hide is wrapped separately so the toast still shows when it fails.
            try {
                EventBus.getDefault().post(new EventMessages.BubbleMessage(BusEvents.BubbleEvent.HIDE));
            } catch (Exception e) {
            }
            Toast.makeText(context, R.string.not_supported_copied, Toast.LENGTH_SHORT).show();
        }
    }

}
