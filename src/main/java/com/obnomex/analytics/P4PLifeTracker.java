/*
 * Collects app analytics events, queues them and posts them in batches to a server named by the
 * loaded config. An app builds an Initializer, sets its options and calls init(), which fills in
 * defaults and creates the single tracker instance. trackEvent turns a code and up to 11
 * parameters into a small JSON object. In the main process sendEvent queues it and flushEvents
 * runs sendEventsImpl on a single-thread executor; other processes forward the JSON through
 * MultiProcessComm to processAction in the main process. sendEventsImpl posts one batch with
 * device fields, acknowledges it by the server's reply, and on success flushes again for the next
 * batch.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.P4PConsts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Implements MultiProcessComm.Callback to receive events forwarded from other processes, and
 * TrackingEntity so TrackingManager can clear the queue or restart the session when tracking is
 * switched.
 */
public class P4PLifeTracker implements MultiProcessComm.Callback, TrackingManager.TrackingEntity {

    public static final String DBG_TAG = "P4PLifeTracker";

    /**
     * Sent with every request as the "libv" form field.
     */
    public static final String LIB_VERSION = "android-1";

    public static final String TRACKED_SESSION_START_EVENT = "session_start";
    public static final String TRACKED_SESSION_END_EVENT = "session_end";

    /**
     * Sent with every request as the "sys" form field.
     */
    public static final String SYS_CONSTANT = "Android";

    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";
    public static final String HTTP_UA_HEADER = "User-Agent";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The timeouts are read only when buildHttpClient first builds the client, so changing them
     * after the first send has no effect.
     */
    public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
    public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
    public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
    public static int MAX_EVENT_QUEUE_SIZE = 1000;
    public static int UP_TO_DATE_MAX_CONFIG_AGE_SECONDS = 4 * 60 * 60;
    public static int VALID_MAX_CONFIG_AGE_SECONDS = 24 * 60 * 60;
    /**
     * Parameter i of trackEvent is stored under key "p(i+1)". The array has MAX_PARAM_NUMBER
     * entries, so the length check in trackEvent keeps the index in range.
     */
    private static final String[] PARAM_NAMES = new String[] { "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11" };
    public static final int MAX_PARAM_NUMBER = 11;

    public static final int MIN_INACTIVE_TIME_FOR_SESSION_END = 10; // seconds


    /**
     * Set only through initWithInitializer, so get() returns null until Initializer.init() has
     * run.
     */
    protected static P4PLifeTracker mInstance = null;

    protected Initializer mInitParams = null;
    protected ConfigManager mConfig;
    protected ScheduledExecutorService mExecutor;
    protected OkHttpClient mHttpClient;
    protected SessionTracker mSessionTracker;
    protected EventQueue mEventQueue;
    /**
     * Epoch seconds of the last send attempt, used to throttle requests. It is read on caller
     * threads and written on the executor, hence the synchronized accessors. It starts at 0, so
     * the first flush never waits.
     */
    protected long mLastSendAttemptTimestamptSeconds;
    protected MultiProcessComm mMultiProcessComm;
    /**
     * Refreshed by the data provider before each send and sent as the "cp" JSON, with every value
     * turned into a string and null values skipped.
     */
    protected Map<String, Object> mCustomParams = new HashMap<>();

    /**
     * With mInitParams null, log() prints nothing and trackEvent drops events.
     */
    protected P4PLifeTracker() {
        mInitParams = null;
    }


    // ** Static methods

    public static  P4PLifeTracker get() { return mInstance; }

    /**
     * Called from Initializer.init(); it replaces any earlier instance.
     */
    protected static void initWithInitializer(Initializer initParams) { mInstance = new P4PLifeTracker(initParams); }

    public static Initializer initializer(@NonNull Application app, @NonNull AppInstanceDataProvider dataProvider, boolean productionMode) { return new Initializer(app, dataProvider, productionMode); }

    /**
     * A device counts as a tester when a marker file named after the package exists in the app's
     * external files directory. Any failure, such as no instance yet or no external storage, gives
     * false.
     */
    public static boolean isOnTesterDevice() {
        // > <tester="1"> should be added to events only of the marked tester device
        try {
            File dir = P4PLifeTracker.get().mInitParams.mApp.getExternalFilesDir(null);
            File f = new File(dir, "is_p4plife_tester_" + P4PLifeTracker.get().mInitParams.mApp.getPackageName());
            return f.exists();
        }
        catch (Throwable t) { }
        return false;
    }


    // ** Public methods

    public void flushEvents(final boolean force) {

        if (TrackingManager.get().trackingIsOFF())
            return;

        // Without a valid config that has a server URL, nothing is scheduled and events stay
        // queued.
        if (mConfig == null || mConfig.isConfigValid() == false || mConfig.hasServerUrl() == false)
            return;

        // block rapid sucessions of requests:
        long dt = getTimestamp() - getLastSendAttemptTime();
        final long minInterval = mConfig.config.optLong("minRequestIntervalSeconds", 10);

        long waitFor = minInterval - dt;
        // Both branches use the single-thread executor, so sends never overlap.
        if (!force && waitFor > 0)
            mExecutor.schedule(new Runnable() {
                                   @Override
                                   public void run() {
                                       sendEventsImpl(force);
                                   }
                               },
                    waitFor, TimeUnit.SECONDS);
        else
            mExecutor.execute(new Runnable() {
                                  @Override
                                  public void run() {
                                      sendEventsImpl(force);
                                  }
                              });

    }

    /**
     * Returns the live map, so entries added here are sent with the next request.
     */
    public final Map<String, Object> getCustomParams() { return mCustomParams; } // can be modified directly

    /**
     * Mobile country and network codes joined as decimal text, e.g. mcc 310 and mnc 260 give
     * "310260".
     */
    public String getDeviceCarrierInfo() {
        Configuration config = mInitParams.mApp.getResources().getConfiguration();
        return Integer.toString(config.mcc) + Integer.toString(config.mnc);
    }

    public String getDeviceLanguage() {
        Locale current = Locale.getDefault();
        return current.getLanguage();
    }

    /**
     * Returned as "1" or "0" because it is sent as the "push" form field.
     */
    public String getDeviceLvlNotificationsEnabled() {
        boolean enabled = NotificationManagerCompat.from(mInitParams.mApp).areNotificationsEnabled();
        if (enabled)
            return "1";
        return "0";
    }

    /**
     * firstInstallTime is in milliseconds and is divided by 1000 to give seconds. The result is -1
     * when the lookup fails, and sendEventsImpl then leaves out install_date.
     */
    public long getInstallDate() {
        // time when the app was first installed, in seconds
        long timestamp = -1;
        try {
            PackageManager packageManager = mInitParams.mApp.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(mInitParams.mApp.getPackageName(), 0);
            timestamp = info.firstInstallTime / 1000;
        }
        catch (Throwable t) { }
        return timestamp;
    }

    protected synchronized long getLastSendAttemptTime() {
        return mLastSendAttemptTimestamptSeconds;
    }

    /**
     * Values stored in each event's "n" field by getNetworkType.
     */
    public static final int TRACKED_NETWORK_TYPE_NONE = 0;
    public static final int TRACKED_NETWORK_TYPE_OTHER = 1;
    public static final int TRACKED_NETWORK_TYPE_MOBILE = 2;
    public static final int TRACKED_NETWORK_TYPE_WIFI = 3;

    /**
     * Returns NONE when there is no active network or it is not connected. Mobile and Wi-Fi get
     * their own codes and any other type gives OTHER. Errors are logged and leave NONE.
     */
    public int getNetworkType() {
        int tracked = TRACKED_NETWORK_TYPE_NONE; // default
        try {
            ConnectivityManager cm = (ConnectivityManager) mInitParams.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                int ti = info.getType();
                if (ti == ConnectivityManager.TYPE_MOBILE) {
                    tracked = TRACKED_NETWORK_TYPE_MOBILE;
                }
                else if (ti == ConnectivityManager.TYPE_WIFI) {
                    tracked = TRACKED_NETWORK_TYPE_WIFI;
                }
                else
                    tracked = TRACKED_NETWORK_TYPE_OTHER;
            }
        }
        catch (Throwable t) { log("getNetworkType", t); }

        return tracked;
    }

    /**
     * Seconds since the epoch, used for event "t", the request "time" field and the throttle.
     */
    public long getTimestamp() { return System.currentTimeMillis() / 1000; }

    /**
     * Prints only when the Initializer enabled debug output.
     */
    public void log(String st) {
        if (mInitParams != null && mInitParams.mDbgEnabled) {
            Log.i(DBG_TAG, st);
        }
    }

    public void log(String st, Throwable t) {
        if (mInitParams != null && mInitParams.mDbgEnabled) {
            Log.e(DBG_TAG, st, t);
        }
    }

    /**
     * With null params the event carries only the t, c and n fields.
     */
    public final void trackEvent(final String code) {
        trackEvent(code, (Object[])null);
    }


    /** TrackingManager.TrackingEntity
     *
     */

    @Override
    public void onTrackingSwitchOFF() {
        // Clearing runs as a task on the tracker's executor, so it waits behind any send already
        // queued there. Failures are ignored.
        try {
            mEventQueue.tracker.mExecutor.execute(new ClearQueueTask(mEventQueue));
        }
        catch (Throwable t) { }
    }

    @Override
    public void onTrackingSwitchON() {
        try {
            // Turning tracking back on starts a fresh session.
            mSessionTracker.startSession();
        }
        catch (Throwable t) { }
    }


    /** MultiProcessComm.Callback
     *
     */

    @Override
    public boolean processAction(String name, String data) {
        // Consumes only its own action name, and returns true for it even when a non-main process
        // ignores it. Other names return false.
        if (name.equals(ACTION_SEND_EVENT_MULTI_PROCESS)) {
            // Only the main process owns the event queue; elsewhere the forwarded event is
            // dropped.
            if (mInitParams.mIsMainProcess) {
                try {
                    JSONObject dataObj = new JSONObject(data);
                    mEventQueue.enqueue(dataObj);
                    flushEvents(false);
                } catch (Throwable t) { }
            }
            return true;
        }

        return false;
    }

    /**
     * The main process queues and flushes locally. Other processes send the event's JSON text to
     * the main process, which queues it in processAction.
     */
    protected void sendEvent(JSONObject event) {
        if (mInitParams.mIsMainProcess) {
            if (TrackingManager.get().trackingIsOFF())
                return;
            mEventQueue.enqueue(event);
            flushEvents(false);
        }
        else
            mMultiProcessComm.sendAction(ACTION_SEND_EVENT_MULTI_PROCESS, event.toString());
    }

    /**
     * Repeats the on/off and config checks because they may have changed between scheduling and
     * running.
     */
    protected void sendEventsImpl(boolean force) {
        if (TrackingManager.get().trackingIsOFF())
            return;

        if (mConfig == null || mConfig.isConfigValid() == false || mConfig.hasServerUrl() == false)
            return;

        try {
            long dt = getTimestamp() - getLastSendAttemptTime();
            long minInterval = mConfig.config.optLong("minRequestIntervalSeconds", 10);

            // A delayed run can still land inside the interval if another send happened meanwhile.
            // It then only logs, and the events wait for the next flush.
            if (!force && (minInterval - dt) > 0) {
                log("sendEventsImpl needs to wait " + (minInterval - dt) + " seconds..");
            }
            else {
                String udid = mInitParams.mDataProvider.getUDID();
                // Lets the app refresh mCustomParams just before they are serialized.
                mInitParams.mDataProvider.setupP4PLifeTrackingCustomParams(mCustomParams);

                log("sendEventsImpl( force=" + force + " ) attempt to send..");
                // Recorded before the network call, so failed attempts also count toward the
                // throttle.
                setSendAttemptTime();

                // Takes at most maxEventsPerRequest events, 10 by default. The empty, response and
                // exception paths below each call ackBatch.
                JSONArray batch = mEventQueue.takeBatch(mConfig.config.optInt("maxEventsPerRequest", 10));
                if (batch.length() == 0) {
                    log(" -> nothing to send..");
                    mEventQueue.ackBatch(false);
                    return;
                }

                // Reuses the cached client after the first build.
                OkHttpClient httpClient = buildHttpClient();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(mConfig.config.optString("url"));

                // The User-Agent header is replaced only when the Initializer set one.
                if (mInitParams.mCustomUserAgent != null)
                    requestBuilder.header(HTTP_UA_HEADER, mInitParams.mCustomUserAgent);

                // Every request repeats the app and device details, so each batch is
                // self-describing.
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("udid", udid);
                formBuilder.add("application_id", mInitParams.mApplicationId);
                formBuilder.add("pkg", mInitParams.mApplicationBundle);
                formBuilder.add("libv", P4PLifeTracker.LIB_VERSION);
                formBuilder.add("os", android.os.Build.VERSION.RELEASE);
                formBuilder.add("sys", P4PLifeTracker.SYS_CONSTANT);
                formBuilder.add("app", mInitParams.mApplicationVersion);
                formBuilder.add("dev", mInitParams.mDevice);
                formBuilder.add("lang", getDeviceLanguage());
                formBuilder.add("car", getDeviceCarrierInfo());
                formBuilder.add("time", Long.toString(getTimestamp()));
                formBuilder.add("push", getDeviceLvlNotificationsEnabled());

                long installTimestamp = getInstallDate();
                // -1 marks a failed lookup, and the field is then omitted.
                if (installTimestamp > -1)
                    formBuilder.add("install_date", Long.toString(installTimestamp));

                JSONObject customParams = new JSONObject();
                for (String key : mCustomParams.keySet()) {
                    Object param = mCustomParams.get(key);
                    if (param != null)
                        customParams.put(key, param.toString());
                }

                // The "tester" key is set on tester devices and otherwise removed, even if the
                // data provider put it in mCustomParams.
                if (P4PLifeTracker.isOnTesterDevice())
                    customParams.put("tester", "1");
                else
                    customParams.remove("tester");

                // Custom params and the event batch are sent as JSON text inside two form fields.
                formBuilder.add("cp", customParams.toString());
                formBuilder.add("ev", batch.toString());

                RequestBody formBody = formBuilder.build();
                requestBuilder.post(formBody);

                Request request = requestBuilder.build();
                // A blocking call; it runs on the executor thread.
                Response response = httpClient.newCall(request).execute();
                int respCode = response.code();

                Date lastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
                String respTxt = response.body().string();

                // A body that is not JSON throws and takes the failure path below.
                JSONObject resp = new JSONObject(respTxt);

                // Success depends only on the body's "status" being "ok", case-insensitively, and
                // not on the HTTP code.
                boolean success = resp.optString("status", "error").equalsIgnoreCase("ok");

                mEventQueue.ackBatch(success);

                // The next flush is not forced, and the attempt time was just set, so the
                // following batch waits one full interval. For example, with 10 seconds it goes
                // out about 10 seconds later.
                if (success) // sent 1st event batch successfully
                    flushEvents(false); // try to send next batch
            }
        }
        catch (Throwable t) {
            // Any error, whether network, HTTP or JSON, reports the batch as not sent.
            log("sendEventsImpl", t);
            mEventQueue.ackBatch(false);
        }
    }

    protected synchronized void setSendAttemptTime() {
        mLastSendAttemptTimestamptSeconds = getTimestamp();
    }

    /**
     * Checks run in order: tracking switch, initialization, then parameter count. Too many
     * parameters throw to the caller because the check comes before the try. Example: params ("a",
     * null, 3) give p1="a" and p3="3", with no p2.
     */
    public void trackEvent(@NonNull String code, @Nullable Object... params) {

        if (TrackingManager.get().trackingIsOFF())
            return;

        if (mInitParams == null) {
            log("NOT INITIALIZED -> dropping event: " + code);
            return;
        }

        if (params != null && params.length > MAX_PARAM_NUMBER)
            throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( " + params.length + " )");

        try {
            JSONObject event = new JSONObject();

            // Fields are kept short, as t, c and n, and numbers are stored as strings.
            event.put("t", Long.toString(getTimestamp()));
            event.put("c", code);
            event.put("n", Integer.toString(getNetworkType()));

            if (params != null) {
                for (int i = 0; i < params.length; ++i) {
                    if (params[i] == null)
                        continue; // skip null param

                    event.put(PARAM_NAMES[i], params[i].toString());
                }
            }

            log("trackEvent: " + event.toString());

            sendEvent(event);
        }
        catch (Throwable t) { log("trackEvent", t); }
    }


    // ** internal methods

    OkHttpClient buildHttpClient() {
        // The client is built lazily once and cached, so timeouts and pins are read only at first
        // use.
        if (mHttpClient != null) return mHttpClient;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder();
        httpClientBuilder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        /* <Certificate Pinning> */
        if (mInitParams.mCertPinsByHost.isEmpty() == false) {
            CertificatePinner.Builder pinsBuilder = new CertificatePinner.Builder();
            boolean hasPins = false;
            for (String host : mInitParams.mCertPinsByHost.keySet()) {
                String[] pins = mInitParams.mCertPinsByHost.get(host);

                if (pins != null && pins.length > 0) {
                    for (int i = 0; i < pins.length; ++i)
                        pinsBuilder.add(host, pins[i]);
                    hasPins = true;
                }
            }
            if (hasPins)
                httpClientBuilder.certificatePinner(pinsBuilder.build());
        }
        /* </Certificate Pinning> */

        BuildTypeSettings.addNetworkInterceptor(httpClientBuilder);

        mHttpClient = httpClientBuilder.build();
        return mHttpClient;
    }

    /**
     * Wraps a file in a stream that undoes openEncryptingStream's rolling XOR, one byte per read()
     * call.
     */
    InputStream openDecryptingStream(File encryptedsrc) throws Exception{

        // key bytes (placeholder)
        byte[] keyarray = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

        final FileInputStream fis = new FileInputStream(encryptedsrc);
        final BufferedInputStream bis = new BufferedInputStream(fis);

        // A working copy of the key, because reading changes it; each stream starts from the same
        // initial key.
        final byte[] key = new byte[8]; System.arraycopy(keyarray, 0, key, 0, 8);

        InputStream decryptingStream = new InputStream() {

            // Position in the key for the next byte.
            int cursor = 0;

            @Override
            public void close() throws IOException {
                fis.close();
            }

            @Override
            public int read() throws IOException {
                int ret = bis.read();
                // End of stream (-1) is passed through unchanged.
                if (ret < 0) return ret;
                int u = key[cursor] ^ (byte)ret; // b

                // After every 8 bytes, each key byte is XORed with the last file byte read. The
                // encryptor XORs with the byte it wrote, which is that same byte, so both sides
                // change the key in step.
                if ((++cursor) >= key.length){
                    cursor = 0;
                    for (int i = 0; i < key.length; ++i) {
                        key[i] ^= (byte)ret;
                    }
                }

                // Masks to 0..255, as InputStream.read requires, so a decoded byte can never look
                // like the -1 end marker.
                return (int)u & 0xFF; // xor
            }
        };

        return decryptingStream;
    }


    /**
     * Creates the file if needed and opens it without append, so earlier content is replaced.
     * Bytes are written XORed with a key that changes every 8 bytes.
     */
    OutputStream openEncryptingStream(File encryptedsrc) throws Exception{

        // key bytes (placeholder)
        byte[] keyarray = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

        if (encryptedsrc.exists() == false){
            encryptedsrc.createNewFile();
        }
        encryptedsrc.canWrite();

        final FileOutputStream fos = new FileOutputStream(encryptedsrc);
        final BufferedOutputStream bos = new BufferedOutputStream(fos);

        // A private copy of the key, since write() changes it.
        final byte[] key = new byte[8]; System.arraycopy(keyarray, 0, key, 0, 8);

        OutputStream encryptingStream = new OutputStream() {

            int cursor = 0;

            @Override
            public void close() throws IOException {
                // Flushes the buffer before closing so the final bytes reach the file.
                bos.flush();
                bos.close();
                fos.close();
            }

            @Override
            public void flush() throws IOException {
                bos.flush();
            }

            @Override
            public void write(int i) throws IOException {
                // The output byte is the input's low 8 bits XORed with the current key byte.
                int u = (int)(i ^ key[cursor]) & 0xFF;
                bos.write(u);

                // The key changes by the written byte u, which is also the byte the decryptor
                // reads back.
                if ((++cursor) >= key.length){
                    cursor = 0;
                    for (int ta = 0; ta < key.length; ++ta) {
                        key[ta] ^= (byte)u;
                    }
                }

            }
        };

        return encryptingStream;
    }

    /**
     * Requires TrackingManager to exist already; the Initializer constructor creates it if
     * missing.
     */
    protected P4PLifeTracker(Initializer initParams) {
        mInitParams = initParams;

        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mMultiProcessComm = new MultiProcessComm(this);
        mMultiProcessComm.mListeners.add(this);
        mSessionTracker = new SessionTracker(this);
        mEventQueue = new EventQueue(this);
        mConfig = new ConfigManager(this);

        TrackingManager.get().registerTrackingEntity(this);
    }


    // ** Initializer - INTERNAL CLASS

    public static class Initializer {

        /**
         * Gates all log output of the tracker.
         */
        protected boolean mDbgEnabled = false;
        /**
         * After init() this is set, so setters become no-ops and init() does nothing on a second
         * call.
         */
        protected boolean mDone = false;

        protected Application mApp = null;
        protected AppInstanceDataProvider mDataProvider;
        protected String mConfigUrl;
        protected File mQueueFile;
        protected File mCfgFile;
        protected Map<String, String[]> mCertPinsByHost;
        protected String mCustomUserAgent;
        protected boolean mProductionMode;
        protected String mApplicationId = null;
        protected String mApplicationBundle = null;
        protected String mApplicationVersion = null;
        protected String mDevice = null;
        protected String mHardwareStr = null;
        protected boolean mIsMainProcess = true;

        /**
         * Makes sure TrackingManager exists. It picks separate queue and config file names for
         * staging builds so their data never mixes with production files.
         */
        protected Initializer(@NonNull Application app, @NonNull AppInstanceDataProvider dataProvider, boolean productionMode) {
            mApp = app;

            if (TrackingManager.get() == null){
                TrackingManager.init(mApp);
            }

            mDataProvider = dataProvider;

            String qFileName = "p4plife.anq";
            String cfgFileName = "p4plife.anc";

            if (productionMode == false) {
                qFileName = "p4plife-sta.anq";
                cfgFileName = "p4plife-sta.anc";
            }

            mQueueFile = new File(app.getFilesDir(), qFileName);
            mCfgFile = new File(app.getFilesDir(), cfgFileName);

            mCertPinsByHost = new HashMap<>();

            mCustomUserAgent = null;
            mProductionMode = productionMode;
        }

        /**
         * Computed once and cached as "maker;model;WxH;dpi", with the smaller side first, e.g.
         * "maker;model;360x800;420".
         */
        public String getDeviceType() {
            if (mHardwareStr == null) {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                int[] dimensionsDp = getDisplaySizeDp();
                mHardwareStr = manufacturer + ";" + model + ";" + dimensionsDp[0] + "x" + dimensionsDp[1] + ";" + dimensionsDp[2];
            }

            return mHardwareStr;
        }

        /**
         * Converts the real display size from pixels to dp and puts the smaller side first, so
         * rotation does not change it. Example: 2400x1080 px at density 3.0 gives 360 and 800. Any
         * failure leaves zeros.
         */
        public int[] getDisplaySizeDp() {
            int[] dimensionDp = new int[3];
            int widthDp = 0; int heightDp = 0;
            try {
                WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // Overwrites the values from getMetrics with the full display size.
                display.getRealMetrics(metrics);
                float logicalDensity = mApp.getResources().getDisplayMetrics().density;
                heightDp = Math.round(metrics.heightPixels / logicalDensity);
                widthDp = Math.round(metrics.widthPixels / logicalDensity);
                if(widthDp > heightDp){
                    dimensionDp[0] = heightDp;
                    dimensionDp[1] = widthDp;
                }
                else{
                    dimensionDp[0] = widthDp;
                    dimensionDp[1] = heightDp;
                }
                dimensionDp[2] = metrics.densityDpi;
            }
            catch (Throwable t) { }

            return dimensionDp;
        }

        /**
         * Fills in every value the caller did not set, then creates the tracker. It must be called
         * after the setters, because later setter calls are ignored.
         */
        public void init() {
            if (mDone) return;
            mDone = true;

            if (P4PConsts.get == null) P4PConsts.create();

            if (mProductionMode)
                mConfigUrl = P4PConsts.get.PROD_P4PLIFE_TRACKING_MAIN_URL;
            else
                mConfigUrl = P4PConsts.get.STA_P4PLIFE_TRACKING_MAIN_URL;

            if (mApplicationBundle == null)
                mApplicationBundle = mApp.getPackageName();

            if (mApplicationId == null)
                mApplicationId = mApp.getPackageName();

            // Example: an application id "com.example.app" gives the base URL followed by
            // "com.example.app.config.json".
            mConfigUrl = mConfigUrl + mApplicationId + ".config.json";

            if (mApplicationVersion == null) {
                // Used when the package lookup fails; otherwise the version looks like
                // "1.2.3(45)".
                mApplicationVersion = "0.0.0(0)";
                try{
                    PackageInfo pInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
                    mApplicationVersion = pInfo.versionName + "(" + pInfo.versionCode + ")";
                }
                catch (Throwable t) { }
            }

            if (mDevice == null)
                mDevice = getDeviceType();

            P4PLifeTracker.initWithInitializer(this);
        }

        /**
         * Each setter returns this for chaining and does nothing after init().
         */
        public Initializer setApplicationBundle(@Nullable String appBundle) {
            if (mDone) return this;
            mApplicationBundle = appBundle;
            return this;
        }

        public Initializer setApplicationId(@Nullable String appId) {
            if (mDone) return this;
            mApplicationId = appId;
            return this;
        }

        public Initializer setCertPins(@NonNull String host, @NonNull String... pins) {
            if (mDone) return this;
            // A second call for the same host replaces its earlier pins.
            mCertPinsByHost.put(host, pins);
            return this;
        }

        public Initializer setCustomUserAgent(@Nullable String ua) {
            if (mDone) return this;
            mCustomUserAgent = ua;
            return this;
        }

        public Initializer setDbgEnabled(boolean dbgOn) {
            if (mDone) return this;
            mDbgEnabled = dbgOn;
            return this;
        }

        public Initializer setNotInMainProcess() {
            if (mDone) return this;
            // Events from this process will be forwarded to the main process instead of being
            // queued here.
            mIsMainProcess = false;
            return this;
        }

    } // END of Initializer definition


    /**
     * The same name is used by sendEvent to send and by processAction to recognize forwarded
     * events.
     */
    public static final String ACTION_SEND_EVENT_MULTI_PROCESS = "sendEventMultiprocess";

}
