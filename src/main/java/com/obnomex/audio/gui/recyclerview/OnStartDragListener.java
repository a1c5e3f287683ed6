package com.obnomex.audio.gui.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag for a row, e.g. when its drag handle is touched.
 */
public interface OnStartDragListener {

    /**
     * Lets a row start a drag directly, besides the long press enabled in
     * SimpleItemTouchHelperCallback.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
