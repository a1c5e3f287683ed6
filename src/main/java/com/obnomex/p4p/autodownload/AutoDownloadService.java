/*
 * Runs queued download actions in a foreground Android service, usually started from a push
 * message. processPush asks the installed ActionFactory for an Action, and init adds it to the
 * static queue, records the last-action time and starts the service with ACTION_INIT.
 * onStartCommand takes a wake lock, shows a foreground notification, waits up to 30 seconds for a
 * network the preferences allow, then calls initApp. On evAppInitDone each queued Action that
 * accepts the AppState goes to an ActionRunner, which fetches or checks its documents and keeps
 * per-document progress from 0 to 1000, or -1 for failure. updateDownloadProgress turns that array
 * into notifications, and a 30-second check stops the service once downloads are idle and no
 * action is queued or running.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/******************************************
 * AutoDownloadService is a background running service that automatically downloads documents
 */
public class AutoDownloadService extends Service implements EvReceiver {
    
    // INTERFACES
    
    public interface ActionFactory {
        public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification();
        public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
        /**
         * Channel importance used on API 26 and above when the service first creates its
         * notification channel.
         */
        public int autoDownloadNotificationImportance();
        /**
         * Returns the Action for a push, or null when the push starts no auto download;
         * pCustomData is the push's action object from PushService and can be null, which
         * processPush checks for.
         */
        public Action autoDownloadCreateAction(Map<String, String> pPushData, JSONObject pCustomData);
    }

    
    // CLASSES
    
    public static abstract class Action {
        /**
         * Identifier and creation time together define equality, so two actions with the same
         * identifier created at different times are distinct entries in the running set.
         */
        private final String identifier;
        private long creationTimeMillis;
        private ActionRunner runner;
        /**
         * Filled by ActionRunner from runAction's result and read by its event handlers to map zip
         * directory events back to document indices.
         */
        protected PdfDocument[] mDocsToDownload;
        /**
         * processPush returns this as whether the push was handled, even when auto download is
         * disabled and the action is never queued.
         */
        private boolean pushConsumed;
    
        /**
         * Creation time comes from the app clock; executeWithAppState compares it with an AppState
         * timestamp.
         */
        public Action(final String pIdentifier, final boolean pPushConsumed) {
            identifier = pIdentifier;
            creationTimeMillis = App.get().getTimestampMillis();
            pushConsumed = pPushConsumed;
        }
    
        public final boolean consumedPush() {
            return this.pushConsumed;
        }
    
        /**
         * Runs this action only against a fresh AppState: a restored state, or one whose timestamp
         * predates the action's creation, returns false so the action stays queued for a later
         * evAppInitDone. Otherwise an ActionRunner is started on the P4P executor and true tells
         * the service to move the action into its running set.
         */
        public final boolean executeWithAppState(final AutoDownloadService pService, final AppState pAppState) {
            if (pAppState.isRestoredState() || pAppState.getTimestamp() < creationTimeMillis) {
                return false;
            }
            else {
                runner = new ActionRunner(pService, this, pAppState);
                runner.executeOnP4PExecutor();
                return true;
            }
        }
    
        /**
         * Used as the prefix of every runner log line.
         */
        public String getName() {
            return getClass().getSimpleName();
        }
    
        /**
         * Called from ActionRunner.onPreExecute; any exception it throws is logged and the run
         * continues.
         */
        public void preRunAction(final AppState pAppState) { /* for override */ }
    
        /**
         * Called by ActionRunner.doInBackground; returns the documents to fetch, where null or an
         * empty array is reported at once as a finished action.
         */
        public abstract PdfDocument[] runAction(final AppState pAppState);
    
        /**
         * The service sets the channel id and progress on the returned builder; returning null
         * skips posting that update.
         */
        public abstract NotificationCompat.Builder prepareAutoDownloadProgressNotification();
    
        /**
         * success is false when any document of the action ended at -1; null skips the finished
         * notification.
         */
        public abstract NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success);
    
        /**
         * Called from onPostExecute whatever doInBackground returned; exceptions are logged.
         */
        public void postRunAction(final AppState pAppState) { /* for override */ }
    
        /**
         * Compares class, creation time and identifier; updateDownloadProgress relies on this to
         * remove the action from the service's HashSet.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            
            Action action = (Action) o;
            
            if (creationTimeMillis != action.creationTimeMillis) {
                return false;
            }
            return identifier.equals(action.identifier);
        }
    
        @Override
        public int hashCode() {
            // 0-1 is -1, so the mask keeps every bit and the cast takes the low 32 bits of the
            // timestamp; e.g. 4294967297 ms becomes 1, which is then XORed with the identifier's
            // hash.
            int result = (int) (creationTimeMillis & (0-1));
            result = result ^ identifier.hashCode();
            return result;
        }
    
    }
    
    /**
     * Executes one Action through the P4PSimpleAsyncTask steps and also listens to zip directory
     * events for its documents. The three arrays are indexed like mAction.mDocsToDownload; each
     * mDocsProgress entry is 0 to 1000, or -1 for a failure that still counts as done.
     */
    public static class ActionRunner extends P4PSimpleAsyncTask implements EvReceiver {

        protected AutoDownloadService mService;
        protected Action mAction;
        protected AppState mAppState;
        /**
         * Set only for page-by-page documents; uiEvent uses a non-null entry to choose how queue
         * events become progress.
         */
        protected ZipDir[] mPPDZipDirs;
        protected int[] mDocsProgress;
        protected DocPPDListener[] mPPDListeners;

        public ActionRunner(final AutoDownloadService pService, final Action pAction, final AppState pAppState) {
            mService = pService;
            mAction = pAction;
            mAppState = pAppState;
        }

        @Override
        protected final void onPreExecute() {
            // Falls back to the app's current state when constructed without one; a failure here,
            // including having no state at all, is only logged, so doInBackground still runs.
            try {
                if (mAppState == null) {
                    mAppState = App.get().getState();
                }
                if (mAppState == null) {
                    throw new IllegalStateException("no AppState!");
                }
                mAction.preRunAction(mAppState);
                FLog.log(TAG, mAction.getName() + ".preRunAction(" + mAppState + ") OK");
            } catch (final Throwable ex) {
                FLog.log(TAG, mAction.getName() + ".preRunAction(" + mAppState + ") EX", ex);
            }
        }

        @Override
        protected final Boolean doInBackground() {
            try {
                // The result is stored on the Action so the event handlers can match incoming zip
                // events to document indices.
                mAction.mDocsToDownload = mAction.runAction(mAppState);
                if (mAction.mDocsToDownload != null) {
                    mPPDZipDirs = new ZipDir[mAction.mDocsToDownload.length];
                    mPPDListeners = new DocPPDListener[mAction.mDocsToDownload.length];
                    mDocsProgress = new int[mAction.mDocsToDownload.length];
                    Arrays.fill(mDocsProgress, 0);
                    for (int i = 0; i < mAction.mDocsToDownload.length; i++){
                        final PdfDocument pDoc = mAction.mDocsToDownload[i];
                        // Documents without access are set to -1, so they count toward completion
                        // as errors.
                        if (App.get().abo().hasDocAccess(pDoc)) {
                            // A true result is treated as a started download: tracking is recorded
                            // and events are subscribed. False falls through to checking the
                            // document's existing zip directory.
                            boolean mDocDownloadStatus = App.get().downloadDoc(pDoc);
                            if (mDocDownloadStatus) {
                                App.get().p4pTracking().setDownloadProperties(pDoc.getId(), true,
                                        App.get().getUnixTimestamp());
                                // Download errors for every document arrive on this shared queue;
                                // uiEvent matches them back by the document's zip queue name.
                                EV.register("evZipDirDlError", this);
        
                                // page-by-page (PPD) implementation support:
                                if (pDoc.getFlagPageByPage()) {
                                    FLog.log(TAG, mAction.getName() + "Download PBP started for: " + pDoc.toString());
                                    // Page-by-page progress comes from the PPD broadcast listener
                                    // created here instead of the per-document zip queue.
                                    final ZipDir mZipDir = App.get().getZipDirForDoc(pDoc);
                                    mPPDZipDirs[i] = mZipDir;
                                    mPPDListeners[i] = new DocPPDListener(mService, i);
                                } else {
                                    FLog.log(TAG, mAction.getName() + "Download started for: " + pDoc.toString());
                                    // Plain documents report progress on their own zip queue and
                                    // completion on evZipDirReady.
                                    EV.register(pDoc.getEvQueueZipDirEvent(), this);
                                    EV.register("evZipDirReady", this);
                                }
                            } else {
                                final ZipDir tZipDir = App.get().getZipDirForDoc(pDoc);
                                // A zip already marked ready needs no new fetch: plain documents
                                // count as complete at 1000, page-by-page ones get a listener and
                                // a verify-and-download request for their page PDFs.
                                if (tZipDir.getStatus() == ZipDir.STATUS_READY) {
                                    if(pDoc.getFlagPageByPage()) {
                                        mPPDZipDirs[i] = tZipDir;
                                        mPPDListeners[i] = new DocPPDListener(mService, i);
                                        final boolean secureDownload;
                                        if (App.get().isSecureDownload()) {
                                            secureDownload = true;
                                        } else {
                                            secureDownload = false;
                                        }
                                        // The listener must exist before this request so page
                                        // readiness broadcasts for this directory are caught.
                                        PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), mPPDZipDirs[i].getDir(), pDoc.getPdfAkamaiZipPPDUrlTemplate(), pDoc.getPdfZipPPDUrlTemplate(), secureDownload, false);
                                    } else {
                                    	//all good
                                        mDocsProgress[i] = 1000;
                                        updateDownloadProgress(mService, mAction, mDocsProgress);
                                    }
                                } else {
                                    // The entry stays at 0 here, so this document only moves if a
                                    // later event reports on it.
                                    FLog.log(TAG, mAction.getName() + "failed to download zip for " + pDoc.toString());
                                }
                            }
                            FLog.log(TAG, "Action.doInBackground -> downloadDoc( " + mDocDownloadStatus + " ): "
                                    + pDoc.getName() + " " + pDoc.getReleaseDateFullStr());
                        } else {
                            FLog.log(TAG,
                                    "Action.doInBackground -> NO ACCESS: " + pDoc.getName() + " "
                                            + pDoc.getReleaseDateFullStr());
                            mDocsProgress[i] = -1;
                            updateDownloadProgress(mService, mAction, mDocsProgress);
                        }
                    }
                }
                // no docs to download
                if (mAction.mDocsToDownload == null || mAction.mDocsToDownload.length == 0) {
                    if (mDocsProgress == null) {
                        mDocsProgress = new int[0];
                    }
                    updateDownloadProgress(mService, mAction, mDocsProgress);
                }

                FLog.log(TAG, mAction.getName() + ".runAction(" + mAppState + ") OK");
                // onPostExecute ignores this result; failures show only in the log.
                return true;
            } catch (final Throwable ex) {
                FLog.log(TAG, mAction.getName() + ".runAction(" + mAppState + ") EX", ex);
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Boolean _result) {
            try {
                mAction.postRunAction(mAppState);
                FLog.log(TAG, mAction.getName() + ".postRunAction(" + mAppState + ") OK");
            } catch (final Throwable ex) {
                FLog.log(TAG, mAction.getName() + ".postRunAction(" + mAppState + ") EX", ex);
            }
        }

        @Override
        public boolean uiEvent(String _evQueue, Object _param) {
            FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " )");
            boolean keepRegistered;
            // Matches the ready zip to a document by its queue name and records its progress on
            // the 0 to 1000 scale.
            if (_evQueue.equals("evZipDirReady")) {
                final ZipDir mZipDir = (ZipDir) _param;
                for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                    if (mAction.mDocsToDownload[i].getEvQueueZipDirEvent().equals(mZipDir.getEvQueueZipDirEvent())) {
                        final int progress = mZipDir.getDownloadProgress(1000);
                        mDocsProgress[i] = mZipDir.getDownloadProgress(1000);
                        updateDownloadProgress(mService, mAction, mDocsProgress);
                        // Stays registered until this document reaches 1000 or the service stops.
                        keepRegistered = mService.mIsCreated && progress < 1000;
                        FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                // No document matched: keep listening while the service is alive, since the event
                // may belong to another runner's document.
                return mService.mIsCreated;
            } else if (_evQueue.equals("evZipDirDlError")) {
                final ZipDir mZipDir = (ZipDir) _param;
                for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                    if (mAction.mDocsToDownload[i].getEvQueueZipDirEvent().equals(mZipDir.getEvQueueZipDirEvent())) {
                        // The failed document counts as a finished error, which may complete the
                        // whole action.
                        mDocsProgress[i] = -1;
                        boolean finishedProcessing = updateDownloadProgress(mService, mAction, mDocsProgress);
                        // The page listener is disposed only once the whole action has finished,
                        // not when just this document fails.
                        if (finishedProcessing && mPPDListeners != null && mPPDListeners[i] != null){
                            mPPDListeners[i].dispose();
                        }
                        keepRegistered = mService.mIsCreated && !finishedProcessing;
                        FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                keepRegistered = mService.mIsCreated;
                FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " ) keepRegistered: " + keepRegistered);
                return keepRegistered;
            } else {
                // Any other queue name is a per-document zip queue registered in doInBackground.
                for (int i = 0; i < mAction.mDocsToDownload.length; i++){
                    final PdfDocument pDoc = mAction.mDocsToDownload[i];
                    if (pDoc.getEvQueueZipDirEvent().equals(_evQueue)) {
                        final ZipDir mZipDir = (ZipDir) _param;
                        if (mPPDZipDirs[i] == null) {
                            final int progress = mZipDir.getDownloadProgress(1000);
                            mDocsProgress[i] = mZipDir.getDownloadProgress(1000);
                            updateDownloadProgress(mService, mAction, mDocsProgress);
                            keepRegistered = mService.mIsCreated && progress < 1000;
                            FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " ) keepRegistered: " + keepRegistered);
                            return keepRegistered;
                        } else {
                            final int pagesCount = pDoc.getPagesCount();
                            final int progress = mZipDir.getDownloadProgress(1000);
                            // Page-by-page documents divide the zip progress by the page count;
                            // e.g. 1000 over 20 pages stores 50.
                            mDocsProgress[i] = progress / pagesCount;
                            updateDownloadProgress(mService, mAction, mDocsProgress);
                            keepRegistered = mService.mIsCreated && progress < 1000;
                            FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " ) keepRegistered: " + keepRegistered);
                            return keepRegistered;
                        }
                    }
                }
                FLog.log(TAG, "ActionRunner.uiEvent( " + _evQueue + " ) -> nothing matched, keepRegistered: " + false);
                // An unknown queue ends the registration.
                return false;
            }
        }

        /**
         * Tracks page PDF readiness for one page-by-page document through a broadcast receiver
         * registered for its zip directory at construction; docIndex selects its slot in
         * mDocsProgress.
         */
        class DocPPDListener implements PdfPPDService.PPDListener {

            protected int docIndex;
            /**
             * Counts callbacks whose own page was reported not ready; added to readyCount to
             * decide when every page is accounted for.
             */
            protected int notReadyCount = 0;

            PdfPPDService.PPDBroadcastReceiver receiver;

            DocPPDListener(Context context, int index){
                docIndex = index;
                receiver = PdfPPDService.registerPPDBroadcastReciever(context, mPPDZipDirs[index].getDir(), this);

            }

            /**
             * Unregisters the receiver from the service context; a failure, such as a receiver
             * already unregistered, is only logged.
             */
            void dispose(){
                try {
                    mService.unregisterReceiver(receiver);
                } catch (final Throwable ex) {
                    FLog.log(TAG, "ActionRunner.DocPPDListener( " + docIndex + " ).dispose() EX", ex);
                }
            }

            @Override
            public void ppdPagePdfReady(int _issueId, int _page, boolean... _ppdStatuses) {
                int readyCount = 0;
                try {
                    // A non-negative _page whose own status is false adds one failure; negative
                    // values skip this count.
                    if (_page >= 0 && !_ppdStatuses[_page]) {
                        notReadyCount++;
                    }
                    for (int i = 0; i < _ppdStatuses.length; i++) {
                        if (_ppdStatuses[i]) {
                            readyCount++;
                        }
                    }
                    // Ready share on the 0 to 1000 scale; e.g. 7 of 10 pages gives 700. Any
                    // exception in this block is swallowed and leaves the previous progress value.
                    int progress_ = readyCount * 1000 / _ppdStatuses.length;
                    mDocsProgress[docIndex] = progress_;
                } catch (final Throwable ex) {

                }

                // Complete when failures plus ready pages cover every page, or for a negative
                // _page when all pages are ready; e.g. 10 pages with 8 ready and 2 failed
                // completes.
                boolean issueDownloadComplete =  (notReadyCount + readyCount == _ppdStatuses.length);
                issueDownloadComplete |= (_page < 0 && readyCount == _ppdStatuses.length);

                // A completed issue with any failed page is marked -1, so it ends as an error
                // instead of a partial percentage.
                if (issueDownloadComplete && notReadyCount >0){
                    mDocsProgress[docIndex] = -1;
                }

                boolean finishedProcessing = updateDownloadProgress(mService, mAction, mDocsProgress);

                // Once the action has finished, this document is at 1000 or its pages are all
                // accounted for, an IllegalStateException goes to the caller; its message names
                // unregistering this listener.
                if (finishedProcessing
                    || mDocsProgress[docIndex] == 1000
                    || issueDownloadComplete){
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }

        }
        
    }
    
    // CONSTANTS
    
    public static final boolean FLOG = true;
    public static final String TAG = "AutoDownloadService";
    
    /**
     * Intent actions handled by onStartCommand; ACTION_INIT is sent by init, ACTION_DISABLE by
     * disable.
     */
    public static final String ACTION_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
    public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";
    
    /**
     * Preference keys; both default to false when absent.
     */
    public static final String PREF_IS_ENABLED = "prefAutoDownloadEnabled";
    public static final String PREF_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";
    /**
     * Written by init and read by processPush to decide whether a message-only push is consumed.
     */
    public static final String PREF_LAST_ACTION_TIMESTAMP_MILLIS = "prefAutoDownloadLastActionTsMillis";

    public static final int MAX_SUSEQUENT_INIT_APP_COUNT = 10;
    public static final int SUSEQUENT_INIT_APP_DELAY = 30000;

    /**
     * Eight hours in milliseconds: 60,000 × 480 = 28,800,000.
     */
    public static final long consumeNewIssuePushesTimeMillis = (1000 * 60) * (8 * 60);

    /**
     * Request time in milliseconds put on each ACTION_INIT intent.
     */
    public static final String EXTRA_REQ_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";

    // MEMBERS

    protected boolean mIsCreated;
    /**
     * Partial wake lock created once, not reference-counted, acquired on each ACTION_INIT and
     * released in onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Static so init can enqueue before the service exists; guarded by synchronizing on the list
     * itself. Actions leave it only when they accept an AppState on evAppInitDone.
     */
    protected static LinkedList<Action> mActionQueue = new LinkedList<Action>();
    /**
     * Actions handed to runners; each is removed in updateDownloadProgress when its documents
     * total 100%, and the set must be empty for the service to stop.
     */
    protected Set<Action> mCurrRunningActions = new HashSet<Action>();

    /**
     * Null until setActionFactory; without it isEnabled is false and processPush does nothing.
     */
    private static ActionFactory actionFactory = null;
    
    protected int mInitAppCallsLeft = MAX_SUSEQUENT_INIT_APP_COUNT;

    /**
     * Cached per service instance by getAutoDownloadDefaultAppNotificationChannelId.
     */
    protected NotificationChannel mChannel;
 
    
    /** Interface **/

    public static boolean isEnabled() {
        // Both a registered factory and the stored preference are needed.
        if (actionFactory == null) {
            return false;
        }
        final SharedPreferences pPrefs = App.getPreferences();
        final boolean enabled = pPrefs.getBoolean(PREF_IS_ENABLED, false);
        return enabled;
    }

    public static boolean isMobileNetworkAllowed() {
        final SharedPreferences pPrefs = App.getPreferences();
        final boolean enabled = pPrefs.getBoolean(PREF_ALLOW_MOBILE_NETWORK, false);
        return enabled;
    }
    
    public static boolean enable() {
        final SharedPreferences.Editor pPrefsEdit = App.editPreferences();
        pPrefsEdit.putBoolean(PREF_IS_ENABLED, true);
        // Reports true only when the preference was written and a factory is registered; the
        // preference is stored even without a factory.
        final boolean enabled = pPrefsEdit.commit();
        return enabled && actionFactory != null;
    }
    
    public static void disable() {
        final SharedPreferences.Editor pPrefsEdit = App.editPreferences();
        pPrefsEdit.putBoolean(PREF_IS_ENABLED, false);
        pPrefsEdit.commit();
    
        // Sends ACTION_DISABLE so a running instance leaves the foreground, cancels its stop
        // checks and stops.
        final Intent pServiceIntent = new Intent(App.get(), AutoDownloadService.class);
        pServiceIntent.setAction(ACTION_DISABLE);
        App.get().startService(pServiceIntent);
    }

    public static void setAllowMobileNetwork(boolean enable) {
        final SharedPreferences.Editor pPrefsEdit = App.editPreferences();
        pPrefsEdit.putBoolean(PREF_ALLOW_MOBILE_NETWORK, enable);
        pPrefsEdit.commit();
    }

    public static void setDefaultSettings(boolean enabledAutoDownload, boolean allowMobileNetwork) {
        // Only fills keys never stored, so earlier choices survive repeated calls.
        if (!App.getPreferences().contains(PREF_IS_ENABLED)) {
            final SharedPreferences.Editor prefs = App.editPreferences();
            prefs.putBoolean(PREF_IS_ENABLED, enabledAutoDownload);
            prefs.commit();
        }
        if (!App.getPreferences().contains(PREF_ALLOW_MOBILE_NETWORK)) {
            final SharedPreferences.Editor prefs = App.editPreferences();
            prefs.putBoolean(PREF_ALLOW_MOBILE_NETWORK, allowMobileNetwork);
            prefs.commit();
        }
    }
    
    public static boolean isAutoDownloadTriggerPush(final Map<String, String> pPushData) {
        // Trigger pushes carry a JSON string under apps whose content-available is 1; a missing
        // key, any other value or malformed JSON returns false.
        final String customAppsDataJSON = pPushData.get("apps");
        try {
            final JSONObject customAppsObj;
            if (customAppsDataJSON != null) {
                customAppsObj = new JSONObject(customAppsDataJSON);
            } else {
                customAppsObj = null;
            }
            if (customAppsObj != null) {
                final int isAutoDownloadPush = customAppsObj.optInt("content-available", 0);
                final boolean isTrigger = (isAutoDownloadPush == 1);
                FLog.log(TAG, "isAutoDownloadTriggerPush( " + isTrigger + " ) for: " + pPushData.toString());
                return isTrigger;
            } else {
                FLog.log(TAG, "isAutoDownloadTriggerPush( " + false + " ) for: " + pPushData.toString());
                return false;
            }
        } catch (final Throwable ex) {
            FLog.log(TAG, "Exception in isAutoDownloadTriggerPush( " + false + " ) for: " + pPushData.toString(), ex);
            return false;
        }
    }
    
    /**
     * Returns whether the push was consumed by auto download; any exception is logged and returns
     * false.
     */
    public static boolean processPush(final Map<String, String> pPushData) {
        if (actionFactory == null) {
            return false;
        }
        try {
            final JSONObject pCustom = PushService.getActionJSONObject(pPushData);
            final Action pAction = actionFactory.autoDownloadCreateAction(pPushData, pCustom);
            if (pAction == null) {
                FLog.log(TAG, "processPush OK, NO Action");
                
                // If a message is sepecified w/o a content-available and the last auto download event occured
                // within the last consumeNewIssuePushesTimeMillis milliseconds
                // we will consume this push as it was intended a a autodownload push if its intention was to trigger auto-download
                // old apps will still see this as a plain message
                if (pCustom == null && pPushData.containsKey("message")) {
                    // E.g. a last action 3 hours ago gives 10,800,000 ms, below 28,800,000, so the
                    // message push is consumed.
                    final long prefAutoDlLastActionTimestampMillis = App.getPreferences().getLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, 0);
                    long timeSinceLastActionMillis = App.get().getTimestampMillis() - prefAutoDlLastActionTimestampMillis;
                    if (timeSinceLastActionMillis < consumeNewIssuePushesTimeMillis) {
                        return true;
                    }
                }
                return false;
            } else if (isEnabled() == false) {
                return pAction.consumedPush();
            } else {
                FLog.log(TAG, "processPush OK, Action=" + pAction.getName() + " push consumed=" + pAction.consumedPush());
                // init queues the action and starts the service; the action only runs after the
                // app init event.
                init(pAction);
                return pAction.consumedPush();
            }
        } catch (final Throwable ex) {
            FLog.log(TAG, "processPush EX", ex);
            return false;
        }
    }
    
    public static void setActionFactory(final ActionFactory pActionFactory) {
        actionFactory = pActionFactory;
    }
    
    
    /** Internal Interface **/
    
    public static void init(final Action pAction) {
        // Queueing and the timestamp write happen under the queue lock, so uiEvent never sees the
        // new action without the updated last-action time.
        synchronized (mActionQueue) {
            mActionQueue.offer(pAction);
            App.editPreferences().putLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, App.get().getTimestampMillis()).commit();
        }
    
        final Intent pServiceIntent = new Intent(App.get(), AutoDownloadService.class);
        pServiceIntent.setAction(ACTION_INIT);
        pServiceIntent.putExtra(EXTRA_REQ_TIMESTAMP, App.get().getTimestampMillis());

        // API 26 and above start it as a foreground service; onStartCommand then calls
        // startForeground when the factory supplies an init notification.
        if (Build.VERSION.SDK_INT >= 26) {
            App.get().startForegroundService(pServiceIntent);
        } else {
            App.get().startService(pServiceIntent);
        }
    }
    
    /**
     * Stops the service once the zip download manager is idle and both the queue and running set
     * are empty; clearing mIsCreated first makes runner and service event handlers drop their
     * registrations. Returns true when stopping or on an exception, false otherwise.
     */
    private synchronized boolean checkForStopConditions() {
        try {
            int actionCount_ = 0, runnerCount_ = 0;
            synchronized (mActionQueue) {
                actionCount_ = mActionQueue.size();
            }
            synchronized (mCurrRunningActions) {
                runnerCount_ = mCurrRunningActions.size();
            }
            boolean idle = ZipDlManager.isIdle();
            if (idle && actionCount_ == 0 && runnerCount_ == 0) {
                FLog.log(TAG,
                         "runCheckForStopConditions -> ZipDlManager.isIdle() && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty() -> stopSelf()");
                mIsCreated = false;
                stopForeground(true);
                stopSelf();
                return true;
            } else {
                FLog.log(TAG, "runCheckForStopConditions -> ZipDlManager.isIdle(" + idle + ") && mActionQueue.isEmpty("
                        + actionCount_ + ") && mCurrRunningActions.isEmpty(" + runnerCount_
                        + ") == false, NOT STOPPING..");
                return false;
            }
        } catch (final Throwable ex) {
            FLog.log(TAG, "checkForStopOnEvent EX", ex);
            return true;
        }
    }

    ScheduledFuture<?> stopCheckFuture;

    private void scheduleStopChecks() {
        final ScheduledExecutorService pExecutor = App.get().getP4PTaskExecutor();
        final Runnable stopCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkForStopConditions();
            }
        };
        // First check after 30 seconds, then every 30 seconds on the shared P4P executor, until
        // cancelled in onDestroy or on ACTION_DISABLE.
        stopCheckFuture = pExecutor.scheduleAtFixedRate(stopCheckRunnable, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * With mobile allowed any network passes; otherwise both no network and a mobile network fail.
     */
    private boolean hasProperNetwork() {
        NetworkMonitor.NETWORK network = NetworkMonitor.get().getActiveNetwork();
        if (isMobileNetworkAllowed()) {
            if (network != NetworkMonitor.NETWORK.NONE) {
                return true;
            }
        } else {
            if (network != NetworkMonitor.NETWORK.NONE && network != NetworkMonitor.NETWORK.MOBILE) {
                return true;
            }
        }
        return false;
    }
    
    
    /** Service **/
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Read by the runners and uiEvent to decide whether to keep their event registrations.
        mIsCreated = true;
        FLog.log(TAG, "onCreate on " + C.get.getAndroidHardwareNameForUA());
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or action starts nothing and asks not to be restarted.
        if (intent == null || intent.getAction() == null) {
            FLog.log(TAG, "onStartCommand(null): START_NOT_STICKY");

            return START_NOT_STICKY;
        } else if (isEnabled() && intent.getAction().equals(ACTION_INIT)) {
            // ACTION_INIT while enabled: the wake lock comes first so the device stays awake
            // through the network wait and app init; it expires after 30 minutes regardless.
            requestWakeLock();

            // Nothing to do if the action queue is empty
            final int size;
            synchronized (mActionQueue) {
                size = mActionQueue.size();
            }
            // An empty queue still enters the foreground, then stops unless other work is running.
            if (size == 0) {
                final Notification pNotEmpty = createAutoDownloadInitializingNotification();
                if (pNotEmpty != null) {
                    startForeground(PushService.NOTIFICATION_ID, pNotEmpty);
                }
                // Stops only if downloads are idle and no action is running; otherwise earlier
                // work continues under the foreground notification.
                checkForStopConditions();
                FLog.log(TAG, "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
                return START_NOT_STICKY;
            }
            
            // Run the main activity setup if the payment library is not set up yet
            if (PayLib.get() == null) {
				try {
					// Any failure is logged and the start continues.
					App.get().mainActivityOnCreate(null);
				} catch (Throwable e) {
					FLog.log(TAG, "onStartCommand: mainActivityOnCreate EX", e);
				}
            }

            final Notification pNotInitializing = createAutoDownloadInitializingNotification();
            if (pNotInitializing != null) {
                startForeground(PushService.NOTIFICATION_ID, pNotInitializing);
            }
            
            // Registering before initApp means an evAppInitDone fired during or after initApp
            // reaches this service.
            if (hasProperNetwork()) {
                EV.register("evAppInitDone", this);
                App.get().initApp(true);
                // Stop checks start only here and after a late network, so a start that gives up
                // on the network never schedules them.
                scheduleStopChecks();
                FLog.log(TAG, "onStartCommand: hasProperNetwork and attempted to initApp");
                
            } else {
                App.get().getP4PTaskExecutor().execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Polls once per second for up to 30 seconds on the executor thread,
                        // keeping the main thread free; an interrupted sleep just continues
                        // polling.
                        final int awaitSeconds_ = 30;
                        int timeoutCounter = awaitSeconds_;
                        FLog.log(TAG, "onStartCommand -> Awaiting proper network...");
                        while (hasProperNetwork() == false && timeoutCounter > 0) {
                            timeoutCounter--;
                            try {
                                Thread.sleep(1000);
                            } catch (final Throwable ex) {
                                //
                            }
                        }
                        // Still no network: the foreground state is dropped, then the failure
                        // notification is posted and the service stopped on the main thread;
                        // queued actions stay in the static queue.
                        if (hasProperNetwork() == false) {
                            FLog.log(TAG, "onStartCommand -> No proper network: "
                                    + NetworkMonitor.networkToString(NetworkMonitor.get().getActiveNetwork()));
                            final Handler mainLooper_ = new Handler(Looper.getMainLooper());
                            stopForeground(true);
                            mainLooper_.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    final Notification pNotInitializing_ = createAutoDownloadInitFailedNoProperNetworkNotification();
                                    if (pNotInitializing_ != null) {
                                        final NotificationManager mNotificationManager_ = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        mNotificationManager_.notify(PushService.NOTIFICATION_ID, pNotInitializing_);
                                    }
                                    stopSelf();
                                }
                            });
                        } else {
                            FLog.log(TAG, "onStartCommand -> proper network acquired: "
                                    + NetworkMonitor.networkToString(NetworkMonitor.get().getActiveNetwork()));
                            EV.register("evAppInitDone", AutoDownloadService.this);
                            App.get().initApp(true);
                            scheduleStopChecks();
                        }
                    }
                });
            }
            FLog.log(TAG, "onStartCommand( " + size + " actions in queue ): START_STICKY");

            // START_STICKY lets the system restart the service; a restart delivers a null intent,
            // which the first branch handles.
            return START_STICKY;
        } else if (intent.getAction().equals(ACTION_DISABLE)) {
            stopForeground(true);
            try {
                // The try also covers stopCheckFuture still being null when no stop checks were
                // scheduled.
                stopCheckFuture.cancel(true);
            } catch (Throwable ignored) {

            }
            stopSelf();
            FLog.log(TAG, "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
            return START_NOT_STICKY;
        } else {
            // Also reached for ACTION_INIT while auto download is disabled.
            FLog.log(TAG, "onStartCommand( enabled: " + isEnabled() + " Action: " + intent.getAction() + " ): START_NOT_STICKY");
            return START_NOT_STICKY;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runner and service event handlers see this and drop their registrations.
        mIsCreated = false;
        releaseWakeLock();
        try {
            stopCheckFuture.cancel(true);
        } catch (Throwable ignored) {

        }
        FLog.log(TAG, "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    protected void releaseWakeLock() {
        try {
            // Throws if the lock was never created; the exception is logged.
            mWakeLock.release();
            FLog.log(TAG, "releaseWakeLock OK: " + !mWakeLock.isHeld());
        } catch (final Throwable ex) {
            FLog.log(TAG, "releaseWakeLock EX", ex);
        }
    }
    
    protected void requestWakeLock() {
        try {
            PowerManager pPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            int powerLevelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
            if (mWakeLock == null) {
                mWakeLock = pPowerManager.newWakeLock(powerLevelAndFlags, "AutoDownloadService");
                // Not counted, so each acquire renews the timeout and a single release frees the
                // lock.
                mWakeLock.setReferenceCounted(false);
            }
            // released automatically after 30 minutes
            mWakeLock.acquire(30 * 60 * 1000L);
            FLog.log(TAG, "requestWakeLock OK: " + mWakeLock.isHeld());
        } catch (final Throwable ex) {
            FLog.log(TAG, "requestWakeLock EX", ex);
        }
    }
    
    
    /** Handle sequential init events **/

    @Override
    public boolean uiEvent(String _evQueue, Object _param) {
        // Returning false after the service stopped ends this registration.
        if (mIsCreated == false) {
            return false;
        }
        FLog.log(TAG, "uiEvent( " + _evQueue + " )");
        // Every queued action that accepts this state is started and moved to the running set;
        // actions that reject it stay for the next evAppInitDone. Once the queue is empty the
        // registration is dropped.
        if (_evQueue.equals("evAppInitDone") && _param != null) {
            final AppState pState = (AppState) _param;
            synchronized (mActionQueue) {
                Iterator<Action> iter = mActionQueue.iterator();
                while (iter.hasNext()) {
                    final Action pAction = iter.next();
                    if (pAction.executeWithAppState(this, pState)) {
                        iter.remove();
                        mCurrRunningActions.add(pAction);
                    }
                }
                if (mActionQueue.isEmpty()) {
                    return false;
                }
            }
        } else if (_evQueue.equals("evZipDirReady") || _evQueue.equals("evZipDirDlError")) {
            // A finished or failed download may leave the service idle, so the stop conditions are
            // rechecked.
            checkForStopConditions();
        }
        return mIsCreated;
    }
    
    // HELPERS
    
    static boolean updateDownloadProgress(final AutoDownloadService pService, final Action pAction,
                                          int[] mDocsProgress) {
        // Sums per-document progress, counting -1 failures as a full 1000 so failed documents do
        // not block completion. E.g. [1000, -1, 500] gives 2500 of 3000 and a progress
        // notification; [1000, -1, 1000] reaches 3000, removes the action, rechecks stop
        // conditions and posts a finished notification with success false. Returns true only on
        // completion.
        FLog.log(TAG, "updateDownloadProgres: " + pAction.getName() + " " + Arrays.toString(mDocsProgress));
    
        boolean finishedDownload = false;
        int totalProgress = 0;
        int totalItems = mDocsProgress.length * 1000;
        int errorCount = 0;

        for (int i = 0; i < mDocsProgress.length; i++) {
            if (mDocsProgress[i] < 0) {
                totalProgress += 1000;
                errorCount++;
            } else{
                totalProgress += mDocsProgress[i];
            }
        }
    
        Notification pNotification = null;
        final NotificationManager mNotificationManager = (NotificationManager) pService.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The action leaves the running set before the stop check, so the last action's completion
        // can stop the service.
        if (totalProgress == totalItems /* 100% */) {
            pService.mCurrRunningActions.remove(pAction);
            pService.checkForStopConditions();

            pNotification = pService.createAutoDownloadFinishedNotification(pAction, errorCount == 0);
            if (pNotification != null) {
                // Progress, finished and failure notifications all reuse the push notification id,
                // so each replaces the previous one.
                mNotificationManager.notify(PushService.NOTIFICATION_ID, pNotification);
            }
            finishedDownload = true;
        } else {
            pNotification = pService.createAutoDownloadProgressNotification(pAction, totalProgress, totalItems);
            if (pNotification != null) {
                mNotificationManager.notify(PushService.NOTIFICATION_ID, pNotification);
            }
        }
        return finishedDownload;
    }
    
    protected Notification createAutoDownloadInitializingNotification() {
        // Indeterminate bar with maximum 1000, shown while the app initializes; also used as the
        // foreground notification.
        final NotificationCompat.Builder pNotBuilder = actionFactory.autoDownloadPrepareAutoDownloadInitNotification();
        if (pNotBuilder != null) {
            pNotBuilder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            pNotBuilder.setProgress(1000, 0, true);
            return pNotBuilder.build();
        } else {
            return null;
        }
    }
    
    protected Notification createAutoDownloadProgressNotification(final Action pAction, final int progress,
                                                                  final int total) {
        final NotificationCompat.Builder pNotBuilder = pAction.prepareAutoDownloadProgressNotification();
        if (pNotBuilder != null) {
            pNotBuilder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            // total is the document count × 1000 and progress the sum from updateDownloadProgress.
            pNotBuilder.setProgress(total, progress, false);
            return pNotBuilder.build();
        } else {
            return null;
        }
    }

    protected Notification createAutoDownloadFinishedNotification(final Action pAction, boolean downloadComplete) {
        final NotificationCompat.Builder builder = pAction.prepareAutoDownloadFinishedNotification(downloadComplete);
        if (builder != null) {
            builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            // Zero maximum and progress removes the bar; auto-cancel dismisses the notification
            // when tapped.
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            return builder.build();
        } else {
            return null;
        }        
    }
    
    protected Notification createAutoDownloadInitFailedNoProperNetworkNotification() {
        final NotificationCompat.Builder pNotBuilder = actionFactory.autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
        if (pNotBuilder != null) {
            pNotBuilder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            // Removes any progress bar the init notification showed.
            pNotBuilder.setProgress(0, 0, false);
            return pNotBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Creates the channel once per service instance on API 26 and above, with the factory's
     * importance when one is set and 4 otherwise; older versions get a fixed id and no channel is
     * created.
     */
    public String getAutoDownloadDefaultAppNotificationChannelId() {
        // If API level 26 or higher, create the notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            if (mChannel != null) {
                return mChannel.getId();
            }
            // Name for notification channel
            String channelName = App.get().getString(R.string.autoDownloadNotificationChannelName);
            // Description for notification channel
            String channelDescription = App.get().getString(R.string.autoDownloadNotificationChannelDescription);
            // Notification channel importance, the factory may override it
            int notificationChannelImportance = 4;
            ActionFactory actionFactory_ = actionFactory;
            if (actionFactory_ != null) {
                notificationChannelImportance = actionFactory_.autoDownloadNotificationImportance();
            }
            mChannel = new NotificationChannel("auto_download_channel_01", channelName, notificationChannelImportance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            return mChannel.getId();
        } else {
            // Return ID for backwards compability (Android version < Oreo)
            return "miscellaneous";
        }
    }

}
