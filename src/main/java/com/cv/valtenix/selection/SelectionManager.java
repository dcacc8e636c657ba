/*
 * Tracks which adapter positions of one list are selected and keeps an optional count TextView in
 * step. Positions are read from holder.getAdapterPosition, and a holder without a position is
 * ignored. Rebinding goes through the holders' callbacks. clearSelection uses the given holder or
 * else the stored fallback; with neither, only the state and the count change. selectionMode is
 * never changed by the selection methods, only by setSelectionMode.
 */
package com.cv.valtenix.selection;

import android.util.SparseBooleanArray;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select state of one list: the mode flag and the selected adapter positions. Each adapter
 * owns one and shares it with the SelectionActionController of its selection bar.
 */
public class SelectionManager {

    private boolean selectionMode;
    /**
     * Only true values are put, because unselecting deletes the key. The keys stay sorted
     * ascending.
     */
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * Any holder of the list, kept to reach the adapter when the whole list must be rebound.
     */
    private SelectableViewHolder fallbackItem;
    private TextView countView;

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Marks or unmarks the holder's row and updates the count. The row is not rebound here; the
     * caller styles it (the adapters restyle the pressed card right after starting selection).
     */
    public void updateSelection(SelectableViewHolder holder, boolean selected) {
        int position = holder.getAdapterPosition();
        // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) for a row that is not bound or is
        // being removed. Such a call changes nothing.
        if (position < 0) {
            return;
        }
        if (selected) {
            selectedPositions.put(position, true);
        } else {
            selectedPositions.delete(position);
        }
        updateCount();
    }

    public void setFallbackItem(SelectableViewHolder holder) {
        fallbackItem = holder;
    }

    /**
     * Outside selection mode nothing happens and false is returned, so the tap goes on to its
     * normal action. In selection mode the row is flipped and rebound, and true is returned.
     */
    public boolean toggleSelection(SelectableViewHolder holder) {
        if (!selectionMode) {
            return false;
        }
        int position = holder.getAdapterPosition();
        if (position < 0) {
            // Still returns true in selection mode, so a tap on an unplaced row does not fall
            // through to the row's normal action.
            return true;
        }
        // Flips the current state: if position 3 was selected it becomes unselected, and the count
        // drops by one.
        updateSelection(holder, !isSelected(position));
        holder.notifyAdapterItemChanged(position);
        return true;
    }

    public boolean isSelected(int position) {
        return selectedPositions.get(position, false);
    }

    /**
     * The live map of selected positions (keys in ascending order).
     */
    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * The selected positions in ascending order.
     */
    public List<Integer> getSelectedPositionList() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            // Skips false entries, which could only come from a caller writing into the live map.
            if (selectedPositions.valueAt(i)) {
                positions.add(selectedPositions.keyAt(i));
            }
        }
        return positions;
    }

    public void setCountView(TextView countView) {
        this.countView = countView;
    }

    public void updateCount() {
        if (countView != null) {
            // Shows the size of the true-only list, not the raw map size.
            countView.setText(String.valueOf(getSelectedPositionList().size()));
        }
    }

    /**
     * Unselects every row and rebinds the whole list through the given holder, or through the
     * fallback holder when none is given. The list is rebound because the selection bar changes
     * the adapter's items (delete, colour) without notifying it.
     */
    public void clearSelection(SelectableViewHolder holder) {
        // Leaves selectionMode as it is; callers switch the mode off separately.
        selectedPositions.clear();
        updateCount();
        SelectableViewHolder target = holder != null ? holder : fallbackItem;
        if (target != null) {
            target.notifyAdapterDataSetChanged();
        }
    }
}
