package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.UpdateableTextAssets;

import java.util.List;

/**
 * Background thread that refreshes the HTML files listed under "filesHTML" in the main JSON
 * (name, url, modified) in the app's text assets, each one when the server copy is newer than the
 * stored one. A file that fails keeps its stored copy.
 */
public class HtmlFilesUpdateTask extends Thread {

    public static final String TAG = HtmlFilesUpdateTask.class.getSimpleName();

    public HtmlFilesUpdateTask() {
        super(TAG);
    }

    @Override
    public void run() {
        // Waits up to C.WAIT_FOR_CONNECTION_SECONDS, checking once a second. The wait stops as
        // soon as a network is there.
        for (int i = C.WAIT_FOR_CONNECTION_SECONDS; i > 0 && !Settings.hasNetwork(); i--) {
            try {
                Thread.sleep(1000);
            } catch (Throwable ignore) {
            }
        }
        if (!Settings.hasNetwork()) {
            Log.e(TAG, "Cannot update html files - no network..");
            return;
        }

        List<MainJSON.FileHTML> files;
        UpdateableTextAssets assets;
        try {
            files = App.get().getState().getMainJSON().getFilesHTML();
            assets = App.get().getTextAssetManager();
        } catch (Throwable t) {
            // Without the main JSON or the asset manager there is nothing to compare against, so
            // the task ends without logging.
            return;
        }
        if (files == null || assets == null)
            return;

        for (MainJSON.FileHTML file : files) {
            // Caught per file, so one bad entry or failed download does not stop the remaining
            // files.
            try {
                // Entries without a name, a url or a modification stamp are skipped, not treated
                // as errors.
                if (file.name == null || file.url == null || file.url.length() == 0 || file.modified == null)
                    continue;
                if (!assets.needsUpdate(file.name, file.modified))
                    continue;
                HttpHelper.Response<String> response = HttpHelper.RequestGetHtml(file.url);
                if (response.httpOK() && response.getContent() != null) {
                    assets.update(file.name, response.getContent(), file.modified);
                    Log.i(TAG, "Updated html file " + file.name);
                } else {
                    Log.e(TAG, "Error downloading html file " + file.name + ": " + response.getHttpCode());
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error processing html file " + file.name, t);
            }
        }
    }
}
