package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.C;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Logging helper. Messages are written to logcat unless the live app id setting is active.
 */
public class FLog {

    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    private static HashMap<String, FLog> sInstances = new HashMap<String, FLog>();

    /**
     * Log directory, null by default.
     */
    public static File LOGS_DIR = null;

    public static void log(String TAG, String msg) {
        // With the live setting active, nothing is logged at all.
        if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) {

        } else {
            Log.i("FLog-DISABLED-" + TAG, msg);
        }
    }

    public static void logMethodCallStacktrace(String TAG, String msg) {
        if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) {

        } else {
            // The stack trace is built here but only msg is passed to logcat.
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < elements.length; i++) {
                sb.append(elements[i].toString());
                sb.append('\n');
            }

            Log.i("FLog-DISABLED-" + TAG, msg);
        }
    }

    /**
     * Log a message with optional exception attached.
     */
    public static void log(String TAG, String msg, Throwable t) {
        if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) {

        } else {
            if (t == null)
                Log.i("FLog-DISABLED-" + TAG, msg);
            else
                Log.i("FLog-DISABLED-" + TAG, msg, t);
        }
    }


    /**
     * Does nothing in this implementation.
     *
     * @param activate Ignored.
     */
    public static void setupExceptionHandler(boolean activate) {

    }

    /**
     * Passes uncaught exceptions to the previous handler, or exits the process if there is none.
     */
    public static class FLogUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler mPreviousHandler = null;

        public FLogUncoughtExceptionHandler() {
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The FULL_LOG entry is read, but the value is not used.
            FLog log = sInstances.get("FULL_LOG");

            // The exception is passed to the previous handler so its normal handling still runs;
            // with no previous handler the process exits with status 1.
            if (mPreviousHandler != null) {
                mPreviousHandler.uncaughtException(thread, ex);
            } else {
                System.exit(1);
            }
        }
    }
}
