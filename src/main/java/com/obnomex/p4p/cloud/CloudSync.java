/*
 * Runs one synchronisation pass between local key/value entries and files and a remote server,
 * sorting what changed on each side into separate lists that callers read through the getters. run
 * dispatches on the operation type. Reset clears the local collections, then downloads all values
 * and the file index. Send-and-update posts changed values, deletes locally deleted files, uploads
 * pending files and then re-reads the file index. Each step catches its own failures into
 * subOpsErrors so later steps still run, and the boolean flags record which steps finished. At the
 * end the state is set and the result is handed to the manager's applySync.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSync implements Runnable {
    public static final int CREATED = 0;
    public static final int STARTED = 1;
    public static final int COMPLETED = 2;
    public static final int COMPLETED_WITH_ERRORS = 3;
    public static final int ERROR = -1;

    /**
     * Operation types handled by run; any other value skips all network work and completes with no
     * errors.
     */
    public static final int OP_RESET_TO_SERVER_STATE = 0;
    public static final int OP_SEND_AND_UPDATE = 2;

    /**
     * Starts as CREATED; run ends by setting COMPLETED or COMPLETED_WITH_ERRORS.
     */
    protected int mState = CREATED;
    protected int mOpType;

    protected CloudManager mCM;
    protected List<CloudFile> mAllFiles = new ArrayList<>();
    protected List<CloudFile> mFilesLocallyDeleted = new ArrayList<>();
    protected List<CloudFile> mFilesLocallyAdded = new ArrayList<>();
    protected List<CloudFile> mFilesRemotelyDeleted = new ArrayList<>();
    protected List<CloudFile> mFilesRemotelyAdded = new ArrayList<>();
    protected List<CloudFile> mFilesRemotelyModified = new ArrayList<>();
    protected List<CloudKV> mAllValues = new ArrayList<>();
    protected List<CloudKV> mValuesLocallyModified = new ArrayList<>();
    protected List<CloudKV> mValuesRemotelyModified = new ArrayList<>();
    protected List<CloudKV> mValuesRemotelyRemoved = new ArrayList<>();
    protected List<CloudKV> mValuesRemotelyAdded = new ArrayList<>();
    protected List<CloudKV> mAllRemoteValues = new ArrayList<>();

    protected HashMap<String, CloudKV> mValuesByName;
    protected HashMap<String, CloudFile> mCloudFilesByName;

    /**
     * Each flag turns true only when its step gets through to its last line without a
     * communication error or exception.
     */
    protected boolean mValuesDownloaded = false;
    protected boolean mValuesSent = false;
    protected boolean mFileIndexDownloaded = false;
    protected boolean mFilesUploaded = false;
    protected boolean mFilesDeleted = false;

    /**
     * One entry per failed step or per failed file, tagged with the step name and, for file steps,
     * the file involved.
     */
    private List<CloudError> subOpsErrors = new ArrayList<>();

    /**
     * run and downloadFileIndex clear or remove entries from the collections obtained here, so
     * after run they no longer hold their starting contents.
     */
    public CloudSync(CloudManager cm, int opType) {
        mCM = cm;
        mOpType = opType;
        mAllFiles = cm.getFiles();
        mAllValues = cm.getValues();
        mValuesByName = cm.getValuesByName();
        mCloudFilesByName = cm.getCloudFilesByName();
    }


    /**
     * Matches each remote index entry against mCloudFilesByName by name and removes every matched
     * name, so the names left after the loop are files known locally but missing remotely.
     * Example: saved {a, b} and index [a newer, c] give a as remotely modified, c as remotely
     * added and b as remotely deleted.
     */
    private void downloadFileIndex() {
        try{
            HttpHelper.Response<String> response = HttpHelper.RequestGet(mCM.getFileIndexUrl());
            if(!response.commStatusOk()){
                subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "downloadFileIndexError", "commError", response.getThrownError(), this, null));
                return;
            }
            JSONArray fileListJson = new JSONArray(response.getContent());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for(int i=0; i<fileListJson.length(); i++){
                JSONObject obj = fileListJson.getJSONObject(i);
                // A missing lastModified defaults to now, so an existing file without it counts as
                // remotely modified unless its saved date lies in the future. A malformed date
                // throws and is caught below.
                Date lm = (obj.has("lastModified"))?sdf.parse(obj.getString("lastModified")):new Date();
                String name = obj.getString("name");
                JSONObject metadata = obj.optJSONObject("metadata");
                if(metadata==null) metadata = new JSONObject();

                CloudFile savedFile = mCloudFilesByName.get(name);
                if(savedFile==null) {
                    CloudFile remoteFile = new CloudFile(mCM, name, lm, metadata, true);
                    mFilesRemotelyAdded.add(remoteFile);
                } else if(lm.after(savedFile.getLastModified())) {
                    CloudFile remoteFile = new CloudFile(mCM, name, lm, metadata, true);
                    mFilesRemotelyModified.add(remoteFile);
                    mCloudFilesByName.remove(name);
                } else {
                    // The remote copy is not newer; a saved file still pending sync and not
                    // deleted is listed as locally added, built from the remote entry's data.
                    if(savedFile.needsSync() && !savedFile.isDeleted()) {
                        CloudFile remoteFile = new CloudFile(mCM, name, lm, metadata, true);
                        mFilesLocallyAdded.add(remoteFile);
                    }
                    mCloudFilesByName.remove(name);
                }
            }
            for(CloudFile removedFile : mCloudFilesByName.values()) {
                mFilesRemotelyDeleted.add(removedFile);
            }

            // Left false if any entry fails to parse, in which case the lists may already be
            // partly filled.
            mFileIndexDownloaded = true;
        }catch(Throwable e){
            subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "downloadFileIndexError", e.getClass().getCanonicalName(), e, this, null));
        }
    }

    public boolean fileIndexDownloaded(){
        return mFileIndexDownloaded;
    }

    public boolean filesDeleted(){
        return mFilesDeleted;
    }

    public boolean filesUploaded(){
        return mFilesUploaded;
    }

    /**
     * Filled by either operation from the server's reply.
     */
    public List<CloudKV> getAllRemoteValues(){ return mAllRemoteValues; }

    public List<CloudKV> getAllValues() {
        return mAllValues;
    }

    public List<CloudFile> getFilesLocallyAdded() {
        return mFilesLocallyAdded;
    }

    public List<CloudFile> getFilesLocallyDeleted() {
        return mFilesLocallyDeleted;
    }

    public List<CloudFile> getFilesRemotelyAdded() {
        return mFilesRemotelyAdded;
    }

    public List<CloudFile> getFilesRemotelyDeleted() {
        return mFilesRemotelyDeleted;
    }

    public List<CloudFile> getFilesRemotelyModified() {
        return mFilesRemotelyModified;
    }

    public int getOpType() {
        return mOpType;
    }

    public List<CloudKV> getRemotelyRemovedValues(){ return mValuesRemotelyRemoved; }

    public int getState() {
        return mState;
    }

    public List<CloudError> getSubOpsErrors() {
        return subOpsErrors;
    }

    public boolean isInProgress() {
        return mState == STARTED;
    }

    public boolean isOk() {
        return mState == COMPLETED;
    }

    @Override
    public void run() {
        switch (mOpType){
            case CloudSync.OP_RESET_TO_SERVER_STATE:
                // Cleared before the download so server state replaces local state; if the
                // download fails they stay empty.
                mAllValues.clear();
                mValuesByName.clear();
                mAllFiles.clear();
                mCloudFilesByName.clear();
                try {
                    // The reply must be a JSON array of objects, each mapping keys to values;
                    // every key of every object becomes one remote value.
                    HttpHelper.Response<String> response = HttpHelper.RequestPost(mCM.getKVStoreUrl() + "?" + mCM.getUrlAuthParams());
                    if (!response.commStatusOk()) {
                        subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "downloadValuesError", "commError", response.getThrownError(), this, null));
                    } else {
                        String valuesJsonStr = response.getContent();
                        JSONArray valuesJson = new JSONArray(valuesJsonStr);
                        for (int i = 0; i < valuesJson.length(); i++) {
                            JSONObject obj = valuesJson.getJSONObject(i);
                            Iterator<String> keys = obj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String val = obj.getString(key);
                                CloudKV remoteValue = new CloudKV(mCM, key, val, true);
                                mAllRemoteValues.add(remoteValue);
                            }
                        }
                        mValuesDownloaded = true;
                    }
                }catch (Throwable e){
                    subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "downloadValuesError", e.getClass().getCanonicalName(), e, this, null));
                }
                // Runs even when the value download failed. Since the name map was just cleared,
                // every listed file lands in the remotely added list and none in the remotely
                // deleted list.
                downloadFileIndex();

                break;
            case CloudSync.OP_SEND_AND_UPDATE:
                // Deleted values also need sync, so they are included here and sent below.
                for(CloudKV cvp : mAllValues){
                    if(!cvp.needsSync()) continue;
                    mValuesLocallyModified.add(cvp);
                }

                try{
                    String url = mCM.getKVStoreUrl();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("appId", mCM.getAppId());
                    if(mCM.getSsoId() != null) params.put("ssoId", mCM.getSsoId());
                    if(!mValuesLocallyModified.isEmpty()) {
                        JSONArray dataJson = new JSONArray();
                        for (CloudKV cv : mValuesLocallyModified) {
                            JSONObject cvJson = new JSONObject();
                            // Each change is a one-key object, and a deleted value is sent as an
                            // empty string, e.g. [{"k1":"v1"},{"k2":""}].
                            cvJson.put(cv.key(), cv.isDeleted() ? "" : cv.val());
                            dataJson.put(cvJson);
                        }
                        params.put("data", dataJson.toString());
                    }

                    // Posted even with no local changes, because the reply is what carries the
                    // server's current values.
                    HttpHelper.Response<String> response = HttpHelper.RequestPost(url, params);
                    if (!response.commStatusOk()) {
                        subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "downloadValuesError", "commError", response.getThrownError(), this, null));
                    }else{
                        String resultJsonStr = response.getContent();
                        JSONArray resultJson = new JSONArray(resultJsonStr);
                        for(int i=0; i<resultJson.length(); i++){
                            JSONObject obj = resultJson.getJSONObject(i);
                            Iterator<String> keys = obj.keys();
                            while(keys.hasNext()){
                                String key = keys.next();
                                String val = obj.getString(key);
                                CloudKV remoteValue = new CloudKV(mCM, key, val);
                                remoteValue.setSync(true);
                                mAllRemoteValues.add(remoteValue);

                                // Example: local {x:1, y:2} and reply [{x:1}, {z:3}] give z as
                                // added and y as removed, while x is matched but not listed
                                // because its value is equal.
                                CloudKV localValue = mValuesByName.get(key);
                                if(localValue==null) {
                                    mValuesRemotelyAdded.add(remoteValue);
                                }else {
                                    if(!remoteValue.val().equals(localValue.val())) {
                                        mValuesRemotelyModified.add(remoteValue);
                                    }
                                    mValuesByName.remove(key);
                                }
                            }
                        }

                        mValuesRemotelyRemoved.addAll(mValuesByName.values());


                        mValuesDownloaded = true;
                        mValuesSent = true;
                    }
                }catch (Throwable e){
                    subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "sendValuesError", e.getClass().getCanonicalName(), e, this, null));
                }

                /*
                 *   DELETE CLOUD FILES
                 */

                String deleteUrl = mCM.getFileDeleteUrl() + "?" + mCM.getUrlAuthParams() + "&package=";
                // An explicit iterator lets deleted files be removed from mAllFiles during the
                // loop; removing inside a for-each would throw ConcurrentModificationException.
                Iterator<CloudFile> it = mAllFiles.iterator();
                while (it.hasNext()){
                    CloudFile file = it.next();
                    if(!file.isDeleted()) continue;
                    // The file leaves the local list and name map before the request, so it is
                    // gone locally even if the server call fails; the error keeps a reference to
                    // it.
                    it.remove();
                    mCloudFilesByName.remove(file.getName());
                    mFilesLocallyDeleted.add(file);

                    try {
                        // The name is URL-encoded as UTF-8 so spaces or ampersands in it cannot
                        // break the package query parameter.
                        String urin = deleteUrl + URLEncoder.encode(file.getName(), "UTF-8");
                        HttpHelper.Response<String> response = HttpHelper.RequestGet(urin);
                        if(!response.commStatusOk()) {
                            subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "deleteFilesError", "commError", response.getThrownError(), this, file));
                            continue;
                        }
                        String resultJsonStr = response.getContent();
                        JSONObject resultJson = new JSONObject(resultJsonStr);
                        // Only an errorCode of exactly "ERROR" counts as failure; a reply without
                        // errorCode is taken as success.
                        if(resultJson.optString("errorCode", "OK").equals("ERROR")){
                            subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "deleteFilesError", resultJson.optString("error", "server returned error"), null, this, file));
                        }else{
                            file.setSync(true);
                        }
                        // Set after any parsed reply, including an ERROR one, so a single answered
                        // request is enough to trigger the wait below.
                        mFilesDeleted = true;
                    }catch (Throwable e){
                        subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "deleteFilesError", e.getClass().getCanonicalName(), e, this, file));
                    }
                }

                if(mFilesDeleted){
                    // give the server time to finish the deletions before uploading
                    try {
                        Thread.sleep(5 * 1000);
                    }catch (Throwable e){}
                }

                /*
                 *   UPLOAD CLOUD FILES
                 */

                String uploadUrl = mCM.getFileAddUrl();
                // Kept outside the loop so the catch block can attach the file being processed
                // when the exception occurred.
                CloudFile thisFile = null;
                HashMap<String,String> fileParams = new HashMap<>();
                // a communication error stops the uploads without marking them as done
                upload:
                try{
                    for (CloudFile file : mAllFiles) {
                        thisFile = file;
                        // Cleared on every pass so parameters from the previous file never reach
                        // the next request.
                        fileParams.clear();

                        if (!file.needsSync()) continue;
                        if (file.isDeleted()) continue;
                        fileParams.put("appId", mCM.getAppId());
                        if (mCM.getSsoId() != null) fileParams.put("ssoId",mCM.getSsoId());
                        fileParams.put("metadata", file.getMetadataObj().toString());


                        // The file is sent under the field name package, together with appId, the
                        // optional ssoId and the file's metadata as a JSON string.
                        HttpHelper.Response<String> response = HttpHelper.RequestPostWithFile(uploadUrl, fileParams, "package", file.getFile());
                        if(!response.commStatusOk()) {
                            subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "uploadFilesError", "commError", response.getThrownError(), this, file));
                            break upload;
                        }
                        String resultJsonStr = response.getContent();
                        JSONObject resultJson = new JSONObject(resultJsonStr);

                        // A server-side ERROR records an error and moves on to the next file,
                        // leaving this file without setSync(true).
                        if(resultJson.optString("errorCode", "OK").equals("ERROR")){
                            subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "deleteFilesError", resultJson.optString("error", "server returned error"), null, this, file));
                        }else{
                            file.setSync(true);
                        }
                    }
                    // Reached when the loop finishes, even if some files got server-side ERROR
                    // replies.
                    mFilesUploaded = true;
                }catch (Throwable e){
                    subOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, "uploadFilesError", e.getClass().getCanonicalName(), e, this, thisFile));
                }

                // Re-read after the uploads so the index reflects what the server now holds; it
                // also runs after a failed upload.
                downloadFileIndex();


            // The send case has no break and falls through to here, which only leaves the switch.
            default:
                break;
        }

        // The outcome depends only on whether any step recorded an error; syncError is notified
        // before the manager receives the finished sync.
        if(subOpsErrors.isEmpty()){
            mState = COMPLETED;
        }else{
            mState = COMPLETED_WITH_ERRORS;
            CloudError.syncError(mCM, this, subOpsErrors);
        }
        // Called for every operation type, including unknown ones and runs that ended with errors.
        mCM.applySync(this);
    }

    public boolean valuesDownloaded(){
        return  mValuesDownloaded;
    }

    public boolean valuesSent(){
        return  mValuesSent;
    }
}
