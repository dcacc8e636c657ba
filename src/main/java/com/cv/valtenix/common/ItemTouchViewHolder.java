/*
 * Lets a row react when a drag picks it up and when the drag releases it.
 */
package com.cv.valtenix.common;

public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();

}
