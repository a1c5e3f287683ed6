/*
 * Describes a cloud-manager failure and publishes it: each static helper builds one error of a
 * given type and posts it on the "evCloudManagerError" event. The init, download and save helpers
 * take the error code and message from a throwable's class name and message, while the merge
 * helper takes them from the caller. The sync helper builds an aggregate with fixed text that
 * holds the failing sync and the list of sub-errors, and the download helper also records the file
 * that failed.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;

import java.util.List;

public class CloudError {
    public static final int INIT_ERROR = 1;
    public static final int MERGE_TO_SSO_ERROR = 2;
    public static final int SYNC_ERROR = 3;
    public static final int SYNC_SUB_ERROR = 4;
    public static final int FILE_DOWNLOAD_ERROR = 5;
    public static final int SAVE_LOCAL_ERROR = 6;

    private CloudManager manager;
    private int type; // values INIT_ERROR etc
    private String errCode;
    private String msg;
    private Throwable throwable;
    private CloudSync cloudSync; // optional field, set for type SYNC_ERROR

    private CloudFile cloudFile; // optional field that holds the CloudFile that caused the error from type FILE_DOWNLOAD_ERROR

    private List<CloudError> subErrors; // used for type SYNC_ERROR



    /**
     * The constructor does not set the sub-error list; only syncError assigns it.
     */
    public CloudError(CloudManager manager, int type, String errCode, String msg, Throwable throwable, CloudSync reasonSync, CloudFile cloudFile){
        this.manager = manager;
        this.type = type;
        this.errCode = errCode;
        this.msg = msg;
        this.throwable = throwable;
        this.cloudSync = reasonSync;
        this.cloudFile = cloudFile;
    }

    public CloudManager getCM() {
        return manager;
    }

    public int getType() {
        return type;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public CloudSync getCloudSync() {
        return cloudSync;
    }

    public CloudFile getCloudFile(){
        return cloudFile;
    }

    /**
     * Null for every type except SYNC_ERROR, where it is the list given to syncError.
     */
    public List<CloudError> getSubErrors() {
        return subErrors;
    }

    /**
     * Carries no sync or file; the code and message are passed through unchanged.
     */
    public static void mergeToSsoError(CloudManager manager, String errCode, String msg, Throwable throwable) {
        EV.post("evCloudManagerError", new CloudError(
                manager
                , MERGE_TO_SSO_ERROR
                , errCode, msg, throwable
                , null, null
        ));
    }

    /**
     * The throwable must not be null, since its class name and message become the error code and
     * message.
     */
    public static void initError(CloudManager manager, Throwable throwable) {
        EV.post("evCloudManagerError", new CloudError(
                manager, INIT_ERROR
                , throwable.getClass().getName(), throwable.getMessage(), throwable
                , null, null
        ));
    }

    /**
     * The error has no throwable of its own; the list is stored by reference, so later changes to
     * it show through getSubErrors.
     */
    public static void syncError(CloudManager manager, CloudSync reasonSync, List<CloudError> cloudErrors){
        CloudError ce = new CloudError(manager
                , SYNC_ERROR
                , "sync error"
                , "check sub errors for details"
                , null
                , reasonSync
                , null);
        ce.subErrors = cloudErrors;
        EV.post("evCloudManagerError", ce);
    }

    /**
     * Like initError, but it also keeps the CloudFile whose download failed so listeners can tell
     * which file it was.
     */
    public static void downloadFileError(CloudManager manager, CloudFile cloudFile, Throwable throwable){
        CloudError ce = new CloudError(manager
                , FILE_DOWNLOAD_ERROR
                , throwable.getClass().getName()
                , throwable.getMessage()
                , throwable
                , null
                , cloudFile);
        EV.post("evCloudManagerError", ce);

    }

    /**
     * Built like initError but with type SAVE_LOCAL_ERROR, and it also needs a non-null throwable.
     */
    public static void saveLocalError(CloudManager manager, Throwable throwable){
        CloudError ce = new CloudError(manager
                , SAVE_LOCAL_ERROR
                , throwable.getClass().getName()
                , throwable.getMessage()
                , throwable
                , null
                , null);
        EV.post("evCloudManagerError", ce);
    }
}
