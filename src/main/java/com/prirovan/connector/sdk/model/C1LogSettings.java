package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.prirovan.connector.sdk.util.FileUtil;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the configuration of the C1 logging system
 * A targeted log is composed of a
 * {@link C1LogTarget.C1LogLevel} and
 * {@link C1LogTarget.C1LogType}
 * Available log targets:
 * <ul>
 * <li>File ({@link C1LogTarget.C1LogLevel#VERBOSE},{@link C1LogTarget.C1LogLevel#ERROR},{@link C1LogTarget.C1LogLevel#INFO},{@link C1LogTarget.C1LogLevel#WARNING})</li>
 * </ul>
 */
public class C1LogSettings {
    /** Folder path where all C1-related logs will be stored */
    public static final String C1_LOG_DIRECTORY = "logs";
    /** Default maximum number of log files stored on disk */
    private static final int MAXIMUM_LOG_FILES = 20;
    /** Default maximum number of days a log file can exist on disk before it becomes eligible for deletion */
    private static final int MAXIMUM_LOG_FILE_AGE_DAYS = 30;
    /** Date format used as part of the file name */
    static final SimpleDateFormat C1_LOG_TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyMMdd_HH-mm-ss.SSS", Locale.getDefault());
    private boolean enabled;
    private int maximumLogFiles = MAXIMUM_LOG_FILES;
    private int maximumLogFileAgeDays = MAXIMUM_LOG_FILE_AGE_DAYS;
    /** List of enabled log targets. Each target is identified by its log level and log type criteria */
    private List<C1LogTarget> targets = new ArrayList<>();

    /**
     * Based on the maximum number of log files allowed, delete old logs that exceed this count.
     * Log files deleted are the oldest by last modified date
     * @param context Valid Android context
     */
    private void deleteLogFilesAboveFileLimit(final Context context) {
        // A negative limit is stored back as 0, so every log file in each level group is deleted
        // and the getter reports 0 from then on.
        if (maximumLogFiles < 0) {
            maximumLogFiles = 0;
        }

        // Files are grouped by level so that the limit applies to each level on its own. With a
        // limit of 20, up to 20 info files and 20 error files can coexist.
        Map<String, List<File>> logFileGroups = new HashMap<>();
        upsertFiles(logFileGroups, FileUtil.getLogFiles(context));

        Collection<List<File>> groups = logFileGroups.values();
        for (List<File> files : groups) {
            deleteOldestOverLimit(files);
        }
    }

    /**
     * Delete log files if the date is older than how many days the log file
     * is supposed to be persisted
     * @param context Valid Android context
     */
    private void deleteLogFilesAboveMaxAge(final Context context) {
        // A negative age is stored back as 0, so the cutoff becomes the current time and every
        // file modified before this call is deleted.
        if (maximumLogFileAgeDays < 0) {
            maximumLogFileAgeDays = 0;
        }

        // The cutoff is the current time minus the configured number of days. With 30 days, a file
        // last modified 31 days ago is deleted and one modified 29 days ago is kept.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -maximumLogFileAgeDays);
        Date cutoffDate = cal.getTime();

        for (File f : FileUtil.getLogFiles(context)) {
            if (new Date(f.lastModified()).before(cutoffDate)) {
                f.delete();
            }
        }
    }

    /**
     * Delete files that are considered old. This method is not aware
     * that multiple groups of files may exist
     * @param files All the files that are part of their own group
     */
    private void deleteOldestOverLimit(List<File> files) {
        // Groups at or under the limit are left untouched and are not sorted.
        if (files.size() <= maximumLogFiles)
            return;

        // This sorts newest first by last modified time, so the files that survive are at indices
        // 0 to maximumLogFiles - 1.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified())
                    return -1;
                if (o1.lastModified() < o2.lastModified())
                    return 1;
                return 0;
            }
        });

        // Everything past the limit is one of the oldest files. With 25 files and a limit of 20,
        // indices 20 to 24 are deleted, which removes the 5 oldest.
        for (int i = maximumLogFiles; i < files.size(); i++) {
            files.get(i).delete();
        }
    }

    /**
     * Create the log settings from a given JSON tree
     * @param jsonLogSetting Valid JSON object
     * @return Hydrated object with mapped values from the JSON
     * @throws JSONException Thrown if the JSON cannot be parsed or is not in the proper format
     */
    static C1LogSettings fromJson(JSONObject jsonLogSetting) throws JSONException {
        C1LogSettings logSettings = new C1LogSettings();
        // A key that is absent leaves its default in place: disabled, 20 files, 30 days and no
        // targets.
        if (jsonLogSetting.has(JsonKey.ENABLED.getKey()))
            logSettings.setEnabled(jsonLogSetting.getBoolean(JsonKey.ENABLED.getKey()));
        if (jsonLogSetting.has(JsonKey.MAXIMUM_LOG_FILES.getKey()))
            logSettings.setMaximumLogFileCount(jsonLogSetting.getInt(JsonKey.MAXIMUM_LOG_FILES.getKey()));
        if (jsonLogSetting.has(JsonKey.MAXIMUM_LOG_FILES_AGE_DAYS.getKey()))
            logSettings.setMaximumLogFileAgeDays(jsonLogSetting.getInt(JsonKey.MAXIMUM_LOG_FILES_AGE_DAYS.getKey()));
        if (jsonLogSetting.has(JsonKey.TARGETS.getKey())) {
            JSONArray jsonArray = jsonLogSetting.getJSONArray(JsonKey.TARGETS.getKey());
            for (int i = 0; i < jsonArray.length(); i++) {
                // Targets go through addTarget, so a later entry with the same type and level
                // replaces an earlier one.
                logSettings.addTarget(C1LogTarget.fromJson((JSONObject) jsonArray.get(i)));
            }
        }
        return logSettings;
    }

    /**
     * Determine the given log level from the file name. This is seen in the generated
     * file name in the logs folder
     * @param fileName C1 log file name
     * @return The level part of the file name, from its last underscore up to the extension
     */
    private String getFileNameLevel(String fileName) {
        // The key keeps its leading underscore. "C1Connector_240101_10-00-00.000_info.log" yields
        // "_info". The timestamp's own underscore comes earlier, so the last underscore is the one
        // before the level.
        return TextUtils.isEmpty(fileName) ?
                "" :
                fileName.substring(fileName.lastIndexOf('_'), fileName.lastIndexOf('.'));
    }

    /**
     * Group files by their log level
     * @param target Storage object that contains all files by their log level
     * @param files Log files to group by their log level
     */
    private void upsertFiles(final Map<String, List<File>> target, File[] files) {
        for (File file : files) {
            String level = getFileNameLevel(file.getName());
            if (target.containsKey(level)) {
                target.get(level).add(file);
            } else {
                List<File> list = new LinkedList<>();
                list.add(file);
                target.put(level, list);
            }
        }
    }

    private enum JsonKey {
        ENABLED("enabled"),
        MAXIMUM_LOG_FILES("maximumLogFileCount"),
        MAXIMUM_LOG_FILES_AGE_DAYS("maximumLogFileAgeDays"),
        TARGETS("targets");

        private String key;

        JsonKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Add a log target to our list of targets.
     * If a duplicate log target exists, overwrite it with the new one
     * @param target New log target
     */
    public void addTarget(final C1LogTarget target) {
        // Matching uses C1LogTarget.equals, which compares type and level, or type alone for
        // console targets. Only a replacing target gets a fresh file name here. The replacement
        // moves to the end of the list.
        if (targets.contains(target)) {
            targets.remove(target);
            target.generateFileName(new Date());
        }
        targets.add(target);
    }

    /**
     * Get the max age before a log file is considered old
     * @return Max age in days
     */
    public int getMaximumLogFileAgeDays() {
        return maximumLogFileAgeDays;
    }

    /**
     * Get the maximum amount of log files we keep in disk
     * @return Maximum number of log files
     */
    public int getMaximumLogFileCount() {
        return maximumLogFiles;
    }

    /**
     * Get all targets
     * @return List of targets
     */
    public List<C1LogTarget> getTargets() {
        // This returns the live list, so changes made by the caller affect these settings
        // directly.
        return targets;
    }

    /**
     * Is this object in an enabled state
     * @return True if in enabled state or false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Remove a specific target from our targets list
     * @param target Existing target
     */
    public void removeTarget(final C1LogTarget target) {
        targets.remove(target);
    }

    /**
     * Reset this object to original state
     */
    public void reset() {
        enabled = false;
        maximumLogFiles = MAXIMUM_LOG_FILES;
        maximumLogFileAgeDays = MAXIMUM_LOG_FILE_AGE_DAYS;
        // A new list is assigned, so a list obtained earlier from getTargets keeps its old
        // contents.
        targets = new ArrayList<>();
    }

    /**
     * Set state of this object
     * @param enabled Whether we want it enabled or disabled
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the max age before a log file is considered old
     * @param maximumLogFileAgeDays Valid positive number
     */
    public void setMaximumLogFileAgeDays(int maximumLogFileAgeDays) {
        this.maximumLogFileAgeDays = maximumLogFileAgeDays;
    }

    /**
     * Set the maximum amount of log files we keep in disk
     * @param maximumLogFiles Valid positive number
     */
    public void setMaximumLogFileCount(int maximumLogFiles) {
        this.maximumLogFiles = maximumLogFiles;
    }

    /**
     * To be called when the log system is starting.
     * @param context Valid Android context
     */
    public void startSession(final Context context) {
        Date now = new Date();
        for (C1LogTarget target : targets) {
            // Disabled targets keep their previous file name, or none at all.
            if (target.isEnabled()) {
                target.generateFileName(now);
            }
        }
        // Age cleanup runs first, so the count limit is applied only to the files that survive it.
        deleteLogFilesAboveMaxAge(context);
        deleteLogFilesAboveFileLimit(context);
    }

    /**
     * All metadata of this object in stringified format
     * @return All class properties in JSON format
     */
    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
