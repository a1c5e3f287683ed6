/*
 * Checks in the background, behind a blocking progress dialog, whether an abo is available for the
 * top-level group of a PDF group, using one string argument, and passes the platform result to the
 * listener.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.gui.ProgressDialogProvider;

public class ProbeAboTask extends P4PAsyncTask<String, Void, Platform.PlatformResult<Platform.ProbeAboResult>> {

    public interface ProbeAboResultListener {
        void probeAboTaskDone(Platform.PlatformResult<Platform.ProbeAboResult> result);
    }

    private ProgressDialogProvider progressDialog;
    private ProbeAboResultListener resultListener;
    private PdfGroup pdfGroup;

    public ProbeAboTask(PdfGroup pdfGroup, ProgressDialogProvider progressDialog, ProbeAboResultListener resultListener) {
        this.resultListener = resultListener;
        this.progressDialog = progressDialog;
        // A negative parent id marks a top-level group, which is used as is; otherwise the parent
        // group is probed, so a child never queries its own id.
        if (pdfGroup.getParentGroupId() < 0) {
            this.pdfGroup = pdfGroup;
        } else {
            this.pdfGroup = pdfGroup.getParentGroup();
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.progressDialog != null) {
            this.progressDialog.showBlockingProgressDialog();
        }
    }

    @Override
    protected Platform.PlatformResult<Platform.ProbeAboResult> doInBackground(String... params) {
        // Only params[0] is used, passed along with the group id.
        return Platform.probeAboAvailable(pdfGroup.getGroupId(), params[0]);
    }

    @Override
    protected void onPostExecute(Platform.PlatformResult<Platform.ProbeAboResult> result) {
        // Notified before the dialog is hidden.
        if (this.resultListener != null) {
            this.resultListener.probeAboTaskDone(result);
        }
        if (this.progressDialog != null) {
            this.progressDialog.hideBlockingProgressDialog();
        }
    }

}
