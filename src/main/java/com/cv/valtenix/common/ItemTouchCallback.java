/*
 * Connects RecyclerView drag gestures to a list adapter. ItemTouchHelper calls this callback,
 * which forwards moves and dismissals to an ItemMoveListener and tells ItemTouchViewHolder rows
 * when they are picked up and released. Long-press drag is turned on only while the adapter
 * reports that no multi-selection is active, so dragging and selecting do not overlap.
 */
package com.cv.valtenix.common;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.cv.valtenix.adapter.CopyListAdapter;
import com.cv.valtenix.adapter.NoteListAdapter;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener listener;

    public ItemTouchCallback(final ItemMoveListener dragListener) {
        listener = dragListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // The listener is expected to be a CopyListAdapter or a NoteListAdapter. Each reports
        // through its own method whether selection is idle.
        if (listener instanceof CopyListAdapter) {
            return ((CopyListAdapter) listener).isSelectionIdle();
        } else {
            return ((NoteListAdapter) listener).isNotInSelection();
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed in all four directions. Swipe flags are returned, but swiping by gesture
        // stays off because isItemViewSwipeEnabled returns false.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target) {
        // Notify the adapter of the move
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the item now sits at the target position.
        return true;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Every row holder is expected to implement ItemTouchViewHolder, both here and in
            // clearView.
            final ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        ((ItemTouchViewHolder) viewHolder).onItemClear();
    }
}
