/*
 * Builds one clickable color circle from an inflated layout. The constructor stores the color and
 * listener, tints a swatch drawable with that color through ColorSwatchDrawable, and shows or
 * hides a checkmark. It registers itself as its own click handler, so a tap reports the stored
 * color to the listener.
 */
package com.cv.valtenix.calendarstock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtenix.app.R;

/**
 * Creates a circular swatch of a specified color. Adds a checkmark if marked as checked.
 */
public class ColorSwatch extends FrameLayout implements View.OnClickListener {

    private int color;
    private ColorSelectionListener listener;
    private ImageView swatchView;
    private ImageView checkmarkView;

    public interface ColorSelectionListener {
        void onColorSelected(int color);
    }

    /**
     * Inflation has to come first, because findViewById, setColor and setChecked all depend on the
     * inflated child views.
     */
    public ColorSwatch(Context context, int color, boolean checked,
                       ColorSelectionListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_swatch, this);
        swatchView = (ImageView) findViewById(R.id.color_picker_swatch);
        checkmarkView = (ImageView) findViewById(R.id.color_picker_checkmark);
        setColor(color);
        setChecked(checked);
        setOnClickListener(this);
    }

    private void setChecked(boolean checked) {
        if (checked) {
            checkmarkView.setVisibility(View.VISIBLE);
        } else {
            // GONE drops the checkmark from layout entirely instead of only hiding it.
            checkmarkView.setVisibility(View.GONE);
        }
    }

    /**
     * A single drawable layer is wrapped so that ColorSwatchDrawable applies the color as a filter
     * and darkens it while the swatch is pressed or focused.
     */
    private void setColor(int color) {
        Drawable[] colorDrawable = new Drawable[1];
        colorDrawable[0] = getContext().getResources().getDrawable(
                R.drawable.calendar_color_picker_swatch);

        swatchView.setImageDrawable(new ColorSwatchDrawable(colorDrawable, color));
    }

    @Override
    public void onClick(View view) {
        // With a null listener, taps are simply ignored.
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
