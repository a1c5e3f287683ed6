/*
 * Loads a typed data object either from an HTTP response or from files in an app cache directory,
 * and tracks the result in a shared status. Two slot files take turns holding the raw server
 * bytes: while the response is parsed, a tee stream copies every byte read into the "new" slot.
 * The slot's modification time is then set to the requested date on success, or to 0 on failure,
 * and selectCacheFile picks whichever slot is newest as current. A separate optimized file, filled
 * by dumpOptimizedCache from the object's own state, is tried before re-parsing the current slot.
 * Completion is announced with the "evP4PDataSourceLoaded" event; async server loads finish in
 * uiEvent.
 */
package com.obnomex.p4p.core;

import android.os.Environment;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * T is the object that parses and holds the data; the source implements EvReceiver only so it can
 * learn when its async request ends.
 */
public class P4PDataSource<T extends P4PDataSource.DataSourceObject> implements EvReceiver
{
    public final static String TAG = "P4PDataSource";

    // Copies everything read from the wrapped stream into the mirror stream
    static private class TeeInputStream extends BufferedInputStream
    {
        protected OutputStream mirror;

        TeeInputStream(InputStream wrapped_req, OutputStream mirror_stream)
        {
            // Reads from the wrapped stream go through a 16 KiB buffer, so the mirror receives
            // bytes as the caller consumes them, not as the network delivers them.
            super(wrapped_req, 1024 * 16);

            this.mirror = mirror_stream;

        }

        /**
         * Mark and reset are refused because replaying bytes after a reset would write them to the
         * mirror a second time.
         */
        @Override public boolean markSupported()
        {
            return false;
        }

        @Override public void close() throws IOException
        {
            super.close();
            mirror.flush();
            mirror.close();
        }

        @Override public int read() throws IOException
        {
            int res = super.read();

            if (mirror != null) {
                // End of stream flushes and closes the mirror and drops it, so later reads at EOF
                // write nothing and do not close it again.
                if (res < 0) {
                    mirror.flush();
                    mirror.close();
                    mirror = null;
                }
                else
                    mirror.write(res);
            }

            return res;
        }

        @Override public int read(@NonNull byte[] buffer) throws IOException
        {
            // Calls the three-argument super read directly, because BufferedInputStream's
            // read(byte[]) dispatches to the overridden read(byte[], int, int) and the bytes would
            // be mirrored twice.
            int res = super.read(buffer, 0, buffer.length);

            if (mirror != null) {
                if (res < 0) {
                    mirror.flush();
                    mirror.close();
                    mirror = null;
                }
                else
                    mirror.write(buffer, 0, res);
            }

            return res;
        }

        @Override public int read(@NonNull byte[] buffer, int offset, int byte_count) throws IOException
        {
            int res = super.read(buffer, offset, byte_count);

            if (mirror != null) {
                if (res < 0) {
                    mirror.flush();
                    mirror.close();
                    mirror = null;
                }
                else
                    mirror.write(buffer, offset, res);
            }

            return res;
        }
    }

    // Lets the data object reach the source that is loading it
    private static class SourceBackRef implements SourceOwner
    {
        final P4PDataSource dataSource;

        SourceBackRef(P4PDataSource dataSource)
        {
            this.dataSource = dataSource;
        }
    }

    protected P4PHttp.Request mCurrLoadRequest;
    protected P4PHttp.RequestBuilder mCurrLoadRequestBuilder;
    protected String mKey;

    protected T mData;

    public String getKey()
    {
        return mKey;
    }

    public static <T> P4PDataSource getByClass(List<P4PDataSource> list, Class<T> klass)
    {
        for (int i = 0; i < list.size(); i++) {
            P4PDataSource source = list.get(i);
            if (source.mObjectClass.equals(klass))
                return source;
        }
        return null;
    }

    protected Class mObjectClass;

    public enum STATUS
    {
        UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE;
    }

    /**
     * Volatile because loader jobs may set it on an executor thread while callers poll getStatus
     * on another.
     */
    protected volatile STATUS mStatus = STATUS.UNKNOWN;

    protected File mOptimizedCacheFile;
    protected File mSlotFileA;
    protected File mSlotFileB;
    protected File mNewDataCacheFile;
    protected File mCurrDataCacheFile;

    protected Date mCacheLastModified;
    protected Date mCurrLastModified;

    public Date getCachedDate() { return mCacheLastModified; }
    /**
     * Both dates are in milliseconds and the requested date is cut to whole seconds, so a slot
     * stamped with that same value compares equal after a successful load.
     */
    public boolean isUpToDate() { return mCacheLastModified.getTime() >= mCurrLastModified.getTime(); }
    /**
     * A value of 0 means neither slot exists or the newest one was stamped 0 after a failed load.
     */
    public boolean isCacheAvailable() { return mCacheLastModified != null && mCacheLastModified.getTime() > 0; }

    protected int mCacheLoadTrials   = 0;
    protected int mServerLoadTrials  = 0;

    public STATUS getStatus() { return mStatus; }
    public int getCacheLoadTrials() { return mCacheLoadTrials; }
    public int getServerLoadTrials() { return mServerLoadTrials; }

    public boolean useInternalStorage()
    {
        // Uses the internal cache directory when external storage is emulated, otherwise the
        // external cache directory.
        return Environment.isExternalStorageEmulated();
    }

    public P4PDataSource(String key, P4PHttp.RequestBuilder http_req_bld, Date last_modified_date)
    {
        mKey = key;
        // NOTE: currently, seconds precision is used
        last_modified_date = new Date((last_modified_date.getTime() / 1000) * 1000);

        mCurrLoadRequestBuilder = http_req_bld;

        mCurrLastModified = last_modified_date;

        final String cache_dir = "tmgs";

        File cache_dir_ref = new File(useInternalStorage() ? App.get().getCacheDir() : App.get().getExternalCacheDir(), cache_dir);
        if (!cache_dir_ref.isDirectory() || !cache_dir_ref.exists())
            cache_dir_ref.mkdirs();

        // File names derive only from the key, so two sources built with the same key share the
        // same cache files.
        mOptimizedCacheFile = new File(cache_dir_ref, key + "-opt-0");

        mSlotFileA = new File(cache_dir_ref, key + "-0");
        mSlotFileB = new File(cache_dir_ref, key + "-1");

        selectCacheFile();
    }

    public P4PDataSource(String key, String url, Date last_modified_date)
    {
        // Convenience form that builds a GET request for the URL through the app's shared HTTP
        // helper.
        this(key, App.get().p4pHttp().p4pGET(url), last_modified_date);
    }

    private void selectCacheFile()
    {
        // A missing slot counts as time 0, which ranks it below any slot that holds data.
        long lmA = mSlotFileA.exists() ? FilesUtil.getLastModified(mSlotFileA) : 0 ;
        long lmB = mSlotFileB.exists() ? FilesUtil.getLastModified(mSlotFileB) : 0 ;

        // The newer slot becomes current and the other is reused for the next download; on a tie,
        // including both 0, B is current and A is new. Example: A at 500 and B at 900 give current
        // B, new A and a cache date of 900.
        if (lmA > lmB) {
            mCacheLastModified = new Date(lmA);
            mCurrDataCacheFile = mSlotFileA;
            mNewDataCacheFile  = mSlotFileB;
        }
        else {
            mCacheLastModified = new Date(lmB);
            mCurrDataCacheFile = mSlotFileB;
            mNewDataCacheFile  = mSlotFileA;
        }
    }

    public T getData()
    {
        return mData;
    }

    /**
     * Serves as the HTTP response processor, so the parsing of server data runs inside
     * processResponse on the HTTP layer's thread.
     */
    public abstract static class DataSourceObject implements P4PHttp.ResponseProcessor
    {
        protected boolean mIsLoadedFromCache = false;
        protected long mLoadingFromServerStartTime = 0;

        protected STATUS mStatus;
        protected String mKey;
        public STATUS getStatus() {  return mStatus; }
        public boolean isLoadedFromCache() { return mIsLoadedFromCache; }

        /**
         * Set by loadFromServer to a SourceBackRef; processResponse casts it to that class to find
         * the slot to write.
         */
        SourceOwner owner;

        OutputStream cacheOutput;


        @Override
        public final P4PHttp.Response processResponse(P4PHttp.Response res)
        {
            try {

                long start = System.currentTimeMillis();

                // OkHttp reports -1 here when the length is unknown, and that value is passed on
                // unchanged to the parser.
                long content_len = res.getOkHttpResponse().body().contentLength();

                InputStream wrapped_req = res.getOkHttpResponse().body().byteStream();

                if (owner != null) {
                    P4PDataSource main_owner = ((SourceBackRef)owner).dataSource;
                    // With no new slot to fill, the parser reads the network stream directly and
                    // nothing is mirrored.
                    if (main_owner.mNewDataCacheFile == null)
                        cacheOutput = null;
                    else {
                        if (!main_owner.mNewDataCacheFile.exists())
                            main_owner.mNewDataCacheFile.createNewFile();
                        // The slot is written through a stream keyed with the archive key, the
                        // same key the cache readers below use to open it.
                        cacheOutput = FilesUtil.openXorFileOutputStream(
                                        main_owner.mNewDataCacheFile,
                                        C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII") );
                    }
                }

                // Only bytes the parser actually reads reach the slot, so a parser that stops
                // early leaves a partial copy.
                loadStateFromOriginalStream(content_len,cacheOutput != null ? new TeeInputStream(wrapped_req, cacheOutput) : wrapped_req );

                long end = System.currentTimeMillis();
            } catch (Throwable t)  {
                // Exceptions are stored on the response instead of propagating out of the
                // processor.
                res.setProcessingError(t);
            }
            finally {
                // The body is closed in every case; the cache stream is closed too, even if the
                // tee already closed it at EOF.
                res.getOkHttpResponse().body().close();
                if (cacheOutput != null)
                    try { cacheOutput.close(); } catch (Throwable t) {}
            }
            return res;
        }

        abstract public void loadStateFromOriginalStream(long contentSize, InputStream fromServer) throws Exception;

        public void writeStateToCacheStream(OutputStream cacheStream) throws Exception {}
        /**
         * The default throws, so an object with no optimized format always falls back to
         * re-parsing the raw slot.
         */
        public void readStateFromCacheStream(long contentSize, InputStream fromCache) throws Exception  { throw new Exception(); }

    }

    /**
     * Runs inline when no executor is given; any error while writing is ignored and leaves the
     * optimized file as written so far.
     */
    public void dumpOptimizedCache(ScheduledExecutorService dispatch_to)
    {
        final Runnable dumper_job = new Runnable() {
            @Override public void run()
            {
                long start = System.currentTimeMillis();

                OutputStream cos = null;

                try {
                    if (mOptimizedCacheFile != null) {
                        if (!mOptimizedCacheFile.exists())
                            mOptimizedCacheFile.createNewFile();
                        cos = FilesUtil.openXorFileOutputStream(
                                mOptimizedCacheFile,
                                C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII") );
                    }

                    // Writes the object's current state, so it should follow a successful load
                    // that filled mData.
                    mData.writeStateToCacheStream(cos);
                } catch (Throwable t) {
                }
                finally {
                    try {
                        cos.flush();
                        cos.close();
                    } catch (Throwable t) {}
                }
            }
        };

        if (dispatch_to == null)
            dumper_job.run();
        else
            dispatch_to.execute(dumper_job);
    }


    /**
     * Needs mObjectClass set by an earlier load given an instance; if none is known the exception
     * is printed, null is passed and the call returns false.
     */
    public boolean loadFromCache(Executor dispatchTo)
    {
        T dummy_obj = null;
        try {
            dummy_obj = (T)mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadFromCache(dummy_obj, dispatchTo);
    }

    public boolean loadFromCache(T cachedObjInstance, Executor dispatchTo)
    {

        // A load already in progress, or no instance, returns false and starts nothing.
        if (mStatus == STATUS.LOADING || cachedObjInstance == null)
            return false;
        else
            mStatus = STATUS.LOADING;

        // Recorded so the no-argument overloads can create fresh instances of the same class
        // later.
        mObjectClass = cachedObjInstance.getClass();

        mCacheLoadTrials++;

        try {
            mData = cachedObjInstance;
            cachedObjInstance.mIsLoadedFromCache = true;

            final Runnable loader_job = new Runnable() {
                @Override
                public void run() {

                    // Keeps the LOADING state so the result checks below start from a known
                    // value.
                    mStatus = STATUS.LOADING;

                    long start = System.currentTimeMillis();

                    InputStream in = null;

                    // 1st try "optimized"
                    try {
                        // A missing file also reports length 0, so the optimized path is skipped
                        // unless it holds data.
                        if (mOptimizedCacheFile != null && mOptimizedCacheFile.length() > 0 ) {

                            in   = mOptimizedCacheFile != null && mOptimizedCacheFile.exists() ? FilesUtil.openXorFileInputStream(
                                        mOptimizedCacheFile,
                                        C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII") ) : null;

                            // A default readStateFromCacheStream throws here, which sets
                            // FAILED_CACHE and leads to the raw slot below.
                            mData.readStateFromCacheStream(mOptimizedCacheFile.length(), in);

                            mStatus = STATUS.LOADED_CACHE;
                        }

                    } catch (Throwable t) {
                        mStatus = STATUS.FAILED_CACHE;
                    }
                    finally {
                        try { in.close(); } catch (Throwable t) {}
                    }

                    // 2nd fallback: try "original"
                    if (mStatus != STATUS.LOADED_CACHE)
                    {
                        in = null;
                        // The slot holds the bytes the server sent, so it is parsed with the same
                        // method as a live response.
                        try {
                            in   = mCurrDataCacheFile != null && mCurrDataCacheFile.exists() ? FilesUtil.openXorFileInputStream(
                                    mCurrDataCacheFile,
                                    C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII") ) : null;

                            mData.loadStateFromOriginalStream(mCurrDataCacheFile.length(), in);

                            mStatus = STATUS.LOADED_CACHE;
                            mData.mStatus = mStatus;

                        } catch (Throwable t) {
                            mData = null;
                            mStatus = STATUS.FAILED_CACHE;

                            // Stamping the slot 0 makes the next selectCacheFile rank it below the
                            // other slot.
                            FilesUtil.setLastModified(mCurrDataCacheFile, 0);
                        }
                        finally {
                            try { in.close(); } catch (Throwable t) {}
                        }
                    }

                    // The event is posted only for executor-run loads; an inline caller reads
                    // getStatus after the call returns.
                    if (dispatchTo != null)
                        EV.post("evP4PDataSourceLoaded", P4PDataSource.this);

                }
            };

            if (dispatchTo == null)
                loader_job.run();
            else
                dispatchTo.execute(loader_job);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        // True means a load was started, not that it succeeded.
        return true;
    }

    private void applyServerResult(boolean is_success)
    {
        if (is_success) {
            // Example: current B at 900 and new A; a requested date of 1000 stamps A, so
            // selectCacheFile makes A current and B the next target.
            FilesUtil.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());

            selectCacheFile();

            mStatus =  STATUS.LOADED_SERVER;
        }
        else {
            // Stamping 0 keeps the partly written slot from ever being chosen as current.
            FilesUtil.setLastModified(mNewDataCacheFile, 0);
            mStatus =  STATUS.FAILED_SERVER;
        }
    }

    @Override
    public boolean uiEvent(String event_name, Object sender_obj)
    {
        // Every receiver of the event is called, so only the completion of this source's own
        // request is handled; false is returned for it and true for others.
        if (sender_obj != null && sender_obj == mCurrLoadRequest) {
            boolean success  = mCurrLoadRequest.getLastResponse().success();
            applyServerResult(success);
            if(success)
            mData.mStatus = mStatus;
            else
            mData = null;

            // Posted on both success and failure; listeners read getStatus to tell them apart.
            EV.post("evP4PDataSourceLoaded", P4PDataSource.this);

            return false;
        }

        return true;
    }

    public boolean loadFromServer(boolean async)
    {
        T dummy_obj = null;
        try {
            dummy_obj = (T)mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadFromServer(dummy_obj, async);
    }

    public boolean loadFromServer(T data, boolean async)
    {
        // Shares the LOADING guard with loadFromCache, so a cache load and a server load never run
        // together.
        if (mStatus == STATUS.LOADING)
            return false;
        else
            mStatus = STATUS.LOADING;

        mObjectClass = data.getClass();

        mServerLoadTrials++;

        P4PHttp.Response res = null;

        try {
            mData = data;
            mData.mLoadingFromServerStartTime = System.currentTimeMillis();
            mData.mIsLoadedFromCache = false;
            mData.mKey = mKey;
            // The back reference lets processResponse find this source's new slot for mirroring.
            mData.owner = new SourceBackRef(this);

            mCurrLoadRequest = mCurrLoadRequestBuilder.processResponseWith(mData).build();

            if (async) {
                // Registered before the request starts so the completion event cannot arrive
                // before this receiver is listening.
                EV.register("P4PHttp_asyncReqDone", this);
                mCurrLoadRequest.execAsync();
            }
            else {
                // The synchronous path applies the result here instead of through uiEvent, and
                // posts no event.
                res = mCurrLoadRequest.execSync();
                boolean success = res.success();
                applyServerResult(success);
                if(success)
                    mData.mStatus = mStatus;
                else
                    mData = null;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    @Override public String toString()
    {
        // With status LOADED_CACHE, a class named Foo and current data, the text is
        // "P4PDataSource{Foo-LOADED_CACHE--UpToDate}".
        return new StringBuilder("P4PDataSource{")
            .append(mObjectClass.getSimpleName()).append("-")
            .append(getStatus().name()).append("-")
            .append(isUpToDate() ? "-UpToDate" : "Old")
            .append('}').toString();
    }
}
