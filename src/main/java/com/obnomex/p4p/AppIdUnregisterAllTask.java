/*
 * Asks the platform to reset the app id for this device's UDID and tells the listener whether that
 * worked.
 */
package com.obnomex.p4p;

public class AppIdUnregisterAllTask extends P4PAsyncTask<Void, Void, Boolean> {
    private String appId;
    private AppIdUnregisterAllTaskListener listener;

    public AppIdUnregisterAllTask(String appId, AppIdUnregisterAllTaskListener listener) {
        this.listener = listener;
        this.appId = appId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Platform.PlatformResult<Platform.AppIdResetResult> result = Platform.appIdReset(App.get().getState().getMainJSON().getResetAppIdUrl(), appId, Settings.get().getUDID());
        // Both a failed connection and a refusal from the platform produce false, so the listener
        // cannot tell them apart.
        if (result.comStatus && result.result.status) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean appIdUnregisterDeviceResult) {
        listener.appIdUnregisterAllCompleted(appIdUnregisterDeviceResult);
    }

    public static interface AppIdUnregisterAllTaskListener {
        public void appIdUnregisterAllCompleted(boolean appId);
    }
}
