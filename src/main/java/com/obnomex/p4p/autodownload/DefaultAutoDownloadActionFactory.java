/*
 * Builds a DefaultAutoDownloadAction from the "download" object of a config JSON by copying its
 * "pdfDocumentIds" and "pdfPlaceIds" arrays into int arrays. It also builds the notifications
 * shown while auto-download starts or cannot start for lack of a suitable network, and asks for
 * high notification importance. Any failure while reading the JSON is logged, and then no action
 * is returned.
 */
package com.obnomex.p4p.autodownload;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.util.FLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultAutoDownloadActionFactory implements AutoDownloadService.ActionFactory {

    public static final String ACTION_DOWNLOAD = "download",
        ACTION_DOWNLOAD_PDF_IDS = "pdfDocumentIds",
        ACTION_DOWNLOAD_GROUP_IDS = "pdfPlaceIds";

    /**
     * Both arrays live on the factory, so each call overwrites them and the new action receives
     * the arrays from the latest successful parse.
     */
    private int[] documentIds;
    private int[] groupIds;

    @Override
    public AutoDownloadService.Action autoDownloadCreateAction(Map<String, String> extraBundle, JSONObject configJson) {
        AutoDownloadService.Action action = null;
        try {

            // checking if data is present
            // if so, extracting document ids
            // extracting group ids

            JSONObject downloadJson = configJson.getJSONObject(ACTION_DOWNLOAD);
            if (downloadJson != null) {

                // With org.json, getJSONObject and getJSONArray throw when a key is missing or has
                // the wrong type, and getInt throws on a non-numeric entry; the catch below then
                // logs the error and the method returns null.
                JSONArray arrPdfDocumentIds = downloadJson.getJSONArray(ACTION_DOWNLOAD_PDF_IDS);
                if (arrPdfDocumentIds != null) {
                    // The array keeps the JSON order and length, so [3, 7] becomes {3, 7} and an
                    // empty JSON array gives an empty int array.
                    documentIds = new int[arrPdfDocumentIds.length()];
                    for (int i=0; i<arrPdfDocumentIds.length(); i++) {
                        documentIds[i] = arrPdfDocumentIds.getInt(i);
                    }
                }


                JSONArray arrPdfPlaceIds = downloadJson.getJSONArray(ACTION_DOWNLOAD_GROUP_IDS);
                if (arrPdfPlaceIds != null) {
                    groupIds = new int[arrPdfPlaceIds.length()];
                    for (int i=0; i<arrPdfPlaceIds.length(); i++) {
                        groupIds[i] = arrPdfPlaceIds.getInt(i);
                    }
                }

            }

            action = new DefaultAutoDownloadAction(documentIds, groupIds);
            FLog.log("AutoDownloadService", "DefaultAutoDownloadActionFactory.autoDownloadCreateAction OK");
            return action;

        } catch (Throwable e) {
            FLog.log("AutoDownloadService", "DefaultAutoDownloadActionFactory.autoDownloadCreateAction EX", e);
        }
        return null;
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(App.get());
        b.setContentTitle(App.get().getString(R.string.app_name));
        b.setSmallIcon(android.R.drawable.stat_sys_download);

        // When mobile data is allowed, the message is the generic no-network text; otherwise it is
        // the Wi-Fi-only variant, which names the stricter rule.
        String noInitNetworkNotification = App.get().getString(
                AutoDownloadService.isMobileNetworkAllowed() ?
                        R.string.autoDownloadNotifyInitFailedNoProperNetwork : R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly);
        b.setTicker(noInitNetworkNotification);
        b.setContentText(noInitNetworkNotification);

        return b;

    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(App.get());
        b.setContentTitle(App.get().getString(R.string.app_name));
        b.setSmallIcon(android.R.drawable.stat_sys_download);

        String initNotification = App.get().getString(R.string.autoDownloadNotifyInitializing);
        b.setTicker(initNotification);
        b.setContentText(initNotification);

        return b;

    }

    @Override
    public int autoDownloadNotificationImportance() {
        // The same high importance applies to every notification this factory provides.
        return NotificationManager.IMPORTANCE_HIGH;
    }

} // class
