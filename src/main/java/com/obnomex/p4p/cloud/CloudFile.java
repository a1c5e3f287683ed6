package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.util.HttpHelper;

import org.json.JSONObject;

import java.io.File;
import java.util.Date;

/**
 * A file of the cloud store: its name, last change, metadata (string values) and its copy on the
 * device (in the base directory of the cloud manager). A file added or deleted locally needs a
 * sync until the server has taken it; a file known from the server is fetched with
 * {@link #downloadAsync()}, after which the event "evCloudManagerFileReady" follows.
 */
public class CloudFile {

    public static final String TAG = "CloudFile";

    public static final String EV_FILE_READY = "evCloudManagerFileReady";

    protected CloudManager mCM;
    protected final String mName;
    protected Date mLastModified;
    protected JSONObject mMetadata;
    protected volatile boolean mSync;
    protected volatile boolean mDownloaded = false;
    protected volatile boolean mDeleted = false;

    /**
     * @param cm   the manager holding the file; null for the current one
     * @param sync true for a file known from the server, false for a file added here
     */
    public CloudFile(CloudManager cm, String name, Date lastModified, JSONObject metadata, boolean sync) {
        mCM = cm;
        mName = name;
        mLastModified = lastModified;
        // Null metadata becomes an empty object, so getMeta and toJSONObject never see null.
        mMetadata = metadata != null ? metadata : new JSONObject();
        mSync = sync;
        // a file created here exists on the device already
        mDownloaded = !sync;
    }

    protected CloudManager manager() {
        // With no manager given, the current one at the time of each call is used. A file read by
        // fromJSON therefore follows a manager switch.
        return mCM != null ? mCM : CloudManager.get();
    }

    public String getName() {
        return mName;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    /**
     * The copy of the file on the device.
     */
    public File getFile() {
        return manager().getFileOnDisk(mName);
    }

    public JSONObject getMetadataObj() {
        return mMetadata;
    }

    /**
     * @return the metadata value of key, or def when there is none
     */
    public String getMeta(String key, String def) {
        // A missing key and a JSON null both give def. optString alone would return a JSON null as
        // text.
        if (key == null || !mMetadata.has(key) || mMetadata.isNull(key))
            return def;
        return mMetadata.optString(key, def);
    }

    /**
     * Marks the file deleted and removes its copy on the device; the deletion is sent with the
     * next sync.
     */
    public void delete() {
        // The file is marked deleted and unsynced before its copy is removed. A copy that cannot
        // be removed is ignored, because the mark already drives the sync.
        mDeleted = true;
        mSync = false;
        try {
            File f = getFile();
            if (f.exists())
                f.delete();
        } catch (Throwable ignore) {
        }
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isSync() {
        return mSync;
    }

    public void setSync(boolean sync) {
        mSync = sync;
    }

    public boolean needsSync() {
        return !mSync;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        mDownloaded = downloaded;
    }

    /**
     * Fetches the server copy of the file to the device on the manager's download executor. When
     * done the file is marked downloaded, the file index saved and "evCloudManagerFileReady" posted
     * with this file; a failure is reported as a CloudError.
     */
    public void downloadAsync() {
        final CloudManager cm = manager();
        // Deleted files are never fetched, and without a manager there is nowhere to fetch into.
        if (cm == null || mDeleted)
            return;
        cm.getDownloadFilesExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpHelper.Response<Void> r = HttpHelper.downloadFile(cm.getFileUrl(mName), getFile());
                    if (!r.httpOK()) {
                        // The error thrown by the download is reported if there is one; otherwise
                        // the HTTP code is named.
                        Throwable t = r.getThrownError() != null ? r.getThrownError()
                                : new IllegalStateException("HTTP " + r.getHttpCode() + " for " + mName);
                        CloudError.downloadFileError(cm, CloudFile.this, t);
                        return;
                    }
                    // The file is marked downloaded only after a successful download. The index is
                    // then saved so the mark is kept.
                    mDownloaded = true;
                    cm.saveFileIndexLocalAsync();
                    EV.post(EV_FILE_READY, CloudFile.this);
                } catch (Throwable t) {
                    Log.e(TAG, "downloadAsync " + mName, t);
                    CloudError.downloadFileError(cm, CloudFile.this, t);
                }
            }
        });
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject o = new JSONObject();
            o.put("name", mName);
            // Long.MIN_VALUE stands for no date; fromJSON maps it back to null.
            o.put("lastModified", mLastModified == null ? Long.MIN_VALUE : mLastModified.getTime());
            o.put("metadata", mMetadata);
            o.put("sync", mSync);
            o.put("downloaded", mDownloaded);
            o.put("deleted", mDeleted);
            return o;
        } catch (Throwable t) {
            // A failure gives an empty object, which fromJSON rejects for lacking "name".
            return new JSONObject();
        }
    }

    /**
     * @return the file written by {@link #toJSONObject()}, or null for null or an incomplete object
     */
    public static CloudFile fromJSON(JSONObject o) {
        if (o == null || !o.has("name"))
            return null;
        long lm = o.optLong("lastModified", Long.MIN_VALUE);
        // A missing sync flag reads as false, so the file is sent again with the next sync.
        CloudFile f = new CloudFile(null, o.optString("name"), lm == Long.MIN_VALUE ? null : new Date(lm),
                o.optJSONObject("metadata"), o.optBoolean("sync", false));
        f.mDownloaded = o.optBoolean("downloaded", false);
        f.mDeleted = o.optBoolean("deleted", false);
        return f;
    }

    @Override
    public String toString() {
        return "CloudFile{" + mName + (mDeleted ? ", deleted" : "") + (mSync ? "" : ", unsynced") + "}";
    }
}
