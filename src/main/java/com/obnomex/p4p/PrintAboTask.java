/*
 * Sends a print-abo request for a PDF group with user credentials in the background, trying each
 * service URL and each print-abo id of the group until one succeeds. A blocking progress dialog is
 * shown before the work and hidden after it. The listener receives the group, the credentials and
 * the final result.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.gui.ProgressDialogProvider;

public class PrintAboTask extends P4PAsyncTask<String, Void, Platform.PlatformResult<Platform.PrintAboResult>> {

    public interface PrintAboResultListener {
        void printAboTaskDone(PdfGroup pdfGroup, String username, String password, Platform.PlatformResult<Platform.PrintAboResult> result);
    }

    private ProgressDialogProvider progressDialog;
    private PrintAboResultListener resultListener;
    private PdfGroup pdfGroup;
    private String username;
    private String password;

    public PrintAboTask(PdfGroup pdfGroup, ProgressDialogProvider progressDialog, PrintAboResultListener resultListener) {
        this.progressDialog = progressDialog;
        this.resultListener = resultListener;
        this.pdfGroup = pdfGroup;
    }

    @Override
    protected void onPreExecute() {
        if (this.progressDialog != null) {
            this.progressDialog.showBlockingProgressDialog();
        }
    }

    @Override
    protected Platform.PlatformResult<Platform.PrintAboResult> doInBackground(String... params) {
        String[] urls = Settings.get().getPrintAboServiceURLs(pdfGroup);
        // params must hold username, then password; they are kept in fields so onPostExecute can
        // pass them back.
        username = params[0];
        password = params[1];
        String[] printAboIds = pdfGroup.getProperties().getPrintAboIds();
        Platform.PlatformResult resultPars = null;
        // For URLs [u1, u2] and ids [a, b]: if u1 with a has comStatus false, u1 is dropped; then
        // if u2 with a has status false and u2 with b has status true, that result is returned.
        for (int i = 0; i < urls.length; i++) {
            String serviceUrl = urls[i];
            try {
                for (int j = 0; j < printAboIds.length; j++) {
                    resultPars = Platform.printAbo(username, password, printAboIds[j], pdfGroup, serviceUrl);
                    if (!resultPars.comStatus) {
                        break;
                    }
                    if (((Platform.PrintAboResult) resultPars.result).status) {
                        return resultPars;
                    }
                }
            } catch (Throwable t) {
            }
        }
        // Returns the last attempt's result, or null when no URL or no id was tried.
        return resultPars;
    }

    @Override
    protected void onPostExecute(Platform.PlatformResult<Platform.PrintAboResult> result) {
        if (this.resultListener != null) {
            // The listener runs before the dialog is hidden.
            this.resultListener.printAboTaskDone(pdfGroup, username, password, result);
        }
        if (this.progressDialog != null) {
            this.progressDialog.hideBlockingProgressDialog();
        }
    }

}
