package com.obnomex.audio.content.tracking;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;

/**
 *
 * Used to provide all relevant data on content that was read.
 */
public abstract class AudioTimeTracker {

    /**
     * Read position sources differ in units: item lengths are taken as they come, while content
     * manager durations and progress are divided by 1000 and treated as milliseconds.
     */
    protected BaseMediaBrowserService mMediaBrowserService = null;
    protected PlayableItem mPlayedItem = null;
    /**
     * Wall-clock millis when the current listening interval began; -1 means no interval is
     * running, i.e. paused or nothing tracked.
     */
    protected long mTrackedItemStartReadTime = -1;
    /**
     * Listening time in millis summed over earlier intervals of the same item; pauses are excluded
     * because each pause closes an interval into this sum.
     */
    protected long mTotalTrackedItemStartReadTime = 0;

    public static final int START_REASON_USER_ACTION = 0;
    public static final int START_REASON_NEXT_ITEM = 1;
    public static final int END_REASON_NEXT_ITEM = 0;
    public static final int END_REASON_CLOSE_PLAYER = 1; // User action
    public static final int END_REASON_CLOSE_APP = 2;

    /**
     * Constructor for initialising MediaBrowserService instance
     * @param mediaBrowserService mediaBrowserService to collect information from
     */
    public AudioTimeTracker(BaseMediaBrowserService mediaBrowserService) {
        mMediaBrowserService = mediaBrowserService;
    }

    /**
     * Get length of a given PlayableItem
     * @param item PlayableItem to get duration from
     * @return duration of item or -1
     */
    protected long getDuration(PlayableItem item) {
        if (item == null) {
            return -1;
        }
        // An item length above zero is returned unchanged, without the division applied to the
        // content manager value below.
        if (item.getLength() > 0) {
            return item.getLength();
        }
        if (mMediaBrowserService != null && mMediaBrowserService.getContentManager() != null) {
            long duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
            if (duration > 0) {
                // The content manager duration is in millis, so 95000 becomes 95.
                return (duration / 1000);
            }
        }

        return -1;
    }

    /**
     * Get unix timestamp provided by System.currentTimeMillis()
     * @return currentTimeMillis in seconds
     */
    protected long getEndPlayTime() {
        // Integer division drops the fraction, so 1700000000999 ms gives 1700000000 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns id of a given PlayableItem
     * @param item to get the id from
     * @return id or null
     */
    protected String getItemId(PlayableItem item) {
        if(item != null) {
            return item.getGuid();
        }
        return null;

    }

    /**
     * Returns the playback position in whole seconds, or 0 when there is no item, no content
     * manager or no progress yet.
     */
    protected long getPosition(PlayableItem item) {
        if (item == null) {
            return 0;
        }
        if (mMediaBrowserService != null && mMediaBrowserService.getContentManager() != null) {
            long duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
            long position = mMediaBrowserService.getContentManager().getPlaybackProgress(item, duration);
            if (position > 0) {
                // Progress 42500 ms gives 42 s; values of zero or less fall through to 0.
                return (position / 1000);
            }
        }
        return 0;
    }

    /**
     * Return the ressort of a PlayableItem
     * @param item PlayableItem from which to get the ressort
     * @return ressort or empty string
     */
    protected String getRessort(PlayableItem item) {
        if (item != null && item.getRessort() != null) {
            return item.getRessort().toString();
        }
        return "";
    }

    /**
     * Get the time when the user started reading the article in unix timestamp
     * @return the unix time stamp
     */
    protected long getStartPlayTime() {
        // While paused the field is -1, so this yields 0 because integer division truncates toward
        // zero.
        return mTrackedItemStartReadTime / 1000;
    }

    /**
     * Return the title of PlayableItem
     * @param item PlayableItem to get title from
     * @return the title or empty string
     */
    protected String getTitle(PlayableItem item) {
        if (item != null && item.getTitle() != null) {
            return item.getTitle().toString();
        }
        return "";
    }

    /**
     * Reported as 1 or 0 rather than a boolean so it can be passed straight into the tracking
     * event.
     */
    protected int isDownloaded(PlayableItem item) {
        if (item != null) {
            return item.isDownloaded() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Called by media browser service when item changed and thios is added to playlist or when controller
     * gets created.
     * Sets the current PlayableItem as the one that will be tracked.
     * Calls the onStartListening function.
     * Will always track total amount of time spent on one item. Regardless of playlist
     * Will automatically keep track of the time user spends reading an item, including pauses.
     *
     * @param item PlayableItem to track
     * @param startPosition where in the item playback should start (Pass in ms)
     */
    public void startPlayback(final PlayableItem item, long startPosition, int reason) {
        // Switching to a different item, or to none, closes the previous one first. The time
        // passed is the previous item's summed listening time in millis.
        if (mPlayedItem != null && (item == null || !mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid()))) {
            if (mTrackedItemStartReadTime != -1) {
                mTotalTrackedItemStartReadTime = mTotalTrackedItemStartReadTime + (System.currentTimeMillis() - mTrackedItemStartReadTime);
            }
            onStopListening(mPlayedItem, mTotalTrackedItemStartReadTime, 0);

        }
        // Guids are compared without case, so a restart of the same item keeps its accumulated
        // time and running interval.
        if (mPlayedItem != null && item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid())) {
            return; //Already playing item
        }
        mPlayedItem = item;
        if (mPlayedItem != null) {
            mTrackedItemStartReadTime = System.currentTimeMillis();
            // A new item starts with an empty total; only the running interval from now counts.
            mTotalTrackedItemStartReadTime = 0L;

            // startPosition comes in millis and is reported in seconds: 30000 gives 30.
            onStartListening(mPlayedItem, startPosition / 1000, reason);
        }
    }

    /**
     * Called by media browser service when it gets paused.
     * Will store the current amount of time spent on the item and only add the remaining
     * time spent on onResume
     * @param item PlayableItem being paused
     */
    public void pausePlayback(PlayableItem item) {
        // Pauses for an item other than the tracked one are ignored.
        if (mPlayedItem != null && item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid())) {
            if (mTrackedItemStartReadTime != -1) {
                mTotalTrackedItemStartReadTime = mTotalTrackedItemStartReadTime + (System.currentTimeMillis() - mTrackedItemStartReadTime);
            }
            // Marking the interval closed keeps a second pause from adding the same time twice.
            mTrackedItemStartReadTime = -1;
        }
    }

    /**
     * Called by media browser service when it gets resumed from pause.
     * @param item PlayableItem to resume playback
     */
    public void resumePlayback(PlayableItem item) {
        if (mPlayedItem != null && item != null && mPlayedItem.getGuid().equalsIgnoreCase(item.getGuid())) {
            // Only starts a new interval if one is not already running, so repeated resume calls
            // do not reset the start time.
            if (mTrackedItemStartReadTime == -1) {
                mTrackedItemStartReadTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Called by media browser service when it gets stopped or playReady item is skipped.
     * @param item PlayableItem to stop playback on
     * @param endPosition Where the playback ended (Pass in ms)
     */
    public void stopPlayback(PlayableItem item, long endPosition, int reason) {
        // A paused item has no running interval to add
        if (mTrackedItemStartReadTime != -1) {
            // Example: 20000 ms already summed plus a running interval begun 5000 ms ago reports
            // 25000.
            mTotalTrackedItemStartReadTime = mTotalTrackedItemStartReadTime + (System.currentTimeMillis() - mTrackedItemStartReadTime);
        }

        // The reported time is in millis, unlike positions, which are in seconds. A null item
        // falls back to the tracked one.
        onStopListening(item == null ? mPlayedItem : item, mTotalTrackedItemStartReadTime, reason);

        // Resets to the idle state so the next startPlayback begins a fresh item.
        mPlayedItem = null;
        mTrackedItemStartReadTime = -1;
        mTotalTrackedItemStartReadTime = 0L;
    }

    public void addToPlaylist(PlayableItem item) {
    }

    public void endPlaylist() {

    }

    /**
     * Starts to listen on a given PlayableItem
     * @param item The item to start listening on
     * @param position Where the user started listening
     */
    protected abstract void onStartListening(PlayableItem item, long position, int reason);

    /**
     * Stops listening on a given PlayableItem
     * @param item The item to stop listening on
     * @param time How long the article was read
     */
    protected abstract void onStopListening(PlayableItem item, long time, int reason);

    /**
     * Returns the id of the item.
     * E.g. when tracking issues, the parent id would be the issue id.
     * Can be used by custom solution
     * @param item to get parentId from
     * @return the id of the parent from which playableItem was started or -1
     */
    protected abstract int getParentId(PlayableItem item);

    /**
     * Returns custom type of the parent
     * Can be used by custom solution
     * @param item to get parentType from
     * @return the type of the parent from which playableItem was started or -1
     */
    protected abstract int getParentType(PlayableItem item);
}
