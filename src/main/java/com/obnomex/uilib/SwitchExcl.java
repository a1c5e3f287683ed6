/*
 * Keeps at most one of a set of views activated, like a radio group, by registering itself as each
 * view's click listener. Selection lives only in the views' activated state, and getSelection
 * reads it back as the first activated index. A click finds the clicked index and the activated
 * index, consults the optional callback, and then activates only the clicked view unless the
 * callback rejected the change.
 */
package com.obnomex.uilib;

import android.view.View;

public class SwitchExcl implements View.OnClickListener {
    public static final int NONE = -1;

    public interface Callback {
        /**
         * @return Whether to proceed with the selection change
         */
        boolean onSwitchExclOptionSelected(SwitchExcl sw, int newIndex, int oldIndex);
    }

    protected View[] mOptionViews;
    protected SwitchExcl.Callback mListener;
    protected boolean mCallbackEveryClick = false;

    /**
     * @param selectedIndex Initial index to select, pass NONE to leave it unselected
     * @param allViews Option views to control selection, same order as generated events
     */
    public SwitchExcl(int selectedIndex, View... allViews) {
        mOptionViews = new View[allViews.length];

        for (int i = 0; i < allViews.length; i++) {
            mOptionViews[i] = allViews[i];
            // A null view aborts construction, but the views before it already have this listener
            // and their activated state set.
            if (allViews[i] == null)
                    throw new IllegalArgumentException("SwitchExcl: optionView[" + i + "] is NULL!");

            mOptionViews[i].setOnClickListener(this);
            // A selectedIndex outside 0..length-1, such as NONE, leaves every view deactivated.
            mOptionViews[i].setActivated(i == selectedIndex);
        }
    }

    public int getSelection() {
        for (int i = 0; i < mOptionViews.length; i++) {
            if (mOptionViews[i].isActivated())
                return i;
        }

        return NONE;
    }

    @Override
    public void onClick(View v) {
        int sel = NONE;
        int selected = NONE;

        for (int i = 0; i < mOptionViews.length; i++) {
            View optionView = mOptionViews[i];
            if (optionView == v) {
                sel = i;
            }
            if (optionView.isActivated()) {
                selected = i;
            }
        }

        // An exception from the callback is printed and swallowed, and the selection stays as it
        // was.
        try {
            // The callback runs only on a change, or on every click when mCallbackEveryClick is
            // set, and a false return keeps the old selection. With no listener, or on a
            // reselection without that flag, the clicked view is simply activated.
            if (mListener != null && (sel != selected || mCallbackEveryClick) && !mListener.onSwitchExclOptionSelected(this, sel, selected)) {
                // nothing to do...
            } else {
                for (int i = 0; i < mOptionViews.length; i++) {
                    mOptionViews[i].setActivated(i == sel);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Define whether onSwitchExclOptionSelected() will also be called for each reselection
     * @param reSelect
     */
    public void setCallbackEveryClick(boolean reSelect) {
        mCallbackEveryClick = reSelect;
    }

    public void setListener(SwitchExcl.Callback l) {
        mListener = l;
    }

    /**
     * Unlike a click, nothing can reject this change: the views are updated first and the
     * listener's return value is ignored. Passing NONE clears the selection.
     */
    public void setSelection(int index, boolean callListener) {
        final int old = getSelection();

        for (int i = 0; i < mOptionViews.length; i++) {
            mOptionViews[i].setActivated(i == index);
        }

        if (callListener && mListener != null)
            mListener.onSwitchExclOptionSelected(this, index, old);
    }
}
