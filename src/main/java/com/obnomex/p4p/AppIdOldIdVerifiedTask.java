/*
 * Takes the app id from the state's id lookup result and restores abos, print abos and managed
 * items off the main flow. Then it marks the state INIT_OK, installs it in App and fires app init.
 */
package com.obnomex.p4p;

public class AppIdOldIdVerifiedTask extends P4PAsyncTask<Void, Void, AppState> {
    private AppState appState;

    public AppIdOldIdVerifiedTask(AppState appState) {
        this.appState = appState;
    }

    @Override
    protected AppState doInBackground(Void... params) {
        Settings.get().setAppId(appState.appIdGetResult.appId);
        App.get().restoreAbos(appState, App.get().abo(), App.get().archive(), false, true);
        App.get().abo().checkPrintAbos(appState);
        App.get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
        return appState;
    }

    @Override
    protected void onPostExecute(AppState appState) {
        // The state is only installed when doInBackground handed one back.
        if (appState != null) {
            appState.setStatusCode(AppState.INIT_OK);
            App.get().setAppState(appState);
            App.get().fireAppInit();
        }
    }
}
