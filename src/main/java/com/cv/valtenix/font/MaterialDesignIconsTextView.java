/*
 * Sets the icon font on every instance, loading it from the assets only once per process and
 * sharing that one Typeface among all views.
 */
package com.cv.valtenix.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows Material Design icons: its text (the R.string.material_icon_* glyphs) is
 * drawn with the Material Icons font from the app's assets (fonts/MaterialIcons-Regular.ttf).
 */
public class MaterialDesignIconsTextView extends TextView {

    /**
     * All instances share this field. It is created on first use from the application context, so
     * it holds no activity.
     */
    private static Typeface iconTypeface;

    public MaterialDesignIconsTextView(Context context) {
        super(context);
        init(context);
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Layout previews skip the asset load and keep the default font.
        if (isInEditMode()) {
            return;
        }
        setTypeface(getIconTypeface(context));
    }

    private static synchronized Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/MaterialIcons-Regular.ttf");
        }
        return iconTypeface;
    }
}
