package com.prirovan.connector.sdk.logging;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1LogSettings;

import timber.log.Timber;

/**
 * Logging facade of the SDK. Messages go through Timber to the console and file trees planted by
 * {@link #init(Context, C1LogSettings)}; each tree filters by the targets of the log settings.
 */
public final class C1Logger {

    private C1Logger() {
    }

    /**
     * Plants the console and the file tree once per process (both trees compare equal to any tree
     * of their kind) and starts a new log session, which names the log files and removes old ones.
     */
    public static synchronized void init(Context context, C1LogSettings logSettings) {
        ConsoleLoggingTree consoleTree = new ConsoleLoggingTree(logSettings);
        // Because trees of one kind compare equal, a later call with other settings keeps the tree
        // planted first.
        if (!Timber.forest().contains(consoleTree)) {
            Timber.plant(consoleTree);
        }

        // Without a context only the console logs: no session starts and no file tree is planted.
        if (context != null) {
            // A new session starts on every call while logging is enabled, even when the file tree
            // already exists.
            if (logSettings.isEnabled()) {
                logSettings.startSession(context);
            }
            FileLoggingTree fileTree = new FileLoggingTree(context, logSettings);
            if (!Timber.forest().contains(fileTree)) {
                Timber.plant(fileTree);
            }
        }
    }

    public static void verbose(String message) {
        Timber.v(message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    /**
     * Timber takes the throwable first; this method takes the message first to match
     * error(String).
     */
    public static void error(String message, Throwable t) {
        Timber.e(t, message);
    }
}
