package com.obnomex.uilib;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Locks the scrolling of an AppBarLayout, e.g. while the content below it has nothing to scroll:
 * while locked, neither the content's scrolling nor dragging the bar itself moves the bar. The
 * scroll flags of the bar's children are restored on unlock.
 */
public class AppBarLayoutScrollLock {

    private static final Map<AppBarLayout, AppBarLayoutScrollLock> sLocks = new WeakHashMap<AppBarLayout, AppBarLayoutScrollLock>();

    private final WeakReference<AppBarLayout> mAppBar;
    private final Map<View, Integer> mSavedScrollFlags = new WeakHashMap<View, Integer>();
    private boolean mLocked = false;

    /**
     * @return the lock of the app bar (one per bar), or null for null
     */
    public static synchronized AppBarLayoutScrollLock obtain(AppBarLayout appBar) {
        if (appBar == null)
            return null;
        AppBarLayoutScrollLock lock = sLocks.get(appBar);
        if (lock == null) {
            lock = new AppBarLayoutScrollLock(appBar);
            sLocks.put(appBar, lock);
        }
        return lock;
    }

    private AppBarLayoutScrollLock(AppBarLayout appBar) {
        mAppBar = new WeakReference<AppBarLayout>(appBar);
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) lp;
            AppBarLayout.Behavior behavior;
            if (clp.getBehavior() instanceof AppBarLayout.Behavior) {
                behavior = (AppBarLayout.Behavior) clp.getBehavior();
            } else {
                behavior = new AppBarLayout.Behavior();
                clp.setBehavior(behavior);
            }
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return !mLocked;
                }
            });
        }
    }

    /**
     * @param lock   true to lock, false to unlock
     * @param expand expand the bar fully (animated when it is laid out)
     */
    public void lockScrolling(boolean lock, boolean expand) {
        AppBarLayout appBar = mAppBar.get();
        if (appBar == null)
            return;
        if (expand)
            appBar.setExpanded(true, ViewCompat.isLaidOut(appBar));
        if (lock == mLocked)
            return;
        mLocked = lock;
        for (int i = 0; i < appBar.getChildCount(); i++) {
            View child = appBar.getChildAt(i);
            if (!(child.getLayoutParams() instanceof AppBarLayout.LayoutParams))
                continue;
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) child.getLayoutParams();
            if (lock) {
                mSavedScrollFlags.put(child, lp.getScrollFlags());
                lp.setScrollFlags(0);
            } else {
                Integer flags = mSavedScrollFlags.remove(child);
                if (flags != null)
                    lp.setScrollFlags(flags);
            }
            child.setLayoutParams(lp);
        }
    }
}
