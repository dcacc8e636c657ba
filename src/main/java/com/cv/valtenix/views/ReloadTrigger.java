package com.cv.valtenix.views;

/**
 * Passed to EditViewActivity.reload when the tag dialog reports back: it marks the call as a
 * reload asked for by the dialog. It carries no data.
 */
class ReloadTrigger {
}
