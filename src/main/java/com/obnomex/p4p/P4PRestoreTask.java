/*
 * Runs a restore in the background behind a blocking progress dialog and then reports to the
 * listener. doInBackground returns a code: 0 when done, 1 when restoring did not complete, and 2
 * when the user is being asked for an old app id. onPostExecute hides the dialog and calls the
 * listener with true only for 0, skipping it for 2.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

public class P4PRestoreTask extends P4PAsyncTask<Boolean, Void, Integer> {

    public interface P4PRestoreTaskListener {
        void p4pRestoreDone(boolean success); //success means: nothing further for user to do
    }

    private ProgressDialogProvider progressDialog;
    private P4PRestoreTaskListener listener;

    public P4PRestoreTask(P4PRestoreTaskListener listener, ProgressDialogProvider progressDialog){
        this.listener = listener;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        if(this.progressDialog != null){
            this.progressDialog.showBlockingProgressDialog();
        }
    }

    @Override
    protected Integer doInBackground(Boolean... notUsed) {

        // Payments are synced first, with false as the argument, on both paths below.
        App.get().syncPaymentsToP2P(false);

        if (C.USE_APPID) {
            // A null result, or one that is neither complete nor asking for the old id, falls
            // through to code 1.
            final Platform.AppIdGetResult aidgr = App.get().appIdGet(true);
            if (aidgr != null) {
                if(aidgr.isComplete) return 0; //nothing further to do
                else if(aidgr.isRequestOldAppId){
                    // With no current activity, the prompt runs directly on this background thread
                    // instead of being posted to the UI thread.
                    if(App.get().getCurrActivity()!=null) {
                        App.get().getCurrActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.get().appIdGetOldIdFromUserOrUnregister(aidgr.appId);
                            }
                        });
                    } else {
                        App.get().appIdGetOldIdFromUserOrUnregister(aidgr.appId);
                    }
                    //the old app id is requested from the user, the listener is not notified
                    return 2;
                }
            }
            return 1;
        } else {
            if (!App.get().restoreAbos(App.get().getState(), App.get().abo(), App.get().archive(), true, true)) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer notUsed){
        if(this.progressDialog != null){
            this.progressDialog.hideBlockingProgressDialog();
        }
        // Code 2 skips the listener entirely; 1 reports false and 0 reports true.
        if(notUsed!=2 && this.listener!=null){
            this.listener.p4pRestoreDone(notUsed==0);
        }
    }


}
