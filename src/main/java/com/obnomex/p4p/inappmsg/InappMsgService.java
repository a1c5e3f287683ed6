/*
 * Acts as the single entry point for in-app messages: a lazily created instance that stays
 * disabled until init succeeds. init builds the message manager on a storage file derived from the
 * device udid, creates the content folder for downloaded pages, enables the service and
 * immediately resends unsynced confirmations. Until then, each instance method returns at once or
 * gives an empty list. Afterwards, each one reads the udid and company app id and delegates
 * fetching, confirming and resending to the manager.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


public class InappMsgService {

    /**
     * Static, so it stays false until init succeeds and gates every instance method.
     */
    private static boolean enabled = false;

    private static InappMsgService instance;

    public static InappMsgService get() {
        if (instance == null) {
            instance = new InappMsgService();
        }

        return instance;
    }

    public static boolean init(String fetchUrl, String confirmUrl, int countOfLastMessages) {
        // Both URLs are required; if either is empty, the service stays disabled and false is
        // returned.
        if(TextUtils.isEmpty(fetchUrl) || TextUtils.isEmpty(confirmUrl)) {
            return false;
        }

        // The storage file name is the MD5 of the udid plus .iamsg, so each device id gets its own
        // file under the base storage dir.
        String repFilePath = Settings.get().getUDID() + ".iamsg";
        repFilePath = Settings.calculateMD5(repFilePath);
        File f = new File(App.get().getBaseStorageDir(), repFilePath);

        // f.exists() is passed so the manager knows whether the file was already present.
        InappMsgManager manager = new InappMsgManager(f.getAbsolutePath(),
                C.get.SS_SETTINGS_SK(Settings.get().getUDID()),
                fetchUrl,
                confirmUrl,
                f.exists(),
                countOfLastMessages);

        // Reuses any instance created by get(), so references held from before init see it
        // enabled.
        get();
        instance.repository = manager;
        instance.contentDir = new File(App.get().getBaseStorageDir(), ".inappmsgs");

        if (!instance.contentDir.isDirectory()) {
            instance.contentDir.mkdirs();
        }

        InappMsgService.enabled = true;

        instance.syncConfirmedMessages(null);

        return true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private InappMsgService() {

    }

    private InappMsgManager repository;
    private File contentDir;

    public void confirmMessage(InappMsgListener listener, InappMessage message) {
        confirmMessage(listener, message, false);
    }

    public List<InappMessage> getAllMessages() {
        if (enabled == false) {
            return new ArrayList<InappMessage>(1);
        }

        // Every listing also triggers syncConfirmedMessages without a listener before returning.
        syncConfirmedMessages(null);

        return repository.getMessages();
    }

    public File getDownloadedMsgContentDir() {
        return contentDir;
    }

    public List<InappMessage> getPendingMessages() {
        if (enabled == false) {
            return new ArrayList<InappMessage>(1);
        }

        return repository.getUnconfirmedMessages();
    }

    public void loadNewMessage(InappMsgListener listener, boolean closeAfterDownload) {
        if (enabled == false) {
            return;
        }

        String udid = Settings.get().getUDID();
        String appId = C.get.getCompanyAppId();
        repository.startFetch(listener, appId, udid, closeAfterDownload);
    }

    public void loadPendingMessagesAtStartup() {
        if (enabled == false) {
            return;
        }

        loadNewMessage(null, true);
    }

    public void syncConfirmedMessages(InappMsgListener listener) {
        if (enabled == false) {
            return;
        }

        String udid = Settings.get().getUDID();
        String appId = C.get.getCompanyAppId();
        repository.resendUnsynced(listener, appId, udid);
    }

    /**
     * forceCOnfirm goes to the manager unchanged; the two-argument overload passes false.
     */
    public void confirmMessage(InappMsgListener listener, InappMessage message, boolean forceCOnfirm) {
        if (enabled == false) {
            return;
        }

        String udid = Settings.get().getUDID();
        String appId = C.get.getCompanyAppId();
        repository.resendMessage(listener, appId, udid, message, forceCOnfirm);
    }

}
