package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.obnomex.audio.content.search.SearchTask;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds item lookup, downloaded state, optional search and per-guid playback progress persisted as
 * a JSON array in the "prefs" SharedPreferences file.
 */
public abstract class ContentManager {

    protected static final String PREFS = "prefs";
    protected static final String PREFS_PLAYBACK_PROGRESS = "prefs_playback_progress";

    public static final String EV_PLAYBACK_PROGRESS_CHANGED = "ContentPlaybackProgressChanged"; // dispatched via EV to multiple processes

    /**
     * Constructs a new instance with the provided Context.
     * @param ctx	the Context, can not be null
     */
    protected ContentManager(Context ctx) {
        mContext = ctx;
    }

    protected Context mContext;
    /**
     * Loaded lazily on first progress access, so it stays null until a getter, setter or save
     * needs it.
     */
    private Map<String, Pair<Double,Long>> playbackProgress; // mapping of guid->{progress,duration}, use getters/setters to access!

    /**
     * Calling this method will load the previously saved contents of the Content Manager.
     */
    public abstract boolean load();

    public abstract PlayableItem findItem (String itemID, @Nullable Integer documentId);

    public PlayableItem findItem (String itemID) {
        return findItem(itemID, null);
    }

    /**
     * Will mark the item as downloaded or not downloaded.
     * @param item    the item
     * @param downloaded true if downloaded, false otherwise
     * @param autosave true to automatically call save() to persist the data after alteration, false otherwise
     */
    public abstract void markItemAsDownloaded (PlayableItem item, boolean downloaded, boolean autosave);

    /**
     * Should return a list of all downloaded items
     * @return the list of items or an empty list
     */
    public abstract List<PlayableItem> getDownloadeditems ();

    /**
     * Calling this method will save the Content Manager's contents, so it can be found later when it is created again.
     */
    public abstract boolean save ();

    /**
     * Starts a search if the ContentManager provides search functionality
     * @param query the search query
     * @param documentId the document to search in
     * @return true if search started successfully, false otherwise
     */
    public boolean search (String query, int documentId) {
        // Search is treated as supported only when a subclass supplies an executor, so
        // createSearchTask must also be overridden or the next lines fail on null.
        if(!searchSupported()) return false;
        // Only one search runs at a time: a new query cancels the previous task before replacing
        // it.
        if(searchTask != null) searchTask.cancel(true);
        searchTask = createSearchTask();
        searchTask.setDocumentId(documentId);
        searchTask.executeOnExecutor(getSearchTaskExecutor(), query);
        return true;
    }

    public void cancelSearch () {
        // Cancels but keeps the reference, so a later search cancels the same finished task again
        // harmlessly.
        if(searchTask != null) searchTask.cancel(true);
    }

    public boolean searchSupported () {
        return getSearchTaskExecutor() != null;
    }

    private SearchTask searchTask = null;
    protected SearchTask createSearchTask () {
        return null;
    }
    public Executor getSearchTaskExecutor () {
        return null;
    }

    /**
     * This is called after one or more items have been removed completely.
     * This method will call {@link #removeLocalAccess(Object)} on all items.
     */
    protected void onItemsRemoved(List<PlayableItem> removedItems) {
        // Null and empty lists are ignored; every other entry is passed to removeLocalAccess in
        // list order.
        if(removedItems == null || removedItems.size() == 0) return;

        for(PlayableItem i : removedItems) {
            removeLocalAccess(i);
        }
    }

    /**
     * This method is called when an item access should be added locally, but is implemented by sub-classes.
     * @param item  the item
     */
    protected void addLocalAccess (Object item) {}

    /**
     * This method is called when an item access should be removed locally, but is implemented by sub-classes.
     * @param item  the item
     */
    protected void removeLocalAccess (Object item) {}


    // playback progress

    private Handler saveHandler = null;
    /**
     * Guards against stacking delayed saves: at most one save is pending, however often progress
     * changes.
     */
    private boolean saveScheduled = false;
    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            savePlaybackProgress();
        }
    };

    /**
     * Runs once; after the map exists, later calls return at once even if the stored entry
     * changed.
     */
    private void loadPlaybackProgress () {
        if(playbackProgress != null) return;
        playbackProgress = new HashMap<String, Pair<Double, Long>>();

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String progressEntry = prefs.getString(PREFS_PLAYBACK_PROGRESS, null);
        // Missing or empty stored data leaves an empty map rather than null.
        if(progressEntry == null || progressEntry.length() == 0) return;

        // A malformed entry stops parsing; entries read before it stay loaded and the rest are
        // dropped.
        try {
            JSONArray entries = new JSONArray(progressEntry);
            for(int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                Double progress = entry.getDouble("progress");
                // Older entries without a duration load as 0.
                Long duration = entry.optLong("duration",0);
                String id = entry.getString("id");
                playbackProgress.put(id, new Pair<Double, Long>(progress,duration));
            }
        } catch (Throwable t) {
            // no effect - continue
        }
    }

    /**
     * Writes every entry, then clears any pending delayed save so the same data is not written
     * again. Uses apply, so the write finishes asynchronously.
     */
    public synchronized void savePlaybackProgress () {
        if(playbackProgress != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            try {
                JSONArray entries = new JSONArray();

                Set<String> keys = playbackProgress.keySet();
                for(String key : keys) {
                    JSONObject entry = new JSONObject();
                    entry.put("id",key);
                    entry.put("progress", playbackProgress.get(key).first.doubleValue());
                    entry.put("duration", playbackProgress.get(key).second.longValue());
                    entries.put(entry);
                }
                prefs.edit().putString(PREFS_PLAYBACK_PROGRESS, entries.toString()).apply();
            } catch (Throwable e) {
                // no effect
            }
        }

        if(saveHandler != null) saveHandler.removeCallbacks(saveRunnable);
        saveScheduled = false;
    }

    /**
     * Returns the playback progress in milliseconds for the specified item
     * @param item  the item
     * @param duration  the duration of the item's audio
     * @return  the progress in milliseconds from the beginning or -1 if unknown
     */
    public int getPlaybackProgress(PlayableItem item, long duration) {
        if(item == null) return -1;
        if(playbackProgress == null) loadPlaybackProgress();
        if(playbackProgress != null && playbackProgress.get(item.getGuid()) != null) {
            Double f = playbackProgress.get(item.getGuid()).first;
            if(f == null) return -1;
            return (int) (f * (float) duration);
        }
        return -1;
    }

    /**
     * Returns 0 for a null item but -1 for an item with no stored entry.
     */
    public long getPlaybackDuration (PlayableItem item) {
        if(item == null) return 0;
        if(playbackProgress == null) loadPlaybackProgress();
        if(playbackProgress != null && playbackProgress.get(item.getGuid()) != null) {
            return playbackProgress.get(item.getGuid()).second;
        }
        return -1;
    }

    /**
     * Sets the playback progress for the specified item
     * @param item  the item
     * @param percent the progress as a percentage between 0.0f and 1.0f
     * @param duration the duration of the audio
     */
    public synchronized void setPlaybackProgress(PlayableItem item, float percent, long duration) {
        if(item == null) return;
        if(playbackProgress == null) loadPlaybackProgress();
        playbackProgress.put(item.getGuid(), new Pair(Double.valueOf(percent), duration));
        postEvent(EV_PLAYBACK_PROGRESS_CHANGED, item.getGuid());

        // schedule saving after 5 seconds if no save is currently scheduled
        if(!saveScheduled) {
            // The Handler binds to the looper of the first calling thread, which must have one;
            // the delayed save runs there.
            if(saveHandler == null) saveHandler = new Handler();
            saveHandler.postDelayed(saveRunnable, 5000);
            saveScheduled = true;
        }
    }

    /**
     * Posts an EV update
     * @param event EV event id
     * @param itemId EV event data payload (playable item guid most often)
     */
    public void postEvent (String event, String itemId) {
        // Events reach all processes, not only the current one.
        EV.postMultiProcess(event, itemId);
    }
}
