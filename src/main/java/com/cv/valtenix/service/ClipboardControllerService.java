/*
 * Runs as a sticky started service that owns the app's on-screen clipboard tools: the floating
 * bubble, the optional side slider, the popup action window, the clipboard listener and the
 * clipboard notification. onCreate sets these up and onDestroy tears them down. In between,
 * EventBus messages from elsewhere in the app drive the bubble, slider, window lists and
 * notification, and start intents carry extras that open the window or switch the bubble and
 * slider on. The action window is built lazily by getActionWindow and its reference is dropped on
 * screen off or a release event, so the next request builds a fresh one.
 */
package com.cv.valtenix.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valtenix.app.R;
import com.valtenix.app.EventMessages;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.leftmenu.AppMainActivity;
import com.cv.valtenix.views.BubblePopupView;
import com.cv.valtenix.views.FloatingBubbleController;
import com.cv.valtenix.views.PopupWindowManager;
import com.cv.valtenix.views.SliderView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClipboardControllerService extends Service {

    private FloatingBubbleController bubbleController;
    private SliderView slider;
    /**
     * Null until first requested; close handlers may hide the popup while keeping the reference,
     * and only closeActionWindow or the release event drop it.
     */
    private PopupWindowManager actionWindow;
    private ClipboardChangeListener clipboardListener;
    private ClipboardNotificationManager notificationManager;
    /**
     * Created once and registered for screen-off broadcasts; nulled again on unregistration.
     */
    private BroadcastReceiver screenOffReceiver;

    /**
     * Guards on both null and the listening flag keep the listener from being added twice to the
     * clipboard manager.
     */
    private void setSystemClipboardListener(Context context) {
        // Ensuring that active clipboardListener is there
        if (clipboardListener == null) {
            clipboardListener = new ClipboardChangeListener(context);
            // Running the callback once on creation stores whatever is already on the clipboard
            // before any change arrives.
            clipboardListener.onPrimaryClipChanged();
        }
        if (clipboardListener.listening == false) {
            //System Level
            final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.addPrimaryClipChangedListener(clipboardListener);
            }
            clipboardListener.listening = true;
        }
    }

    private void removeSystemClipboardListener(Context context) {
        if (clipboardListener == null) {
            return;
        }

        // The listener is released only after removal, so setSystemClipboardListener later builds
        // a new one with an empty last text.
        if (clipboardListener.listening == true) {
            final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.removePrimaryClipChangedListener(clipboardListener);
            }
            clipboardListener.listening = false;
            clipboardListener = null;
        }
    }

    /**
     * The filter holds only screen-off, and the receiver is created and registered once; calling
     * again while it exists does nothing.
     */
    private void registerScreenOffReceiver(Context context) {
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        closeActionWindow();
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    }
                }
            };
            try {
                context.registerReceiver(screenOffReceiver, theFilter);

            } catch (Exception e) {

            }
        }
    }

    private void unregisterScreenOffReceiver(Context context) {
        try {
            if (screenOffReceiver != null) {
                context.unregisterReceiver(screenOffReceiver);
            }
            screenOffReceiver = null;
        } catch (Exception e) {

        }
    }

    /**
     * Closing also drops the reference, so getActionWindow builds a new window the next time it is
     * asked.
     */
    private void closeActionWindow() {
        if (actionWindow != null) {
            actionWindow.closePopup();
            actionWindow = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground comes first because a service started through
        // startForegroundService on Android 8 and later must do so promptly; the clip notification
        // posted next also uses startForeground, with its own id.
        showForegroundNotification();
        // Registering before the listener's first callback means the update event that callback
        // posts reaches this service.
        EventBus.getDefault().register(this);
        getNotificationManager().show(this);
        setSystemClipboardListener(this);
        bubbleController = new FloatingBubbleController(this);
        bubbleController.show();
        //Create Slider
        if (AppUtils.getPreferences().getBoolean("ENABLE_SIDEBAR", false)) {
            // The slider is attached at creation only when ENABLE_SIDEBAR is stored true;
            // otherwise slider stays null and slider events are ignored.
            slider = new SliderView(this);
            slider.attachSlider();
        }
        registerScreenOffReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("SMC", "Service Destroyed");
        // Unregistering from EventBus first stops events from touching the views being torn down
        // below.
        EventBus.getDefault().unregister(this);
        removeSystemClipboardListener(this);
        if (bubbleController != null) {
            bubbleController.remove();
            bubbleController = null;
        }

        if (actionWindow != null) {
            actionWindow.removePopup();
            actionWindow = null;
        }
        if (slider != null) {
            slider.removeSlider();
            slider = null;
        }
        unregisterScreenOffReceiver(this);
        System.gc();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isComingFromNotification = false;
        boolean enableBubble = false;
        boolean enableSwipeGesture = false;

        // A sticky restart may deliver a null intent, in which case all three flags stay false and
        // nothing is opened.
        if (intent != null) {
            isComingFromNotification = intent.getBooleanExtra("notificationEvent", false);
            enableBubble = intent.getBooleanExtra("enableBubble", false);
            enableSwipeGesture = intent.getBooleanExtra("enableSwipeGesture", false);
        }
        /** Notification Handling with Intent */

        if (isComingFromNotification) {
            // Set by the clip notification's content intent, so tapping that notification opens
            // the action window.
            getActionWindow().show();
        }

        if (enableBubble) {
            // The bubble controller is rebuilt on demand if it has been released before being
            // shown.
            if (bubbleController == null) {
                bubbleController = new FloatingBubbleController(this);
            }
            bubbleController.show();
            bubbleController.showBubble();
        }
        if (enableSwipeGesture) {
            // Turned on for good, so attachSlider runs now and onCreate attaches it again later.
            AppUtils.getPreferences().putBoolean("ENABLE_SIDEBAR", true);
            if (slider == null) {
                slider = new SliderView(this);
            }
            slider.attachSlider();
            slider.showSlider();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Subscribe
    public void CRUDClipboardAction(EventMessages.CopyRowMessage copyMessage) {
        // Row changes are applied to the copy list only while a window object exists; without one
        // the event is dropped.
        switch (copyMessage.rowAction) {
            case ADD_UPDATE_ROW:
                if (actionWindow != null) {
                    actionWindow.copyListView.getAdapter().updateItem(copyMessage.copyBean);
                }
                break;
            case DELETE_ROW:
                if (actionWindow != null) {
                    actionWindow.copyListView.getAdapter().removeItem(copyMessage.copyBean);
                }
                break;
        }
    }

    @Subscribe
    public void CRUDNotesAction(EventMessages.TemplateRowMessage templateMessage) {
        switch (templateMessage.rowAction) {
            case ADD_UPDATE_ROW:
                if (actionWindow != null) {
                    actionWindow.notesController.getNotesAdapter().updateNote(templateMessage.templateBean);
                }
                break;
            case DELETE_ROW:
                if (actionWindow != null) {
                    actionWindow.notesController.getNotesAdapter().removeNote(templateMessage.templateBean);
                }
                break;
        }
    }

    @Subscribe
    public void
    NotificationManagerClipboardAction(EventMessages.ClipboardNotificationMessage notificationMessage) {
        // SHOW rebuilds the whole notification, while UPDATE only refreshes its clip list.
        switch (notificationMessage.notification) {
            case SHOW_CLIPBOARD_NOTIFICATION:
                getNotificationManager().show(this);
                break;
            case UPDATE_CLIPBOARD_NOTIFICATION:
                getNotificationManager().update(this);
                break;
            case CLOSE_CLIPBOARD_NOTIFICATION:
                // Removing the clip notification with stopForeground, then calling
                // showForegroundNotification, keeps the service in the foreground with the minimal
                // notification on Android 8 and later; on older versions it is left without one.
                stopForeground(true);
                showForegroundNotification();
                break;
        }
    }

    public ClipboardNotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = new ClipboardNotificationManager();
        }
        return notificationManager;
    }

    @Subscribe
    public void actionWindowController(EventMessages.ActionWindowMessage windowMessage) {
        switch (windowMessage.actionWindowType) {
            case SHOW_ACTION_WINDOW:
                getActionWindow().show();
                break;
            // CLOSE only closes the popup and keeps the reference; the window object is dropped
            // when ACTION_WINDOW_CLOSE_RELEASE_EVENT arrives.
            case CLOSE_ACTION_WINDOW:
                if (actionWindow != null) {
                    actionWindow.closePopup();
                }
                break;
            case ACTION_WINDOW_CLOSE_RELEASE_EVENT:
                actionWindow = null;
                break;
        }
    }

    public void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only on Android 8 and later; tapping it opens the main activity with
            // SETTING_FRAGEMENT_OPEN set, and it is posted on the clip notification's channel id.
            Intent notificationIntent = new Intent(this, AppMainActivity.class);
            notificationIntent.putExtra("SETTING_FRAGEMENT_OPEN", true);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, ClipboardNotificationManager.channelId)
                    .setContentTitle("Multi Clipboard is Active")
                    .setSmallIcon(R.drawable.paste_special)
                    .setContentIntent(pendingIntent)
                    .setTicker("Multi Clipboard is Active")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();

            startForeground(1, notification);
        }
    }

    public PopupWindowManager getActionWindow() {
        if (actionWindow == null) {
            actionWindow = new PopupWindowManager(this);
            Log.e("SMC", "Action Window Object Created");
        }
        return actionWindow;
    }

    @Subscribe
    public void clipboardNotesListController(EventMessages.ListRefreshMessage listMessage) {
        // Each refresh is forwarded to the notes or clipboard list of an existing window and
        // dropped otherwise.
        switch (listMessage.refreshType) {
            case NOTES_INIT_CONFIG:
                if (actionWindow != null) {
                    actionWindow.notesController.getNotesAdapter().applySettings();
                }
                break;
            case REFRESH_NOTES_EXISTING_CRITERIA:
                if (actionWindow != null) {
                    actionWindow.notesController.refresh();
                }
                break;
            case CLIPBOARD_INIT_CONFIG:
                if (actionWindow != null) {
                    actionWindow.copyListView.getAdapter().loadSettings();
                }
                break;
            case REFRESH_CLIPBOARD_EXISTING_CRITERIA:
                if (actionWindow != null) {
                    actionWindow.copyListView.reloadData();
                }
                break;
            case NOTES_RELOAD_EDITED_POSITION:
                if (actionWindow != null) {
                    actionWindow.notesController.getNotesAdapter().reloadSelectedNote();
                }
                break;
            case CLIPBOARD_RELOAD_EDITED_POSITION:
                if (actionWindow != null) {
                    actionWindow.copyListView.getAdapter().refreshEditedItem();
                }
                break;
        }
    }


    public BubblePopupView getActionWindowView() {
        // Creates the window if needed; the cast fails with ClassCastException if its view is not
        // a BubblePopupView.
        return (BubblePopupView) getActionWindow().getView();
    }

    @Subscribe
    public void floatingBubbleImageController(EventMessages.BubbleMessage bubbleMessage) {
        // Bubble events are ignored while no controller exists; DESTROY_AND_RELEASE removes the
        // bubble but keeps the controller object.
        if (bubbleController != null) {
            switch (bubbleMessage.bubbleEvent) {
                case START_BUBBLE:
                    bubbleController.show();
                    break;
                case REFRESH_BUBBLE:
                    bubbleController.update();
                    break;
                case HIDE:
                    bubbleController.hideBubble();
                    break;
                case SHOW:
                    bubbleController.showBubble();
                    break;
                case DESTROY_AND_RELEASE:
                    bubbleController.remove();
                    break;
            }
        }
    }

    @Subscribe
    public void swipeGestureController(EventMessages.BubbleCommandMessage bubbleMessage) {
        // Slider events are ignored while slider is null, so ADD_SWIPE_GESTURE cannot attach a
        // slider that was never created; STOP removes it and drops the reference.
        if (slider != null) {
            switch (bubbleMessage.bubbleCommand) {
                case ADD_SWIPE_GESTURE:
                    slider.attachSlider();
                    break;
                case HIDE:
                    slider.hideSlider();
                    break;
                case SHOW:
                    slider.showSlider();
                    break;
                case UPDATE_LENGTH:
                    slider.updateLayoutSize();
                    break;
                case UPDATE_BG_IMAGE:
                    // Reapplies the slider's own drawable resource as its background.
                    slider.setSliderBackground(slider.getSliderDrawableRes());
                    break;
                case STOP:
                    slider.removeSlider();
                    slider = null;
                    break;
            }
        }
    }
}
