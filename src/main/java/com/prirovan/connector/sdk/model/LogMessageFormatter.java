package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON entry written to the log files for one log message.
 */
public final class LogMessageFormatter {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private LogMessageFormatter() {
    }

    /**
     * @param context  context of the app writing the entry
     * @param priority Android log priority
     * @param message  the log message
     * @return an entry with timestamp, level, app package and message
     */
    public static JSONObject getJson(Context context, int priority, String message) {
        JSONObject json = new JSONObject();
        try {
            // SimpleDateFormat is not thread-safe, so one is made per call. Locale.US keeps the
            // digits ASCII whatever the device locale.
            json.put("timestamp", new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date()));
            json.put("level", getLevelName(priority));
            json.put("package", context.getPackageName());
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static String getLevelName(int priority) {
        C1LogTarget.C1LogLevel level = C1LogTarget.C1LogLevel.getLogLevel(priority);
        if (level != null) {
            return level.name().toLowerCase(Locale.US);
        }
        // DEBUG has no C1LogLevel and maps to "debug"; every other unmatched priority maps to
        // "assert".
        return priority == Log.DEBUG ? "debug" : "assert";
    }
}
