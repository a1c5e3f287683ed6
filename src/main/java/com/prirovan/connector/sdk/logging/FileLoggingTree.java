/*
 * Writes log messages to JSON files, one file per target, on a single background thread. log()
 * runs on the caller's thread, builds a JSON entry for each file target whose criteria accept the
 * priority, and only enqueues it. The worker started in the constructor blocks on the queue, takes
 * one entry and drains whatever else is waiting. It then groups that batch by file, reads each
 * file's array, appends the new entries and rewrites the file whole. The queue is the only state
 * passed between caller threads and the worker.
 */
package com.prirovan.connector.sdk.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.model.LogMessageFormatter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {
    private C1LogSettings logSettings;
    private Context context;
    /**
     * Thread-safe hand-off from log() callers to the writer thread, created without a capacity
     * bound, so add does not wait for the writer.
     */
    private LinkedBlockingQueue<Pair<C1LogTarget, JSONObject>> logQueue = new LinkedBlockingQueue<>();
    /**
     * A single thread, so file reads and rewrites from this instance never overlap.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);

    private Runnable logWriter = new Runnable() {
        @Override
        public void run() {
            try {
                while(true) {
                    // take blocks until an entry arrives, so the loop idles without spinning.
                    processLogQueue(logQueue.take());
                }
            } catch (Exception e) {
                // Any exception ends the loop and with it all file writing for this tree. That
                // includes the InterruptedException from take and the IllegalStateException thrown
                // for a null context.
                return;
            }
        }
    };

    public FileLoggingTree(Context context, C1LogSettings logSettings) {
        this.context = context;
        this.logSettings = logSettings;
        threadPool.execute(logWriter);
    }

    private File getLogFile(File logDirectory, C1LogTarget target) {
        // Targets whose getFileName returns the same name share one file.
        return new File(logDirectory, target.getFileName());
    }

    /**
     * Returns the file's existing entries, or an empty array when the file is missing, empty or
     * malformed, so the next write replaces malformed content.
     */
    private JSONArray getLogFileJson(File logFile) throws JSONException {
        JSONArray array = new JSONArray();
        if (logFile.exists()) {
            String json = FileUtil.getStringFromFile(logFile);
            if (!TextUtils.isEmpty(json)) {
                try {
                    array = new JSONArray(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Batches the taken entry with everything queued at that moment. Example: with A1, B1 and A2
     * queued for targets A and B, take returns A1 and drainTo moves B1 and A2. That gives {fileA:
     * [A1, A2], fileB: [B1]}, so fileA is read and rewritten once with both entries in queue
     * order.
     */
    private synchronized void processLogQueue(Pair<C1LogTarget, JSONObject> data) {
        if(context == null) {
            throw new IllegalStateException();
        }
        try {
            File logDirectory = FileUtil.createLogDirectory(context);

            // Keyed by File, so entries group by equal path. Each list keeps queue order, while
            // the order between files follows HashMap iteration.
            HashMap<File, List<JSONObject>> changeSet = new HashMap<>();
            File logFile = getLogFile(logDirectory, data.first);
            changeSet.put(logFile, new ArrayList<JSONObject>());
            changeSet.get(logFile).add(data.second);

            ArrayList<Pair<C1LogTarget, JSONObject>> queue = new ArrayList<>();
            // drainTo does not wait; entries arriving after it are left for the next take.
            logQueue.drainTo(queue);
            for(Pair<C1LogTarget, JSONObject> pair: queue) {
                File changeLogFile = getLogFile(logDirectory, pair.first);
                if(!changeSet.containsKey(changeLogFile)) {
                    changeSet.put(changeLogFile, new ArrayList<JSONObject>());
                }
                changeSet.get(changeLogFile).add(pair.second);
            }

            // NOTE: changeSet of JSON appended to existing file
            for(Map.Entry<File, List<JSONObject>> changes: changeSet.entrySet()) {
                JSONArray logFileJson = getLogFileJson(changes.getKey());
                for(JSONObject json: changes.getValue()) {
                    logFileJson.put(json);
                }
                // An I/O or JSON failure prints its stack trace and abandons the remaining files
                // of this batch, so their entries are not written.
                writeLogFile(changes.getKey(), logFileJson);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void writeLogFile(File logFile, JSONArray jsonArray) throws IOException {
        // append=false truncates the file, so each write replaces it with the full extended array
        // and it stays one JSON array.
        FileOutputStream output = new FileOutputStream(logFile, false);
        String content = jsonArray.toString();
        // Puts a line break after each "}," so consecutive entries land on separate lines.
        content = content.replace("},", "},\n");
        output.write(content.getBytes());
        output.close();
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, whatever settings it holds.
        return o instanceof FileLoggingTree;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // With a null context the message is dropped here, before anything is queued.
        if (logSettings.isEnabled() && context != null) {
            for (C1LogTarget target: logSettings.getTargets()) {
                if (target.isValidLogCriteria(C1LogTarget.C1LogType.FILE, priority)) {
                    // Formatting runs on the calling thread, once per matching target.
                    JSONObject logMessageJson = LogMessageFormatter.getJson(context, priority, message);
                    logQueue.add(Pair.create(target, logMessageJson));
                }
            }
        }
    }
}
