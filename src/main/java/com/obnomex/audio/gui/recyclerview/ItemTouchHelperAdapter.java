package com.obnomex.audio.gui.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose rows can be reordered by dragging and removed by swiping, through
 * SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    Context getContext();

    /**
     * Callers such as FillHeightRunnable treat a null result as no list to work on.
     */
    RecyclerView getRecyclerView();

    /**
     * @return true when the row at the position may be dragged and swiped, and others may be
     * dropped onto it
     */
    boolean canDragOrSwipe(int position);

    /**
     * A dragged row passed over another one.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * A row was swiped away.
     */
    void onItemDismiss(int position);
}
