/*
 * Extends ScrollView only to forward onScrollChanged to one optional listener. The three
 * constructors mirror ScrollView's, so the view can be built in code or inflated from XML.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to its ScrollChangeListener (the editor uses it
 * to keep the text selection handles in place while the text scrolls).
 */
public class ObservableScrollView extends ScrollView {

    private ScrollChangeListener scrollChangeListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds a single listener: a new one replaces the old, and null stops the forwarding.
     */
    void setScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base class handles the change first, then the listener is called with the new and
        // old offsets.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
