/*
 * Gives each view the Roboto Regular face while keeping the style set in the layout, and lets
 * other code fetch Roboto faces through the static getTypeface(). Both paths share one cache keyed
 * by the normalized code, so each font file is loaded at most once per process.
 */
package com.cv.valtenix.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * A TextView drawn in Roboto. The typefaces are loaded once from the app's assets
 * (fonts/Roboto-*.ttf) and shared by every view and by callers that style other text fields.
 */
public class RobotoTextView extends TextView {

    /** Roboto Medium: used for headers and titles. */
    public static final int ROBOTO_MEDIUM = 16;
    /** Roboto Regular: used for body text, and the typeface of this view. */
    public static final int ROBOTO_REGULAR = 18;

    /**
     * This holds at most two entries, 16 and 18, because codes are normalized before lookup.
     */
    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    public RobotoTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        // Keeps a bold or italic style given in the layout on top of the Roboto face.
        Typeface current = getTypeface();
        // For example, text set to bold in the layout stays bold, drawn from Roboto Regular.
        setTypeface(getTypeface(context, ROBOTO_REGULAR), current != null ? current.getStyle() : Typeface.NORMAL);
    }

    /**
     * Returns the Roboto typeface for a code: 16 is Roboto Medium (headers), 18 is Roboto Regular
     * (body text); any other code gives Roboto Regular.
     */
    public static Typeface getTypeface(Context context, int typefaceCode) {
        // For example, 17 or 0 becomes 18, so unknown codes share the Regular entry.
        int code = typefaceCode == ROBOTO_MEDIUM ? ROBOTO_MEDIUM : ROBOTO_REGULAR;
        // The lock keeps two threads from loading the same file at once or changing the array
        // together.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(code);
            if (typeface == null) {
                String path = code == ROBOTO_MEDIUM ? "fonts/Roboto-Medium.ttf" : "fonts/Roboto-Regular.ttf";
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
                typefaces.put(code, typeface);
            }
            return typeface;
        }
    }
}
