/*
 * Handles delete and enable actions from a single log target row by changing the target list of a
 * C1LogSettings object. A delete is confirmed in a dialog and then removes the target from both
 * the settings and the adapter. An enable toggle finds the target in the list by equality and
 * updates that stored element.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.view.LogTargetView;

class MyLogTargetInteractionListener implements LogTargetView.OnLogTargetInteractionListener {

    private Context context;
    private C1LogSettings logSettings;
    private LogSettingsAdapter adapter;

    public MyLogTargetInteractionListener(Context context, C1LogSettings logSettings,
                                          LogSettingsAdapter adapter) {
        this.context = context;
        this.logSettings = logSettings;
        this.adapter = adapter;
    }

    /**
     * The target is captured per dialog, so the yes button removes exactly the row that was
     * clicked.
     */
    private DialogInterface.OnClickListener getDeleteTargetDialogListener(final C1LogTarget target) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Removing from both the model and the adapter keeps the list in step with
                        // the display without a full rebuild. List.remove drops the first element
                        // equal to the target.
                        logSettings.getTargets().remove(target);
                        adapter.removeTarget(target);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.cancel();
                        break;
                }
            }
        };
    }

    @Override
    public void onLogTargetDeleteClicked(final C1LogTarget target) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.log_settings_delete_target)
                .setNegativeButton(R.string.no, getDeleteTargetDialogListener(target))
                .setPositiveButton(R.string.yes, getDeleteTargetDialogListener(target))
                .show();
    }

    @Override
    public void onLogTargetEnabledChanged(C1LogTarget target, boolean isEnabled) {

        // indexOf matches by equals, so the element held in the list is the one updated.
        int targetIndex = logSettings.getTargets().indexOf(target);

        // A target that is not in the list, for example one just deleted, leaves the toggle
        // without effect.
        if (targetIndex < 0) {
            return;
        }

        logSettings.getTargets().get(targetIndex).setEnabled(isEnabled);
    }
}
