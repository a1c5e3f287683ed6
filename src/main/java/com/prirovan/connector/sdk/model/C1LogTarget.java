package com.prirovan.connector.sdk.model;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.StringRes;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-depth configuration of a given log target.
 * A log target requires the following
 * <ol>
 * <li>{@link C1LogType}</li>
 * <li>{@link C1LogLevel}</li>
 * <li>Enable/disable state</li>
 * </ol>
 */
public class C1LogTarget {
    private String fileName;
    private C1LogLevel level;
    private C1LogType type;
    private boolean enabled;

    /**
     * Construct for log target with empty file name
     * @param level Level of log
     * @param type System output that reflects level
     * @param enabled Whether this object is enabled or not
     */
    public C1LogTarget(final C1LogLevel level, final C1LogType type, final boolean enabled) {
        this.level = level;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Construct a log target using valid JSON object.
     * The JSON structure is a direct child of {@link C1LogSettings#getTargets()}
     * @param jsonLogTarget Valid JSON containing {@link JsonKey#TYPE}, {@link JsonKey#LEVEL}, {@link JsonKey#ENABLED}
     * @return A fully hydrated C1LogTarget
     * @throws JSONException Thrown if the JSON cannot be parsed or is not in the proper format
     */
    static C1LogTarget fromJson(JSONObject jsonLogTarget) throws JSONException {
        // An unknown level or type string becomes null rather than throwing. A missing key throws
        // JSONException.
        C1LogLevel level = C1LogLevel.fromString(jsonLogTarget.getString(JsonKey.LEVEL.getKey()));
        C1LogType type = C1LogType.fromString(jsonLogTarget.getString(JsonKey.TYPE.getKey()));
        boolean enabled = jsonLogTarget.getBoolean(JsonKey.ENABLED.getKey());
        return new C1LogTarget(level, type, enabled);
    }

    private enum JsonKey {
        TYPE("type"),
        LEVEL("level"),
        ENABLED("enabled");

        private String key;

        JsonKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Priority grows with verbosity: VERBOSE is 4 and ERROR is 1. Comparisons rely on this
     * ordering.
     */
    public enum C1LogLevel {
        // A higher priority is a more verbose level
        VERBOSE(4),
        INFO(3),
        WARNING(2),
        ERROR(1);

        private int priority;

        C1LogLevel(final int priority) {
            this.priority = priority;
        }

        /**
         * Given the string format of this object, map it to the enum value
         *
         * @param level String format of {@link C1LogLevel}
         * @return Either one of the enum values or null if failed to parse
         */
        public static C1LogLevel fromString(final String level) {
            switch (level) {
                case "verbose":
                    return C1LogLevel.VERBOSE;
                case "error":
                    return C1LogLevel.ERROR;
                case "info":
                    return C1LogLevel.INFO;
                case "warning":
                    return C1LogLevel.WARNING;
            }
            return null;
        }

        /**
         * Given the level of {@link Log#isLoggable(String, int)}, map to proper C1 log level
         *
         * @param level Android log level
         * @return Either one of the enum values or null if failed to parse
         */
        public static C1LogLevel getLogLevel(final int level) {
            // Android levels with no mapping, such as DEBUG and ASSERT, yield null.
            switch (level) {
                case Log.ERROR:
                    return C1LogLevel.ERROR;
                case Log.WARN:
                    return C1LogLevel.WARNING;
                case Log.INFO:
                    return C1LogLevel.INFO;
                case Log.VERBOSE:
                    return C1LogLevel.VERBOSE;
                default:
                    return null;
            }
        }

        /**
         * Based on the string resource node in the platform, get a localized string.
         *
         * @return String resource representation
         */
        @StringRes
        public int getStringRes() {
            switch (this) {
                case ERROR:
                    return R.string.log_type_error;
                case WARNING:
                    return R.string.log_level_warning;
                case INFO:
                    return R.string.log_level_info;
                case VERBOSE:
                    return R.string.log_level_verbose;
            }
            return R.string.log_type_error;
        }

        /**
         * Given the level of {@link Log#isLoggable(String, int)},
         * determine if this level is at least as verbose as the given one.
         * <ul>
         * <li>More verbose levels also report less verbose logs</li>
         * <li>If you pass an ERROR log level then every level reports true</li>
         * <li>If you pass an INFO log level then {@link C1LogLevel#VERBOSE},{@link C1LogLevel#INFO} report true</li>
         * </ul>
         *
         * @param level Android log level
         * @return Whether this level is at least as verbose as the given one.
         */
        public boolean isAtLeastLevel(final int level) {
            C1LogLevel logLevel = getLogLevel(level);
            // An unmapped Android level always gives false. As an example, INFO (priority 3)
            // passes WARN (2) but fails VERBOSE (4).
            return logLevel != null && priority >= logLevel.priority;
        }
    }

    public enum C1LogType {
        CONSOLE, FILE;

        /**
         * Based on the string resource node in the platform, get a localized string.
         *
         * @return String resource representation
         */
        @StringRes
        public int getStringRes() {
            switch (this) {
                case CONSOLE:
                    return R.string.log_type_console;
                case FILE:
                    return R.string.log_type_file;
            }
            return R.string.log_type_console;
        }

        /**
         * Given the string format of this object, map it to the enum value
         *
         * @param typeStr String format of {@link C1LogType}
         * @return Either one of the enum values or null if failed to parse
         */
        public static C1LogType fromString(final String typeStr) {
            switch (typeStr) {
                case "console":
                    return C1LogType.CONSOLE;
                case "file":
                    return C1LogType.FILE;
            }
            return null;
        }
    }

    /**
     * Generate a name of this log target file in the format of
     * <code>
     * C1Connector_{@link C1LogSettings#C1_LOG_TIMESTAMP_FORMAT}_{@link C1LogLevel}.log
     * </code>
     * @param date Date when file was generated
     */
    public void generateFileName(final Date date) {
        // This requires a non-null level. A target created at 10:00:00.000 on 1 Jan 2024 with
        // level INFO is named "C1Connector_240101_10-00-00.000_info.log". The format uses the
        // default locale.
        fileName = "C1Connector_" +
                C1LogSettings.C1_LOG_TIMESTAMP_FORMAT.format(date) +
                "_" +
                level.name().toLowerCase() +
                ".log";
    }

    /**
     * Get our calculated filename, if it's not calculated, generate one and return it
     * @return The name of this target file if this is a file type
     */
    public String getFileName() {
        // The name is generated lazily on first access and then stays fixed until generateFileName
        // is called again.
        if (TextUtils.isEmpty(fileName))
            generateFileName(new Date());
        return fileName;
    }

    /**
     * Get the log level of this target
     * @return C1LogLevel object or null if not set
     */
    public C1LogLevel getLevel() {
        return level;
    }

    /**
     * Get the log type of this target
     * @return C1LogType object or null if not set
     */
    public C1LogType getType() {
        return type;
    }

    /**
     * Whether this object is enabled or not
     * @return True if enabled or false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Verify if a specific criteria is satisfied for this type of target
     * @param type Log type to match
     * @param level Android log level to match
     * @return True if this target is enabled, has the given type and covers the given level
     */
    public boolean isValidLogCriteria(C1LogType type, int level) {
        // If the target is disabled or the type does not match, the check stops before getLevel()
        // is used.
        return isEnabled() && getType() == type && getLevel() != null && getLevel().isAtLeastLevel(level);
    }

    /**
     * Sets the enable state of this object
     * @param enabled True if enabled or false otherwise
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * All metadata of this object in stringified format
     * @return All class properties in JSON format
     */
    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Check if this object equals the given one. Console targets are equal
     * when both are console targets, other targets when type and level match
     * @param obj Instance object
     * @return True if the targets are considered the same
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof C1LogTarget)) {
            return false;
        }
        C1LogTarget target = (C1LogTarget) obj;
        // Any two console targets are treated as equal regardless of level, so only one console
        // target survives in C1LogSettings.addTarget.
        if (type == C1LogType.CONSOLE) {
            return type == target.type;
        }
        return level == target.level &&
                type == target.type;
    }
}
