package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the HTML of web pages shown inside the app (imprint, privacy, tutorial, ...). A page is
 * fetched once per app run and then served from memory. Each fetched page is also written to the
 * app's cache directory; that copy is used only when the page cannot be fetched (e.g. offline).
 */
public class WebTextCache {

    public static final String TAG = "WebTextCache";

    /**
     * Receives a page requested through {@link #get(String, Callback)}; may be called on a
     * background thread. data is null when the page could not be loaded.
     */
    public interface Callback {
        void onWebTextCacheLoaded(String url, String data);
    }

    private static WebTextCache instance;

    /**
     * Holds only pages fetched successfully; a disk fallback never goes in here, so the next get
     * tries the network again. Guarded by this.
     */
    private final Map<String, String> mTexts = new HashMap<String, String>();
    /**
     * A url is a key here from the moment a background load is queued until it has finished, so
     * further async requests join it instead of starting another.
     */
    private final Map<String, List<Callback>> mPending = new HashMap<String, List<Callback>>();
    /**
     * One thread, so background loads run one after another.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized WebTextCache get() {
        if (instance == null)
            instance = new WebTextCache();
        return instance;
    }

    /**
     * Single instance through get().
     */
    protected WebTextCache() {
    }

    /**
     * @return whether the page is in memory already (a get returns it without loading)
     */
    public synchronized boolean hasCachedUrl(String url) {
        return url != null && mTexts.containsKey(url);
    }

    /**
     * Returns the page, loading it in this thread when it is not in memory yet.
     *
     * @return the HTML, or null when it cannot be loaded
     */
    public String get(String url) {
        if (url == null)
            return null;
        // Only the lookup is locked; the fetch runs unlocked, so two synchronous callers may both
        // fetch the same url.
        synchronized (this) {
            String text = mTexts.get(url);
            if (text != null)
                return text;
        }
        return load(url);
    }

    /**
     * Returns the page when it is in memory. Otherwise returns null and loads it in the
     * background; the callback then gets the page (or null).
     */
    public String get(final String url, Callback callback) {
        if (url == null) {
            // A null url is answered at once, on the caller's thread.
            if (callback != null)
                callback.onWebTextCacheLoaded(null, null);
            return null;
        }
        synchronized (this) {
            String text = mTexts.get(url);
            if (text != null)
                return text;
            List<Callback> waiting = mPending.get(url);
            if (waiting != null) {
                // A load is already queued; the callback joins its list.
                if (callback != null)
                    waiting.add(callback);
                return null;
            }
            waiting = new ArrayList<Callback>();
            if (callback != null)
                waiting.add(callback);
            // Registered even without a callback, so later callers join this load.
            mPending.put(url, waiting);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // On success load has already put the text in memory, so callers arriving from now
                // on get it directly.
                String text = load(url);
                List<Callback> waiting;
                synchronized (WebTextCache.this) {
                    // After removal a new async request starts a fresh load, which matters when
                    // this one failed.
                    waiting = mPending.remove(url);
                }
                if (waiting != null) {
                    for (Callback cb : waiting) {
                        // Callbacks run on the executor thread, outside the lock; one that throws
                        // does not stop the rest.
                        try {
                            cb.onWebTextCacheLoaded(url, text);
                        } catch (Throwable t) {
                            Log.e(TAG, "callback for " + url, t);
                        }
                    }
                }
            }
        });
        return null;
    }

    /**
     * Fetches the page; on success it goes into memory and onto disk, on failure the disk copy
     * (if any) is used.
     */
    protected String load(String url) {
        String text = null;
        try {
            HttpHelper.Response<String> r = HttpHelper.RequestGetHtml(url);
            if (r != null && r.httpOK())
                text = r.getContent();
        } catch (Throwable t) {
            Log.w(TAG, "load " + url + ": " + t);
        }
        File diskCopy = diskFile(url);
        if (text != null) {
            if (diskCopy != null)
                TextUtils.saveTextToFile(diskCopy, text);
            synchronized (this) {
                mTexts.put(url, text);
            }
            return text;
        }
        // A disk copy is returned but not kept in memory.
        return diskCopy != null && diskCopy.isFile() ? TextUtils.loadTextFile(diskCopy) : null;
    }

    private static File diskFile(String url) {
        App app = App.get();
        // Without the App instance there is no disk copy to read or write.
        if (app == null)
            return null;
        // Named after Settings.calculateMD5(url) plus ".html", in the "WebTextCache" folder of the
        // cache directory.
        return new File(new File(app.getCacheDir(), TAG), Settings.calculateMD5(url) + ".html");
    }
}
