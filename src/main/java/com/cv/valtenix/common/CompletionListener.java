/*
 * Callback with one no-argument hook that is called when some work completes.
 */
package com.cv.valtenix.common;

public interface CompletionListener {
    void onComplete();
}
