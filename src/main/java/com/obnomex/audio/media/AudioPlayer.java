/*
 * Plays a playlist of PlayableItem objects through an ExoPlayer and adds a play-next queue in
 * front of the rest of the list. The player's windows are laid out as the current window, then
 * live queue entries tagged with QueueTag, then untagged default windows rebuilt from mAllItems
 * after the last queued item. prepare builds or reuses that layout, and the queue methods edit it
 * in place; the queue methods need a prepared playlist and otherwise fall back to prepare. The
 * player listener turns ExoPlayer callbacks into EV_AUDIO_PLAYER_* posts and service tracking
 * calls. updateProgress saves progress and reschedules itself on a Handler about once a second
 * while the player is active.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.audio.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPlayer implements EvReceiver {

    public final static String TAG = "AudioPlayer";

    public static final String PARENT_ID_KEY = "parentId";
    public static final String PLAYLIST_KEY = "playlist";

    public static final String EV_AUDIO_PLAYER_ERROR = "evAudioPlayerError";
    public static final String EV_AUDIO_PLAYER_TRACK_ENDED = "evAudioPlayerTrackEnded";
    public static final String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public static final String EV_AUDIO_PLAYER_STATE_CHANGED = "evAudioPlayerStateChanged";
    public static final String EV_AUDIO_PLAYER_ITEM_CHANGED = "evAudioPlayerItemChanged";
    public static final String EV_AUDIO_PLAYER_PLAYLIST_CHANGED = "evAudioPlayerPlaylistChanged";
    public static final String EV_AUDIO_PLAYER_QUEUE_CHANGED = "evAudioPlayerQueueChanged";
    public static final String EV_AUDIO_PLAYER_QUEUE_ENDED_NEXT = "evAudioPlayerQueueEndedNext";
    public static final String EV_AUDIO_PLAYER_QUEUE_ENDED_PREVIOUS = "evAudioPlayerQueueEndedPrevious";
    public static final String EV_AUDIO_PLAYER_CHAPTERS_CHANGED = "evAudioChaptersChanged";

    public static final String PLAYBACK_POSITION = "playback_position";
    public static final String PLAYBACK_AUTOPLAY = "playback_autoplay";
    public static final String PLAYBACK_CLEAR_FROM_QUEUE = "playback_clear_from_queue";

    /**
     * Last state the listener stored. Integer.MIN_VALUE matches no ExoPlayer state, so the first
     * reported state other than ENDED always counts as a change and posts STATE_CHANGED.
     */
    private int playbackState = Integer.MIN_VALUE;

    protected Context mContext;
    protected WeakReference<BaseMediaBrowserService> mService;
    protected ExoPlayer mExoPlayer;

    /**
     * The logical playlist in order; queue entries are not added to it. It is null before the
     * first prepare and after stop(true). Default windows after the queue are always rebuilt from
     * it.
     */
    protected List<PlayableItem> mAllItems;
    protected MediaSessionConnector mMediaSessionConnector;

    /**
     * True while the current window was reached as a live queue entry; only onMediaItemTransition
     * sets or clears it.
     */
    private boolean inQueue = false;
    /**
     * Set by uiEvent when a download changes for a playlist item other than the current one;
     * cleared by clearPendingRefresh from onTracksChanged, or in uiEvent.
     */
    private boolean needsRefresh = false;

    /**
     * Shared by every instance and loaded from resources on the first call that has a context; -1
     * means not loaded yet.
     */
    private static int defaultSpeedIndex = -1;
    /**
     * Same caching rule as defaultSpeedIndex; null means not loaded yet.
     */
    private static float[] supportedSpeeds;
    /**
     * Mirrors the speed last given to the player, so onPlaybackParametersChanged can post only on
     * a real change.
     */
    protected float playbackSpeed;

    /**
     * Held weakly so attached views can still be collected if detachUi is never called; references
     * whose view is gone stay in the list.
     */
    protected List<WeakReference<PlayerControlView>> mPlayerControls = new ArrayList<>();

    /**
     * Tag on windows added by addItemToQueue. queued starts true and becomes false the first time
     * that window becomes current, so an entry counts as queued only until it plays; after that,
     * every scan below treats it like a default window.
     */
    private class QueueTag {
        public boolean queued = true;
    }

    private final Player.EventListener playerListener = new Player.EventListener() {
        // Window index seen at the previous transition, starting at -1; the new index is compared
        // with it to tell a forward seek from a backward one.
        int lastWindowIndex = -1;
        boolean pendingSeek = true;
        boolean playWhenReady = false;
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            boolean oldInQueue = inQueue;

            String startedGuid = mediaItem == null ? null : mediaItem.mediaId;
            EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, startedGuid);

            int currentWindowIndex = mExoPlayer.getCurrentWindowIndex();

            // A live queue entry has just become current. It is marked as played so later scans
            // skip it, and the queued list sent to the service is recomputed without it. Example:
            // with windows A, Q1, Q2, B, moving from A to Q1 flips Q1 and leaves getQueuedItems
            // returning only Q2.
            if (mediaItem != null &&
                    mediaItem.playbackProperties.tag instanceof QueueTag &&
                    ((QueueTag) mediaItem.playbackProperties.tag).queued)
            {
                inQueue = true;
                ((QueueTag) mediaItem.playbackProperties.tag).queued = false;
                getService().updateCurrentPlaylists(getQueuedItems());
                EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
            }
            else if (inQueue) {
                // The player has left a queue entry for a window that is not a live queue entry.
                // Example: at Q2 (index 2), an automatic move to B (index 3) pauses and posts
                // QUEUE_ENDED_NEXT with B's id. A seek back to index 1 only clears the flag.
                inQueue = false;
                // a seek forward out of the queue counts like reaching its end
                boolean skippedForward = reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK &&
                        currentWindowIndex > lastWindowIndex;
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || skippedForward)
                {
                    pause();
                    EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_ENDED_NEXT, startedGuid);
                }
            }

            // This must run after the forward-seek check above, because that check needs the
            // previous index.
            lastWindowIndex = currentWindowIndex;

            // The service reference may already be cleared. trackPlaybackStart gets 1 for an
            // automatic transition and 0 for every other reason.
            if (mService != null && mService.get() != null)
            {
                long position = mExoPlayer.getCurrentPosition();
                mService.get().trackPlaybackStart(getCurrentItem(), position, reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ? 1 : 0);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The comparison uses the listener's own copy, which starts false. A first true posts
            // once, and repeated callbacks with the same value post nothing.
            if (playWhenReady != this.playWhenReady) {
                EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
            }
            this.playWhenReady = playWhenReady;
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // ENDED posts TRACK_ENDED instead of STATE_CHANGED. Any other state posts only when it
            // differs from the stored one. updateProgress then starts or stops the repeating
            // progress tick to suit the new state.
            if (playbackState == ExoPlayer.STATE_ENDED) {
                EV.postMultiProcess(EV_AUDIO_PLAYER_TRACK_ENDED, null);
            } else if (AudioPlayer.this.playbackState != playbackState) {
                EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
            }
            AudioPlayer.this.playbackState = playbackState;
            updateProgress(AudioPlayer.this);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                pendingSeek = true;
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            float newPlaybackspeed = playbackParameters.speed;
            // setPlaybackRate stores the speed before applying it, so the echo of its own change
            // finds the values equal and does not post a second time.
            if (playbackSpeed != newPlaybackspeed) {
                playbackSpeed = newPlaybackspeed;
                EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The guid is null when the current window has no matching playlist item.
            EV.postMultiProcess(EV_AUDIO_PLAYER_ERROR, getCurrentItem() != null ? getCurrentItem().getGuid() : null);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Chapters are gathered from ID3 chapter frames in every format of every track group,
            // so the same frame carried by several formats is added once per format.
            List<PodcastChapter> chapters = new ArrayList<>();
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup trackGroup = trackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    Metadata metadata = trackGroup.getFormat(j).metadata;
                    if (metadata != null) {
                        for (int k = 0; k < metadata.length(); k++) {
                            Metadata.Entry entry = metadata.get(k);
                            if (entry instanceof ChapterFrame) {
                                chapters.add(new PodcastChapter((ChapterFrame) entry));
                            }
                        }
                    }
                }
            }
            // Chapters are sorted by PodcastChapter's own ordering, and then each chapter ends
            // where the next one starts. Example: starts 0, 60000 and 150000 give the first two
            // chapters ends of 60000 and 150000, while the last keeps the end from its frame. With
            // zero or one chapter the loop does nothing.
            Collections.sort(chapters);
            for (int z = 0; z < chapters.size() - 1; z++) {
                chapters.get(z).updateEndTime(chapters.get(z + 1).getStartTime());
            }

            EV.post(EV_AUDIO_PLAYER_CHAPTERS_CHANGED, chapters);

            // A refresh flagged by a download change is cleared once the tracks have been read
            // again.
            if (needsRefresh) {
                clearPendingRefresh(AudioPlayer.this);
            }
        }
    };

    /**
     * The Handler is bound to the looper of the constructing thread, so progress ticks run there.
     */
    private Handler progressHandler = new Handler();
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress(AudioPlayer.this);
        }
    };

    public AudioPlayer(Context context, BaseMediaBrowserService service) {
        mContext = context;
        mService = new WeakReference<>(service);

        // The player is built with the default renderers, track selector and load control. The
        // service's PlaybackStatsListener, when present, is attached before the player is stored.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext());
        DefaultLoadControl loadControl = new DefaultLoadControl();
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(getContext(), renderersFactory);
        builder.setTrackSelector(trackSelector);
        builder.setLoadControl(loadControl);

        SimpleExoPlayer player = builder.build();
        // The service must still be alive here, because the result of getService is dereferenced
        // directly.
        PlaybackStatsListener analyticsListener = getService().getPlaybackStatsListener();
        if (analyticsListener != null)
        {
            player.addAnalyticsListener(analyticsListener);
        }
        mExoPlayer = player;

        // This sets playWhenReady before any media is loaded; preparePlayer sets it again whenever
        // a playlist is loaded.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(playerListener);
        // These locals shadow the static caches. The index is used directly, so the default speed
        // index resource must fall inside the speed array, for example index 2 of a five-entry
        // array.
        float[] supportedSpeeds = getSupportedSpeed(getContext());
        int defaultSpeedIndex = getDefaultSpeedIndex(getContext());
        playbackSpeed = supportedSpeeds[defaultSpeedIndex];
        PlaybackParameters playbackParameters = new PlaybackParameters(playbackSpeed);
        mExoPlayer.setPlaybackParameters(playbackParameters);
        mExoPlayer.setShuffleModeEnabled(false);

        // Registers for download changes, which uiEvent handles.
        EV.register("ev_downloads_changed", this);
    }

    public Context getContext()
    {
        return mContext;
    }

    private BaseMediaBrowserService getService()
    {
        return mService.get();
    }

    /**
     * Each call replaces the connector, which then drives the given session from mExoPlayer.
     */
    public void connectToMediaSession(MediaSessionCompat mediaSession)
    {
        mMediaSessionConnector = new MediaSessionConnector(mediaSession);
        mMediaSessionConnector.setPlayer(mExoPlayer);
    }

    /**
     * Replaces the playlist with items and starts at its first entry.
     */
    protected void prepare(List<PlayableItem> items, Bundle extras)
    {
        // A missing or negative PLAYBACK_POSITION leaves C.TIME_UNSET, so the player uses the
        // item's default start position.
        long position = C.TIME_UNSET;
        if (extras != null)
        {
            if (extras.containsKey(PLAYBACK_POSITION))
            {
                long val = extras.getLong(PLAYBACK_POSITION);
                if (val >= 0)
                {
                    position = val;
                }
            }
        }

        // The playlist is kept untouched, and no event is posted, when the guids match in order
        // and the player is neither ENDED nor IDLE. Example: guids "a","B" and "A","b" count as
        // the same playlist.
        if (mAllItems != null && checkPlaylistEquality(mAllItems, items))
        {
            if (playbackState != ExoPlayer.STATE_ENDED && playbackState != ExoPlayer.STATE_IDLE)
            {
                return;
            }
        }

        mAllItems = items;
        boolean autoplay = true;
        if (extras != null)
        {
            autoplay = extras.getBoolean(PLAYBACK_AUTOPLAY, true);
        }
        // The new items start from their first position.
        int index = 0;

        preparePlayer(items, index, true, autoplay, position);
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
    }

    /**
     * Like prepare(list), but playback starts at startItem, and an unchanged playlist is adjusted
     * in place instead of being reloaded.
     */
    protected void prepare(PlayableItem startItem, List<PlayableItem> items, Bundle extras) {
        if (items != null && startItem != null)
        {
            if (!items.contains(startItem))
            {
                // The caller's list is changed here, so it must be mutable.
                items.add(0, startItem);
            }
        }

        long position = C.TIME_UNSET;
        if (extras != null)
        {
            if (extras.containsKey(PLAYBACK_POSITION))
            {
                long val = extras.getLong(PLAYBACK_POSITION);
                if (val >= 0)
                {
                    position = val;
                }
            }
        }

        // This check uses List.equals and so relies on PlayableItem.equals, unlike the guid
        // comparison in prepare(list).
        if (mAllItems != null && mAllItems.equals(items))
        {
            if (playbackState != ExoPlayer.STATE_ENDED && playbackState != ExoPlayer.STATE_IDLE)
            {
                // While the same playlist is active there are three cases: the current item is
                // already startItem, the next window is a live queue entry, or neither.
                PlayableItem currentItem = getCurrentItem();
                if (currentItem != null && currentItem.equals(startItem))
                {
                    // already running
                    if (position > 0)
                    {
                        // position is positive only when the extras supplied a positive value;
                        // C.TIME_UNSET is negative, so a value of 0 or no value does not seek.
                        mExoPlayer.seekTo(position);
                    }
                    else
                    {
                        // With PLAYBACK_CLEAR_FROM_QUEUE, a queue entry for startItem is moved to
                        // the first queue slot, and the player seeks to the next window at its
                        // default position.
                        if (extras != null && extras.getBoolean(AudioPlayer.PLAYBACK_CLEAR_FROM_QUEUE, false))
                        {
                            if (changeItemInQueue(startItem, 0))
                            {
                                int mediaItemIndex = mExoPlayer.getNextWindowIndex();
                                mExoPlayer.seekTo(mediaItemIndex, position);
                            }
                        }
                    }
                    return;
                }
                else
                {
                    // item was changed in queue?
                    Timeline timeline = mExoPlayer.getCurrentTimeline();
                    // The next window follows the repeat and shuffle modes, while endIndex is the
                    // last window in unshuffled order.
                    int startIndex = mExoPlayer.getNextWindowIndex();
                    int endIndex = timeline.getLastWindowIndex(false);
                    
                    if (startIndex != C.INDEX_UNSET) {

                        MediaItem mediaItem = mExoPlayer.getMediaItemAt(startIndex);

                        if (mediaItem != null &&
                                mediaItem.playbackProperties.tag instanceof QueueTag &&
                                ((QueueTag) mediaItem.playbackProperties.tag).queued)
                        {
                            if (mediaItem.mediaId.equalsIgnoreCase(startItem.getGuid()))
                            {
                                mExoPlayer.seekTo(startIndex, position);
                            }
                            else {

                                if (extras != null && extras.getBoolean(AudioPlayer.PLAYBACK_CLEAR_FROM_QUEUE, false))
                                {
                                    if (changeItemInQueue(startItem, 0))
                                    {
                                        mExoPlayer.seekTo(startIndex, position);
                                        return;
                                    }
                                }

                                // Otherwise startItem goes in as an untagged window just before
                                // the queue and plays at once, and the queue entries shift back by
                                // one.
                                MediaItem mediaItem1 = buildMediaItem(startItem, null);
                                mExoPlayer.addMediaItem(startIndex, mediaItem1);
                                mExoPlayer.seekTo(startIndex, position);
                            }

                            return;
                        }
                    }

                    // in queue no longer, update
                    if (startIndex >= 0 && startIndex <= endIndex)
                    {
                        // Every window after the current one is removed, queue entries included,
                        // and startItem plus each playlist item after it is added back. Example:
                        // with mAllItems A, B, C, D playing A and startItem C, windows 1 to 3 are
                        // removed, C and D are added at 1, and the player seeks to 1.
                        mExoPlayer.removeMediaItems(startIndex, endIndex + 1);
                    }
                    List<MediaItem> itemsToAdd = new ArrayList<>();
                    int index = mAllItems.indexOf(startItem);
                    while (index < mAllItems.size())
                    {
                        MediaItem mItem = buildMediaItem(mAllItems.get(index), null);
                        itemsToAdd.add(mItem);
                        index++;
                    }
                    // startIndex is C.INDEX_UNSET when there is no next window. In that case
                    // the items are appended after the last window.
                    int addIndex = startIndex >= 0 ? startIndex : endIndex + 1;
                    mExoPlayer.addMediaItems(addIndex, itemsToAdd);
                    mExoPlayer.seekTo(addIndex, 0);
                    return;
                }
            }
        }

        if (items == null)
        {
            // A null list becomes an empty list, and that empty list is stored as mAllItems.
            items = new ArrayList<>();
        }

        mAllItems = items;
        boolean autoplay = true;
        if (extras != null)
        {
            autoplay = extras.getBoolean(PLAYBACK_AUTOPLAY, true);
        }

        preparePlayer(items, items.indexOf(startItem), true, autoplay, position);

        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
    }

    /**
     * Compares the two lists by guid, ignoring case, position by position. Two empty lists are
     * equal. A null list or a size mismatch gives false, and so does any exception during the
     * comparison, such as one from a null guid.
     */
    protected boolean checkPlaylistEquality(List<PlayableItem> list1, List<PlayableItem> list2)
    {
        if (list1 != null && list2 != null && list1.size() == list2.size())
        {
            try
            {
                for (int i = 0; i < list1.size(); i++)
                {
                    PlayableItem item1 = list1.get(i);
                    PlayableItem item2 = list2.get(i);
                    if (!item1.getGuid().equalsIgnoreCase(item2.getGuid()))
                    {
                        return false;
                    }
                }
                return true;
            } catch (Exception exc) { }
        }
        return false;
    }

    private MediaItem buildMediaItem(PlayableItem item, Object tag)
    {
        // Downloaded items play from their local uri and the rest stream from the content url. The
        // media id is the guid that every lookup here matches against. A null tag marks a default
        // window.
        Uri uri = item.isDownloaded() ? item.getDownloadedUrl() : item.getContentUrl();
        return new MediaItem.Builder().setUri(uri).setMediaId(item.getGuid()).setTag(tag).build();
    }

    /**
     * Matches guids ignoring case, and the first match wins. mAllItems must be non-null;
     * getCurrentGuid returns null while it is null.
     */
    private PlayableItem findItemByGuid(String guid)
    {
        if (guid == null)
        {
            return null;
        }

        for (PlayableItem item : mAllItems)
        {
            if (guid.equalsIgnoreCase(item.getGuid()))
            {
                return item;
            }
        }
        return null;
    }

    private void preparePlayer(List<PlayableItem> items, int startIndex, boolean resetPos, boolean autoplay, long startPos)
    {
        // Every item becomes an untagged window, so any queue entries on the player are dropped.
        List<MediaItem> playlist = new ArrayList<>();
        for (PlayableItem item : items)
        {
            playlist.add(buildMediaItem(item, null));
        }

        mExoPlayer.setMediaItems(playlist, startIndex, startPos);
        mExoPlayer.prepare();
        // Playback starts only when resetPos is false and autoplay is true; in every other case
        // the player is prepared but paused.
        if (!resetPos && autoplay)
        {
            mExoPlayer.play();
        }
        else
        {
            mExoPlayer.setPlayWhenReady(false);
        }
        EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
        EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
    }

    /**
     * Adds item as a queue entry after the current window and behind the existing live entries,
     * then rebuilds the default windows from the playlist item that follows item.
     */
    public void addItemToQueue(PlayableItem item, Bundle extras)
    {
        if (mAllItems == null)
        {
            // With no playlist loaded, this falls back to prepare with item as the start item and
            // no list.
            prepare(item, null, extras);
            return;
        }

        // insert media item with queue tag at last position in queue

        MediaItem newItem = buildMediaItem(item, new QueueTag());
        // One past the last window; it stays as the append position if the scan finds no default
        // window.
        int lastItemIndex = mExoPlayer.getCurrentTimeline().getLastWindowIndex(false) + 1;
        int insertIndex = mExoPlayer.getCurrentWindowIndex() + 1;
        int indexToCheck = insertIndex;

        // The scan stops at the first window that is not a live queue entry. If every window up to
        // the last is queued, lastItemIndex stays past the last index, so the new item is appended.
        while (indexToCheck < lastItemIndex)
        {
            MediaItem tmpItem = mExoPlayer.getMediaItemAt(indexToCheck);
            if (tmpItem.playbackProperties.tag instanceof QueueTag) {
                boolean inQueue = ((QueueTag) tmpItem.playbackProperties.tag).queued;
                if (!inQueue) {
                    lastItemIndex = indexToCheck;
                    break;
                }
            } else {
                lastItemIndex = indexToCheck;
                break;
            }

            indexToCheck++;
        }

        // The post-increment inserts at lastItemIndex and then leaves it pointing at the window
        // after the new entry.
        mExoPlayer.addMediaItem(lastItemIndex++, newItem);

        // remove the default items after the inserted one
        indexToCheck = lastItemIndex;
        lastItemIndex = mExoPlayer.getCurrentTimeline().getLastWindowIndex(false);
        if (indexToCheck <= lastItemIndex)
        {
            mExoPlayer.removeMediaItems(indexToCheck, lastItemIndex + 1);
        }

        // add back remaining default items
        List<MediaItem> itemsToAdd = new ArrayList<>();
        // Example: with mAllItems A, B, C, D and windows A(current), Q1, B, C, D, adding B inserts
        // a tagged B at 2, removes windows 3 to 5, and adds C and D at 3, giving A, Q1, B*, C, D.
        // If item is not in mAllItems, indexOf is -1 and the whole playlist is added back.
        int index = mAllItems.indexOf(item) + 1;
        while (index < mAllItems.size())
        {
            MediaItem mItem = buildMediaItem(mAllItems.get(index), null);
            itemsToAdd.add(mItem);
            index++;
        }
        mExoPlayer.addMediaItems(indexToCheck, itemsToAdd);

        getService().updateCurrentPlaylists(getQueuedItems());
        EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);

        // Tracking reports the current item, not the one just queued.
        mService.get().trackAddToPlaylist(getCurrentItem());
    }

    /**
     * Moves the first live queue entry whose guid matches item to offset newPos within the queue,
     * where 0 is just after the current window, and returns true. Returns false when no entry
     * matches, or when there was no playlist and prepare was used instead.
     */
    public boolean changeItemInQueue(PlayableItem item, int newPos)
    {
        if (mAllItems == null)
        {
            prepare(item, null, null);
            return false;
        }

        // items already in queue
        boolean foundItem = false;
        int firstinQueueIndex = -1;
        int lastItemIndex = -1;
        int startIndex = mExoPlayer.getCurrentWindowIndex() + 1;
        int endIndex = mExoPlayer.getCurrentTimeline().getLastWindowIndex(false);
        int indexToCheck = startIndex;

        int foundIndex = -1;
        // The scan stops at the first window that is not a live queue entry, so lastItemIndex ends
        // as the last queue slot.
        while (indexToCheck <= endIndex)
        {
            MediaItem tmpItem = mExoPlayer.getMediaItemAt(indexToCheck);
            if (tmpItem.playbackProperties.tag instanceof QueueTag &&
                    ((QueueTag) tmpItem.playbackProperties.tag).queued) {
                // queued item
                if (!foundItem && tmpItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                    foundItem = true;
                    foundIndex =  startIndex + newPos;
                    mExoPlayer.moveMediaItem(indexToCheck, startIndex + newPos);
                    firstinQueueIndex = indexToCheck;
                }
                lastItemIndex = indexToCheck;
            }
            else
            {
                // default media
                break;
            }

            indexToCheck++;
        }

        if (foundItem)
        {
            // remove next default matches
            if (foundIndex == lastItemIndex || firstinQueueIndex == lastItemIndex) {
                mExoPlayer.removeMediaItems(lastItemIndex + 1, endIndex + 1);

                // add back remaining default items
                MediaItem mediaItem = mExoPlayer.getMediaItemAt(lastItemIndex);
                PlayableItem lastQueuedItem = findItemByGuid(mediaItem.mediaId);
                // When the item in the last queue slot is not in mAllItems, no default windows are
                // added back.
                if (lastQueuedItem != null)
                {
                    int lastQueuedIndex = mAllItems.indexOf(lastQueuedItem);
                    if (lastQueuedIndex != -1) {
                        List<MediaItem> itemsToAdd = new ArrayList<>();
                        int index = lastQueuedIndex + 1;
                        while (index < mAllItems.size()) {
                            MediaItem mItem = buildMediaItem(mAllItems.get(index), null);
                            itemsToAdd.add(mItem);
                            index++;
                        }
                        // Called without an index, addMediaItems appends after the queue, because
                        // everything after it was just removed.
                        mExoPlayer.addMediaItems(itemsToAdd);
                    }
                }
            }

            getService().updateCurrentPlaylists(getQueuedItems());
            EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
            return true;
        }
        return  false;
    }

    /**
     * Moves the windows from the first live queue entry up to, but not including, the last window
     * so that they start right after the current window. The first entry is found by object
     * identity with the MediaItem that getQueuedItems returned. Nothing happens when the queue is
     * empty or no window matches.
     */
    public void moveQueueToCurrentItem()
    {
        List<MediaItem> queuedItems = getQueuedItems();
        if (queuedItems.isEmpty())
        {
            return;
        }

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        int startIndex = mExoPlayer.getCurrentWindowIndex() + 1;
        int endIndex = timeline.getLastWindowIndex(false);

        MediaItem firstItem = queuedItems.get(0);
        int firstIndex = -1;
        for (int i = startIndex; i < endIndex; i++)
        {
            if (mExoPlayer.getMediaItemAt(i) == firstItem)
            {
                firstIndex = i;
                break;
            }
        }

        if (firstIndex != -1)
        {
            mExoPlayer.moveMediaItems(firstIndex, endIndex, startIndex);
        }
    }

    /**
     * Removes item's live queue entry. Removing the final queue entry also rebuilds the default tail after the previous
     * window's item.
     */
    public void removeItemFromQueue(PlayableItem item)
    {
        int lastItemIndex = -1;
        int firstinQueueIndex = -1;
        int startIndex = mExoPlayer.getCurrentWindowIndex() + 1;
        int endIndex = mExoPlayer.getCurrentTimeline().getLastWindowIndex(false);
        int indexToCheck = startIndex;

        int foundIndex = -1;
        // Same scan as changeItemInQueue. If the guid appears more than once, foundIndex ends on
        // the last match.
        while (indexToCheck <= endIndex)
        {
            MediaItem tmpItem = mExoPlayer.getMediaItemAt(indexToCheck);
            if (tmpItem.playbackProperties.tag instanceof QueueTag &&
                    ((QueueTag) tmpItem.playbackProperties.tag).queued) {
                // queued item
                if (tmpItem.mediaId.equalsIgnoreCase(item.getGuid())) {
                    foundIndex = indexToCheck;
                }
                lastItemIndex = indexToCheck;
            }
            else
            {
                // default media
                break;
            }

            indexToCheck++;
        }

        if (foundIndex == -1)
        {
            // item not in queue
            return;
        }

        if (foundIndex < lastItemIndex)
        {
            // was in queue, can just be removed
            mExoPlayer.removeMediaItem(foundIndex);
        }
        else if (foundIndex == lastItemIndex)
        {
            // was last item in queue, remove default matches
            mExoPlayer.removeMediaItems(foundIndex, endIndex + 1);

            // add back remaining default items
            MediaItem mediaItem = mExoPlayer.getMediaItemAt(foundIndex - 1);
            PlayableItem lastQueuedItem = findItemByGuid(mediaItem.mediaId);
            if (lastQueuedItem != null)
            {
                int lastQueuedIndex = mAllItems.indexOf(lastQueuedItem);
                if (lastQueuedIndex != -1)
                {
                    List<MediaItem> itemsToAdd = new ArrayList<>();
                    int index = lastQueuedIndex + 1;
                    while (index < mAllItems.size())
                    {
                        MediaItem mItem = buildMediaItem(mAllItems.get(index), null);
                        itemsToAdd.add(mItem);
                        index++;
                    }
                    mExoPlayer.addMediaItems(itemsToAdd);
                }
            }
        }

        getService().updateCurrentPlaylists(getQueuedItems());
        EV.postMultiProcess(EV_AUDIO_PLAYER_QUEUE_CHANGED, null);
    }

    /**
     * Returns the live QueueTag entries from the next window up to the last window. Entries further
     * on are counted even after a default item.
     */
    public List<MediaItem> getQueuedItems()
    {
        List<MediaItem> ret = new ArrayList<>();
        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty())
        {
            return ret;
        }

        // The list is empty when nothing is loaded or there is no next window, such as on the last
        // window with repeat off.
        int nextIndex = mExoPlayer.getNextWindowIndex();
        if (nextIndex == C.INDEX_UNSET)
        {
            return ret;
        }

        int startIndex = mExoPlayer.getNextWindowIndex();
        int endIndex = timeline.getLastWindowIndex(false);
        int indexToCheck = startIndex;

        while (indexToCheck <= endIndex)
        {
            MediaItem tmpItem = mExoPlayer.getMediaItemAt(indexToCheck);
            if (tmpItem.playbackProperties.tag instanceof QueueTag &&
                    ((QueueTag) tmpItem.playbackProperties.tag).queued) {
                // queued item
                ret.add(tmpItem);
            }
            indexToCheck++;
        }

        return ret;
    }

    public boolean isInQueue()
    {
        return inQueue;
    }

    public List<PlayableItem> getAllItems()
    {
        return mAllItems;
    }

    /**
     * Updates playback progress in the service and requests a new progress update if necessary.
     */
    static void updateProgress(AudioPlayer player) {
        Player exoPlayer = player.mExoPlayer;
        // Duration is C.TIME_UNSET, which is negative, while it is unknown, so progress is saved
        // only once a duration exists.
        long duration = exoPlayer == null ? 0 : exoPlayer.getDuration();
        long position = exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();

        // persist playback progress
        if (duration > 0) {
            if (player.getService() != null && player.getService().getContentManager() != null)
            {
                // Example: 30000 ms played of 120000 ms saves a progress of 0.25.
                float progress = (float) position / duration;
                player.getService().getContentManager().setPlaybackProgress(player.getCurrentItem(), progress, duration);
            }
        }
        // update playback state in UI
        long delayMs;
        // This is called both from state callbacks and from the runnable. Removing the pending
        // tick first keeps at most one scheduled.
        player.progressHandler.removeCallbacks(player.progressRunnable);
        int playbackState = exoPlayer == null ? Player.STATE_IDLE : exoPlayer.getPlaybackState();
        // In IDLE or ENDED no tick is scheduled, which ends the loop until the next state change
        // calls this again.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            boolean playWhenReady = player.mExoPlayer.getPlayWhenReady();
            if (playWhenReady && playbackState == Player.STATE_READY) {
                // align to the next full second, skipping one that is too close
                delayMs = 1000 - position % 1000;
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                // While buffering, or ready but paused, the tick runs every 1000 ms.
                delayMs = 1000;
            }
            player.progressHandler.postDelayed(player.progressRunnable, delayMs);
        }
        // The service receives position and duration on every call, idle included.
        player.getService().updateCurrentPosition(position, duration);
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }


    /**
     * Called from onTracksChanged to end a refresh that a download change flagged.
     */
    static void clearPendingRefresh(AudioPlayer player)
    {

        player.isPlaying();

        player.needsRefresh = false;
    }

    /**
     * Returns true when a new prepare is needed: when there is no controller, or the state is
     * missing (treated as NONE), NONE, STOPPED, PAUSED, or PLAYING without metadata. Other states,
     * such as BUFFERING, give false.
     */
    public static boolean shouldPreparePlayer(MediaControllerCompat controller)
    {
        if (controller == null)
        {
            return true;
        }
        // playback state NONE, STOPPED, PAUSED, or PLAYING without metadata => prepare new
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;

        MediaMetadataCompat metadata = controller.getMetadata();
        return state == PlaybackStateCompat.STATE_NONE ||
                state == PlaybackStateCompat.STATE_STOPPED ||
                state == PlaybackStateCompat.STATE_PAUSED ||
                (state == PlaybackStateCompat.STATE_PLAYING && metadata == null);
    }

    /**
     * No state equals both PAUSED and PLAYING, so the result is true exactly when metadata is
     * null. A null controller gives false.
     */
    public static boolean shouldHidePlayer(MediaControllerCompat controller)
    {
        if (controller == null)
        {
            return false;
        }
        // no metadata => hide, otherwise show
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;

        MediaMetadataCompat metadata = controller.getMetadata();
        return (state != PlaybackStateCompat.STATE_PAUSED && metadata == null) ||
                (state != PlaybackStateCompat.STATE_PLAYING && metadata == null);
    }

    public String getCurrentGuid()
    {

        // Returns null once mAllItems is cleared, even if the player still holds a media item, so
        // getCurrentItem is null after stop(true).
        if (mExoPlayer.getCurrentMediaItem() != null && mAllItems != null)
        {
            return mExoPlayer.getCurrentMediaItem().mediaId;
        }
        return null;
    }

    /**
     * Maps the current window back to the playlist by guid; the result is also null for a queue
     * entry whose guid is not in mAllItems.
     */
    @Nullable
    public PlayableItem getCurrentItem()
    {
        return findItemByGuid(getCurrentGuid());
    }

    /**
     * The raw ExoPlayer state from the last callback, or Integer.MIN_VALUE if none has arrived.
     */
    public int getState() {
        return playbackState;
    }

    public long getPosition() {

        return mExoPlayer.getCurrentPosition();
    }

    public long getDuration() {

        return mExoPlayer.getDuration();
    }

    /**
     * Works from the window count alone, ignoring repeat and shuffle modes.
     */
    public boolean canGoToNextTrack()
    {

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }
        int windowIndex = mExoPlayer.getCurrentWindowIndex();

        return windowIndex < timeline.getWindowCount() - 1;
    }


    public boolean canGoToPrevTrack()
    {

        Timeline timeline = mExoPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }
        int windowIndex = mExoPlayer.getCurrentWindowIndex();

        return windowIndex > 0;
    }

    public boolean goToNextTrack()
    {

        Player player = mExoPlayer;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }
        int windowIndex = player.getCurrentWindowIndex();
        int windowCount = timeline.getWindowCount();
        // On the last window this seeks to that window's default position instead of wrapping
        // around.
        if (windowIndex < timeline.getWindowCount() - 1) {
            player.seekTo(windowIndex + 1, C.TIME_UNSET);
        }
        else {
            player.seekTo(windowIndex, C.TIME_UNSET);
        }
        return false;
    }

    public boolean goToPrevTrack()
    {

        Player player = mExoPlayer;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return false;
        }
        int windowIndex = player.getCurrentWindowIndex();
        int windowCount = timeline.getWindowCount();
        long position = player.getCurrentPosition();
        // Example: with a service maximum of 3000 ms, at window 2 and 2000 ms this goes to window
        // 1. At 5000 ms, or on window 0, it restarts the current window at 0.
        if (windowIndex > 0 && player.getCurrentPosition() <= getService().getMaxPositionForSeekToPrevious()) {
            player.seekTo(windowIndex - 1, C.TIME_UNSET);
        } else {
            player.seekTo(0);
        }
        return true;
    }

    public void seekTo(long position) {

        mExoPlayer.seekTo(position);
    }

    public boolean play()
    {

        Player player = mExoPlayer;
        player.play();
        // Tracking runs after play and reports the current item, which may be null.
        mService.get().trackPlaybackResume(getCurrentItem());

        return true;
    }

    public void pause() {

        // Tracking runs before pausing. The listener also calls this when playback leaves the
        // queue.
        mService.get().trackPlaybackPause(getCurrentItem());
        mExoPlayer.setPlayWhenReady(false);
    }

    public void stop(boolean reset, int action) {

        // A reset clears the playlist and the service's queued list, posts ITEM_CHANGED with null
        // and then PLAYLIST_CHANGED, and reports the stop while the player still holds its
        // position. Without a reset only the player stops, and mAllItems is kept.
        if (reset)
        {

            mAllItems = null;
            getService().updateCurrentPlaylists(null);
            EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

            if (mService != null && mService.get() != null)
            {
                mService.get().trackPlaybackStop(null, mExoPlayer.getCurrentPosition(), action);
            }

            EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYLIST_CHANGED, null);
        }

        mExoPlayer.stop(reset);
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {

        Player player = mExoPlayer;

        player.setShuffleModeEnabled(shuffleModeEnabled);
    }

    public boolean getShuffleModeEnabled() {

        Player player = mExoPlayer;

        return player.getShuffleModeEnabled();
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }

    public void setPlaybackRate(float playbackRate) {
        PlaybackParameters parameters = new PlaybackParameters(playbackRate);
        // The speed is stored before it is applied, so the listener's echo sees no change; this
        // method posts PLAYBACK_CHANGED once itself.
        this.playbackSpeed = playbackRate;
        mExoPlayer.setPlaybackParameters(parameters);
        getService().updateCurrentPlaybackSpeed(playbackRate);
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public boolean isPlaying() {

        Player player = (Player) mExoPlayer;
        // Playing means READY with playWhenReady. BUFFERING counts as loading and is neither
        // playing nor paused.
        return (player.getPlaybackState() == Player.STATE_READY &&
                player.getPlayWhenReady()
        );
    }

    public boolean isLoading() {

        Player player = (Player) mExoPlayer;
        return (player.getPlaybackState() == Player.STATE_BUFFERING);
    }

    public boolean isPaused() {

        Player player = (Player) mExoPlayer;
        return (player.getPlaybackState() == Player.STATE_READY &&
                !player.getPlayWhenReady()
        );
    }

    public void attachUi(View media3Ui) {
        // Only a PlayerControlView is attached; null and other views are ignored.
        if (media3Ui == null)
        {
            return;
        }
        if (!(media3Ui instanceof PlayerControlView))
        {
            return;
        }
        PlayerControlView ui = (PlayerControlView) media3Ui;
        ui.setPlayer(mExoPlayer);
        ui.setControlDispatcher(getService().getControlDispatcher());
        // A show timeout of -1 keeps the controls visible instead of hiding them after a delay.
        ui.setShowTimeoutMs(-1);
        ui.show();
        boolean contains = false;
        // Views are compared by identity, so attaching the same view twice keeps one reference.
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == media3Ui) {
                contains = true;
                break;
            }
        }
        if (!contains) mPlayerControls.add(new WeakReference<>(ui));
    }

    public void detachUi(View media3Ui)
    {
        if (media3Ui == null)
        {
            return;
        }

        if (!(media3Ui instanceof PlayerControlView))
        {
            return;
        }

        PlayerControlView ui = (PlayerControlView) media3Ui;

        ui.setShowTimeoutMs(-1);

        ui.setPlayer(null);

        // Only the first reference to this view is removed; cleared references are left in the
        // list.
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == media3Ui) {
                mPlayerControls.remove(i);
                break;
            }
        }
    }

    public static int getDefaultSpeedIndex(@Nullable Context context)
    {
        // A non-null context loads and caches the resource value. A null context before loading
        // returns 0 without caching anything.
        if (defaultSpeedIndex < 0)
        {
            if (context == null)
            {
                return 0;
            }
            defaultSpeedIndex = context.getResources().getInteger(R.integer.p4p_audio_player_default_speed_index);
        }
        return defaultSpeedIndex;
    }

    public static float[] getSupportedSpeed(@Nullable Context context)
    {
        if (supportedSpeeds == null)
        {
            // A null context, or an empty resource array, returns {1} without caching it, so a
            // later call with a context can still load the array.
            if (context == null)
            {
                return new float[] {1};
            }
            TypedArray ta = context.getResources().obtainTypedArray(R.array.p4p_audio_player_speed);
            if (ta == null || ta.length() == 0)
            {
                return new float[] {1};
            }
            supportedSpeeds = new float[ta.length()];
            for (int i = 0; i < ta.length(); i++) {
                // An entry that cannot be read as a float becomes 1.0.
                supportedSpeeds[i] = ta.getFloat(i, 1.0f);
            }
        }
        return supportedSpeeds;
    }

    @Override
    public boolean uiEvent(String type, Object payload) {
        // Only download changes are handled, and every event type returns true.
        if (type.equals("ev_downloads_changed"))
        {
            PlayableItem currentItem = getCurrentItem();
            if (currentItem == null)
            {
                return true;
            }

            boolean needsUpdate = false;
            // Payloads of any other type are ignored.
            if (payload == null || payload instanceof PlayableItem)
            {

                Log.d("AudioPlayer", "uiEvent EV_DOWNLOADS_CHANGED " + payload);
                if (payload != null) {
                    if (currentItem.equals(payload)) {
                        // Compares the uri the player is using with the one buildMediaItem would
                        // choose now. For example, a finished download switches the content url to
                        // the downloaded url, which sets needsUpdate.
                        Uri oldUri = mExoPlayer.getCurrentMediaItem().playbackProperties.uri;
                        Uri newUri = currentItem.isDownloaded() ? currentItem.getDownloadedUrl() : currentItem.getContentUrl();
                        Log.d("AudioPlayer", "uiEvent EV_DOWNLOADS_CHANGED newUri " + newUri);
                        Log.d("AudioPlayer", "uiEvent EV_DOWNLOADS_CHANGED oldUri " + oldUri);
                        if (!newUri.equals(oldUri)) {
                            needsUpdate = true;
                        }
                    } else if (mAllItems != null && mAllItems.contains(payload)) {
                        // A change to another playlist item sets a pending refresh, which is
                        // cleared the next time tracks change.
                        needsRefresh = true;
                    }
                } else {
                    // A null payload is treated as a change that may affect the current item.
                    needsUpdate = true;
                }
                if (needsUpdate) {
                    boolean isPlaying = isPlaying();
                    needsRefresh = false;
                }
            }
        }
        return true;
    }
}
