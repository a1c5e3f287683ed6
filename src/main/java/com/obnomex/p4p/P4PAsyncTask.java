package com.obnomex.p4p;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background task of the P4P engine in the manner of android.os.AsyncTask: onPreExecute, then
 * doInBackground on a worker thread, then onPostExecute (or onCancelled after {@link #cancel})
 * on the main thread; publishProgress delivers onProgressUpdate on the main thread.
 * <p>
 * Three executors: {@link #execute} runs the tasks one after another, {@link #executeOnP4PExecutor}
 * runs them on a small pool (so a long start-up does not hold back the others) and
 * {@link #executeOnZipDownloadExecutor} one after another on the executor of long storage jobs.
 * A task runs once.
 */
public abstract class P4PAsyncTask<Params, Progress, Result> {

    public static final String TAG = "P4PAsyncTask";

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static final int P4P_POOL_SIZE = 4;

    /**
     * The threads of all three executors are daemons (see NamedThreadFactory), so they never keep
     * the process alive.
     */
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("P4PSerialTask"));
    private static final ExecutorService P4P_EXECUTOR = Executors.newFixedThreadPool(P4P_POOL_SIZE, new NamedThreadFactory("P4PTask"));
    private static final ExecutorService ZIP_DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("P4PZipTask"));

    private static Handler sMainHandler;

    private volatile Status mStatus = Status.PENDING;
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private final AtomicBoolean mResultPosted = new AtomicBoolean();
    private volatile Params[] mParams;
    private final FutureTask<Result> mFuture;

    public P4PAsyncTask() {
        mFuture = new FutureTask<Result>(new java.util.concurrent.Callable<Result>() {
            @Override
            public Result call() throws Exception {
                // Set before doInBackground runs, so done() knows the callable ran and leaves the
                // posting to the finally below.
                mTaskInvoked.set(true);
                Result result = null;
                try {
                    result = doInBackground(mParams);
                } catch (Throwable t) {
                    // a failed background run ends like a cancelled one: onCancelled, not onPostExecute
                    mCancelled.set(true);
                    Log.e(TAG, "doInBackground", t);
                    // Rethrown so that get() reports the failure as an ExecutionException.
                    if (t instanceof Exception)
                        throw (Exception) t;
                    throw new RuntimeException(t);
                } finally {
                    // Posts in every case, also when doInBackground threw; mResultPosted keeps it
                    // to one delivery even if done() also posts.
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                // cancelled before the background work started: onCancelled still has to run
                if (!mTaskInvoked.get())
                    postResult(null);
            }
        };
    }

    public static ExecutorService getP4PExecutor() {
        return P4P_EXECUTOR;
    }

    public static ExecutorService getZipDownloadExecutor() {
        return ZIP_DOWNLOAD_EXECUTOR;
    }

    /**
     * Created on first use; synchronized so only one handler is ever made.
     */
    protected static synchronized Handler mainHandler() {
        if (sMainHandler == null)
            sMainHandler = new Handler(Looper.getMainLooper());
        return sMainHandler;
    }

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ------------------------------------------------------------------ to override

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * The default forwards to the no-argument variant, so overriding either one works.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    // ------------------------------------------------------------------ state

    public final Status getStatus() {
        return mStatus;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Marks the task cancelled: onPostExecute is then not called but onCancelled. With
     * mayInterruptIfRunning a running doInBackground is interrupted.
     *
     * @return false if the task could not be cancelled (it has finished already)
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when the future has already finished. If the result is still
        // waiting on the main thread, onCancelled then runs instead of onPostExecute.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    // ------------------------------------------------------------------ start

    /**
     * Runs the task after the tasks started before with execute().
     */
    @SafeVarargs
    public final P4PAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final P4PAsyncTask<Params, Progress, Result> executeOnP4PExecutor(Params... params) {
        return executeOnExecutor(P4P_EXECUTOR, params);
    }

    /**
     * For long jobs on the storage (moves, downloads): they run one after another.
     */
    @SafeVarargs
    public final P4PAsyncTask<Params, Progress, Result> executeOnZipDownloadExecutor(Params... params) {
        return executeOnExecutor(ZIP_DOWNLOAD_EXECUTOR, params);
    }

    /**
     * Calls onPreExecute on the main thread (at once when called there) and then hands the task
     * to exec.
     *
     * @throws IllegalStateException when the task was started already
     */
    @SafeVarargs
    public final P4PAsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec, final Params... params) {
        // The check and the status change happen under one lock, so two threads can never both
        // start the task.
        synchronized (this) {
            if (mStatus != Status.PENDING) {
                throw new IllegalStateException(mStatus == Status.RUNNING
                        ? "Cannot execute task: the task is already running."
                        : "Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
            mStatus = Status.RUNNING;
        }
        // Set before the future is queued, which is when call() reads it; volatile makes it
        // visible to the worker thread.
        mParams = params;

        // onPreExecute has to run on the main thread and before the future is queued. From another
        // thread both are posted together, so doInBackground never starts before onPreExecute.
        if (onMainThread()) {
            start(exec);
        } else {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    start(exec);
                }
            });
        }
        return this;
    }

    private void start(Executor exec) {
        // A failing onPreExecute is only logged; the task still runs.
        try {
            onPreExecute();
        } catch (Throwable t) {
            Log.e(TAG, "onPreExecute", t);
        }
        exec.execute(mFuture);
    }

    // ------------------------------------------------------------------ progress and result

    /**
     * Delivers values to onProgressUpdate on the main thread, unless the task is cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (isCancelled())
            return;
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because the task may be cancelled between
                // posting and delivery.
                if (!isCancelled())
                    onProgressUpdate(values);
            }
        });
    }

    private void postResult(final Result result) {
        // Only the first call posts; both the callable's finally and done() can reach here.
        if (!mResultPosted.compareAndSet(false, true))
            return;
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    private void finish(Result result) {
        try {
            if (isCancelled())
                onCancelled(result);
            else
                onPostExecute(result);
        } finally {
            // FINISHED is set after the callback, also when it throws, so getStatus stays RUNNING
            // while onPostExecute runs.
            mStatus = Status.FINISHED;
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String mName;
        private final AtomicInteger mCount = new AtomicInteger(1);

        NamedThreadFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, mName + " #" + mCount.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    }
}
