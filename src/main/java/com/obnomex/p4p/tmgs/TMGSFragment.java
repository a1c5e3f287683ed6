package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the screens that list TMGS items (search results, topic monitor hits, bookmarks): it
 * creates and binds the item rows, forwards clicks to the app callback, and keeps the items marked
 * in delete mode.
 */
public abstract class TMGSFragment extends P4PFragment {

    protected boolean mDeleteModeActive = false;

    /**
     * Items marked in delete mode; updateMarkedItems moves the marks onto the items of a newer
     * result.
     */
    protected final Set<TMGSItem> mMarkedForDelete = new LinkedHashSet<>();

    /**
     * Called when the load-more row of the list is bound.
     *
     * @param lastChildIndex adapter position of that row
     */
    public abstract void onLoadMoreTriggered(int lastChildIndex);

    /**
     * Subclasses override this to supply their own holder for a view type.
     */
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        return new TMGSItemViewHolder(adapter, itemView, viewType);
    }

    public void onBindItemViewHolder(TMGSItemViewHolder holder, TMGSItem item) {
        holder.setup(item);
    }

    public void onArticleClicked(TMGSArticle article) {
        // Without a TMGSManager the click is dropped.
        if (TMGSManager.get() != null) {
            TMGSManager.get().getAppCallback().articleClicked(this, article);
        }
    }

    public void onBookmarkClicked(TMGSBookmark bookmark) {
        if (TMGSManager.get() != null) {
            TMGSManager.get().getAppCallback().onBookmarkClicked(this, bookmark);
        }
    }

    public boolean isDeleteModeActive() {
        return mDeleteModeActive;
    }

    /**
     * An item counts as marked when the same object or a marked item with the same unique id is in
     * the set, so a reloaded copy of a row still shows its mark. Null is never marked.
     */
    public synchronized boolean itemMarkedForDelete(TMGSItem item) {
        if (item == null) return false;
        if (mMarkedForDelete.contains(item)) return true;
        // Compared by unique id as well, since the set lookup alone depends on how TMGSItem
        // defines equality.
        for (TMGSItem marked : mMarkedForDelete) {
            if (marked.getUniqueId() == item.getUniqueId()) return true;
        }
        return false;
    }

    public synchronized void setItemMarkedForDelete(TMGSItem item, boolean mark) {
        if (item == null) return;
        // an older object of the same row is replaced as well
        Iterator<TMGSItem> it = mMarkedForDelete.iterator();
        while (it.hasNext()) {
            if (it.next().getUniqueId() == item.getUniqueId()) {
                it.remove();
            }
        }
        // Unmarking only removes. Marking adds after the removal, so one entry per unique id
        // stays.
        if (mark) {
            mMarkedForDelete.add(item);
        }
    }

    /**
     * Moves the marks onto the matching items of a new result (same unique id) and drops marks
     * whose item is gone.
     *
     * @return true when a mark was dropped
     */
    protected synchronized boolean updateMarkedItems(List<TMGSItem> items) {
        // Nothing is marked, so there is nothing to move or drop and items is not read.
        if (mMarkedForDelete.isEmpty()) return false;
        Map<Long, TMGSItem> byId = new HashMap<>();
        if (items != null) {
            for (TMGSItem i : items) {
                // With duplicate ids in items, the last one wins.
                byId.put(i.getUniqueId(), i);
            }
        }
        // A LinkedHashSet keeps the order in which the items were marked.
        Set<TMGSItem> updated = new LinkedHashSet<>();
        for (TMGSItem marked : mMarkedForDelete) {
            TMGSItem current = byId.get(marked.getUniqueId());
            if (current != null) {
                updated.add(current);
            }
        }
        // Sizes differ when a mark found no current item, e.g. 3 marks of which only 2 ids are in
        // items gives true.
        boolean dropped = updated.size() != mMarkedForDelete.size();
        mMarkedForDelete.clear();
        mMarkedForDelete.addAll(updated);
        return dropped;
    }

    /**
     * True while the fragment is resumed and not being removed.
     */
    public boolean canHandleUIEvent() {
        // isResumed excludes paused fragments; isRemoving excludes fragments being taken out.
        return isAdded() && isResumed() && !isRemoving();
    }

    protected void viewVISIBLE(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    protected void viewINVISIBLE(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    /**
     * Missing ids are skipped.
     */
    protected void viewVISIBLE(View parentView, int... ids) {
        setVisibility(parentView, View.VISIBLE, ids);
    }

    protected void viewINVISIBLE(View parentView, int... ids) {
        setVisibility(parentView, View.INVISIBLE, ids);
    }

    protected void viewGONE(View parentView, int... ids) {
        setVisibility(parentView, View.GONE, ids);
    }

    /**
     * Null views are skipped.
     */
    private static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            if (v != null) v.setVisibility(visibility);
        }
    }

    private static void setVisibility(View parentView, int visibility, int... ids) {
        // Without a parent nothing changes.
        if (parentView == null) return;
        for (int id : ids) {
            View v = parentView.findViewById(id);
            if (v != null) v.setVisibility(visibility);
        }
    }
}
