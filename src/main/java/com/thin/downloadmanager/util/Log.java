/*
 * Routes log calls to android.util.Log only while one static flag is set, so all logging can be
 * switched on or off at once without touching the callers. Each method returns the platform call's
 * result when enabled and 0 when disabled. Overloads without a tag use the fixed tag
 * "ThinDownloadManager". The t method is the exception: it formats its arguments and logs at
 * verbose level under "test".
 */
package com.thin.downloadmanager.util;

public final class Log {

    /**
     * Shared by every method. It starts false, so nothing is written until setEnabled(true) is
     * called.
     */
    private static boolean enabled;

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private Log() {
    }

    public static int d( String msg) {
        return (enabled) ? android.util.Log.d("ThinDownloadManager", msg) : 0;
    }

    public static int e(String msg) {
        return (enabled) ? android.util.Log.e("ThinDownloadManager", msg) : 0;
    }

    public static int i( String msg) {
        return (enabled) ? android.util.Log.i("ThinDownloadManager", msg) : 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads the same flag as isEnabled, so the two always agree.
     */
    public static boolean isLoggingEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled_) {
        enabled = enabled_;
    }

    /**
     * String.format runs only when the flag is set, so disabled calls skip the formatting. For
     * example, t("%d of %d", 3, 10) logs "3 of 10" at verbose level.
     */
    public static int t( String msg, Object... args) {
        return (enabled) ? android.util.Log.v("test", String.format(msg, args)) : 0;
    }

    public static int v(String msg) {
        return (enabled) ? android.util.Log.v("ThinDownloadManager", msg) : 0;
    }

    public static int w( String msg) {
        return (enabled) ? android.util.Log.w("ThinDownloadManager", msg) : 0;
    }

    /**
     * Tagged overloads pass the caller's tag straight through instead of the fixed one.
     */
    public static int d(String tag,  String msg) {
        return (enabled) ? android.util.Log.d(tag, msg) : 0;
    }

    public static int e(String tag,  String msg) {
        return (enabled) ? android.util.Log.e(tag, msg) : 0;
    }

    public static int i(String tag,  String msg) {
        return (enabled) ? android.util.Log.i(tag, msg) : 0;
    }

    public static int v(String tag,  String msg) {
        return (enabled) ? android.util.Log.v(tag, msg) : 0;
    }

    public static int w(String tag,  String msg) {
        return (enabled) ? android.util.Log.w(tag, msg) : 0;
    }

    /**
     * Throwable overloads hand the exception to the platform logger, which appends its stack trace
     * to the message.
     */
    public static int d(String msg, Throwable tr) {
        return (enabled) ? android.util.Log.d("ThinDownloadManager", msg, tr) : 0;
    }

    public static int e(String msg, Throwable tr) {
        return (enabled) ? android.util.Log.e("ThinDownloadManager", msg, tr) : 0;
    }

    public static int i(String msg, Throwable tr) {
        return (enabled) ? android.util.Log.i("ThinDownloadManager", msg, tr) : 0;
    }

    public static int v(String msg, Throwable tr) {
        return (enabled) ? android.util.Log.v("ThinDownloadManager", msg, tr) : 0;
    }

    public static int w(String msg, Throwable tr) {
        return (enabled) ? android.util.Log.w("ThinDownloadManager", msg, tr) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return (enabled) ? android.util.Log.d(tag, msg, tr) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return (enabled) ? android.util.Log.e(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return (enabled) ? android.util.Log.i(tag, msg, tr) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return (enabled) ? android.util.Log.v(tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return (enabled) ? android.util.Log.w(tag, msg, tr) : 0;
    }
}
