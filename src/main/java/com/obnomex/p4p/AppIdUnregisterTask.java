/*
 * Unregisters this device from the app id. On success it clears the stored id and fetches a new
 * one through appIdGet(false), then reports to the listener whether that fetch completed.
 */
package com.obnomex.p4p;

public class AppIdUnregisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdGetResult> {
    private String appId;
    private AppIdUnregisterTaskListener listener;

    public AppIdUnregisterTask(String appId, AppIdUnregisterTaskListener listener) {
        this.listener = listener;
        this.appId = appId;
    }

    @Override
    protected Platform.AppIdGetResult doInBackground(Void... params) {
        Platform.PlatformResult<Platform.AppIdUnregisterDeviceResult> result = Platform.appIdUnregisterDevice(App.get().getState().getMainJSON().getUnregisterDeviceUrl(), appId, Settings.get().getUDID());
        if (result.comStatus && result.result.status) {
            //get new appId
            Settings.get().setAppId(null);
            return App.get().appIdGet(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Platform.AppIdGetResult appIdGetResult) {
        // Null covers a failed or refused unregister, and also a null return from appIdGet.
        if (appIdGetResult == null) {
            listener.appIdUnregisterCompleted(false);
        }
        else if (appIdGetResult.isComplete) {
            listener.appIdUnregisterCompleted(true);
        }
        else {
            //the init was incomplete, clean up
            listener.appIdUnregisterCompleted(false);
            // The listener hears false first. Then the partly obtained app id is handed back to
            // App for the old-id or unregister follow-up.
            App.get().appIdGetOldIdFromUserOrUnregister(appIdGetResult.appId);
        }
    }

    public static interface AppIdUnregisterTaskListener {
        public void appIdUnregisterCompleted(boolean appId);
    }
}
