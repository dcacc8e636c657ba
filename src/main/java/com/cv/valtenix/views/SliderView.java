/*
 * Shows a draggable handle on the left, right or bottom screen edge as a system overlay window,
 * and posts an event that opens the action window when the user swipes away from that edge.
 * attachSlider reads the preferences for side, size and style, builds the window layout and adds
 * the view through AppUtils. It must run before touch handling, because it creates the gesture
 * detector that onTouch uses. A long press, caught by SliderGestureListener, sets the shared
 * dragging flag. onTouch then moves the window along its edge and saves the offset under a
 * per-side preference key, which attachSlider reads back the next time.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtenix.app.BusEvents;
import com.valtenix.app.EventMessages;
import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Random;

/**
 * Side codes are stored in preferences under PREF_KEY. They select the window gravity, the bitmap
 * rotation, the drag axis and the swipe test.
 */
public class SliderView implements View.OnTouchListener {
    public static int SIDE_LEFT = 1;
    public static int SIDE_RIGHT = 2;
    public static int SIDE_BOTTOM = 3;
    public static String PREF_KEY = "SLIDER_PREF";

    private static Random RANDOM = new Random();

    private Context context;

    private WindowManager windowManager;
    private ImageView sliderView;
    private GestureDetector gestureDetector;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Set from preferences on each attachSlider call. Every layout, rotation, drag and swipe
     * decision reads this value.
     */
    private int side = SIDE_LEFT;

    /**
     * Raw screen coordinates taken at ACTION_DOWN. Drag offsets and swipe distances are measured
     * from this point.
     */
    private float touchDownRawX;
    private float touchDownRawY;

    /**
     * Window offset at ACTION_DOWN, so a drag adds the finger's travel to where the window
     * started.
     */
    private int startX;
    private int startY;

    private int sliderThickness = 60;
    private int sliderLength = 250;

    /**
     * Only a long press sets this flag. Without it, ACTION_MOVE leaves the window where it is.
     */
    private boolean dragging = false;

    public SliderView(Context context) {
        this.context = context;
    }

    /**
     * Returns a new rotated bitmap. The filter flag smooths the rotated pixels.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Does nothing until attachSlider has created the window manager, view and layout params. The
     * bottom side is horizontal, so its width and height are swapped.
     */
    public void updateLayoutSize() {
        if(windowManager == null || sliderView == null || layoutParams == null) {
            return;
        }

        // The defaults here are fixed pixel values, while attachSlider falls back to dimension
        // resources.
        sliderThickness = AppUtils.getPreferences().getInt("SIDEBAR_HEIGHT", 60);
        sliderLength = AppUtils.getPreferences().getInt("SIDEBAR_LENGTH", 250);

        if(side == SIDE_BOTTOM) {
            layoutParams.width = sliderLength;
            layoutParams.height = sliderThickness;
        } else {
            layoutParams.width = sliderThickness;
            layoutParams.height = sliderLength;
        }

        try {
            AppUtils.updateOverlayView(context, windowManager, sliderView, layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * The left side uses the bitmap unrotated, the right side turns it 180 degrees and the bottom
     * side turns it 270.
     */
    public void setSliderBackground(int resId){
        if(sliderView == null){
            return;
        }

        int rotate = 0;
        if(side == SIDE_RIGHT){
            rotate = 180;
        } else if(side == SIDE_BOTTOM){
            rotate = 270;
        }

        sliderView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The -1 value comes from getSliderDrawableRes for style 0. The image is kept at alpha 1
        // of 255 rather than hidden, so the view stays in the window and still receives touches.
        if(resId == -1){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sliderView.setImageAlpha(1);
            } else {
                sliderView.setAlpha(0.01f);
            }
        } else {
            Bitmap bitmap = rotateBitmap(BitmapFactory.decodeResource(context.getResources(), resId), rotate);
            sliderView.setImageBitmap(bitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sliderView.setImageAlpha(255);
            } else {
                sliderView.setAlpha(1.0f);
            }
        }

        // This also runs when layoutParams is still null, as happens on the first call from
        // attachSlider. Any failure is swallowed.
        try {
            AppUtils.updateOverlayView(context, windowManager, sliderView, layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns without doing anything when the sidebar preference is off. On repeated calls it
     * reuses the same view and window manager but always builds new layout params.
     */
    public void attachSlider() {
        if(!AppUtils.getPreferences().getBoolean("ENABLE_SIDEBAR", false)) {
            return;
        }

        side = AppUtils.getPreferences().getInt(PREF_KEY, SIDE_LEFT);

        if (sliderView == null) {
            sliderView = new SliderImageView(context);
            sliderView.setOnTouchListener(this);
        }

        if (windowManager == null) {
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }

        // Thickness and length are cached in fields, so that updateLayoutSize and the orientation
        // handler can restore the size later.
        sliderThickness = AppUtils.getPreferences().getInt("SIDEBAR_HEIGHT", (int) context.getResources().getDimension(R.dimen.slider_height_default));
        sliderLength = AppUtils.getPreferences().getInt("SIDEBAR_LENGTH", (int) context.getResources().getDimension(R.dimen.slider_length_default));

        sliderView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs before layoutParams is assigned below, so the overlay update inside it cannot use
        // the params built here.
        setSliderBackground(getSliderDrawableRes());

        if (side == SIDE_LEFT) {
            // The offset key adds the side code, for example "SLIDER_PREF_1" for the left side.
            // Each edge therefore remembers its own position. With vertical centre gravity, y is
            // measured from the vertical centre.
            int lastY = AppUtils.getPreferences().getInt(PREF_KEY + "_" + side, 0);

            layoutParams =
                    new WindowManager.LayoutParams(sliderThickness, sliderLength,
                            AppUtils.overlayWindowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.y = lastY;
        } else if (side == SIDE_RIGHT) {
            int lastY = AppUtils.getPreferences().getInt(PREF_KEY + "_" + side, 0);

            layoutParams =
                    new WindowManager.LayoutParams(sliderThickness, sliderLength,
                            AppUtils.overlayWindowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            layoutParams.y = lastY;
        } else if (side == SIDE_BOTTOM) {
            // Bottom windows store an x offset from the horizontal centre instead of a y offset.
            int lastX = AppUtils.getPreferences().getInt(PREF_KEY + "_" + side, 0);

            layoutParams =
                    new WindowManager.LayoutParams(sliderLength, sliderThickness,
                            AppUtils.overlayWindowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            layoutParams.x = lastX;
        }

        // If adding the view throws, the code falls back to updating an overlay that may already
        // be attached.
        try {
            AppUtils.addOverlayView(context, windowManager, sliderView, layoutParams);
        } catch (Exception e) {
            AppUtils.updateOverlayView(context, windowManager, sliderView, layoutParams);
        }
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(context, new SliderGestureListener());
        }
    }

    /**
     * Any error from the window manager is ignored, for example when the view is not attached. The
     * fields are kept, so attachSlider can add the same view again.
     */
    public void removeSlider() {
        try {
            if (windowManager != null && sliderView != null) {
                windowManager.removeView(sliderView);
            }
        } catch (Exception ignored){}
    }

    /**
     * Maps the style preference to a drawable. Style values outside 0 to 6 keep the sliderstyle1
     * default.
     */
    public int getSliderDrawableRes() {
        int sliderId = R.drawable.sliderstyle1;
        int sliderStyle = AppUtils.getPreferences().getInt("SIDEBAR_STYLE", 1);

        if (sliderStyle == 0) {
            // style 0 means an almost invisible slider
            sliderId = -1;
        } else if (sliderStyle == 1) {
            sliderId = R.drawable.sliderstyle1;
        } else if (sliderStyle == 2) {
            sliderId = R.drawable.sliderstyle2;
        } else if (sliderStyle == 3) {
            sliderId = R.drawable.sliderstyle3;
        } else if (sliderStyle == 4) {
            sliderId = R.drawable.sliderstyle4;
        } else if (sliderStyle == 5) {
            sliderId = R.drawable.sliderstyle5;
        } else if (sliderStyle == 6) {
            sliderId = R.drawable.sliderstyle6;
        }

        return sliderId;
    }

    /**
     * Only visibility changes here, and the overlay window stays attached.
     */
    public void hideSlider() {
        if (sliderView != null) {
            sliderView.setVisibility(View.GONE);
        }
    }

    public void showSlider() {
        if (sliderView != null) {
            sliderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees every event first, so a long press can set dragging before the
        // ACTION_MOVE events that follow it.
        gestureDetector.onTouchEvent(event);

        int action = event.getAction();

        switch(action) {
            case MotionEvent.ACTION_DOWN: {
                // save the starting coords
                startX = layoutParams.x;
                startY = layoutParams.y;
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                break;
            }

            // Only the axis along the edge changes. For example, with startY 0, a down at rawY 500
            // and a move to rawY 620, y becomes 120.
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    if (side == SIDE_LEFT) {
                        layoutParams.y = startY + (int)(event.getRawY() - touchDownRawY);
                    } else if (side == SIDE_RIGHT) {
                        layoutParams.y = startY + (int)(event.getRawY() - touchDownRawY);
                    } else if (side == SIDE_BOTTOM) {
                        layoutParams.x = startX + (int)(event.getRawX() - touchDownRawX);
                    }

                    windowManager.updateViewLayout(view, layoutParams);
                }

                break;
            }

            // After a drag, the final offset is saved under the per-side key that attachSlider
            // reads. Clearing the background removes the highlight that was set on long press.
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    // save last position in preferences
                    if (side == SIDE_LEFT || side == SIDE_RIGHT) {
                        AppUtils.getPreferences().putInt(PREF_KEY + "_" + side, layoutParams.y);
                    } else if (side == SIDE_BOTTOM) {
                        AppUtils.getPreferences().putInt(PREF_KEY + "_" + side, layoutParams.x);
                    }

                    dragging = false;
                    sliderView.setBackgroundResource(0);
                }

                // These distances are measured over the whole touch, so the swipe test below also
                // runs when the gesture was a drag.
                float dx = event.getRawX() - touchDownRawX;
                float dy = event.getRawY() - touchDownRawY;

                // a swipe away from the edge opens the action window
                if (side == SIDE_LEFT && dx >= 80) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
                }

                // The right side tests the absolute horizontal distance, so motion in either
                // direction of at least 80 counts.
                if (side == SIDE_RIGHT && Math.abs(dx) >= 80) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
                }

                // The bottom side uses the vertical distance in either direction instead.
                if (side == SIDE_BOTTOM && Math.abs(dy) >= 80) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    EventBus.getDefault().post(new EventMessages.ActionWindowMessage(BusEvents.ActionWindowEvent.SHOW_ACTION_WINDOW));
                }

                break;
            }
        }

        return false;
    }

    /**
     * Configuration changes reach the overlay through this view. If the landscape preference is
     * true, which is its default, the window is shrunk to 1 by 1 pixel in landscape and restored
     * from the cached sizes in portrait.
     */
    class SliderImageView extends AppCompatImageView {
        public SliderImageView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            if(AppUtils.getPreferences().getBoolean("SIDEBAR_LANDSCAPE_ENABLE", true)) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape, hide slider
                    layoutParams.width = 1;
                    layoutParams.height = 1;

                    AppUtils.updateOverlayView(context, windowManager, sliderView, layoutParams);
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait, show slider
                    if(side == SIDE_BOTTOM){
                        layoutParams.width = sliderLength;
                        layoutParams.height = sliderThickness;
                    } else {
                        layoutParams.width = sliderThickness;
                        layoutParams.height = sliderLength;
                    }

                    AppUtils.updateOverlayView(context, windowManager, sliderView, layoutParams);
                }

            }

            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Long press is the only way into drag mode. It gives haptic feedback, shows the selection
     * background and sets the shared dragging flag that onTouch reads.
     */
    private class SliderGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            if (sliderView != null) {
                sliderView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                sliderView.setBackgroundResource(R.drawable.slider_selection_bg);
            }
            dragging = true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

}
