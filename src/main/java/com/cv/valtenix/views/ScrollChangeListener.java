/*
 * Callback that receives an ObservableScrollView's new and old scroll offsets.
 */
package com.cv.valtenix.views;

interface ScrollChangeListener {
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
