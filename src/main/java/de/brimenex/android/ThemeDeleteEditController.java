/*
 * Concrete edit controller for the themes grid. Its constructor passes every argument on to the
 * inner ThemeEditController, using the given ThemenFragment as the required enclosing instance,
 * and keeps that fragment so that edit-mode changes can redraw its theme grid.
 */
package de.brimenex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.util.HashSet;

class ThemeDeleteEditController extends ThemenFragment.ThemeEditController {

    final ThemenFragment themenFragment;

    ThemeDeleteEditController(ThemenFragment themenFragment, Activity activity, View editTrigger, View cancelBtn, View confirmBtn, View[] concludeControlGroup, View[] uiGroupToHide, CharSequence confirmPopupMsg, CharSequence taskRunningMsg) {
        themenFragment.super(activity, editTrigger, cancelBtn, confirmBtn, concludeControlGroup, uiGroupToHide, confirmPopupMsg, taskRunningMsg);
        this.themenFragment = themenFragment;
    }


    @Override
    public void onDeleteConfirm(final HashSet<Object> marked, final ProgressDialog progressDialog) {
    }

    /**
     * Redrawing makes each row call setMarkState with the new edit state, which shows or hides its
     * mark.
     */
    @Override
    public void onEditModeStateChanged(boolean editModeOn) {
        themenFragment.themesAdapter.notifyDataSetChanged();
    }

}
