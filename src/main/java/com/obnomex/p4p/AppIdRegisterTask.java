/*
 * Registers this device, by its UDID, under the given app id through the register URL from
 * MainJSON. The outcome goes to the listener.
 */
package com.obnomex.p4p;

public class AppIdRegisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdRegisterDeviceResult> {
    private String appId;
    private AppIdRegisterTaskListener listener;

    public AppIdRegisterTask(String appId, AppIdRegisterTaskListener listener) {
        this.listener = listener;
        this.appId = appId;
    }

    @Override
    protected Platform.AppIdRegisterDeviceResult doInBackground(Void... params) {
        Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> saveResult = Platform.appIdRegisterDevice(App.get().getState().getMainJSON().getRegisterDeviceUrl(), appId, Settings.get().getUDID());
        // When communication fails the listener receives null, so it has to handle a null result.
        if (!saveResult.comStatus) {
            return null;
        }
        // When the platform answers but refuses, the result comes back with status false and the
        // stored app id and abos stay unchanged. Only on success is the returned id saved and abos
        // rebuilt from the returned payment list.
        if (saveResult.result.status) {
            Settings.get().setAppId(saveResult.result.appId);
            App.get().restoreAbosFromList(saveResult.result.appIdPayments, App.get().getState(), App.get().abo(), App.get().archive(), false, true);
        }
        return saveResult.result;
    }

    @Override
    protected void onPostExecute(Platform.AppIdRegisterDeviceResult appIdRegisterDeviceResult) {
        listener.appIdRegisterCompleted(appIdRegisterDeviceResult);
    }

    public static interface AppIdRegisterTaskListener {
        public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult appIdRegisterDeviceResult);
    }
}
