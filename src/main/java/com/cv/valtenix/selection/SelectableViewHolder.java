/*
 * An abstract row holder that adds two callbacks a subclass forwards to its own adapter.
 * SelectionManager can then rebind rows through any holder it is handed.
 */
package com.cv.valtenix.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row that can be multi-selected. The holder is the SelectionManager's way back to its
 * adapter, so the manager can rebind one row or the whole list without holding the adapter.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {

    public SelectableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Rebinds the row at the given adapter position.
     */
    public abstract void notifyAdapterItemChanged(int position);

    /**
     * Rebinds every row of the adapter.
     */
    public abstract void notifyAdapterDataSetChanged();
}
