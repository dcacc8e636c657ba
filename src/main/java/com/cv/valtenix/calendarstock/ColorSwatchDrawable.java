package com.cv.valtenix.calendarstock;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A drawable which draws a disk and handles press events.  Upon being pressed, the color
 * filter of the swatch is darkened.
 */
class ColorSwatchDrawable extends LayerDrawable {

    private int baseColor;

    public ColorSwatchDrawable(Drawable[] layers, int baseColor) {
        super(layers);
        this.baseColor = baseColor;
    }

    /**
     * Scales the HSV value by 0.7 and keeps hue and saturation: a value of 1.0 becomes 0.7.
     * HSVToColor returns an opaque color, so alpha is not kept.
     */
    private int darken(int color) {
        // Decrease the color's value
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Must stay true, or state changes never reach onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean isPressed = false;

        // Check for a currently pressed or focused state
        for (int state : states) {
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                isPressed = true;
                break;
            }
        }

        // Set the color filter of the swatch based on whether it is currently pressed
        if (isPressed) {
            // SRC_ATOP paints the filter color only over the layer's own pixels, keeping the disk
            // shape. Focus darkens it just like a press.
            super.setColorFilter(darken(baseColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
        }

        return super.onStateChange(states);
    }
}
