package com.obnomex.util.gui;

/**
 * Shows and hides a dialog that blocks the screen while a task runs.
 */
public interface ProgressDialogProvider {

    void showBlockingProgressDialog();

    /**
     * Hide after the task ends, also when it failed, or the screen stays blocked.
     */
    void hideBlockingProgressDialog();
}
