/*
 * Lays the lists out vertically from the top, as a plain LinearLayoutManager does, and changes
 * only two overrides so that adapter data out of step with its notifications cannot crash a layout
 * pass.
 */
package com.cv.valtenix.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cv.valtenix.db.AppUtils;

/**
 * Vertical LinearLayoutManager for the clip and note lists. Their adapters change the item lists
 * in place (reloads, selection actions) and do not always notify each change, so predictive
 * animations are off and a layout pass that meets a stale position is dropped instead of ending
 * the app; the next notify lays the list out again.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Without predictive animations RecyclerView skips the pre-layout pass that would look up
        // the old item positions.
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught; any other layout error still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            AppUtils.logError("List layout skipped: " + e.getMessage());
        }
    }
}
