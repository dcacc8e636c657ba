/*
 * Service that owns the floating UI: a bubble, an optional sidebar, a clip view and a bubble menu.
 * It also keeps a clipboard change listener and a screen-off receiver registered while it lives.
 * onCreate registers the listener, creates the bubble, shows the sidebar unless the preference
 * turns it off, and registers the receiver. Each start command then reads intent extras to replay
 * a notification tap, enable the bubble or show the sidebar with its swipe gesture. The bubble,
 * sidebar, receiver and refresh handler are static and shared across instances, and onDestroy
 * tears all of them down and cancels PasteAccessibilityService's notification.
 */
package com.cv.valtenix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cv.valtenix.db.CopyDatabase;
import com.cv.valtenix.views.BubbleAdapter;
import com.cv.valtenix.views.BubbleMenu;
import com.cv.valtenix.views.BubbleView;
import com.cv.valtenix.views.BubbleViewHolder;
import com.cv.valtenix.views.SidebarView;

public class FloatingService extends Service {
    /**
     * Static and public, so it outlives one service instance. onStartCommand and getBubbleView
     * recreate it through BubbleView.getInstance once onDestroy has nulled it.
     */
    public static BubbleView bubbleView;
    /**
     * Created in onCreate when ENABLE_SIDEBAR is on, or on demand by a swipe-gesture start.
     * hideSidebar and onDestroy remove it and set it to null.
     */
    private static SidebarView sidebar;
    /**
     * Static, so registerScreenReceiver creates and registers a receiver only while this is null,
     * keeping to one at a time.
     */
    private static BroadcastReceiver screenReceiver;
    /**
     * Both flags are overwritten only when a start command carries an intent. After a sticky
     * restart with a null intent the previous values stay and are acted on again.
     */
    private boolean fromNotification = false;
    private boolean enableBubble = false;
    private BubbleViewHolder clipView;
    private BubbleMenu bubbleMenu;
    private static boolean paused = false;
    private final IBinder binder = new LocalBinder();

    // Releases the floating views when the screen turns off.
    private void hideViews() {
        // The bubble object itself is kept and only its inner views and params are dropped. The
        // sidebar is not touched here.
        if (bubbleView != null) {
            bubbleView.hide();
            bubbleView.expandedView = null;
            bubbleView.collapsedView = null;
            bubbleView.listView = null;
            bubbleView.listAdapter = null;
            bubbleView.windowParams = null;
        }
        if (clipView != null) {
            // Nulling these lets getClipView and getBubbleMenu build fresh ones on next use.
            clipView.remove(this);
            clipView = null;
        }
        if (bubbleMenu != null) {
            bubbleMenu.remove(this);
            bubbleMenu = null;
        }
        // CopyDatabase is released here as well as in onDestroy.
        CopyDatabase.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts false, so a restart with a null intent never shows the sidebar gesture.
        boolean enableSwipeGesture = false;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("notificationEvent", false);
            enableBubble = intent.getBooleanExtra("enableBubble", false);
            enableSwipeGesture = intent.getBooleanExtra("enableSwipeGesture", false);
        }
        if (bubbleView == null) {
            bubbleView = BubbleView.getInstance(FloatingService.this);
        }
        // The null checks guard against getInstance returning null.
        if (fromNotification && bubbleView != null) {
            bubbleView.handleNotificationEvent();
        }
        if (enableBubble && bubbleView != null) {
            bubbleView.enableBubble();
        }
        // The sidebar is created when absent, whatever ENABLE_SIDEBAR says, because this request
        // comes from the intent.
        if (enableSwipeGesture) {
            if (sidebar == null) {
                sidebar = new SidebarView(this);
            }
            sidebar.show();
            sidebar.enableSwipeGesture();
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which the checks above allow for.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerClipboardListener(FloatingService.this);
        bubbleView = BubbleView.getInstance(FloatingService.this);
        // ENABLE_SIDEBAR defaults to true, so the sidebar shows unless the preference was stored
        // as false.
        if (CopyDatabase.getPreferences(FloatingService.this).getBoolean("ENABLE_SIDEBAR", true)) {
            sidebar = new SidebarView(this);
            sidebar.show();
        }
        // onDestroy undoes the listener registered above and this receiver.
        registerScreenReceiver(FloatingService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterClipboardListener(FloatingService.this);
        if (bubbleView != null) {
            bubbleView.hide();
            bubbleView.destroy();
            bubbleView = null;
        }
        // Also clears BubbleView's own static instance field, not just this service's reference.
        BubbleView.instance = null;
        if (clipView != null) {
            clipView.remove(this);
            clipView = null;
        }
        if (bubbleMenu != null) {
            bubbleMenu.remove(this);
            bubbleMenu = null;
        }
        if (sidebar != null) {
            sidebar.remove();
            sidebar = null;
        }
        // Removes the typing notification posted by PasteAccessibilityService and resets its
        // typing flag.
        PasteAccessibilityService.cancelNotification(this);
        unregisterScreenReceiver(FloatingService.this);
        CopyDatabase.release();
        System.gc();
    }

    public BubbleView getBubbleView() {
        if (bubbleView == null) {
            bubbleView = BubbleView.getInstance(FloatingService.this);
        }
        return bubbleView;
    }

    public BubbleAdapter getBubbleAdapter() {
        // Creates the bubble first if needed. The cast throws ClassCastException if the bubble
        // holds a different adapter type.
        BubbleAdapter bubbleAdapter = (BubbleAdapter) getBubbleView().getAdapter();
        return bubbleAdapter;
    }

    /**
     * Built lazily on first request and reused until hideViews or onDestroy clears it.
     */
    public BubbleViewHolder getClipView() {
        if (clipView == null) {
            clipView = BubbleViewHolder.create(FloatingService.this);
        }
        return clipView;
    }

    public BubbleMenu getBubbleMenu() {
        if (bubbleMenu == null) {
            bubbleMenu = BubbleMenu.create(FloatingService.this);
        }
        return bubbleMenu;
    }

    /**
     * Static handler bound to the looper of the thread that first loads this class. Message code 0
     * refreshes whichever bubble-menu list and menu views exist, and other codes are ignored.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if (BubbleMenu.getListView() != null) {
                        BubbleMenu.getListView().refresh();
                    }
                    if (BubbleMenu.getMenuView() != null) {
                        BubbleMenu.getMenuView().refresh();
                    }
                    break;
            }
        }
    };

    public static void setPaused(boolean paused) {
        FloatingService.paused = paused;
    }

    private class LocalBinder extends Binder {
    }

    private void registerClipboardListener(Context context) {
        ClipboardChangeListener clipboardChangeListener = ClipboardChangeListener.getInstance(context);
        // The shared listener's registered flag keeps it from being added to ClipboardManager
        // twice.
        if (!clipboardChangeListener.registered) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(clipboardChangeListener);
            clipboardChangeListener.registered = true;
        }
    }

    private void unregisterClipboardListener(Context context) {
        ClipboardChangeListener clipboardChangeListener = ClipboardChangeListener.getInstance(context);
        if (clipboardChangeListener.registered) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipboardChangeListener);
            clipboardChangeListener.registered = false;
            // Dropping the singleton means the next registration gets a new listener whose flag
            // starts false.
            ClipboardChangeListener.instance = null;
        }
    }

    public static SidebarView getSidebar() {
        return sidebar;
    }

    /**
     * Static so code outside the service can remove the sidebar. A later swipe-gesture start
     * creates a new one.
     */
    public static void hideSidebar() {
        if (sidebar != null) {
            sidebar.remove();
            sidebar = null;
        }
    }

    private void registerScreenReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        hideViews();
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    }
                }
            };
            // Any exception is ignored, and screenReceiver keeps its value either way, so a later
            // call does not try to register again.
            try {
                context.registerReceiver(screenReceiver, intentFilter);
            } catch (Exception e) {

            }
        }
    }

    private void unregisterScreenReceiver(Context context) {
        try {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
            }
            // Cleared even when nothing was registered, so the next onCreate builds and registers
            // a new receiver.
            screenReceiver = null;
        } catch (Exception e) {
        }
    }
}
