/*
 * Pins the sticky header for the topmost visible item over a RecyclerView by drawing a separately
 * bound copy of that header in an item decoration. When attached, the adapter installs the
 * decoration, whose constructor also adds a touch listener, and registers a data observer that
 * drops cached header holders on any change. On each frame, onDrawOver finds the header for the
 * first visible child and binds it through the adapter's own create and bind methods. If the next
 * header has reached it, the pinned one is drawn shifted up by that overlap. Taps inside the drawn
 * header's area are routed to its view.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Header holders reused across draws, keyed by item view type so each header layout is created
     * once.
     */
    protected SparseArray<T> mStickyHeadersCache = new SparseArray<>();
    protected T mLastBoundStickyHeader;
    /**
     * Adapter position the last bound header was bound for; read only when mLastBoundStickyHeader
     * is non-null.
     */
    protected int mLastBoundStickyHeaderItemPosition;
    protected RecyclerView mRecyclerView;
    protected HeaderItemDecoration mHeaderItemDecoration;

    /**
     * Implement this method to check the position of the item will be the header
     *
     * @param itemPosition the position of the item on the recycler view
     * @return true if the item is a sticky header
     */
    public abstract boolean isStickyHeader(int itemPosition);

    /**
     * Any data change can move header positions, so cached holders and the last bound header
     * are dropped and rebound on the next draw.
     */
    protected RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            mStickyHeadersCache.clear();
            mLastBoundStickyHeader = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    /**
     * Get the header view position for any given item in the list
     *
     * @param itemPosition position of the item
     * @return the position of the header or -1 if not found
     */
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks backwards from the item itself, so a header item is its own header; e.g. with
        // headers at 0 and 5, item 3 checks 3, 2, 1, 0 and returns 0.
        for (int i = itemPosition; i >= 0; i--) {
            if (isStickyHeader(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Built before the observer is registered; its constructor adds the touch listener to the
        // same RecyclerView.
        mHeaderItemDecoration = new HeaderItemDecoration(recyclerView);
        mRecyclerView = recyclerView;
        recyclerView.addItemDecoration(mHeaderItemDecoration);
        registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(mHeaderItemDecoration);
        // The touch listener was added in the decoration's constructor, not here, so it has to be
        // removed separately.
        recyclerView.removeOnItemTouchListener(mHeaderItemDecoration.touchListener);
        mRecyclerView = null;
        mStickyHeadersCache.clear();
        mLastBoundStickyHeader = null;
        unregisterAdapterDataObserver(mDataObserver);
    }

    public class HeaderItemDecoration extends RecyclerView.ItemDecoration {
        private int headerHeight;
        private int headerBottom;
        private RecyclerView.OnItemTouchListener touchListener;

        public HeaderItemDecoration(RecyclerView recyclerView) {
            touchListener = new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                    // Only a down event inside the drawn header's vertical extent (headerBottom,
                    // set during the last draw) starts interception; the rest of that gesture then
                    // arrives through onTouchEvent below.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getY() <= headerBottom
                            && mLastBoundStickyHeader != null) {
                        mLastBoundStickyHeader.itemView.onTouchEvent(event);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                    if (mLastBoundStickyHeader != null) {
                        mLastBoundStickyHeader.itemView.onTouchEvent(e);
                    }
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
                }
            };
            recyclerView.addOnItemTouchListener(touchListener);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            // Child 0 is the view laid out at the top of the list, whose header is the one to pin.
            View topChild = parent.getChildAt(0);
            if (topChild == null) {
                return;
            }
            int topChildPosition = parent.getChildAdapterPosition(topChild);
            if (topChildPosition == RecyclerView.NO_POSITION) {
                return;
            }
            View currentHeader = getHeaderViewForItem(topChildPosition);
            if (currentHeader == null) {
                return;
            }
            // The header view is measured and laid out here because this code never adds it to the
            // RecyclerView.
            fixLayoutSize(parent, currentHeader);
            headerHeight = currentHeader.getMeasuredHeight();
            // Touchable area defaults to the full header height and shrinks below when another
            // header pushes it.
            headerBottom = headerHeight;
            int contactPoint = currentHeader.getBottom();
            // No child straddles the header's bottom edge, e.g. a gap or the end of the list, so
            // nothing is drawn this frame.
            if (getChildInContact(parent, contactPoint) == null) {
                return;
            }
            View closestHeader = getClosestHeader(parent, contactPoint);
            int closestHeaderPosition = parent.getChildAdapterPosition(closestHeader);
            if (closestHeaderPosition >= 0 && isStickyHeader(closestHeaderPosition)) {
                // the next header pushes the pinned one up
                int top = closestHeader.getTop();
                // Example: header height 100 and next header top at 60 give a translation of 60 -
                // 100 = -40, so the pinned header covers -40 to 60 and touches are accepted only
                // above y = 60.
                headerBottom = top;
                c.save();
                c.translate(0, top - currentHeader.getHeight());
                currentHeader.draw(c);
                c.restore();
            } else {
                c.save();
                c.translate(0, 0);
                currentHeader.draw(c);
                c.restore();
            }
        }

        //returns the current header pinned at the top
        private View getHeaderViewForItem(int itemPosition) {
            int headerPosition = getHeaderPositionForItem(itemPosition);
            if (headerPosition < 0) {
                return null;
            }

            // Reusing the last bound holder avoids rebinding on every frame while the same header
            // stays pinned.
            if (mLastBoundStickyHeader != null && mLastBoundStickyHeaderItemPosition == headerPosition) {
                return mLastBoundStickyHeader.itemView;
            }
            int layoutResId = getItemViewType(headerPosition);
            T holder = mStickyHeadersCache.get(layoutResId);
            if (holder == null) {
                // The RecyclerView is passed as parent so the created view receives layout params,
                // which fixLayoutSize reads.
                holder = onCreateViewHolder(mRecyclerView, layoutResId);
                mStickyHeadersCache.put(layoutResId, holder);
            }
            // One cached holder per view type is shared by all headers of that type, so it is
            // rebound whenever the pinned header position changes.
            onBindViewHolder(holder, headerPosition);
            mLastBoundStickyHeader = holder;
            mLastBoundStickyHeaderItemPosition = headerPosition;
            return holder.itemView;
        }

        // get the child being pushed by the header in the recyclerview
        private View getChildInContact(RecyclerView parent, int contactPoint) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The child whose vertical span contains contactPoint, with the top inclusive and
                // the bottom exclusive.
                if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                    return child;
                }
            }
            return null;
        }

        // find the visible sticky header whose top lies between 0 and the contact point
        private View getClosestHeader(RecyclerView parent, int contactPoint) {
            View closestHeader = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                // Children above the list's top edge or starting below the pinned header's bottom
                // cannot be pushing it.
                if (view.getTop() < 0 || view.getTop() > contactPoint) {
                    continue;
                }
                int adapterPosition = parent.getChildAdapterPosition(view);
                if (adapterPosition < 0 || !isStickyHeader(adapterPosition)) {
                    continue;
                }
                if (closestHeader == null || closestHeader.getTop() > view.getBottom()) {
                    closestHeader = view;
                }
            }
            return closestHeader;
        }

        private void fixLayoutSize(ViewGroup parent, View child) {
            // Specs for parent (RecyclerView)
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            // Specs for children (headers)
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), child.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), child.getLayoutParams().height);

            child.measure(childWidthSpec, childHeightSpec);

            // Laid out at the origin; onDrawOver positions it by translating the canvas instead.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
