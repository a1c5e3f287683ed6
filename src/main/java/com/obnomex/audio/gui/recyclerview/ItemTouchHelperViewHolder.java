package com.obnomex.audio.gui.recyclerview;

/**
 * A view holder that is told when its row is picked up for dragging or swiping and when it is
 * let go.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when a drag or swipe starts; onItemClear follows once the row is let go.
     */
    void onItemSelected();

    void onItemClear();
}
