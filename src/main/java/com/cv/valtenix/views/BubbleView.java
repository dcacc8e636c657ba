/*
 * Shows the floating bubble as a tinted image in its own overlay window and moves that window by
 * changing the shared WindowManager.LayoutParams and calling updateViewLayout. Every touch is
 * given to the supplied GestureDetector first. onTouch then drags the bubble once the finger has
 * moved more than 20 px, and on release saves the window position under BUBBLE_LOCATION as "x|y",
 * snapping it to a screen edge with a 400 ms animation unless fixed positioning is on. A
 * configuration change sends a synthetic ACTION_UP through the same path, so the bubble is placed
 * again.
 */
package com.cv.valtenix.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.model.AppSettings;

import java.lang.reflect.Field;

public class BubbleView extends AppCompatImageView implements View.OnTouchListener {

    /**
     * Layout params of the bubble's window, owned by the caller and changed in place by dragging
     * and by the snap animation; they must be non-null before any touch arrives.
     */
    WindowManager.LayoutParams params;
    WindowManager windowManager;
    GestureDetector gestureDetector;
    /**
     * Window position recorded on ACTION_DOWN; the release branch reads params again through
     * locals of the same name, so it starts from the position after dragging.
     */
    int initialX;
    int initialY;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin of the 20 px drag
     * threshold.
     */
    float touchStartRawX, touchStartRawY;
    /**
     * Pixels subtracted from the finger's raw Y while dragging; 0 when the lookup fails.
     */
    int statusBarHeight;
    Context context;

    public BubbleView(Context context, WindowManager wm, WindowManager.LayoutParams params, GestureDetector gestureDetector) {
        super(context);
        this.context = context;
        statusBarHeight = getStatusBarHeight(context);
        // Style 2 selects the adjust icon and any other value selects the default bubble drawable;
        // both are tinted with the bubble colour below.
        if (AppSettings.getInstance().getBubbleStyle() == 2) {
            this.setImageResource(R.drawable.ic_adjust_black_24dp);
        } else {
            this.setImageResource(R.drawable.bubble_mid);
        }
        this.setColorFilter(AppSettings.getInstance().getBubbleColor());
        this.setOnTouchListener(this);
        this.params = params;
        this.gestureDetector = gestureDetector;
        this.windowManager = wm;
    }

    /**
     * Reads the framework's internal status_bar_height field by reflection, parses its value as a
     * resource id and resolves that id to pixels; any failure in these steps is printed and 0 is
     * returned.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Field field = c.getField("status_bar_height");
            Object o = c.newInstance();
            int x = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Builds an ACTION_UP at the window's params.x/params.y and dispatches it so the release
        // branch of onTouch runs before the change is passed to the superclass; with null params
        // the event sits at (0, 0).
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        float x = 0.0f;
        float y = 0.0f;

        if (params != null) {
            x = params.x;
            y = params.y;
        }
        this.dispatchTouchEvent(MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                0
        ));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // The detector sees every event, including those this switch ignores; the listener returns
        // false in all cases, so the view's own touch handling still runs.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = params.x;
                initialY = params.y;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final int initialX = params.x;
                final int initialY = params.y;
                // With fixed position (position adjust) on, the current position is saved
                // unchanged and no snapping happens.
                if (AppSettings.getInstance().getBubblePositionAdjust()) {
                    AppUtils.getPreferences().putString("BUBBLE_LOCATION", initialX + "|" + initialY);
                    break;
                }

                // The snap moves along one axis only, and the other coordinate keeps its current
                // value.
                Point size = AppUtils.getScreenSize(context);

                final float screen_width = size.x;
                final float screen_height = size.y;

                final float left_side = event.getRawX();
                final float right_side = screen_width - event.getRawX();
                final float top_side = event.getRawY();
                final float bottom_side = screen_height - event.getRawY();
                final float smallest_left_right = (left_side < right_side ? left_side : right_side);
                final float smallest_top_bottom = (top_side < bottom_side ? top_side : bottom_side);

                int xDestination = initialX;
                int yDestination = initialY;

                final int bubbleWidth = this.getWidth();
                final int bubbleHeight = this.getHeight();

                // The side edges win when the finger is nearer to a side than to the top or
                // bottom. Example: on a 1080x1920 screen with a 100 px bubble, a release at raw
                // (300, 900) is 300 from a side and 900 from top/bottom, so X snaps, and 300 < 540
                // - 100 sends it to 0; at raw x 480 it would go to 1080.
                if (smallest_left_right < smallest_top_bottom) {
                    if (left_side < ((screen_width / 2) - bubbleWidth)) {
                        xDestination = 0;
                    } else {
                        xDestination = (int) screen_width;
                    }
                } else {
                    if (top_side < ((screen_height / 2) - bubbleHeight)) {
                        yDestination = 0;
                    } else {
                        yDestination = (int) screen_height;
                    }

                }
                // The destination is saved before the animation runs, so the stored location is
                // the final one.
                AppUtils.getPreferences().putString("BUBBLE_LOCATION", xDestination + "|" + yDestination);
                final int finalXDestination = xDestination;
                final int finalYDestination = yDestination;
                // The value runs from 1 to 100 over 400 ms; each frame sets initial + diff * value
                // / 100 in integer math, so value 100 lands exactly on the destination, and moving
                // from x 300 to 0 gives 150 at value 50.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        // An exception in one frame is dropped so the remaining frames still run.
                        try {
                            int xSrcDiff = (finalXDestination - initialX);
                            int ySrcDiff = finalYDestination - initialY;
                            params.x = initialX + xSrcDiff * ((Integer) animation.getAnimatedValue()) / 100;
                            params.y = initialY + ySrcDiff * ((Integer) animation.getAnimatedValue()) / 100;
                            windowManager.updateViewLayout(view, params);
                        } catch (Exception e) {

                        }
                    }
                });
                valueAnimator.setDuration(400);
                valueAnimator.start();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move of 20 px or less on both axes from the down point is not treated as a
                // drag, and the window stays where it is.
                boolean isTouchMoved = (Math.abs(touchStartRawX - event.getRawX()) > 20 || Math.abs(touchStartRawY - event.getRawY()) > 20);
                if (isTouchMoved) {
                    //move the Bubble to new position
                    int x = (int) event.getRawX() - (this.getWidth() / 2);
                    // Centres the bubble under the finger: raw (500, 800) with a 100x100 bubble
                    // and a 60 px status bar gives x 450, y 690.
                    int y = (int) event.getRawY() - (this.getHeight() / 2) - statusBarHeight;
                    params.x = x;
                    params.y = y;
                    windowManager.updateViewLayout(this, params);
                }
                break;
            default:
                return false;
        }
        return false;
    }
}
