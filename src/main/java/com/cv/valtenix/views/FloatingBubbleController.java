/*
 * Draws the clipboard bubble as a system overlay window for ClipboardControllerService and handles
 * gestures on it. show obtains the window manager, builds layout params (restoring the position
 * saved under "BUBBLE_LOCATION") and the BubbleView, then calls update. update applies size,
 * colour, style and alpha from AppSettings and adds the view to the window or updates its layout.
 * When the bubble is disabled in settings, show does nothing and update removes everything. Single
 * tap posts SHOW_ACTION_WINDOW; double tap and long press act only when the "BUBBLE_GESTURE"
 * preference is set.
 */
package com.cv.valtenix.views;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.AppSettings;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.service.LockAdminReceiver;

import java.util.List;

/**
 * Owns the overlay bubble for ClipboardControllerService. The view, its layout params and its
 * gesture detector are created lazily in show and dropped together by remove, so calling show
 * after remove rebuilds all three.
 */
public class FloatingBubbleController {
    /**
     * Bounds in dp for the bubble's edge; update maps the stored size setting into this range
     * after converting to pixels.
     */
    private final float minBubbleSizeDp = 20.0f;
    private final float maxBubbleSizeDp = 50.0f;
    /**
     * Read from system resources, so it does not depend on the service's context.
     */
    private final float displayDensity = Resources.getSystem().getDisplayMetrics().density;
    private ClipboardControllerService service;
    private WindowManager windowManager;
    private BubbleView bubbleView;
    private WindowManager.LayoutParams layoutParams;
    private GestureDetector gestureDetector;

    public FloatingBubbleController(ClipboardControllerService service) {
        this.service = service;
    }

    public void show() {
        // A disabled bubble returns here without creating anything or removing an existing view;
        // update does the removal.
        if (!AppSettings.getInstance().getBubblePointEnable()) return;
        if (windowManager == null) {
            // Kept across remove, which clears only the params, view and detector.
            windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        }
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    AppUtils.overlayWindowType,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // START|TOP gravity makes x and y offsets from the top-left corner, so the saved
            // location is an absolute screen position.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.windowAnimations = android.R.style.Animation_Toast;
            // last position is stored as "x|y"
            String bubbleLoc = AppUtils.getPreferences().getString("BUBBLE_LOCATION");
            Point size = AppUtils.getScreenSize(service);
            // With no saved position, x is the screen width and y is 300.
            if (TextUtils.isEmpty(bubbleLoc)) {
                layoutParams.x = size.x;
                layoutParams.y = 300;
            } else {
                try {
                    // For example, "40|300" gives x 40 and y 300. A value with one part throws on
                    // locXy[1], and a non-numeric part throws on parsing; both fall back to the
                    // default position.
                    String[] arr = bubbleLoc.split("\\|");
                    int[] locXy = new int[arr.length];
                    for (int i = 0; i < arr.length; i++) {
                        locXy[i] = Integer.parseInt(arr[i]);
                    }
                    layoutParams.x = locXy[0];
                    layoutParams.y = locXy[1];
                } catch (Exception e) {
                    layoutParams.x = size.x;
                    layoutParams.y = 300;
                }
            }
        }
        if (gestureDetector == null) {
            // An inner-class listener, so gestures reach this controller's service and its current
            // bubbleView.
            gestureDetector = new GestureDetector(service, new BubbleGestureListener());
        }
        if (bubbleView == null) {
            bubbleView = new BubbleView(service, windowManager, layoutParams, gestureDetector);
        }


        // Applies the current settings and attaches the view to the window.
        update();
    }

    public void update() {
        if (!AppSettings.getInstance().getBubblePointEnable()) {
            remove();
            return;
        }
        // Alpha is on a 0 to 255 scale with a floor of 55: a stored 30 gives 55, a stored 200
        // gives 200.
        int alpha = 55;
        if (AppSettings.getInstance().getBubblePointAlpha() > 55) {
            alpha = AppSettings.getInstance().getBubblePointAlpha();
        }
        int iconColor = AppSettings.getInstance().getBubbleColor();
        int minSize = (int) (displayDensity * minBubbleSizeDp + 0.5f); // 20dp
        int maxSize = (int) (displayDensity * maxBubbleSizeDp + 0.5f); // 50dp
        // For example, at density 2.0 the pixel range is 40 to 100, and AppUtils.interpolate
        // places the stored size setting within it.
        int intpValue = AppUtils.interpolate(AppSettings.getInstance().getBubblePointerSize(), minSize, maxSize);

        // Does nothing until show has fetched the window manager.
        if (windowManager != null) {


            try {
                if (layoutParams == null || bubbleView == null) {
                    // Rebuilds missing params or view. show calls back into update, so the steps
                    // below then run twice.
                    show();
                }
                bubbleView.setVisibility(View.VISIBLE);
                // Width and height are equal, so the overlay window is square.
                layoutParams.height = intpValue;
                layoutParams.width = intpValue;
                bubbleView.setColorFilter(iconColor);
                if (AppSettings.getInstance().getBubbleStyle() == 2) {
                    bubbleView.setImageResource(R.drawable.ic_adjust_black_24dp);
                } else {
                    bubbleView.setImageResource(R.drawable.bubble_mid);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bubbleView.setImageAlpha(alpha);
                } else {
                    // Before API 16, the whole view's alpha is set on a 0 to 1 scale, so 128
                    // becomes about 0.5.
                    bubbleView.setAlpha(alpha / 255f);
                }
                try {
                    // Adding is tried first. A SecurityException shows the draw-over-apps error;
                    // any other runtime failure falls back to updating the attached window's
                    // layout with the new params.
                    AppUtils.addOverlayView(service, windowManager, bubbleView, layoutParams);
                } catch (RuntimeException rE) {
                    if (rE instanceof SecurityException) {
                        AppUtils.showDrawOverAppsError(service);
                    } else {
                        AppUtils.updateOverlayView(service, windowManager, bubbleView, layoutParams);
                    }
                }
            } catch (Exception e) {
                // Any other failure, including a view that is still null, is only logged.
                AppUtils.logError("Error While Showing Floating bubble :" + e.getMessage());
            }
        }
    }

    /**
     * Errors from removing a view that is not attached are ignored. Clearing all three fields
     * makes show rebuild them and re-read the stored position.
     */
    public void remove() {
        if (windowManager != null && bubbleView != null) {
            try {
                windowManager.removeViewImmediate(bubbleView);
            } catch (Exception e) {
            }
        }
        bubbleView = null;
        this.layoutParams = null;
        this.gestureDetector = null;
    }

    /**
     * Changes visibility only: the window stays attached and no setting changes. It does nothing
     * before show or after remove.
     */
    public void hideBubble() {
        if (bubbleView != null) {
            bubbleView.setVisibility(View.GONE);
        }
    }

    public void showBubble() {
        if (bubbleView != null) {
            bubbleView.setVisibility(View.VISIBLE);
        }
    }

    private class BubbleGestureListener extends GestureDetector.SimpleOnGestureListener {
        // long press frees memory by killing background processes of other apps
        @Override
        public void onLongPress(MotionEvent e) {
            // When the preference is off, a toast explains the gesture and nothing else happens.
            if (!AppUtils.getPreferences().getBoolean("BUBBLE_GESTURE")) {
                Toast.makeText(service, R.string.bubble_gesture_info1, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                if (bubbleView != null) {
                    bubbleView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            } catch (Exception ex) {
            }

            try {

                List<ApplicationInfo> installedApps = service.getPackageManager().getInstalledApplications(0);
                ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // Dividing by 0x100000 bytes gives whole megabytes, so the figure is rounded down.
                long beforeMem = mi.availMem / 0x100000L;


                // Asks the system to kill background processes of every installed package except
                // this app.
                for (ApplicationInfo app : installedApps) {
                    if (app.packageName.equals(service.getPackageName())) {
                        continue;
                    }
                    activityManager.killBackgroundProcesses(app.packageName);
                }
                // Then sends a kill signal to each running process listed, skipping only the one
                // named after this package.
                for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                    if (process.processName.equals(service.getPackageName())) {
                        continue;
                    }
                    android.os.Process.killProcess(process.pid);
                }

                activityManager.getMemoryInfo(mi);

                // For example, 850 MB before and 1020 MB after shows 170. A drop from 900 to 880
                // is clamped to 0 instead of showing a negative amount.
                long releasedMem = (mi.availMem / 0x100000L - beforeMem);
                if (releasedMem < 0) {
                    releasedMem = 0;
                }
                Toast.makeText(service, service.getString(R.string.memory_released) + releasedMem +
                        service.getString(R.string.mb), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {

            }
        }

        // double tap locks the screen when the app is a device admin
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (!AppUtils.getPreferences().getBoolean("BUBBLE_GESTURE")) {
                Toast.makeText(service, R.string.bubble_gesture_info2, Toast.LENGTH_SHORT).show();
                return false;
            }
            try {
                ComponentName admincomponent = new ComponentName(service.getApplicationContext(), LockAdminReceiver.class);
                DevicePolicyManager devicepolicymanager = (DevicePolicyManager) service.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                // The screen is locked only when LockAdminReceiver is an active device admin;
                // otherwise the double tap does nothing. This method returns false in every case.
                boolean active = devicepolicymanager.isAdminActive(admincomponent);
                if (active) {
                    devicepolicymanager.lockNow();
                }
            } catch (Exception ex) {

            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only for taps the detector has ruled out as part of a double tap, so a double
            // tap never also opens the action window; returning true consumes the tap.
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
            return true;
        }
    }
}
