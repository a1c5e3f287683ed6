/*
 * Applies changes from the general log settings view straight to a C1LogSettings object. The age
 * limit, the file count limit and the enabled flag are written through at once. A reset is
 * confirmed in a dialog first. After the reset the adapter is rebuilt from the settings so the
 * rows show the restored values. The context is used only to build that AppCompat dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.view.LogSettingsView;

class MyLogSettingsInteractionListener implements LogSettingsView.OnLogSettingsInteractionListener {

    private C1LogSettings logSettings;
    private LogSettingsAdapter adapter;
    private Context context;

    public MyLogSettingsInteractionListener(Context context, C1LogSettings logSettings,
                                            LogSettingsAdapter adapter) {
        this.context = context;
        this.logSettings = logSettings;
        this.adapter = adapter;
    }

    /**
     * One listener serves both buttons. On yes, the reset must come before adapter.init, because
     * the adapter re-reads the settings.
     */
    private DialogInterface.OnClickListener getResetSettingsDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        logSettings.reset();
                        adapter.init(logSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.cancel();
                        break;
                }
            }
        };
    }

    @Override
    public void onLogFilesAgeDaysChanged(int days) {
        // The value is stored as received; no range check is done here.
        logSettings.setMaximumLogFileAgeDays(days);
    }

    @Override
    public void onLogFilesCountChanged(int count) {
        // The count is passed through unchecked, as with the age limit.
        logSettings.setMaximumLogFileCount(count);
    }

    @Override
    public void onLogSettingsEnabledChanged(boolean isEnabled) {
        logSettings.setEnabled(isEnabled);
    }

    @Override
    public void onResetLogSettingsClicked() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.log_settings_reset_title)
                .setMessage(R.string.log_settings_reset_text)
                .setNegativeButton(R.string.no, getResetSettingsDialogListener())
                .setPositiveButton(R.string.yes, getResetSettingsDialogListener())
                .show();
    }
}
