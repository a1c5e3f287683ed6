package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashSet;

/**
 * Runs the edit (delete) mode of a list screen. A click on the edit trigger starts edit mode: the
 * conclude controls (cancel and confirm) appear and the other controls given are hidden. In edit
 * mode the screen marks items through {@link #toggleMark(Object)}. Cancel leaves edit mode; confirm
 * asks the confirmation question (when one is given) and then hands the marked items to
 * {@link #onDeleteConfirm(HashSet, ProgressDialog)}, with a progress dialog carrying the
 * task-running text for the delete task to show, and leaves edit mode.
 * <p>
 * The controller also answers dialogs ({@link DialogInterface.OnClickListener}): the positive
 * button confirms the delete, any other button just closes the dialog.
 */
public abstract class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {

    protected final Activity mActivity;
    protected final View mEditTrigger;
    protected final View mCancelBtn;
    protected final View mConfirmBtn;
    protected final View[] mConcludeControlGroup;
    protected final View[] mUiGroupToHide;
    protected final CharSequence mConfirmPopupMsg;
    protected final CharSequence mTaskRunningMsg;

    private final HashSet<Object> mMarked = new HashSet<Object>();
    private final int[] mSavedVisibility;
    private boolean mEditMode = false;

    /**
     * @param editTrigger          view that starts edit mode
     * @param cancelBtn            view that leaves edit mode
     * @param confirmBtn           view that deletes the marked items
     * @param concludeControlGroup views shown only in edit mode (usually cancel and confirm)
     * @param uiGroupToHide        views hidden in edit mode (null entries are skipped)
     * @param confirmPopupMsg      question asked before deleting, or null to ask none
     * @param taskRunningMsg       text of the progress dialog handed to the delete
     */
    public EditModeController(Activity activity, View editTrigger, View cancelBtn, View confirmBtn,
                              View[] concludeControlGroup, View[] uiGroupToHide,
                              CharSequence confirmPopupMsg, CharSequence taskRunningMsg) {
        mActivity = activity;
        mEditTrigger = editTrigger;
        mCancelBtn = cancelBtn;
        mConfirmBtn = confirmBtn;
        // Null groups become empty arrays, so the loops below need no null check on the array.
        mConcludeControlGroup = concludeControlGroup == null ? new View[0] : concludeControlGroup;
        mUiGroupToHide = uiGroupToHide == null ? new View[0] : uiGroupToHide;
        mConfirmPopupMsg = confirmPopupMsg;
        mTaskRunningMsg = taskRunningMsg;
        // Indexed like mUiGroupToHide and filled each time edit mode starts.
        mSavedVisibility = new int[mUiGroupToHide.length];

        if (mEditTrigger != null)
            mEditTrigger.setOnClickListener(this);
        if (mCancelBtn != null)
            mCancelBtn.setOnClickListener(this);
        if (mConfirmBtn != null)
            mConfirmBtn.setOnClickListener(this);
        // Conclude controls start hidden, to match edit mode being off.
        for (View v : mConcludeControlGroup)
            if (v != null)
                v.setVisibility(View.GONE);
    }

    /**
     * Delete the given items; the progress dialog (not shown yet) is for the delete task.
     */
    public abstract void onDeleteConfirm(HashSet<Object> marked, ProgressDialog progressDialog);

    /**
     * Edit mode started or ended (e.g. to show or hide the marks of the items).
     */
    public abstract void onEditModeStateChanged(boolean isEditMode);

    public boolean isEditMode() {
        return mEditMode;
    }

    public boolean isMarked(Object item) {
        return mMarked.contains(item);
    }

    /**
     * Marks the item, or unmarks it when marked; only in edit mode.
     *
     * @return whether the item is marked now
     */
    public boolean toggleMark(Object item) {
        // Outside edit mode, and for null, nothing is marked.
        if (!mEditMode || item == null)
            return false;
        // remove() returns true only when the item was marked, so a second toggle unmarks it.
        if (mMarked.remove(item))
            return false;
        mMarked.add(item);
        return true;
    }

    /**
     * The marked items (the controller's own set).
     */
    public HashSet<Object> getMarked() {
        return mMarked;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        if (v == mEditTrigger) {
            setEditMode(true);
        } else if (v == mCancelBtn) {
            setEditMode(false);
        } else if (v == mConfirmBtn) {
            // Confirming with nothing marked just leaves edit mode, without a dialog or a delete.
            if (mMarked.isEmpty()) {
                setEditMode(false);
            } else if (mConfirmPopupMsg != null && mActivity != null) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(mConfirmPopupMsg)
                        .setPositiveButton(android.R.string.ok, this)
                        .setNegativeButton(android.R.string.cancel, this)
                        .create().show();
            } else {
                confirmDelete();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button but the positive one only closes the dialog. Edit mode and the marks stay.
        if (which == DialogInterface.BUTTON_POSITIVE)
            confirmDelete();
        else if (dialog != null)
            dialog.dismiss();
    }

    protected void confirmDelete() {
        // Stays null when there is no activity, so onDeleteConfirm must accept a null dialog.
        ProgressDialog progressDialog = null;
        if (mActivity != null) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(mTaskRunningMsg);
            progressDialog.setCancelable(false);
        }
        // A copy is handed over because setEditMode(false) clears mMarked right after.
        onDeleteConfirm(new HashSet<Object>(mMarked), progressDialog);
        setEditMode(false);
    }

    protected void setEditMode(boolean editMode) {
        // Repeated calls are ignored. Otherwise saved visibilities would be overwritten with GONE
        // and marks cleared needlessly.
        if (editMode == mEditMode)
            return;
        mEditMode = editMode;
        // Marks are cleared on both entering and leaving edit mode.
        mMarked.clear();
        for (View v : mConcludeControlGroup)
            if (v != null)
                v.setVisibility(editMode ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mUiGroupToHide.length; i++) {
            View v = mUiGroupToHide[i];
            if (v == null)
                continue;
            if (editMode) {
                mSavedVisibility[i] = v.getVisibility();
                v.setVisibility(View.GONE);
            } else {
                // Restores the visibility each view had when edit mode started.
                v.setVisibility(mSavedVisibility[i]);
            }
        }
        onEditModeStateChanged(editMode);
    }
}
