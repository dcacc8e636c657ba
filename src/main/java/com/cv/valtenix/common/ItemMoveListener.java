/*
 * Receives drag moves and dismissals, by adapter position, from ItemTouchCallback.
 */
package com.cv.valtenix.common;

public interface ItemMoveListener {

    void onItemMoved(int fromPosition, int toPosition);

    void onItemDismissed(int position);

}
