package com.obnomex.p4p.cloud;

import com.obnomex.p4p.Settings;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates cloud managers that keep the store on the device only: nothing is sent to or fetched
 * from a server. A sync saves the store and drops the deleted entries (they need to reach no
 * server).
 */
public class CloudManagerOfflineFactory extends CloudManagerFactory {

    public CloudManagerOfflineFactory() {
    }

    @Override
    public CloudManager createAndInitCloudManager(CloudManager oldInstance) {
        // Settings may not be set up yet. Both ids are then null and are passed on to accountOf as
        // they are.
        String appId = Settings.get() == null ? null : Settings.get().getAppId();
        String ssoId = Settings.get() == null ? null : Settings.get().getP4PSsoId();
        String account = accountOf(appId, ssoId);
        CloudManager cm = createLocalCloudManager(getBaseDir(account), getLocalKey(account));
        // The manager is initialised before it is returned, so callers get it ready to use. Each
        // call builds a new one.
        cm.initInstance();
        return cm;
    }

    static CloudManager createLocalCloudManager(File baseDir, String localKey) {
        return new LocalCloudManager(baseDir, localKey);
    }

    /**
     * A cloud manager without server.
     */
    static class LocalCloudManager extends CloudManager {

        LocalCloudManager(File baseDir, String skey) {
            super(baseDir, skey);
        }

        /**
         * Saves the store; entries deleted locally are dropped for good.
         */
        @Override
        public synchronized void syncSaveAndUpdate() {
            // The iterator's remove is used because removing from the map inside a for-each loop
            // throws ConcurrentModificationException. Deleted entries have no server to reach, so
            // they are dropped before the save and never reach the stored file.
            Iterator<Map.Entry<String, CloudKV>> kvs = mValuesByName.entrySet().iterator();
            while (kvs.hasNext())
                if (kvs.next().getValue().isDeleted())
                    kvs.remove();
            Iterator<Map.Entry<String, CloudFile>> files = mCloudFilesByName.entrySet().iterator();
            while (files.hasNext())
                if (files.next().getValue().isDeleted())
                    files.remove();
            saveLocal();
        }

        /**
         * There is no server state: a store that cannot be read starts empty.
         */
        @Override
        public synchronized void syncResetToServerState() {
            // Clearing both maps and saving writes an empty store, so the next load also starts
            // empty.
            mValuesByName.clear();
            mCloudFilesByName.clear();
            saveLocal();
        }

        /**
         * An offline store has no server account to merge into, so this does nothing.
         */
        @Override
        public void mergeToSso(CloudManager anonymousCloudManager) {
        }
    }
}
