/*
 * Process-wide Android Application hub that starts configuration, tracking and storage, runs the
 * asynchronous app initialisation, and owns the purchase model (AboModel) and the download archive
 * (ArchiveModel). onCreate sets the static instance and config. mainActivityOnCreate sets up the
 * download and image managers once, and loadSS loads the encrypted models. initApp then starts an
 * init task whose AppState result reaches fireAppInit, which branches on the state's status code.
 * Store purchases and restores go through the finalize and restore methods into AboModel and are
 * then pushed to the server by the runP2PSync family, usually on a background thread. The shared
 * fields state, aboModel, archiveModel and p2pSyncThread are guarded mostly by synchronized
 * methods on this instance.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.BuildTypeSettings;
import com.obnomex.analytics.AppInstanceDataProvider;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageCouponTask;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.AutoAboPeriod;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.p4p.sso.SSOWebViewActivity;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.DeviceIdentificationHash;
import com.obnomex.util.FLog;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.UpdateableTextAssets;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.gui.UITask;
import com.obnomex.util.images.ImageManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Abstract base: a subclass must supply setupConfig and getAppMainProcessName. It receives store
 * restore callbacks through PayLibRestoreListener, zip completion through
 * ZipDownloadCompletedListener, and serves UDID and custom parameters to the lifetime tracker
 * through AppInstanceDataProvider.
 */
public abstract class App extends Application
        implements AppIdUnregisterTask.AppIdUnregisterTaskListener,
        ZipDownloadCompletedListener, PayLib.PayLibRestoreListener, AppInstanceDataProvider {


    /**
     * Log tags shared with other classes; onCreate, fireAppDeactivated and the WebView data
     * directory setup log under the lifecycle tag.
     */
    public static final String DBG_TAG_LIFECYCLE = "AppLifeCycle";
    public static final String DBG_TAG_DLREPORTS = "DlReports";


    /**
     * Latest init result. It is null until an init result is set, and it is dropped by initApp
     * when the country code no longer matches the one the state was built for. setAppState
     * replaces it and rebuilds the SSO helper from it.
     */
    private AppState state;

    /**
     * Cleared at the start of every initApp call; while it is null, fireAppInit posts an
     * AppInitTask to the current activity instead of calling a listener.
     */
    private AppInitListener initListener;

    /**
     * Activity currently in front as set by the package-private setter; most UI paths here check
     * it for null because init results can arrive while no activity is shown.
     */
    private P4PActivity currActivity;


    private AboModel aboModel;
    private ArchiveModel archiveModel;
    private UpdateableTextAssets textAssetManager;

    /**
     * Single worker thread, so init tasks, the cyclic update check and other P4P tasks run one
     * after another and never in parallel.
     */
    private static ScheduledExecutorService taskExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Separate single-thread executor, so reporting work never waits behind the queue of
     * taskExecutor and the other way round.
     */
    private static ScheduledExecutorService reportingExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set in onCreate; get() returns null before that, so the static preference helpers must not
     * be used earlier.
     */
    private static App instance = null;

    /**
     * Non-null while an init task is running; initApp treats a non-null task as busy, and
     * cancelInit or fireAppInit clear it.
     */
    private P4PAsyncTask<Boolean, Void, AppState> initTask = null;

    /**
     * Set only after every step of mainActivityOnCreate has succeeded, so a step that throws
     * leaves it false and the next call repeats the whole setup.
     */
    private boolean mainActivityInitialized = false;

    /**
     * Defaults for the auto-delete preferences; setOldIssuesAutoDeleteDays clamps any stored day
     * count to the MIN and MAX range below.
     */
    protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;
    public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
    public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;
    protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;

    /**
     * Background payment sync thread. While it is non-null, syncPaymentsToP2P starts no second
     * sync; runP2PSync(Vector) sets it back to null when it ends.
     */
    private Thread p2pSyncThread = null;

    private Class<?> startActivityClass = null;

    /**
     * Pending cold-start timeout popup task; at most one exists, created by setupAppInitTimeout
     * and discarded by cancelAppInitTimeout.
     */
    private AppInitTimeoutTask appInitTimeoutTask = null;

    /**
     * Lazy cache of product ids parsed from the main JSON; fireAppInit resets it so a new state is
     * parsed again.
     */
    private HashSet<String> ignoredProductIds = null;

    /**
     * Handle of the periodic main-JSON check, kept so stopCyclicP4PUpdateCheck can cancel it.
     */
    ScheduledFuture<?> cyclicUpdateCheckFuture;

    /**
     * True only when the configured build setting equals the LIVE constant.
     */
    public static boolean appIsReleaseBuild(){
        return (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE);
    }


    /**
     * Created once in onCreate through the overridable initP4PTracking factory.
     */
    private P4PTracking tracking = null;

    /**
     * Both are created lazily on first access through overridable factories, so a subclass can
     * supply its own implementations.
     */
    private P4PInstanceParams instanceParams = null;

    private P4PHttp http = null;

    private SSO sso;


    public enum APPID_GET {
        OK,
        PROVIDE_OLD,
        ERR
    }

    /**
     * Result of appIdRegisterDevice: ERR_MAX_DEVICES is returned only for that specific server
     * error message, and every other failure maps to ERR_UNKNOWN.
     */
    public enum APPID_REGISTER {
        OK,
        ERR_MAX_DEVICES,
        ERR_UNKNOWN
    }

    public interface AppInitListener {
        void onApplicationInitDone(AppState state);
    }


    /**
     * Each call opens a new editor on the "appPreferences" file; the caller must commit or apply
     * it.
     */
    public static SharedPreferences.Editor editPreferences() {
        return getPreferences().edit();
    }

    public static SharedPreferences getPreferences() {
        return App.get().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }


    /**
     * Copies every bundle product of the current state into a new Vector, which is empty when the
     * state has no bundle products. Any exception, such as from a null state before init, yields
     * null instead, so callers must handle both null and empty.
     */
    @Nullable
    public static Vector<BundleProduct> getAllBundleProducts() {
        try {

            Vector<BundleProduct> result = new Vector<>();

            if (App.get().getState().getBundleProducts() != null)
                result.addAll(App.get().getState().getBundleProducts().getAllProducts());

            return result;

        } catch (Throwable e) {}

        return null;
    }



    public Class<?> getStartActivityClass() {
        return startActivityClass;
    }

    public void setStartActivityClass(Class<?> startActivityClass) {
        this.startActivityClass = startActivityClass;
    }


    /**
     * Wraps an existing Application by taking over its base context, so resources and preferences
     * resolve against the parent.
     */
    public App(Application parent) {
        attachBaseContext(parent);
    }

    public App() {
    }


    /**
     * Preference key read by latestServerTimeMillis; a missing value reads as -1.
     */
    public static final String K_SERVER_TIME = "currServerTime";

    public static final String TIMEZONE_DE = "Europe/Berlin";

    /**
     * manually entered AppId, etc..
     */
    public void appIdGetOldIdFromUserOrUnregister(final String oldAppId) {
        // Throws an IllegalStateException whose cause is a NoSuchMethodException; fireAppInit
        // rethrows exactly that combination, so a subclass that needs app ids fails loudly if it
        // does not override this.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
                new NoSuchMethodException());
    }


    /**
     * Returns true only when the main JSON enables the once-per-app probe rule and a probe abo was
     * used. The "probeAboUsed" flag is derived once, lazily, from the owned abos. After that only
     * the stored flag counts, which setShouldHideProbeAbo can overwrite; any exception yields
     * false.
     */
    public boolean shouldHideProbeAbo() {
        try {

            if (!getState().getMainJSON().getProbeAboOncePerApp())
                return false;

            SharedPreferences p = getPreferences();
            // The scan runs only while the key is absent; if no probe abo is found nothing is
            // written, so the scan repeats on later calls.
            if (!p.contains("probeAboUsed")) {
                try {
                    for (AboModel.Item i : abo().getAllAbos()) {
                        if (AboProduct.productIdIsProbeAbo(i.getProductId())) {
                            // commit writes synchronously, so the flag is on disk before the
                            // getBoolean below reads it.
                            p.edit().putBoolean("probeAboUsed", true).commit();
                            break;
                        }
                    }
                }catch (Throwable e) {}

            }

            return p.getBoolean("probeAboUsed", false);
        }catch (Throwable e) {}

        return false;
    }

    public void setShouldHideProbeAbo(boolean hide) {
        editPreferences().putBoolean("probeAboUsed", hide).commit();
    }


    /**
     * Hook called by initApp after Settings has been set up for a new user id and before the init
     * task for that user starts.
     */
    protected void afterInitSettings() {
    }

    protected abstract C setupConfig();




    /**
     * Text language comes from a string resource, while the locale is the device default; the two
     * can differ.
     */
    public String getTextsLanguage() {
        return getString(R.string.texts_language);
    }

    public Locale getTextsLocale() {
        return Locale.getDefault();
    }


    /**
     * True only in the run in which checkIsFirstStartOfTheApp saw this device for the first time,
     * until markAppFirstStartDone clears it.
     */
    protected boolean mIsAppFirstStart = false;

    public boolean isAppFirstStart() {
        return mIsAppFirstStart;
    }

    public void markAppFirstStartDone() {
        mIsAppFirstStart = false;
    }

    /**
     * Keeps a set of device hashes in the backup preferences. A hash counts as known if
     * cmpEqualOrAssumedEqual matches any stored entry. An unknown device is added, the set is
     * committed, a backup is requested, the first-start flag is set and
     * "evAppFirstStartOnThisDevice" is posted. A known device changes nothing.
     */
    protected void checkIsFirstStartOfTheApp() {
        SharedPreferences p = getPreferencesBackup();

        Set<String> appRunnedSet = p.getStringSet("prefAppRunnedOnDevicesSet", new HashSet<String>());
        DeviceIdentificationHash deviceHash = new DeviceIdentificationHash(this);

        boolean hashAlreadyExists = false;
        for (String h : appRunnedSet) {
            if (DeviceIdentificationHash.cmpEqualOrAssumedEqual(h, deviceHash.getHash())) {
                hashAlreadyExists = true;
                break;
            }
        }

        if (!hashAlreadyExists) {
            appRunnedSet.add(deviceHash.getHash());
            p.edit().putStringSet("prefAppRunnedOnDevicesSet", appRunnedSet).commit();
            // Asks the Android backup service to schedule a backup of this package, so the changed
            // device set goes into the next backup.
            BackupManager.dataChanged(getPackageName());
            mIsAppFirstStart = true;
            EV.post("evAppFirstStartOnThisDevice", null);
        }
    }


    /**
     * Separate preferences file from "appPreferences"; checkIsFirstStartOfTheApp stores its device
     * set here.
     */
    public SharedPreferences getPreferencesBackup() {
        return getSharedPreferences("backup_appPreferences", Context.MODE_PRIVATE);
    }


    public P4PActivity getCurrActivity() {
        return currActivity;
    }

    void setCurrActivity(P4PActivity currActivity) {
        this.currActivity = currActivity;
    }


    public static App get() {
        return instance;
    }

    /**
     * Is this app running inside Amazon Kindle?
     */
    public boolean AMAZON_KINDLE() {
        return false;
    }

    public boolean BLACKBERRY() {
        return false;
    }

    /**
     * Treats a smallest width of 530dp or more as a tablet, and an undefined width also as a
     * tablet. Example: 411dp returns false, while 600dp returns true.
     */
    public boolean ANDROID_TABLET(){
        Configuration conf = getResources().getConfiguration();
        int width = conf.smallestScreenWidthDp;
        if (width == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED){
            return true;
        }
        return width >= 530;
    }

    /**
     * Order matters here. The WebView data directory suffix must be set before any WebView use.
     * P4PConsts and the instance come before setupConfig. C.get must exist before the version
     * check, the tracker and the tracking object read it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        BuildTypeSettings.appOnCreate(this);

        ActivityManager.RunningAppProcessInfo runningProcessInfo = AppsUtil.getRunningProcessInfo(getApplicationContext());

        Log.e(DBG_TAG_LIFECYCLE, "App.onCreate: " + runningProcessInfo.processName);

        // The running process is compared with the subclass's main process name; secondary
        // processes get their own WebView data directory below.
        boolean isMainProcess = runningProcessInfo.processName.equals(getAppMainProcessName());

        // On API 28 and later, WebView data cannot be shared by several processes of one app, so
        // each non-main process gets a suffix. Example: main "com.x" and process "com.x:sync" give
        // the suffix ":sync"; a process whose name lacks the main prefix uses its full name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isMainProcess) {
            String mainProcessName = getAppMainProcessName();
            String processNameSuffix;
            if (runningProcessInfo.processName.startsWith(mainProcessName)) {
                processNameSuffix = runningProcessInfo.processName.substring(mainProcessName.length());
            } else {
                processNameSuffix = runningProcessInfo.processName;
            }
            Log.i(DBG_TAG_LIFECYCLE, "WebView.setDataDirectorySuffix(" + processNameSuffix + ")");
            WebView.setDataDirectorySuffix(processNameSuffix);
        }

        if (P4PConsts.get == null)
            P4PConsts.create();

        System.currentTimeMillis();

        // Set before setupConfig so that subclass config code, and anything it calls, can already
        // reach App.get().
        instance = this;

        NetworkMonitor.init(this);

        // From here on every part of the app reads configuration through C.get; the product
        // description texts are built from this app's resources.
        C.get = setupConfig();
        C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();
        FLog.setupExceptionHandler(false);

        String verFromManifesto = C.get.getAppVersionInManifest(this);
        String verFromConfig = C.get.getAppVersion(this);

        // The manifest version must start with the configured version, otherwise startup fails
        // with an exception. Example: manifest "4.2.1" with config "4.2" passes, while config
        // "4.3" throws.
        if (verFromManifesto.startsWith(verFromConfig) == false) {
            String msg = "app version IS: " + verFromConfig + " SHOULD BE: " + verFromManifesto;
            throw new IllegalArgumentException(msg);
        }

        InappBrowserActivity.checkManifest(this);

        // Lets Glide store its request on views under a dedicated resource id instead of the plain
        // view tag, so views can still use setTag for their own data.
        ViewTarget.setTagId(R.id.glide_tag);

        TrackingManager.init(this);

        P4PLifeTracker.Initializer p4pTracker = P4PLifeTracker.initializer(this, this, true);
        {
            // Without custom pins the three default pins are used. With custom pins, the three
            // defaults are appended to them, so both sets are accepted. Example: two custom hashes
            // give an array of five pins.
            List<String> customCertHashes = C.getCustomCertPins();

            if (customCertHashes == null || customCertHashes.size() <= 0) {
                p4pTracker.setCertPins(P4PConsts.get.PROD_CERT1_HOST,
                        P4PConsts.get.PROD_CERT1_PIN1, P4PConsts.get.PROD_CERT1_PIN2, P4PConsts.get.PROD_CERT1_PIN3);
            } else {
                List<String> customPins = new ArrayList<>(customCertHashes);
                customPins.add(P4PConsts.get.PROD_CERT1_PIN1);
                customPins.add(P4PConsts.get.PROD_CERT1_PIN2);
                customPins.add(P4PConsts.get.PROD_CERT1_PIN3);

                String[] pinsArray = new String[customPins.size()];
                p4pTracker.setCertPins(P4PConsts.get.PROD_CERT1_HOST,
                        customPins.toArray(pinsArray));
            }
        }
        // The application id falls back to the company app id when none is configured.
        p4pTracker.setApplicationId(C.get.getApplicationId() == null
                ? C.get.getCompanyAppId() : C.get.getApplicationId());
        p4pTracker.setDbgEnabled(!C.IS_LIVE_BUILD);

        // The tracker is told it runs in a secondary process when the process name differs from
        // the package name.
        if (!getPackageName().equals(runningProcessInfo.processName)) {
            Log.e(P4PLifeTracker.DBG_TAG, "setNotInMainProcess(), now is: " + runningProcessInfo.processName);
            p4pTracker.setNotInMainProcess();
        }

        p4pTracker.init();

        // Created last, after the tracker and config exist, through the overridable factory.
        tracking = initP4PTracking();
    }

    protected abstract String getAppMainProcessName();

    /**
     * A locale different from the one the state was built with invalidates the state, so the next
     * initApp reloads it; the product texts are always rebuilt from the new resources. Errors are
     * swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (getState() != null && !newConfig.locale.toString().equals(getState().getLocaleCode()))
                getState().invalidate();
            C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();
        } catch (Throwable th) {}
    }


    /**
     * Initializes the thumbnail, image, zip download and text asset managers once.
     */
    public void mainActivityOnCreate(P4PActivity activity){
        // Runs its setup only once per process; the zip manager needs the primary storage resolved
        // first, and initOnMainActivityCreate comes last so PayLib starts after storage and
        // downloads exist. Any exception is swallowed and leaves the guard unset.
        try {

            if (mainActivityInitialized)
                return;

            GlobalAppMonitor.init(this);

            P4PStorageManager.Storage primaryStoragePath = P4PStorageManager.get().getPrimaryStorage(true);

            System.currentTimeMillis();

            ThumbsManager.init(getApplicationContext(), getExternalCacheDir());
            ImageManager.init(getApplicationContext(), getExternalCacheDir());

            System.currentTimeMillis();
            ZipDlManager.initWithPrimaryStorage(getApplicationContext(), primaryStoragePath);

            System.currentTimeMillis();
            textAssetManager = new UpdateableTextAssets(getApplicationContext());

            System.currentTimeMillis();
            initOnMainActivityCreate();

            mainActivityInitialized = true;

        }catch (Throwable th){
        }
    }


    /**
     * @return false if PayLib is not available yet
     */
    public synchronized boolean  initApp(boolean forceReload) {
        // Returns false when PayLib is missing, or when a cached state exists and the call did not
        // have to wait for a new task. In the other cases it returns true, and the result arrives
        // later through fireAppInit. A cached state has status 1, 2 or 3 and is delivered at once
        // unless forceReload is set.
        initListener = null;


        Boolean forceReloadBool =  Boolean.FALSE;
        String countryCode = null;

        // A state built for another country code is discarded, so it neither counts as cached nor
        // gets delivered.
        if(state != null) {

            countryCode = Settings.get().getCountryCode();

            if (!countryCode.equals(state.getInitCountryCode()))
                state = null;
        }

        boolean cached = (state != null &&
                (state.getStatusCode() == 1 || state.getStatusCode() == 2
                        || state.getStatusCode() == 3));

        // Without a running task a new one may start; a running task with a cached state delivers
        // the cache, and a running task without one just reports busy.
        if (initTask == null) {
            String userId = null;

            if(PayLib.get() == null)
                return false;
            else
                userId = PayLib.get().getCurrentUserId();

            // Without a store user the state is built without user data and no cached state is
            // delivered.
            if (userId == null) { //init app_state without user
                initTask = new AppInitAsyncTask(null, false);
                initTask.executeOnP4PExecutor(new Boolean[]{null});
                return true;
            } else {

                // When Settings was set up for this user on this call, the state is invalidated
                // and a forced reload starts, after the afterInitSettings hook.
                if (Settings.initForUser(getApplicationContext(), userId)) {

                    forceReloadBool = Boolean.TRUE;

                    if(state != null)
                        state.invalidate();

                    afterInitSettings();

                    initTask = new AppInitAsyncTask(userId, false);

                    initTask.executeOnP4PExecutor(new Boolean[]{forceReloadBool});
                    return true;

                } else {

                    // A cached state is delivered right away unless a reload is forced; a new task
                    // still starts when that state is invalid or a reload is forced.
                    if(cached)
                        if(!forceReload) {
                            fireAppInit();
                        }

                    if (state == null || !state.isValid() || forceReload) {
                        initTask = new AppInitAsyncTask(userId, cached);
                        initTask.executeOnP4PExecutor(new Boolean[]{forceReloadBool});
                    }
                }
            }
        } else if (cached) {
            if(!forceReload)
                fireAppInit();
            else
                return true;
        } else //no cached state available, app still busy
            return true;

        return !cached;
    }



    public String getDefaultFeedbackEmail(){
        return "";
    }


    /**
     * Hooks on the init path that a subclass overrides to adjust the state; the defaults clear the
     * region model or return the state unchanged.
     */
    public AppState setupRegionals(AppState state) {
        state.setRegionModel(null);
        return state;
    }

    public AppState processPdfPlaces(AppState state) {
        return state;
    }

    public AppState setupProducts(AppState state) {
        return state;
    }


    /**
     * Replaces the state under this instance's lock and rebuilds the SSO helper from it.
     */
    synchronized void setAppState(AppState state){
        this.state = state;
        ssoInit(state);
    }

    /**
     * Reads the field once into a local so a concurrent setAppState cannot null it between the
     * check and the read; 0 means no state.
     */
    public long getInitTimeStamp() {
        AppState state = this.state;
        if (state == null)
            return 0L;
        return state.getTimestamp();
    }

    /**
     * Secure downloads are on only when the main JSON parameter "secureDownload" is exactly "1"; a
     * missing state or parameter means off.
     */
    public boolean isSecureDownload() {
        AppState state = getState();
        return (state != null
                && state.getMainJSON() != null
                && state.getMainJSON().getParameter("secureDownload") != null
                && state.getMainJSON().getParameter("secureDownload").equals("1"));
    }


    /**
     * Default start of PayLib without payments; subclasses with a store override this, and
     * mainActivityOnCreate calls it last.
     */
    protected void initOnMainActivityCreate() {
        PayLib.initNoPayments(this);
    }


    /**
     * Shorthand for a new, not restored purchase.
     */
    public boolean finalizePurchaseSuccess(PurchaseTag tag, String productId, boolean downloadAfter) {
        return finalizePurchaseSuccess(tag, productId, downloadAfter, false);
    }

    /**
     * Both overloads pass the same transaction data, taken from a purchase tag or a store item, to
     * the full finalizeBundlePurchase.
     */
    public boolean finalizeBundlePurchase(PdfBundle b,PurchaseTag tag) {
        return  finalizeBundlePurchase(b,
                tag.getTransactionId(), tag.getGooglePlayToken(), tag.getOriginalStoreProductId(),
                tag.getPayloadPriceVal(), tag.getPayloadPriceCurrency());

    }

    public boolean finalizeBundlePurchase(PdfBundle b, SkuItem item) {
        return  finalizeBundlePurchase(b, item.getTransactionId(), item.getGooglePlayToken(), item.getOriginalStoreProductId(),
                item.getPriceVal(), item.getCurrencyCode());

    }

    /**
     * Grants a probe abo without a store purchase. The transaction id is "android.probeAbo."
     * followed by the parent group id, a dot and the document's release date formatted with
     * C.SDF_yyyy_MM_dd. Start and end come from calcDateAndDays; token and price stay null. A
     * background sync is then started.
     */
    public void finalizeProbeAboSuccess(final PdfDocument doc, Platform.ProbeAboResult aboProbe, boolean downloadAfter) {
        AboProduct p = doc.getGroup().getParentGroupOrSelf().getProductById(aboProbe.productId);


        StringBuilder transactionId = new StringBuilder();
        transactionId.append("android.probeAbo.").append(
                doc.getGroup().getParentGroupIdOrSelfId()).append(".").append(
                C.SDF_yyyy_MM_dd.format(doc.getReleaseDateFull()));

        AboModel.BuyDates dates = AboModel.calcDateAndDays(p,  aboProbe.currentDate,  doc);

        get().abo().addAbo(doc.getGroup().getParentGroupOrSelf(),
                p,
                dates.START_DATE, dates.END_DATE, transactionId.toString(),
                null,
                null,
                null,
                null);

        get().syncPaymentsToP2P(true);

        if(downloadAfter)
            downloadDoc(doc);

    }


    /**
     * Reports a bundle purchase to the server synchronously, then records what the server returns.
     * For each payment and purchase the end date is the purchase date plus the purchase's days.
     * Example: 30 days gives an end date 30 days after the purchase date. Returns true only on a
     * successful reply with payments.
     */
    public boolean finalizeBundlePurchase(PdfBundle b, String transactionId, String googlePlayAuthToken, String originalStoreProductId,
            double payloadPriceVal, String payloadPriceCurrency) {


        Platform.PlatformResult<Platform.PaymentsBuyResult> r = Platform.paymentsBuy(b, transactionId,
                state.getMainJSON().getPaymentsBuy(),
                googlePlayAuthToken,
                originalStoreProductId,
                Double.toString(payloadPriceVal),
                payloadPriceCurrency);

        PdfPlaces places = getState() == null ? null : getState().getPdfPlaces();
        AboModel abo = abo();
        Calendar calendar = null;


        // Needs a loaded PdfPlaces and a server reply that both arrived and succeeded; otherwise
        // nothing is recorded from the reply.
        if (places != null && r.comStatus && r.result.status && r.result.payments != null) {

            for (int i = 0; i < r.result.payments.size(); i++) {
                Platform.PaymentsResult p = r.result.payments.get(i);
                PdfGroup group = places.findGroupById(p.groupId);

                // A fresh calendar per payment, and setTime per purchase, so the days of one
                // purchase are never added to another's end date.
                calendar = Calendar.getInstance();

                for (Platform.PaymentResultPurchase purchase : p.purchases) {
                    calendar.setTime(purchase.purchaseDateParsed);
                    calendar.add(Calendar.DAY_OF_YEAR, purchase.days);

                    P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(transactionId)
                            .withPriceAmount(Double.toString(payloadPriceVal))
                            .withPriceCurrency(payloadPriceCurrency)
                            .withOriginalStoreProduct(originalStoreProductId)
                            .withGpToken(googlePlayAuthToken);

                    p4pTracking().trackPurchase(p.productId, P4PTracking.PURCHASE_TYPE.BUNDLE,
                            p.issueId, p.groupId,
                            purchase.purchaseDateParsed,
                            calendar.getTime(), js);

                    // A subscription period other than 1 is restored as an abo in every group that
                    // offers the product; period 1 goes to the single-issue path below.
                    if(p.productSubscriptionPeriod != 1) {

                        for (PdfGroup g : places.getGroups()) {
                            if (g.hasProduct(p.productId)) {

                                abo.restoreAbo(g,
                                        p.productId,
                                        p.productSubscriptionPeriod,
                                        purchase.purchaseDateParsed,
                                        calendar.getTime(),
                                        transactionId,
                                        googlePlayAuthToken,
                                        originalStoreProductId);

                            }
                        }

                    } else {
                        // The document is looked up first in the group, then in the archive, and
                        // finally by the purchase date, accepted only if that issue's
                        // single-purchase product id matches case-insensitively.
                        PdfDocument doc = group.getDocumentById(p.issueId);

                        if(doc == null)
                            doc = archiveModel.getDocument(p.issueId);

                        if(doc == null) {

                            PdfDocument byRelDate = group.getDocumentByDate(purchase.purchaseDateParsed);

                            if (byRelDate != null) {
                                AboProduct singlePurchaseProduct = byRelDate.getSinglePurchaseProduct();
                                if (singlePurchaseProduct != null) {
                                    if (singlePurchaseProduct.getProductId().equalsIgnoreCase(p.productId)) {
                                        doc = byRelDate;
                                    }
                                }
                            }
                        }


                        // single purchase
                        if (doc != null) {

                            abo().restoreSinglePurchase(doc,
                                    p.productId,
                                    transactionId,
                                    googlePlayAuthToken,
                                    originalStoreProductId
                            );

                        } else if (C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES) {
                            abo.restoreSinglePurchase(group, p.issueId,
                                    purchase.purchaseDateParsed,
                                    p.productId,
                                    transactionId,
                                    googlePlayAuthToken, originalStoreProductId);
                        }

                    }

                }

            }

            return true;
        } else {                // sync failed
            // Only a failed connection stores the purchase as an unsynced bundle purchase for a
            // later retry; a server rejection records nothing.
            if (!r.comStatus) {
                abo().addUnsyncedBundlePurchase(b, transactionId, googlePlayAuthToken, originalStoreProductId,
                        Double.toString(payloadPriceVal), payloadPriceCurrency);
            }
        }
        return false;
    }


    /**
     * Exact, case-sensitive id match against all bundle products; false when the bundle list is
     * null.
     */
    public boolean isBundleProduct(AboProduct tag) {

        Vector<BundleProduct> allProducts = getAllBundleProducts();
        if (allProducts != null) {
            for (BundleProduct b : allProducts) {
                if (b.getProductId().equals(tag.getProductId()))
                    return true;
            }
        }

        return false;
    }


    /**
     * Records a store purchase in AboModel and, if payment validation is on, syncs it to the
     * server at once. Success starts out true when validation is off. Only on success is the doc
     * downloaded, the purchase consumed in PayLib and the pending tag removed. Callers in this
     * class pass an order or transaction id as productId, and that value ends up as the item's
     * transaction id.
     */
    public boolean finalizePurchaseSuccess(PurchaseTag tag, String productId, boolean downloadAfter, boolean isRestoredPurchase) {
        if (tag == null)
            return false;

        boolean success = !C.usesPaymentValidation(); // succeed directly unless the payment has to be validated by the sync


        // 1: single purchase, 3 - 8: subscriptions
        switch (tag.getAboProduct().getType().ordinal()) {
        case 1:
            // A restored purchase gets its tag's transaction id, or the restored prefix followed
            // by the productId argument when the tag has none.
            if (isRestoredPurchase) {
                abo().restoreSinglePurchase(tag.getDoc(),
                        tag.getAboProduct(),
                        (tag.getTransactionId() != null) ? tag.getTransactionId()
                                : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + productId,
                        tag.getGooglePlayToken(),
                        tag.getOriginalStoreProductId());
            } else {
                AboModel.Item item = abo().addSinglePurchase(tag.getDoc(),
                        tag.getAboProduct(), productId,
                        tag.getGooglePlayToken(),
                        tag.getOriginalStoreProductId(),
                        tag.getPriceAmount(), tag.getPriceCurrency());

                // An item the model already marks as synchronized counts as success; otherwise
                // runP2PSync runs on the calling thread. Only its success removes the pending tag
                // and saves.
                if (C.usesPaymentValidation()) {
                    if (item.isSynchronized()) {
                        success = true;
                    } else {
                        success = runP2PSync(item);
                        if (success) {
                            abo().removePending(tag);
                            abo().save();
                        }
                    }
                }
            }

            // Grants the same single purchase for the issue with the same release date in every
            // other group that sells this bundle product; groups without a matching issue are
            // skipped.
            if (C.USES_P4P_BUNDLE_PRODUCTS) {
                // a bundle product also grants the issues of the same date in the other groups

                if (isBundleProduct(tag.getAboProduct())) {
                    if (tag.getDoc() != null && state != null) {
                        if (state.getPdfPlaces() != null) {

                            for (PdfGroup g: state.getPdfPlaces().getGroups()) {

                                if (g.hasProduct(tag.getAboProduct().getProductId())) {
                                    if (tag.getDoc().getGroupId() != g.getGroupId()) {
                                       PdfDocument byRelDate = g.getDocumentByDate(
                                               tag.getDoc().getReleaseDateFull());

                                        if (byRelDate != null) {
                                            if (isRestoredPurchase) {
                                                abo().restoreSinglePurchase(byRelDate,
                                                        tag.getAboProduct(),
                                                        (tag.getTransactionId() != null) ? tag.getTransactionId()
                                                                : C.get.RESTORED_ABO_TRANSACTION_PREFFIX +
                                                                productId,
                                                        tag.getGooglePlayToken(),
                                                        tag.getOriginalStoreProductId());
                                            } else {
                                                AboModel.Item item = abo().addSinglePurchase(byRelDate,
                                                        tag.getAboProduct(), productId,
                                                        tag.getGooglePlayToken(),
                                                        tag.getOriginalStoreProductId(),
                                                        tag.getPriceAmount(), tag.getPriceCurrency());

                                                if (C.usesPaymentValidation()) {
                                                    if (item.isSynchronized()) {
                                                        success = true;
                                                    } else {
                                                        success = runP2PSync(item);
                                                        if (success) {
                                                            abo().removePending(tag);
                                                            abo().save();
                                                        }
                                                    }
                                                }
                                            }


                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:


            // Subscription dates come from the product, the Settings clock and the tag's doc; the
            // restored and new paths differ only in restoreAbo versus addAbo with price data.
            if (isRestoredPurchase) {
                AboModel.BuyDates buyDates = AboModel.calcDateAndDays(tag.getAboProduct(),
                        Settings.get().getTime(),
                        tag.getDoc());

                abo().restoreAbo(tag.getPdfGroup(), tag.getAboProduct(),
                        buyDates.START_DATE, buyDates.END_DATE,
                        (tag.getTransactionId() != null) ? tag.getTransactionId()
                                : C.get.RESTORED_ABO_TRANSACTION_PREFFIX +
                                        productId,
                        tag.getGooglePlayToken(),
                        tag.getOriginalStoreProductId());

            } else {
                AboModel.BuyDates buyDates = AboModel.calcDateAndDays(tag.getAboProduct(),
                        Settings.get().getTime(),
                        tag.getDoc());

                AboModel.AboItem i = abo().addAbo(tag.getPdfGroup(), tag.getAboProduct(),
                        buyDates.START_DATE, buyDates.END_DATE, productId,
                        tag.getGooglePlayToken(), tag.getOriginalStoreProductId(),
                        tag.getPriceAmount(), tag.getPriceCurrency());

                // For subscriptions success depends only on the immediate sync result, with no
                // check of the item's synchronized flag first.
                if (C.usesPaymentValidation()) {
                    success = runP2PSync(i);
                    if (success) {
                        abo().removePending(tag);
                        abo().save();
                    }
                }
            }
            break;

        default:
            break;
        }

        get().syncPaymentsToP2P(true);


        // Content is downloaded only after success, so a purchase still waiting for validation
        // does not fetch its issue.
        if (downloadAfter && success) {
            downloadDoc(tag.getDoc());
        }

        // A failed purchase is neither consumed nor removed from pending, so runP2PSync(Vector)
        // can consume it after a later successful sync.
        if (success) {
            ArrayList<PurchaseTag> purchaseTags = new ArrayList<>();
            purchaseTags.add(tag);
            PayLib.get().consumePurchases(purchaseTags);
            abo().removePending(tag);
        }
        return success;
    }




    /**
     * Returns true only when a new download actually starts. A ready zip directory returns false
     * even though the doc is archived and access is granted. An exception in the disk space check
     * is ignored and the download continues. Low space shows a dialog on the current activity and
     * returns false.
     */
    public boolean downloadDoc(final PdfDocument doc) {
        try {
            if (P4PStorageManager.get().insufficientDiskSpace(doc)) {
                getCurrActivity().showMsgInsufficientDiskSpaceDialog(null,
                        getString(R.string.lowMemoryWarning), getString(R.string.ok), null);
                return false;
            }
        } catch (Throwable th) {
        }
        ArchiveModel archive = get().archive();

        ZipDir zip = getZipDirForDoc(doc);
        ZipDownload zipDl = zip.download(true);
        // Registered before the archive entry and before startDownload, so onZipDownloadCompleted
        // cannot miss the completion.
        zipDl.addDownloadCompletedListener(this);

        // The doc enters the archive and is saved before the download starts, so it is listed even
        // if the download fails.
        archive.addDocument(doc, true);
        archive.save();

        // Temporary access or a valid print abo at the Settings time is turned into stored local
        // access before the download starts.
        if(abo().hasTmpDocAccess(doc) || abo().hasValidPrintAbo(doc.getGroup(), Settings.get().getTime()))
            abo().addLocalDocAccess(doc);

        // A ready zip directory needs no new download. Otherwise the page-by-page parts listener
        // is attached before startDownload, so it sees the completion.
        if (zip.getStatus() != ZipDir.STATUS_READY) {
            if (PdfDocument.isPPDUrlFirstPageUrl(zip.getUrl())) {
                zipDl.addDownloadCompletedListener( new PdfPPDService.PPDPartsDownload(zip.getDir(),
                        doc.getPdfAkamaiZipPPDUrlTemplate(),
                        doc.getPdfZipPPDUrlTemplate(),
                        isSecureDownload(),
                        false) );
            }

            if (zipDl.startDownload()) {
                // Records the doc id, whether the app was in the background (not active), and the
                // Unix time in seconds.
                p4pTracking().setDownloadProperties(doc.getId(), !GlobalAppMonitor.isAppActive(), get().getUnixTimestamp());
                return true;
            }
        }
        return false;
    }

    /**
     * Page-by-page download applies only when the doc flag, the group flag and the config flag are
     * all set; then page 1's zip is fetched with size 0. If a mirror URL exists it is listed
     * first, with the plain URL as fallback.
     */
    public ZipDir getZipDirForDoc(PdfDocument doc) {

        ZipDir dir = null;
        boolean isSecure = isSecureDownload();

        if (doc.getFlagPageByPage() && doc.getGroup().getProperties()
                                                .getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF) {
            String pageZipAkamai = doc.getPdfAkamaiZipUrlForPage(1);
            if (pageZipAkamai != null)
                dir = ZipDlManager.get().getZipDir(doc.getDirName(), new String[] {pageZipAkamai, doc.getPdfZipUrlForPage(1)},
                        doc.getFileVersion(), 0L);
            else
                dir = ZipDlManager.get().getZipDir(doc.getDirName(), doc.getPdfZipUrlForPage(1),
                        doc.getFileVersion(), 0L);

        } else { // full PDF download

            String zipAkamai = doc.getPdfZipAkamiUrl();
            if (zipAkamai == null)
                dir = ZipDlManager.get().getZipDir(doc.getDirName(), doc.getPdfZipUrl(),
                doc.getFileVersion(), doc.getPdfSize());
            else
                dir = ZipDlManager.get().getZipDir(doc.getDirName(), new String[] {zipAkamai, doc.getPdfZipUrl()},
                        doc.getFileVersion(), doc.getPdfSize());
        }

        // The secure flag is set only when it is true; a false value leaves the directory's own
        // setting unchanged.
        if (dir != null && isSecure) {
            dir.setSecureDownload(isSecure);
        }

        return dir;
    }


    /**
     * Preview zips use the preview directory name and size 0, and list the mirror URL first when
     * there is one.
     */
    public ZipDir getPreviewZipDirForDoc(PdfDocument doc) {

        ZipDir dir = null;

        String zipAkamai = doc.getPdfPreviewZipAkamaiUrl();
        if (zipAkamai == null)
            dir = ZipDlManager.get().getZipDir(doc.getPreviewDirName(),
                    doc.getPdfPreviewZipUrl(), doc.getFileVersion(), 0L);
        else
            dir = ZipDlManager.get().getZipDir(doc.getPreviewDirName(),
                    new String[] { zipAkamai, doc.getPdfPreviewZipUrl() },
                    doc.getFileVersion(), 0L);

        return dir;
    }


    /**
     * Product ids through which the abo model grants access to the doc, for tracking.
     */
    public String[] getProductsForTracking(PdfDocument doc) {
        return get().abo().getDocAccessProducts(doc);
    }



    /**
     * Invalidating the state makes the next initApp start a new init task instead of reusing stale
     * data.
     */
    protected void fireAppDeactivated() {
        get().getState().invalidate();
        Log.i(DBG_TAG_LIFECYCLE, "state invalidated");
        onAppDeactivated();
    }


    /**
     * posts "uiNightModeChange" if the night mode flag changed
     */
    public void setUiNightMode(boolean on){
        // Replaces only the night bits of uiMode and keeps the others. Example: a mode with
        // NIGHT_NO and on=true clears the night mask and sets NIGHT_YES. The resources are updated
        // and "uiNightModeChange" posted only when the value actually changed.
        Configuration c = getResources().getConfiguration();
        int currentFlags = c.uiMode;

        if (on)
            c.uiMode = (currentFlags & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        else
            c.uiMode = (currentFlags & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;

        if(currentFlags != c.uiMode) {
            getResources().updateConfiguration(c, null);
            EV.post("uiNightModeChange", on);
        }
    }




    /**
     * Cloud data is synced before the subclass hook, and only if the cloud is enabled and already
     * initialized.
     */
    protected void fireAppActivated() {
        if (C.USES_CLOUD && CloudManager.isInitialized())
            CloudManager.get().syncSaveAndUpdate();
        onAppActivated();
    }

    protected void onAppActivated() {
    }

    protected void onAppDeactivated() {
    }


    /**
     * Whole seconds since the epoch, truncated.
     */
    public long getUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public String getAppVersionFull() {
        return getString(R.string.fullAppVersionFormat,
                C.get.APP_VERSION, getString(R.string.appRev),
                getString(R.string.p4pLibRev));
    }


    /**
     * Returns false when the doc has no free issue product; true means only that the purchase task
     * was queued, and its result goes to the listener.
     */
    public boolean purchaseFreeIssue(PdfDocument doc, Object cbTag, boolean downloadAfterSucces, FreeIssuePurchaseListener listener) {
        if (!doc.hasFreeIssueProduct())
            return false;
        new PurchaseFreeIssueTask(doc, cbTag, downloadAfterSucces, listener).executeOnP4PExecutor(new Void[]{null});
        return true;
    }

    /**
     * When non-consumable items are not used, inaccessible PDFs are purged at once using the abo
     * model as filter. Otherwise PayLib restores the items with this app as listener, and
     * payLibRestoreFinished purges after a refresh.
     */
    public void restoreManagedItemsFromStoreAndPurgeInaccesibleContent() {
        if (!USES_NONCONSUMABLE_IAP_ITEMS()){
            App.get().purgeInaccesiblePdfsFromDisc(abo());
        } else {
            PayLib.get().restoreManagedItems(this, null);
        }
    }

    public String purchaseWithPayLib(Activity a, PayLib.PayLibPurchaseListener pll, AboProduct p, SkuItem i, Object cbTag) {
        // Returns null without buying when the SKU name does not match the product id
        // case-insensitively; the transaction id is cleared so the store assigns a new one.
        if (i.getName().equalsIgnoreCase(p.getProductId())) {
            i.setConsumable(p.isConsumable());
            i.setTransactionId(null);
            return PayLib.get()
                    .purchaseItem(a, pll, i, cbTag);
        } else {
            return null;
        }
    }

    public String purchaseWithPayLib(Activity a, PayLib.PayLibPurchaseListener pll, PdfBundle b, SkuItem i, Object cbTag) {
        // Same as the product overload, but bundle SKUs are always bought as consumable.
        if (i.getName().equalsIgnoreCase(b.getProductId())) {
            i.setConsumable(true);
            i.setTransactionId(null);
            return PayLib.get()
                    .purchaseItem(a, pll, i, cbTag);
        } else {
            return null;
        }
    }



    public static ScheduledExecutorService getP4PTaskExecutor() {
        return taskExecutor;
    }

    public static ScheduledExecutorService getP4PReportingTaskExecutor() {
        return reportingExecutor;
    }

    /**
     * A new Handler on the main looper per call; the runnable runs later even when called on the
     * UI thread.
     */
    public void postOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    /**
     * Throws IllegalStateException when Settings is not set up yet, as before initForUser.
     */
    @Override
    public String getUDID() throws IllegalStateException {
        if (Settings.get() == null)
            throw new IllegalStateException();
        return Settings.get().getUDID();
    }

    public int getOldIssuesAutoDeleteDays() {
        return getPreferences().getInt("autoDeleteOldIssuesDays", DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
    }

    public boolean oldIssuesAutoDeleteEnabled() {
        return getPreferences().getBoolean("autoDeleteOldIssuesEnabled", DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
    }

    /**
     * Clamps to the allowed range, stores and returns the clamped value. Example: 1 becomes 3, 120
     * becomes 90, and 10 stays 10.
     */
    public int setOldIssuesAutoDeleteDays(int days) {
        if (days < PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN) days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN;
        if (days > PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX) days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX;
        editPreferences().putInt("autoDeleteOldIssuesDays", days).commit();
        return days;
    }

    public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
        editPreferences().putBoolean("autoDeleteOldIssuesEnabled", enabled).commit();
    }

    /**
     * Returns null when BLACKBERRY() is true; the other store flag gets its own store URL, and
     * every other case gets the Play Store page.
     */
    public String getStoreUrlForThisApp() {
        if (AMAZON_KINDLE())
            return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
        else if(BLACKBERRY())
            return null;
        else
            return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    /**
     * Uses the explicit start activity if set, otherwise this app's launch intent, and returns
     * null when neither exists. A URL turns it into an ACTION_VIEW intent with that data. With the
     * fixed request code, intents that differ only in extras share one PendingIntent.
     * FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
     */
    public PendingIntent getSimpleAppStartPendingIntent(String url) {
        Intent intent;
        if (get().getStartActivityClass() != null) {
            intent = new Intent(get(), get().getStartActivityClass());
        } else {
            AppsUtil.AppProps props = AppsUtil.getThisAppProps();
            if (props.canLaunch())
                intent = props.getLaunchIntent();
            else
                intent = null;
        }
        if (intent == null)
            return null;
        if (url != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }
        return PendingIntent.getActivity(get(), -1, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public String getAppTargetPlatfrom() {

        if(AMAZON_KINDLE())
            return "Kindle";
        else if(BLACKBERRY())
            return "BlackBerry";

        return "Android";
    }


    /**
     * The device clock; purchase dates elsewhere use Settings.get().getTime() instead.
     */
    public Date getTime() {
        return new Date();
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The value -1 is the "never stored" marker and maps to null.
     */
    public Date latestServerDate() {
        if (latestServerTimeMillis() == -1L)
            return null;
        return new Date(latestServerTimeMillis());
    }

    public long latestServerTimeMillis() {
        return getPreferences().getLong(K_SERVER_TIME, -1L);
    }

    /**
     * Changes the default time zone of the whole JVM, for every later date formatting in the
     * process. The id is matched case-insensitively against the available ids, and the method
     * returns false when none matches.
     */
    public boolean overrideTimeZoneWith(String timeZoneId) {
        String[] ids = TimeZone.getAvailableIDs();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equalsIgnoreCase(timeZoneId)) {
                TimeZone.setDefault(TimeZone.getTimeZone(ids[i]));
                return true;
            }
        }
        return false;
    }

    /**
     * Android returns null here when shared storage is not available, which makes the model file
     * paths in loadSS relative.
     */
    public File getBaseStorageDir() {
        return getApplicationContext().getExternalFilesDir(null);
    }


    protected boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView webview, String url) {
        return false;
    }

    protected boolean webViewShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * Cold-start timeout popup run on the UI thread after C.APP_COLD_START_TIMEOUT_MILLIS. The
     * first run shows the dialog; "wait" re-arms the same task for another timeout. cancelTimeout
     * sets the flag and runs the task again, which then dismisses the popup. If no popup was
     * shown, the dismiss call throws inside the try and is ignored.
     */
    class AppInitTimeoutTask extends UITask {

        AlertDialog popup;
        boolean cancel = false;

        public AppInitTimeoutTask() {
            super();
        }

        public void cancelTimeout() {
            cancel = true;
            // runOnUiThread runs the task at once when already on the UI thread, otherwise it
            // posts it.
            mActivity.runOnUiThread(this);
        }

        @Override
        protected void doTask() {
            try {
                if(!cancel) {
                    AlertDialog.Builder msg = new AlertDialog.Builder(mActivity);
                    msg.setMessage(R.string.appInitTimeoutPopupMsg);

                    msg.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {

                                // Re-arms through the field, so after cancelAppInitTimeout has
                                // cleared it the re-arm fails and is ignored.
                                getCurrActivity().runOnUIThreadDelayed(appInitTimeoutTask, C
                                        .APP_COLD_START_TIMEOUT_MILLIS);
                            } catch (Throwable th) {
                            }
                        }
                    });

                    msg.setNegativeButton(R.string.appInitTimeoutPopupExitOpt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Exits the process only when an init task exists, and only after
                                // taking that task's lock.
                                P4PAsyncTask iTask = initTask;
                                if (iTask != null) {
                                    synchronized (iTask) {
                                        System.exit(0);
                                    }
                                }

                            } catch (Throwable th) {
                            }
                        }
                    });

                    popup = msg.create();
                    popup.setCanceledOnTouchOutside(false);
                    popup.setCancelable(true);
                    popup.show();
                    return;
                }

            } catch (Throwable th) {
                return;
            }

            try {
                popup.cancel();
                popup = null;
            } catch (Throwable th) {

            }
        }
    }


    /**
     * Null until loadSS has run.
     */
    public synchronized ArchiveModel archive() {
        return archiveModel;
    }

    public UpdateableTextAssets getTextAssetManager() {
        return textAssetManager;
    }

    /**
     * File names carry the prefix and device, and each store key derives from the prefix plus the
     * device id. The abo model is loaded and its hook called before the archive exists, so
     * onAboModelLoaded must not use archive(). The push manager is given the archive store key.
     */
    public synchronized void loadSS(String prefix) {

        String deviceIdentifier = Settings.getDeviceIdentifier();

        String abo_SS_File = Settings.genDeviceSpecificFileName(prefix, "am");
        String archive_SS_File = Settings.genDeviceSpecificFileName(prefix, "arch");

        File abo_SS_Path = new File(getBaseStorageDir(), abo_SS_File);
        File archive_Ss_Path = new File(getBaseStorageDir(), archive_SS_File);

        aboModel = new AboModel(abo_SS_Path.getAbsolutePath(), C.get.ABO_STORE_SK(prefix + deviceIdentifier));
        aboModel.loadData();

        onAboModelLoaded(aboModel);
        archiveModel = new ArchiveModel(archive_Ss_Path.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(prefix + deviceIdentifier));

        archiveModel.loadData();

        String push_SS_File = Settings.genDeviceSpecificFileName(prefix, "push");

        File push_SS = new File(getBaseStorageDir(), push_SS_File);
        PushManager.init(push_SS.getAbsolutePath(), C.get.ARCHIVE_STORE_SK(prefix + deviceIdentifier));

        onArchivModelLoaded(archiveModel);
    }

    protected void onAboModelLoaded(AboModel abo) {
    }

    protected void onArchivModelLoaded(ArchiveModel archive) {
    }

    /**
     * cancel(true) may interrupt the running task; clearing the field lets the next initApp start
     * a new one.
     */
    public synchronized void cancelInit() {
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
    }

    /**
     * Runs check only on external abos that report needsCheck.
     */
    public void checkExternalAbosOnInit() {
        for (ExternalAbo externalAbo : ExternalAbo.getAllAbos()) {
            if (externalAbo.needsCheck())
                externalAbo.check();
        }
    }

    /**
     * Throws IllegalStateException when Settings, the app id or the push manager are missing.
     * Flags are sent as "1"/"0", and app_build_type is always "0".
     */
    @Override
    public void setupP4PLifeTrackingCustomParams(Map<String, Object> p4pTrackingCustomParams) throws IllegalStateException {
        if (Settings.get() == null)
            throw new IllegalStateException();
        String appId = Settings.get().getAppId();
        if (appId == null)
            throw new IllegalStateException();
        if (PushManager.get() == null)
            throw new IllegalStateException();
        String ssoId = Settings.get().getP4PSsoId();
        String push =  PushManager.get().getCurrentPushState() ? "1" : "0";

        String buildType = Integer.toString(0);

        String anonymous = p4pTracking().isTrackingAnonymized() ? "1" : "0";
        p4pTrackingCustomParams.put("app_type", "p4p");
        p4pTrackingCustomParams.put("app_build_type", buildType);
        p4pTrackingCustomParams.put("push_enabled", push);
        p4pTrackingCustomParams.put("app_id", appId);
        p4pTrackingCustomParams.put("sso_id", ssoId);
        p4pTrackingCustomParams.put("anonymous", anonymous);
    }


    public AboModel abo() {
        return aboModel;
    }

    public AppState getState() {
        return state;
    }


    /**
     * Delivers the current init result. It cancels the timeout, resets the ignored-product cache
     * and updates the SKU mapping. The init task is dropped unless the state is restored. Error
     * and special statuses go to their activity handlers and return early. Otherwise
     * "evAppInitDone" is posted, the listener or an AppInitTask runs, and in-app and hello
     * messages are shown.
     */
    public synchronized void fireAppInit() {
        cancelAppInitTimeout();
        ignoredProductIds = null;
        setupPayLibSkuMapping(state);
        if (state != null && !state.isRestoredState())
            initTask = null;
        // A null state becomes a placeholder with status -1000 that skips the other branches, so
        // it reaches the event and listener below. An existing -1000 state with an activity
        // returns early through the error handler.
        if (state == null) {
            state = new AppState(-1000);
        } else if (state.getStatusCode() == 3) {
            try {
                // Status 3 hands the old app id to the subclass and returns without notifying
                // anyone; only the missing-override marker exception is rethrown.
                appIdGetOldIdFromUserOrUnregister(state.appIdGetResult.appId);
            } catch (IllegalStateException e) {
               if(e.getCause() instanceof NoSuchMethodException)
                   throw e;
            } catch (Throwable e) {
                //ignore
            }
            return;
        } else if (state.getStatusCode() == 100 && getCurrActivity() != null) {
            MainJSON json = state.getMainJSON();

            // The forced update dialog uses the store link matching the platform flags, with the
            // Android link as default.
            String market_link = json.getAndroidStoreLink();
            if (AMAZON_KINDLE()) {
                market_link = json.getKindleStoreLink();
            } else if(BLACKBERRY()) {
                market_link = json.getBlackBerryStoreLink();
            }

            getCurrActivity().launchForcedUpdateDialog(null, json.getUpdateText(), market_link);
            return;
        } else if (state.getStatusCode() == -1
                && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR_NO_NETWORK();
            return;
        } else if (state.getStatusCode() == -1000 && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR();
            return;
        } else if (state.getStatusCode() == -1001 && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR_AMAZON_ENV_MISSING();
            return;
        } else if(state.getStatusCode() == 2 && getCurrActivity() != null) {
            // Statuses 1 and 2 start the cloud manager once; 1 also flags the loaded-from-cache
            // message. Without an activity, status 2 and the error statuses fall through to normal
            // delivery.
            getCurrActivity().handleINIT_OK_CACHED();
            if (C.USES_CLOUD && !CloudManager.isInitialized())
                CloudManager.init();
        }

        else if(state.getStatusCode() == 1) {
            P4PActivity.mShouldShowLoadedFromCacheMsg = true;
            if (C.USES_CLOUD && !CloudManager.isInitialized())
                CloudManager.init();
        }


        EV.post("evAppInitDone", state);

        if(initListener == null){
            if(getCurrActivity() != null)
                getCurrActivity().postOnMainView(new AppInitTask(getCurrActivity(), state));

        }else{
            initListener.onApplicationInitDone(state);
        }

        // Needs a non-zero dialog layout and a resumed activity. Pending COUPON messages start
        // their own tasks before the messages are laid out on the UI thread.
        if (C.INAPP_MESSAGE_DIALOG_LAYOUT != 0 && getCurrActivity() != null &&
                getCurrActivity().isResumedAux() && state != null && state.shouldShowNewInAppMessages()) {
            List<InappMessage> inappMessages = InappMsgService.get().getPendingMessages();
            for (int i = 0; i < inappMessages.size(); i++) {
                final InappMessage m = inappMessages.get(i);
                if (m.getType().equals("COUPON")) {
                    processInappMessageCoupon(m);
                }
            }
            getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again on the UI thread because it may have changed
                    // since this runnable was posted.
                    if (getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewInappMessages(null);
                    }
                }
            });
        }

        if (C.HELLO_MESSAGE_DIALOG_LAYOUT != 0 && getCurrActivity() != null &&
                getCurrActivity().isResumedAux()) {
            getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewHelloMessages(null);
                    }
                }
            });
        }

    }

    public void fireDocAccessUpdated() {
        EV.post("evDocAccessUpdated", null);
    }

    /**
     * The subclass hook runs first, then the cloud restarts, then both events are posted, so
     * listeners see the new id everywhere.
     */
    protected void fireOnAppIdChanged(String newAppId, String oldAppId) {
        onAppIdChanged(newAppId, oldAppId);
        if (C.USES_CLOUD)
            CloudManager.init();
        EV.post("evAppIdChanged", newAppId);
        fireDocAccessUpdated();
    }

    protected void fireOnSsoIdChanged(String newSsoId) {
        onSsoIdChanged(newSsoId);
        if (C.USES_CLOUD)
            CloudManager.init();
        EV.post("evSsoIdChanged", newSsoId);
    }

    /**
     * The coupon task is started from the UI thread; getCurrActivity() must be non-null here.
     */
    protected void processInappMessageCoupon(final InappMessage message) {
        getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new InappMessageCouponTask().executeOnP4PExecutor(new InappMessage[]{message});
            }
        });
    }

    /**
     * A null task throws inside the try and is ignored; the field is cleared in every case.
     */
    protected void cancelAppInitTimeout() {
        try {
            appInitTimeoutTask.cancelTimeout();
        } catch (Throwable th) {

        }
        appInitTimeoutTask = null;
    }

    /**
     * Starts only one timeout at a time, and only while an activity exists to show the popup.
     */
    protected void setupAppInitTimeout() {
        if(appInitTimeoutTask == null && getCurrActivity() != null) {
            appInitTimeoutTask = new AppInitTimeoutTask();
            getCurrActivity().runOnUIThreadDelayed(appInitTimeoutTask, C.APP_COLD_START_TIMEOUT_MILLIS);
        }
    }

    /**
     * The SKU mapping applies only for status 1 or 2, a non-null mapping and a Google Play PayLib;
     * errors are swallowed.
     */
    protected void setupPayLibSkuMapping(AppState state) {
        try {
            if (state != null && PayLib.get() != null &&
                    (state.getStatusCode() == 2
                    || state.getStatusCode() == 1)) {
                String mapping = state.getMainJSON().getGooglePlayProductMapping();
                if (mapping != null) {
                    if (PayLib.get() instanceof PayLibGooglePlayApi)
                        PayLib.setDictionarySkuMapping(mapping);
                }
            }
        } catch (Throwable th) {
        }
    }

    public AboProduct.AboDescriptionTexts getAboDescriptionTexts() {

        return new AboProduct.AboDescriptionTexts(getText(R.string.product_singlepurchase),
                    getText(R.string.product_probeabo_day),
                    getText(R.string.product_probeabo_days),
                    getText(R.string.product_abo_xdays),
                    getText(R.string.product_abo_month),
                    getText(R.string.product_abo_xmonths),
                    getText(R.string.product_abo_year)
                    );
    }


    public P4PTracking p4pTracking() {
        return tracking;
    }

    protected P4PTracking initP4PTracking() {
        return new P4PTracking(this, false);
    }

    public P4PInstanceParams p4pInstanceParams() {
        if (instanceParams == null)
            instanceParams = initInstanceParams();
        return instanceParams;
    }

    public P4PHttp p4pHttp() {
        if (http == null)
            http = initP4PHttp();
        return http;
    }

    protected P4PInstanceParams initInstanceParams() {
        return new P4PInstanceParams();
    }

    protected P4PHttp initP4PHttp() {
        return new P4PHttp();
    }


    /**
     * Required by the listener interface; the base class does nothing on completion.
     */
    @Override
    public void onZipDownloadCompleted(ZipDownload zipDl) {
    }


    /**
     * Hook called after every paymentsBuy call in runP2PSync(item), whatever the result.
     */
    protected void onPaymentSyncResult(Platform.PlatformResult<Platform.PaymentsBuyResult> r) {
    }


    /**
     * @return true, if there is something to update,
     *          false otherwise
     */
    public synchronized boolean syncPaymentsToP2P(boolean isBackgroundTask) {
        final Vector<AboModel.Item> unsynced = aboModel.getUnsyncedItems();

        if (unsynced.size() != 0 && p2pSyncThread == null) {
            if (isBackgroundTask) {
                p2pSyncThread = new Thread() {
                    @Override
                    public void run() {
                        runP2PSync(unsynced);
                    }
                };
                p2pSyncThread.start();
            } else {
                runP2PSync(unsynced);
            }
            return true;
        }

        return false;
    }


    public synchronized void runP2PSync(Vector<AboModel.Item> unsynced) {

        try {
            // The batch counts as successful only when it is non-empty and every item's sync
            // returns true.
            boolean lastCallStatus = unsynced.size() > 0;

            for (int i = 0; i < unsynced.size(); i++) {
                AboModel.Item item = unsynced.get(i);

                    if(!runP2PSync(item)) {
                        lastCallStatus = false;
                    }
            }

            // all items synced: consume the pending purchases

            if (lastCallStatus && abo().getPendingPurchaseTags() != null && abo().getPendingPurchaseTags().size() > 0) {
                // After a full success, consumable pending tags with a non-empty Play token are
                // consumed, once each, with duplicates found through PurchaseTag.equals. If no tag
                // qualifies, the whole pending list is cleared instead.
                ArrayList<PurchaseTag> cancelMe = new ArrayList<>();

                for(PurchaseTag t : abo().getPendingPurchaseTags()) {
                    String gp = t.getGooglePlayToken();

                    if(gp != null && gp.length() > 0 && t.isConsumable()) {
                        boolean found = cancelMe.contains(t);

                        if(!found) {
                            cancelMe.add(t);
                        }
                    }
                }

                if (cancelMe.size() > 0) {
                    PayLib.get().consumePurchases(cancelMe);
                } else {
                    abo().cleaPendingPurchaseTags();
                }
            }
        } catch (Throwable th) {
        }
        // Saved even when an exception cut the loop short, so items confirmed so far are kept.
        aboModel.save();

        p2pSyncThread = null;
    }

    /**
     * Reports one item to the server. For abo and doc items the result is true only when the reply
     * arrived, succeeded and is verified. Print abo items always return true, and unknown item
     * types return false. A rejection without tryAgain still confirms the item, so it is not sent
     * again.
     */
    public synchronized boolean runP2PSync(AboModel.Item item) {

        if (item instanceof AboModel.AboItem) {
            AboModel.AboItem aboItem = (AboModel.AboItem) item;

            // The day count is taken from the item's own dates. A missing group returns true
            // without contacting the server; the related issue id is 0 when no issue falls on or
            // after the start.
            int days = AboModel.calcDays(aboItem.getStartDate(), aboItem.getEndDate());

            PdfGroup group = getState().getPdfPlaces().findGroupById(aboItem.getGroupId());

            if(group == null) //neither online nor offline
                return true;

            PdfDocument relPdf = group.getDocumentByDateOrClosestAfter(aboItem.getStartDate());
            int relPdId = relPdf != null ? relPdf.getId() : 0;

            Platform.PlatformResult<Platform.PaymentsBuyResult> i_r = Platform
                .paymentsBuy(aboItem.getProductId(),
                             days,
                             aboItem.getGroupId(),
                             relPdId,
                             aboItem.getStartDate(),
                             aboItem.getTransactionId(),
                             getState().getMainJSON().getPaymentsBuy(),
                             aboItem.getGooglePlayToken(),
                            aboItem.getOriginalStoreProduct(),
                            aboItem.getPriceAmount(),
                            aboItem.getPriceCurrency());


            boolean verifiedSync = false;

            if(i_r.comStatus && i_r.result.status) {
                P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(item.getTransactionId())
                        .withPriceAmount(item.getPriceAmount()).withPriceCurrency(item.getPriceCurrency())
                        .withOriginalStoreProduct(item.getOriginalStoreProduct())
                        .withGpToken(item.getGooglePlayToken());

                // Sandbox case: the server grants 0 days for a local abo longer than one day.
                // Example: a local 30-day abo with a server reply of 0 days is tracked with local
                // dates and the sandbox flag.
                if (i_r.result.days == 0 && days > 1) {
                    js = js.withIsSandboxFlag(true);
                     p4pTracking().trackPurchase(aboItem.getProductId(), null,
                                 i_r.result.issueId,
                                 i_r.result.groupId,
                                 aboItem.getStartDate(),
                                 aboItem.getEndDate(), js);
                } else {

                 p4pTracking().trackPurchase(aboItem.getProductId(), null,
                             i_r.result.issueId,
                             i_r.result.groupId,
                             i_r.result.startDate,
                             i_r.result.endDate, js);
                }
                aboItem.confirmSync(i_r.result);
                verifiedSync = i_r.result.verified();
            }

            boolean trueSyncRes = false;

            // A rejection that is not verified confirms the item unless the server asked to try
            // again; every path other than a verified success returns false.
            if (i_r.comStatus) {
                if (i_r.result.status) {
                    aboItem.confirmSync(i_r.result);
                    trueSyncRes = i_r.result.verified();
                } else if(!i_r.result.verified()){
                    if (!i_r.result.tryAgain) {
                        aboItem.confirmSync(i_r.result);
                    }
                } else {
                    trueSyncRes = verifiedSync;
                }
            } else {
                trueSyncRes = verifiedSync;
            }

            onPaymentSyncResult(i_r);

            return trueSyncRes;
        }

        if (item instanceof AboModel.DocItem) {
            AboModel.DocItem docItem = (AboModel.DocItem) item;

            // A doc purchase is reported as 1 day for its issue; the rest follows the abo rules
            // above.
            Platform.PlatformResult<Platform.PaymentsBuyResult> i_r = Platform
                    .paymentsBuy(docItem.getProductId(), 1, docItem.getGroupId(), docItem.getIssueId(), docItem.getStartDate(),
                            docItem.getTransactionId(), getState().getMainJSON().getPaymentsBuy(), docItem.getGooglePlayToken(),
                            docItem.getOriginalStoreProduct(),
                            docItem.getPriceAmount(), docItem.getPriceCurrency());

            boolean trueSyncRes = false;

            if (i_r.comStatus) {
                if (i_r.result.status) {

                     P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(item.getTransactionId())
                             .withPriceAmount(item.getPriceAmount()).withPriceCurrency(item.getPriceCurrency())
                             .withOriginalStoreProduct(item.getOriginalStoreProduct())
                             .withGpToken(item.getGooglePlayToken());

                     p4pTracking().trackPurchase(docItem.getProductId(), null,
                                     i_r.result.issueId,
                                     i_r.result.groupId,
                                     i_r.result.startDate,
                                     i_r.result.endDate, js);

                     docItem.confirmSync(i_r.result);
                     trueSyncRes = i_r.result.verified();
                } else if(!i_r.result.verified() && !i_r.result.tryAgain){
                    docItem.confirmSync(i_r.result);
                }
            }

            onPaymentSyncResult(i_r);

            return trueSyncRes;
        }

        if (item instanceof AboModel.PrintAboItem) {
            AboModel.PrintAboItem printAboItem = (AboModel.PrintAboItem) item;

            // A print abo is sent with 0 days and without token or price. It is confirmed only on
            // success, yet reported as true either way.
            Platform.PlatformResult<Platform.PaymentsBuyResult> i_r = Platform
                    .paymentsBuy(printAboItem.getProductId(),
                                         0, //its a print abo
                                         printAboItem.getGroupId(),
                                         printAboItem.getIssueId(),
                                         printAboItem.getStartDate(),
                                         printAboItem.getTransactionId(), getState().getMainJSON().getPaymentsBuy(),
                                 null,
                                 null,
                                 null, null);

            if (i_r.comStatus && i_r.result.status) {

                P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(item.getTransactionId());

                p4pTracking().trackPurchase(printAboItem.getProductId(), P4PTracking.PURCHASE_TYPE.PRINTABO,
                        i_r.result.issueId,
                        i_r.result.groupId,
                        i_r.result.startDate,
                        i_r.result.endDate, js);

                printAboItem.confirmSync();

            }

            onPaymentSyncResult(i_r);

            return true;
        }



        return false;
    }

    /**
     * First restores all abos from the server list. If results exist and the restore succeeded,
     * every owned item of the coupon product is tracked. The product id is the coupon prefix plus
     * the first result's code in upper case, compared case-insensitively. Doc items are tracked as
     * one day, abo items with their own dates. Errors are swallowed.
     */
    public synchronized void processCouponResult(Vector<Platform.CouponRedeemResult> results) {
        boolean restored = restoreAbos(getState(), abo(), archive(), true, true);
        if (results != null) {
            try {
                if (results.size() > 0 && restored) {
                    PdfPlaces places = getState().getPdfPlaces();
                    String couponProductId = C.get.COUPON_PRODUCT_PREFFIX + results.get(0).aboCode.toUpperCase();
                    Calendar calendar = Calendar.getInstance();
                    for (AboModel.Item item : abo().getAllAbos()) {
                        if (!item.getProductId().equalsIgnoreCase(couponProductId))
                            continue;
                        P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(item.getTransactionId());
                        if (item instanceof AboModel.DocItem) {
                            AboModel.DocItem docItem = (AboModel.DocItem) item;
                            calendar.setTime(docItem.getStartDate());
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                            p4pTracking().trackPurchase(couponProductId, P4PTracking.PURCHASE_TYPE.COUPON,
                                    docItem.getIssueId(), docItem.getGroupId(), docItem.getStartDate(),
                                    calendar.getTime(), js);
                            continue;
                        }
                        if (item instanceof AboModel.AboItem) {
                            AboModel.AboItem aboItem = (AboModel.AboItem) item;
                            PdfDocument doc = places.findGroupById(aboItem.getGroupId())
                                    .getDocumentByDateOrClosestAfter(aboItem.getStartDate());
                            p4pTracking().trackPurchase(couponProductId, P4PTracking.PURCHASE_TYPE.COUPON,
                                    doc.getId(), aboItem.getGroupId(), aboItem.getStartDate(),
                                    aboItem.getEndDate(), js);
                        }
                    }
                }
            } catch (Throwable th) {}
        }
    }

    /**
     * Each zip directory name is read as a doc id; a non-numeric name throws and that directory is
     * kept. A directory with no known doc is deleted. A doc without access is also removed from
     * the archive and its bookmarks dropped.
     */
    public synchronized void purgeInaccesiblePdfsFromDisc(DocAccessFilter filter) {
        for (ZipDir dir : ZipDlManager.get().getAllZipDirs()) {
            try {
                int docId = Integer.parseInt(dir.getName());
                PdfDocument doc = getState().getPdfPlaces().findDocumentById(docId);
                if (doc == null)
                    doc = archive().getDocument(docId);
                if (doc == null) {
                    dir.delete();
                    continue;
                }
                if (!filter.hasDocAccess(doc)) {
                    get().archive().removeDocument(doc);
                    dir.delete();
                    if (BookmarksManager.get() != null)
                        BookmarksManager.get().removeBookmarksForDoc(doc.getId());
                }
            } catch (Throwable th) {}
        }
    }

    /**
     * Sets the static flag so the activity shows its loaded-from-cache message again.
     */
    public void resetShowLoadedFromCacheMessage() {
        P4PActivity.mShouldShowLoadedFromCacheMsg = true;
    }

    public boolean USES_NONCONSUMABLE_IAP_ITEMS(){return true;}


    /**
     * Ignored while no state exists. Without a purchase tag the SKU is restored as a product. A
     * bundle tag is finalized unless its order id is already known. A doc tag is finalized if no
     * item matches the order id or SKU and date, or synced if it matches but is unsynced. Other
     * SKUs are restored only when the places know the product.
     */
    @Override
    public void payLibItemRestored(String sku, String kind, Object extras, String orderId, String token, String orginalStoreProductId) {
        AppState state = getState();



        if (state == null)
            return;

        PurchaseTag pTag = PurchaseTag.restore(orderId,
                token, orginalStoreProductId, kind);

        if (pTag == null)
            restoreProduct(sku, orderId, token, orginalStoreProductId);
        else if(pTag.getPayloadPurchaseType() == PurchaseTag.PURCHASE_TYPE_BUNDLE) {
            if(abo().getItemByTransactionId(orderId) != null)
                return;

            PdfBundle   b = state.getBundles().getBundleById(pTag.getPayloadBundleId());
            if (b != null)
                finalizeBundlePurchase(b, pTag);

        } else if (pTag.getDoc() != null) {
            AboModel.Item i = abo().getItemByTransactionId(orderId);
            if(i == null)
                i = abo().getItem(sku, pTag.getDocDate());

            // A missing item is finalized as a new purchase, with isRestoredPurchase false, and
            // the order id as its transaction id.
            if(i == null)
                finalizePurchaseSuccess(pTag, orderId, false);
            else if (i != null && !i.isSynchronized()) {
                runP2PSync(i);
            }
        } else if (state.getPdfPlaces().findAboProduct(sku) != null) {
            restoreProduct(sku, orderId, token, orginalStoreProductId);
        }
    }




    @Override
    public void payLibSubscriptionPeriodRestored(String sku, String kind, Object extras, String orderId,
                                                 Date startDate, Date endDate, String token, String orginalStoreProductId) {

        restoreSubscriptionProduct(sku, orderId, startDate, endDate, token, orginalStoreProductId);
    }

    /**
     * Purges inaccessible PDFs only after a refresh restore.
     */
    @Override
    public void payLibRestoreFinished(boolean wasRefresh, int msgIc) {
        if (wasRefresh)
            purgeInaccesiblePdfsFromDisc(abo());
        return;
    }

    @Override
    public void onRestoreError() {
    }


    /**
     * Returns true at once when the product is already owned. Only non-consumable single purchases
     * with a matching doc are restored, through finalizePurchaseSuccess with the transaction id.
     * Unknown products, other types, a missing doc or any exception return false.
     */
    public synchronized boolean restoreProduct(String productId, String transactionId, String token, String orderId) {

        try {

            if (aboModel.hasProduct(productId)) {
                return true;
            }

            AboProduct p = getState().getPdfPlaces().findAboProduct(productId);

            if (p == null)
                return false;

            switch (p.getType()) {
            case SINGLE_PURCHASE:
                if(p.isConsumable())
                    return false;

                PdfDocument doc = p.getGroup().getDocumentWithSinglePurchaseProduct(p);

                if (doc != null) {

                    P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(transactionId).withIsRestoredFlag(true).withOriginalStoreProduct(orderId).withGpToken(token);
                    p4pTracking().trackPurchase(p.getProductId(), null,
                            doc.getId(),
                            doc.getGroupId(),
                            doc.getReleaseDateFull(),
                            DateUtils.addDay(doc.getReleaseDateFull(), 1), js);

                    PurchaseTag t = new PurchaseTag(p, doc, token, orderId);
                    finalizePurchaseSuccess(t, transactionId, false);

                    return true;
                }

                break;

            default:
                return false;
            }


        } catch (Throwable th) {
            return false;
        }

        return false;
    }

    /**
     * A null start date returns false, and so do products whose type ordinal is 0, 1, 2 or 9. A
     * null end date restores every elapsed renewal period not yet covered. A given end date
     * restores one abo when it is not before the adjusted start. The restored items are marked
     * unsynced and the result of the save is returned.
     */
    public synchronized boolean restoreSubscriptionProduct(String productId, String transactionId, Date startDate, Date endDate, String token, String orderId) {

        if(startDate == null) {
            return false;
        } else {

            try {
                AboProduct p = getState().getPdfPlaces().findAboProduct(productId);

                if (p == null)
                    return false;

                switch (p.getType().ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                    case 9:
                        return false;

                    default:
                        break;
                }


                // the subscription is not restored before the latest issue
                Date aboStartDate = startDate;
                {
                    // The start is moved back to the latest issue's release date when the store
                    // start is later. Example: latest issue on day D and store start on D+2 give
                    // an abo from D, so that issue is covered.
                    PdfDocument atime = p.getGroup().getLatestDoc();

                    if(atime != null && startDate.after(atime.getReleaseDateFull())) {
                        aboStartDate = atime.getReleaseDateFull();

                    }
                }


                if (endDate == null) {

                    // Periods run from the store start up to now. The first uses the adjusted
                    // start and each later one its own start; a period already covered by a valid
                    // abo is skipped.
                    List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(startDate, getTime(), p.getSubscribtionPeriod());

                    if(!abo().hasValidAboForPeriod(p.getGroup(), p, aboStartDate, periods.get(0).end)) {

                        try {
                            P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(transactionId).withIsRestoredFlag(true)
                                    .withOriginalStoreProduct(orderId).withGpToken(token);
                            PdfDocument doc = p.getGroup().getDocumentByDateOrClosestAfter(aboStartDate);
                            p4pTracking().trackPurchase(p.getProductId(), null,
                                    doc.getId(),
                                    p.getGroup().getGroupId(),
                                    aboStartDate,
                                    periods.get(0).end, js);
                        } catch(Throwable th) {}

                        AboModel.Item i = abo().restoreAbo(p.getGroup(), p, aboStartDate, periods.get(0).end, transactionId, token, orderId);
                        // Marked unsynced so the next payment sync reports the restored period to
                        // the server.
                        i.setUnsynced();
                    }


                    for (int k = 1; k < periods.size(); k++) {
                        AutoAboPeriod per = periods.get(k);
                        if(!abo().hasValidAboForPeriod(p.getGroup(), p, per.start, per.end)) {
                            try {
                                P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(transactionId).withIsRestoredFlag(true)
                                        .withIsRenewalFlag(true)
                                        .withOriginalStoreProduct(orderId).withGpToken(token);
                                PdfDocument doc = p.getGroup().getDocumentByDateOrClosestAfter(per.start);
                                p4pTracking().trackPurchase(p.getProductId(), P4PTracking.PURCHASE_TYPE.AUTORENEWAL,
                                        doc.getId(),
                                        p.getGroup().getGroupId(),
                                        per.start,
                                        per.end, js);
                            } catch (Throwable ex) {
                            }

                            AboModel.Item i = abo().restoreAbo(p.getGroup(), p, per.start , per.end , transactionId, token, orderId);
                            i.setUnsynced();
                        }
                    }
                    return abo().save();

                } else if (endDate.before(aboStartDate) == false) {

                    try {
                        P4PTracking.PurchaseJson js = new P4PTracking.PurchaseJson(transactionId).withIsRestoredFlag(true)
                                .withOriginalStoreProduct(orderId).withGpToken(token);
                        PdfDocument doc = p.getGroup().getDocumentByDateOrClosestAfter(startDate);
                        p4pTracking().trackPurchase(p.getProductId(), null,
                                doc.getId(),
                                p.getGroup().getGroupId(),
                                startDate,
                                endDate, js);
                    } catch(Throwable th) {}

                    AboModel.Item i = abo().restoreAbo(p.getGroup(), p, aboStartDate, endDate, transactionId, token, orderId);
                    i.setUnsynced();

                    return abo().save();
                }

            } catch (Throwable th) {
                return false;
            }
        }
        return false;
    }


    /**
     * The ignore list is parsed once from the main JSON's array string and cached until
     * fireAppInit. When the list is missing the cache stays empty, and later calls also return
     * false. A parse error returns false and may leave the cache partly filled.
     */
    public boolean ignoreProductOnPurchase(String productId) {

        try {

            if(ignoredProductIds == null) {
                ignoredProductIds = new HashSet<>();

                String ignore = getState().getMainJSON().getGooglePlayIgnoredProducts();
                if(ignore == null)
                    return false;

                JSONArray arr = new JSONArray(ignore);

                for(int i = 0; i < arr.length(); i++)
                    ignoredProductIds.add(arr.getString(i));
            }

            return ignoredProductIds.contains(productId);
        } catch (Throwable th) {
        }

        return false;
    }


    /**
     * Cancels any previous check, then sends a HEAD request to the main JSON URL at a fixed rate
     * on the shared task executor. A 200 reply whose Last-Modified is later than the state's value
     * triggers initApp(true). Checks are skipped while no state exists, and errors are only
     * printed.
     */
    public synchronized boolean startCyclicP4PUpdateCheck(int initialDelaySeconds, int periodSeconds) {
        stopCyclicP4PUpdateCheck();
        cyclicUpdateCheckFuture = getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.get().getState() == null || App.get().getState().getMainJSON() == null)
                        return;
                    String url = C.get.MAIN_JSON_URL;
                    Response response = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD)
                            .newCall(new Request.Builder().url(url).header("User-Agent", C.get.getHttpUserAgent()).head()
                                    .build()).execute();
                    if (response.code() == 200) {
                        Date serverLastModified = getState().getMainJSON().getServerLastModified();
                        Date lastModified = response.headers().getDate("Last-Modified");
                        // reload when the main JSON changed on the server
                        if (lastModified != null && lastModified.after(serverLastModified))
                            App.get().initApp(true);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
        return cyclicUpdateCheckFuture != null;
    }

    /**
     * cancel(true) may interrupt a check that is running right now.
     */
    public synchronized void stopCyclicP4PUpdateCheck() {
        if (cyclicUpdateCheckFuture != null) {
            try {
                cyclicUpdateCheckFuture.cancel(true);
                cyclicUpdateCheckFuture = null;
            } catch (Throwable th) {}
        }
    }


    public SSO sso() {
        return sso;
    }

    /**
     * SSO counts as enabled whenever a helper exists; ssoInit sets it to null when building one
     * fails.
     */
    public boolean ssoEnabled(){
        return sso() != null;
    }

    public boolean ssoLoggedIn(){
        if(!ssoEnabled())
            return false;

        return sso().isLoggedIn();
    }

    /**
     * The login form opens only when SSO is enabled and nobody is logged in.
     */
    public void ssoLoginForm(Activity activity){
        if(!ssoEnabled() || ssoLoggedIn())
            return;

        SSOWebViewActivity.showWebView_Login(activity, false);

    }

    /**
     * The helper is replaced only when the new one is not equal to the current one, so an
     * unchanged setup keeps the existing object. Any exception disables SSO and returns false.
     */
    public boolean ssoInit(AppState state){
        try {
            if(sso == null)
                sso = new SSO(state);
            else{
                SSO newSso = new SSO(state);
                if(!newSso.equals(sso))
                    sso = newSso;
            }
        }catch (Throwable th){
            sso = null;
            return false;
        }
        return true;
    }

    public void ssoLogout() {
        if(!ssoEnabled())
            return;

        sso().logout();
    }


    protected void onSsoIdChanged(String newUserId) {
    }

    protected void onAppIdChanged(String newUserId, String oldAppId) {
    }


    /**
     * Throws the same missing-override marker as appIdGetOldIdFromUserOrUnregister.
     */
    @Override
    public void appIdUnregisterCompleted(boolean success) {
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
                new NoSuchMethodException());
    }

    /**
     * Registers this device under the old app id. A failed connection gives ERR_UNKNOWN, and the
     * server error "max devices!" gives ERR_MAX_DEVICES. On success the returned payments replace
     * the abo model, with print abos rebuilt, and OK depends on that save succeeding.
     */
    public APPID_REGISTER appIdRegisterDevice(String oldAppId) {
        Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> r = Platform.appIdRegisterDevice(
                getState().getMainJSON().getRegisterDeviceUrl(), oldAppId, Settings.get().getUDID());

        if (!r.comStatus)
            return APPID_REGISTER.ERR_UNKNOWN;

        if (!r.result.status) {
            if (r.result.errorMsg.equals("max devices!"))
                return APPID_REGISTER.ERR_MAX_DEVICES;
            return APPID_REGISTER.ERR_UNKNOWN;
        }

        if (restoreAbosFromList(r.result.appIdPayments, state, aboModel, archiveModel, false, true)) {
            get().abo().checkPrintAbos(state);
            return APPID_REGISTER.OK;
        }
        return APPID_REGISTER.ERR_UNKNOWN;
    }

    /**
     * Returns null when the request fails or is rejected. A reset or new id is stored; then SSO
     * gets its id, abos are restored from the server and store items are restored. A reset also
     * reports back to the server, and a new id runs the first-start check. An existing id asking
     * for the old app id returns before any restore.
     */
    public Platform.AppIdGetResult appIdGet(boolean requestOldAppId) {

        Platform.PlatformResult<Platform.AppIdGetResult> r = Platform.appIdGet(getState().getMainJSON().getGetAppIdUrl(), Settings.get().getUDID());

        if(r.comStatus && r.result.status) {

            if(r.result.isReset) {
                Settings.get().setAppId(r.result.appId);

                if(ssoEnabled()) {
                    sso().ssoIdReceived(r.result.p4pSsoId, false);
                }
                restoreAbos(getState(), abo(), archive(), requestOldAppId, true);

                Platform.appIdSetResetFlag(getState().getMainJSON().getSetResetFlagUrl(), r.result.appId, Settings.get().getUDID());
                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();

            } else if(r.result.isNew) {
                Settings.get().setAppId(r.result.appId);

                if(ssoEnabled()) {
                    sso().ssoIdReceived(r.result.p4pSsoId, false);
                }

                restoreAbos(getState(), abo(), archive(), requestOldAppId, true);

                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
                checkIsFirstStartOfTheApp();

            } else {

                if(r.result.isRequestOldAppId)
                    return r.result;

                if(ssoEnabled()) {
                    sso().ssoIdReceived(r.result.p4pSsoId, false);
                }
                restoreAbos(getState(), abo(), archive(), requestOldAppId, true);

                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
            }

            return r.result;
        }


        return null;
    }

    /**
     * @return true, if the data is restored successful, false otherwise
     */
    public boolean restoreAbos(AppState state, AboModel abo, ArchiveModel archive, boolean restore, boolean restoring) {
        boolean paylibRes = false;

        Platform.PlatformResult<Vector<Platform.PaymentsResult>> r = Platform.paymentsList(state.getMainJSON().getPaymentsList());

        if(r.comStatus) {
            paylibRes = restoreAbosFromList(r.result, state, abo, archive, restore, restoring);
        }

        return paylibRes;
    }

    /**
     * @param restore sets all archived documents visible
     * @param restoring clears and restores the print abos
     * @return true, if the data is restored successful, false otherwise
     */
    public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> list, AppState state, AboModel abo, ArchiveModel archive, boolean restore, boolean restoring) {
        abo.clearTmpAbos();
        abo.clearTmpSingleDocs();

        abo.clearAbos();
        abo.clearSingleDocs();
        abo.clearTmpAccessFilters();

        List<AboModel.Item> oldPrintAbos = new ArrayList<>(abo.getPrintAbos());

        if (restoring) {
            abo.clearPrintAbos();
        }

        if(restore)
            archive.setAllDocsVisible(true);

        Calendar calendar = null;

        for (Platform.PaymentsResult p : list) {

            PdfGroup g = state.getPdfPlaces().findGroupById(p.groupId);

            if (g == null)
                continue;

            AboProduct product = g.getProductById(p.productId);


            // An unknown product is restored as a coupon when its id is a coupon id and it has
            // purchases. An issue id of 0 or more makes it a single purchase, a negative one a
            // subscription from the first purchase's date plus its days.
            if (product == null) {
                if(p.purchases != null && !p.purchases.isEmpty() && AboProduct.productIdIsCoupon(p.productId)) {
                    Platform.PaymentResultPurchase purchase = p.purchases.firstElement();

                    calendar = Calendar.getInstance();
                    calendar.setTime(purchase.purchaseDateParsed);
                    calendar.add(Calendar.DAY_OF_YEAR, purchase.days);
                    AboProduct skuByProductId = new AboProduct(g, p.productId, p.productSubscriptionPeriod);

                    if (p.issueId >= 0) {

                        PdfDocument couponDoc = g.getDocumentById(p.issueId);

                        if (couponDoc == null)
                            couponDoc = archiveModel.getDocument(p.issueId);

                        if (couponDoc != null) {
                            abo.restoreSinglePurchase(couponDoc,
                                    skuByProductId,
                                    purchase.transactionId != null ? purchase.transactionId
                                            : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + skuByProductId.getProductId(),
                                    purchase.gpToken,
                                    purchase.orignalStoreProductId);
                        }

                    } else {
                        abo.restoreAbo(g, skuByProductId,
                                purchase.purchaseDateParsed,
                                calendar.getTime(),
                                purchase.transactionId != null ? purchase.transactionId
                                        : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + skuByProductId.getProductId(),
                                purchase.gpToken,
                                purchase.orignalStoreProductId);
                    }

                    continue;
                }

                // Print abo products are rebuilt only when restoring and not already present. An
                // item from the snapshot with the same group is reused, otherwise a new one is
                // created from the codes and the first purchase's date.
                if(p.productId.startsWith("PrintAbo.") && restoring) {
                    String[] t = Platform.getPrintAboCodesFromProduct(p.productId);
                    if (t != null && abo.getPrintAboByProduct(p.productId) == null) {

                        AboModel.Item i = abo.getPrintAboByProduct(
                                p.productId, oldPrintAbos);

                        if(i == null || i.getGroupId() != p.groupId) {
                            abo.restorePrintAbo(g, t[0], t[1], p.purchases.firstElement().purchaseDateParsed);
                        } else {
                            abo.getPrintAbos().add(i); // keep the print abo that existed before
                        }
                    }
                }

                continue;
            }

            // Each purchase's end date is its date plus its days; subscriptions are restored in
            // every group offering the product, and single purchases on the matching issue.
            calendar = Calendar.getInstance();
            for (Platform.PaymentResultPurchase purchase : p.purchases) {
                calendar.setTime(purchase.purchaseDateParsed);
                calendar.add(Calendar.DAY_OF_YEAR, purchase.days);

                // ordinal 1: single purchase
                if (product.getType().ordinal() != 1) {
                    for (PdfGroup g1 : state.getPdfPlaces().getGroups()) {
                        if (g1.hasProduct(product.getProductId())) {
                            abo.restoreAbo(g1, product, purchase.purchaseDateParsed, calendar.getTime(),
                                    purchase.transactionId != null ? purchase.transactionId
                                            : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + product.getProductId(),
                                    purchase.gpToken, purchase.orignalStoreProductId);
                        }
                    }
                } else {
                    PdfDocument couponDoc = g.getDocumentById(p.issueId);

                    if (couponDoc == null)
                        couponDoc = archiveModel.getDocument(p.issueId);

                    if (couponDoc == null) {// fall back to the issue of the purchase date
                        PdfDocument oDoc = g.getDocumentByDate(purchase.purchaseDateParsed);
                        if (oDoc != null) {
                            AboProduct sProd = oDoc.getSinglePurchaseProduct();
                            if (sProd != null) {
                                if (sProd.getProductId().equalsIgnoreCase(p.productId)) {
                                    couponDoc = oDoc;
                                }
                            }
                        }
                    }

                    // The default transaction id for single purchases is the restored prefix plus
                    // the issue id. Example: issue 4711 gives the prefix followed by "4711",
                    // whereas coupons and abos use the product id.
                    if (couponDoc != null) {
                        abo.restoreSinglePurchase(couponDoc,
                                product,
                                purchase.transactionId != null ? purchase.transactionId
                                        : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p.issueId,
                                purchase.gpToken,
                                purchase.orignalStoreProductId);
                    } else if (C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES) {
                        abo.restoreSinglePurchase(g, p.issueId,
                                purchase.purchaseDateParsed,
                                product.getProductId(),
                                purchase.transactionId != null ? purchase.transactionId
                                        : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p.issueId,
                                purchase.gpToken, purchase.orignalStoreProductId);
                    }

                    // As in finalizePurchaseSuccess, a bundle single purchase is copied to the
                    // issue with the same release date in every other group with the product.
                    if (C.USES_P4P_BUNDLE_PRODUCTS) {
                        if (isBundleProduct(product)) {
                            // a bundle product also grants the issues of the same date in the other groups

                            if (couponDoc != null && state != null) {
                                if (state.getPdfPlaces() != null) {

                                    for (PdfGroup g1 : state.getPdfPlaces().getGroups()) {

                                        if (g1.hasProduct(product.getProductId())) {

                                            if (couponDoc.getGroupId() == g1.getGroupId())
                                                continue;
                                            PdfDocument byRelDate =
                                                    g1.getDocumentByDate(
                                                    couponDoc.getReleaseDateFull());

                                            if (byRelDate != null) {
                                                abo.restoreSinglePurchase(byRelDate,
                                                        product,
                                                        purchase.transactionId != null ? purchase.transactionId
                                                                : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + p.issueId,
                                                        purchase.gpToken,
                                                        purchase.orignalStoreProductId);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // External abos are added back after the clearing above, and print abos are checked
        // against the current state when restoring.
        ExternalAbo.addValidAbos(abo);

        if (restoring)
            abo.checkPrintAbos(this.state);

        return abo.save();
    }


    /**
     * Hook for subclasses; the base class ignores new push tokens.
     */
    public void onPushTokenReceived(String pushToken) {
    }
}
