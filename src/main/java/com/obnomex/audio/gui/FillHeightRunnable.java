package com.obnomex.audio.gui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stretches the player row, when it is the last row of the full player list, so that it fills the
 * space left below the other rows. Posted after binding, when the rows have been laid out.
 */
public class FillHeightRunnable implements Runnable {

    private final FullPlayerFragment.PlaylistAdapter adapter;
    private final View view;

    public FillHeightRunnable(FullPlayerFragment.PlaylistAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void run() {
        RecyclerView recyclerView = adapter.getRecyclerView();
        // The view may have been recycled or detached in the meantime.
        if (recyclerView == null || view.getParent() != recyclerView) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(view);
        // Only the last row is stretched; NO_POSITION means the row has no current adapter
        // position.
        if (position == RecyclerView.NO_POSITION || position != adapter.getItemCount() - 1) {
            return;
        }

        // Inner height of the list, e.g. a 1920 px list with 40 px top and bottom padding gives
        // 1840.
        int available = recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        int others = 0;
        boolean firstRowShown = false;
        // Only laid-out children are counted, so rows scrolled off screen add nothing.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Row 0 among the children shows the list starts on screen, which the free-space sum
            // relies on.
            if (recyclerView.getChildAdapterPosition(child) == 0) {
                firstRowShown = true;
            }
            if (child == view) {
                continue;
            }
            // The stretched row itself is left out so its current minimum height does not count.
            others += child.getHeight();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                others += ((ViewGroup.MarginLayoutParams) lp).topMargin + ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
            }
        }

        // When the rows do not all fit on the screen there is no space left to fill.
        int minHeight = firstRowShown ? Math.max(0, available - others) : 0;
        // The row's own margins come off so that row plus margins fill the space: 600 px free with
        // 8 px margins gives 584.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            minHeight = Math.max(0, minHeight - ((ViewGroup.MarginLayoutParams) lp).topMargin - ((ViewGroup.MarginLayoutParams) lp).bottomMargin);
        }
        // Setting and relayouting only on a change stops repeated runs from forcing layout passes
        // that change nothing.
        if (view.getMinimumHeight() != minHeight) {
            view.setMinimumHeight(minHeight);
            view.requestLayout();
        }
    }
}
