/*
 * Runs a media browser service around a single static AudioPlayer and a MediaSessionCompat, both
 * set up in onCreate together with the playback state builder, the session callback handler and
 * the becoming-noisy receiver. The content manager, download manager, playlist storage and control
 * dispatcher are built lazily on first use through factory methods that subclasses can override.
 * Player events registered with EV come back through uiEvent, which starts or stops foreground
 * mode, reports errors to the session, broadcasts search results and tells trackers that a
 * playlist ended. Start intents whose action ends in one of the action suffixes are sent to the
 * session's transport controls or to content search. Registered time trackers share one list, and
 * every access to it synchronizes on that list.
 */
package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.obnomex.audio.R;
import com.obnomex.audio.Utils;
import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.ContentManager;
import com.obnomex.audio.content.playliststorage.PlaylistStorage;
import com.obnomex.audio.content.playliststorage.SharedPreferencesPlaylistStorage;
import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the dismiss receiver, main activity, managers and application id; the
 * protected create methods are the points where default parts can be swapped.
 */
public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EvReceiver {

    /**
     * Negative, so it cannot be mistaken for a real millisecond position; this class never reads
     * it.
     */
    public static final long RESUME_POSITION = -2;

    /**
     * Keys that updateCurrentPosition adds to the playback state extras, so session clients can
     * read position and duration in milliseconds.
     */
    public static final String EXTRAS_PLAYBACK_POSITION = "playbackPosition";
    public static final String EXTRAS_PLAYBACK_DURATION = "playbackDuration";

    /**
     * onStartCommand matches these with endsWith, so a prefixed action such as the application id
     * followed by ".mediabrowser.action.PLAY" is accepted.
     */
    public static final String MEDIA_BROWSER_SEARCH = ".mediabrowser.action.SEARCH";
    public static final String MEDIA_BROWSER_PLAY_ACTION = ".mediabrowser.action.PLAY";
    public static final String MEDIA_BROWSER_PAUSE_ACTION = ".mediabrowser.action.PAUSE";
    public static final String MEDIA_BROWSER_CLOSE_PLAYER = ".mediabrowser.action.CLOSE_PLAYER";
    /**
     * Read by the search branch of onStartCommand; a missing document id is read as -1.
     */
    public static final String EXTRA_SEARCH_PHRASE = "searchPhrase";
    public static final String EXTRA_SEARCH_DOCUMENT_ID = "searchDocumentId";

    /**
     * Extra metadata keys that can be set on session metadata; nothing in this class reads them.
     */
    public static final String METADATA_KEY_DISPLAY_PARENT_NAME = "android.media.metadata.DISPLAY_PARENT_NAME";
    public static final String METADATA_KEY_DISPLAY_RESSORT = "android.media.metadata.DISPLAY_RESSORT";

    /**
     * Reused for every state update, so actions and extras set earlier stay on the builder until
     * they are replaced; it is null after onDestroy.
     */
    protected PlaybackStateCompat.Builder mStateBuilder;
    protected PlaylistStorage playlistStorage;
    /**
     * Holds the isPlaying flag of the last notification built, so uiEvent only switches foreground
     * mode when the playing state really changes.
     */
    protected boolean mLastNotificationPlaying = false;
    /**
     * Cached on Android O and later so the channel is looked up or created only once per service
     * instance.
     */
    protected NotificationChannel mMediaPlayerNotificationChannel;
    protected BroadcastReceiver mBecomingNoisyReceiver;
    /**
     * Guarded by synchronizing on the list itself; each track method holds the lock while it calls
     * every tracker in the order they were added.
     */
    protected List<AudioTimeTracker> mTrackers = new ArrayList<>();
    protected ControlDispatcher mControlDispatcher;

    /**
     * Static, so the player outlives a single service instance until onDestroy clears it; onCreate
     * only creates a new one when it is null.
     */
    protected static AudioPlayer mPlayer;

    /**
     * Default policy hook; this class does not read it.
     */
    public boolean shouldResetOnPlaylistEnd() {
        return true;
    }

    public abstract Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver();

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract ContentDownloadManager createContentDownloadManager(Context ctx);

    public abstract ContentManager createContentManager(Context ctx);

    protected abstract String getApplicationId();

    protected MediaSessionCompat mMediaSession;
    protected MediaSessionCallbackHandler mMediaSessionHandler;

    protected ContentManager contentManager;
    protected ContentDownloadManager downloadManager;

    /**
     * Built on first call through the subclass factory; getBaseContext needs the service to be
     * attached, so callers must not use this before onCreate.
     */
    public ContentDownloadManager getContentDownloadManager() {
        if (downloadManager == null)
            downloadManager = createContentDownloadManager(getBaseContext());
        return downloadManager;
    }


    /**
     * load runs once, right after the manager is created; later calls return the already loaded
     * instance.
     */
    public ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = createContentManager(getBaseContext());
            contentManager.load();
        }
        return contentManager;
    }

    /**
     * Keys are "playlist" (item guids in list order), "playback_position" and "playback_autoplay".
     * With null items the playlist key is left out; for items with guids a and b, position 0 and
     * autoplay true the bundle holds [a, b], 0 and true.
     */
    public static Bundle createPlaybackBundle(List<? extends PlayableItem> items, long position, boolean autoplay) {
        Bundle bundle = new Bundle();

        if(items != null) {
            ArrayList<String> pl = new ArrayList<>();
            for (PlayableItem item : items) {
                pl.add(item.getGuid());
            }

            bundle.putStringArrayList("playlist", pl);
        }
        bundle.putLong("playback_position", position);
        bundle.putBoolean("playback_autoplay", autoplay);
        return bundle;
    }

    /**
     * Holds only the position key, with no playlist, for actions that move within the current
     * queue.
     */
    public static Bundle createPlaylistAction(long playPosition) {
        Bundle b = new Bundle();
        b.putLong("playback_position", playPosition);
        return b;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Player stop, foreground removal and notification cancel share one try, so a throw skips
        // the later steps; download cancelling sits outside it and runs in any case.
        try {
            if (getPlayer() != null) {
                // stop the player
                getPlayer().stop(true, 2);
            }

            // remove foreground play
            stopForeground(true);

            // remove notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        } catch (Throwable ex) {
            // ignore
        }

        // stop downloads
        getContentDownloadManager().cancelDownloads();

    }

    /**
     * Replaces the action set with one that adds PLAY_FROM_MEDIA_ID and drops ACTION_PAUSE
     * compared with onCreate, and reports an unknown position at speed 1. It does nothing once
     * onDestroy has cleared the builder and session.
     */
    public void setMediaPlaybackState(int state) {
        if (mStateBuilder != null && mMediaSession != null) {
            mStateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_STOP);
            mStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }


    /**
     * The tracking of any playback statistics should be created here
     */
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service) {
        // Returning null, the default, makes onCreate register no tracker.
        return null;
    }

    /**
     * Null trackers and trackers already in the list, compared with equals, are ignored, so each
     * one is notified only once per event.
     */
    public void addTimeTracker(AudioTimeTracker tr) {
        synchronized (mTrackers) {
            if (tr != null && mTrackers.contains(tr) == false) {
                mTrackers.add(tr);
            }
        }
    }

    public void trackAddToPlaylist(PlayableItem item) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tr : mTrackers) {
                tr.addToPlaylist(item);
            }
        }
    }

    public void trackEndPlaylist() {
        synchronized (mTrackers) {
            for (AudioTimeTracker tr : mTrackers) {
                tr.endPlaylist();
            }
        }
    }

    public void trackPlaybackStart(PlayableItem item, long position, int reason) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tr : mTrackers) {
                tr.startPlayback(item, position, reason);
            }
        }
    }

    public void trackPlaybackStop(PlayableItem item, long position, int reason) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tr : mTrackers) {
                tr.stopPlayback(item, position, reason);
            }
        }
    }

    public void trackPlaybackPause(PlayableItem item) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tr : mTrackers) {
                tr.pausePlayback(item);
            }
        }
    }

    public void trackPlaybackResume(PlayableItem item) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tr : mTrackers) {
                tr.resumePlayback(item);
            }
        }
    }


    /**
     * Static so code without the service instance can reach the player; it is null before the
     * first onCreate and after onDestroy.
     */
    public static AudioPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void onCreate() {
        // The order matters: the player must exist before createBecomingNoisyReceiver captures it,
        // and the session must exist before its token is published.
        super.onCreate();

        if (mPlayer == null) {
            mPlayer = createAudioPlayer();
        }

        // register events
        EV.register("evAudioPlayerStateChanged", this);
        EV.register("evAudioPlayerTrackEnded", this);
        EV.register("evAudioPlayerError", this);
        EV.register("evAudioPlayerQueueEndedPrevious", this);
        EV.register("evAudioPlayerQueueEndedNext", this);
        EV.register("evAudioSearchResultsChanged", this);
        EV.register("evAudioFinalSearchResults", this);

        // Create and initialize the Media Session.
        mMediaSession = new MediaSessionCompat(getBaseContext(), BaseMediaBrowserService.class.getSimpleName());
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );

        // Initial actions include ACTION_PAUSE; the first setMediaPlaybackState call replaces this
        // set.
        mStateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
        );

        mMediaSession.setPlaybackState(mStateBuilder.build());
        mMediaSessionHandler = createMediaSessionCallbackHandler();
        mMediaSession.setCallback(mMediaSessionHandler);

        // Publishes the session token to MediaBrowserServiceCompat so connecting browser clients
        // can build controllers for this session.
        setSessionToken(mMediaSession.getSessionToken());

        // Only created here, not registered; the error branch of uiEvent unregisters it and
        // ignores the failure if it was never registered.
        mBecomingNoisyReceiver = createBecomingNoisyReceiver();

        // The hook gets the service itself, so a tracker can query the player or session later.
        AudioTimeTracker t = createTimeTracker(this);
        if (t != null) {
            addTimeTracker(t);
        }
    }

    /**
     * Created on first request and reused, so an override of createControlDispatcher takes effect
     * only before that first call.
     */
    public ControlDispatcher getControlDispatcher() {
        if (mControlDispatcher == null) {
            mControlDispatcher = createControlDispatcher();
        }
        return mControlDispatcher;
    }

    protected ControlDispatcher createControlDispatcher() {
        return new BaseControlDispatcher(this);
    }

    protected MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    public BroadcastReceiver getBecomingNoisyReceiver() {
        return mBecomingNoisyReceiver;
    }

    /**
     * allows to customize the metadata to display for the current playback.
     */
    public void customizeMetadata(MediaMetadataCompat.Builder builder, PlayableItem currentItem) {

    }

    protected AudioPlayer createAudioPlayer() {
        return new AudioPlayer(getBaseContext(), this);
    }

    protected MediaSessionCallbackHandler createMediaSessionCallbackHandler() {
        return new MediaSessionCallbackHandler(this);
    }

    protected Intent createAppOpenIntent() {
        Intent i = new Intent(getBaseContext(), getMainActivityClass());
        return i;
    }

    /**
     * Captures the player at creation time; onCreate calls this after the player exists, so it
     * gets a non-null one there.
     */
    protected BroadcastReceiver createBecomingNoisyReceiver() {
        return new PlayerBecomingNoisyReceiver(getPlayer());
    }

    /**
     * Starts the service with an explicit intent for the runtime subclass; any throwable from
     * startService is swallowed and the call then does nothing.
     */
    public void start() {
        try {
            Intent i = new Intent(getApplicationContext(), getClass());
            startService(i);
        } catch (Throwable ex) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {
        // The session is cleared and released before super.onDestroy and the fields are nulled
        // after, so no late callback reaches a released session.
        mMediaSession.setMetadata(null);
        mMediaSession.setActive(false);
        mMediaSession.setCallback(null);

        mMediaSessionHandler.release();

        mMediaSession.release();

        // Runs before super.onDestroy while the manager is still usable; if it was never created
        // there is nothing to save.
        if(contentManager != null) {
            // save any pending playback positions
            contentManager.savePlaybackProgress();
        }
        super.onDestroy();

        mStateBuilder = null;
        mBecomingNoisyReceiver = null;
        mMediaSession = null;
        mMediaSessionHandler = null;
        // Clearing the static player makes the next onCreate build a fresh one.
        mPlayer = null;

        try {
            // With mMediaSession now null, getForegroundNotification returns null, so this only
            // leaves foreground mode and cancels the notification.
            stopForegroundPlay(true);
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Allowed callers get the app name as root id and others get "empty_root_id"; onLoadChildren
     * answers both with an empty list.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(String clientCallingPackageName, int callingUid, Bundle rootHints) {
        BrowserRoot root;
        if (allowBrowsing(clientCallingPackageName, callingUid)) {
            root = new BrowserRoot(getString(R.string.app_name), null);
        } else {
            root = new BrowserRoot("empty_root_id", null);
        }
        return root;
    }

    /**
     * By default only this app's own package may browse; subclasses can widen the check.
     */
    protected boolean allowBrowsing(String clientCallingPackageName, int callingUid) {
        return clientCallingPackageName.equals(getPackageName());
    }

    /**
     * Both root ids return an empty list; any other parent id sends null, which
     * MediaBrowserServiceCompat reports to the client as a failed load.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        if (TextUtils.equals("empty_root_id", parentId) || TextUtils.equals(getString(R.string.app_name), parentId)) {
            result.sendResult(new ArrayList<>());
            return;
        }

        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The first matching suffix wins, and intents with no action only pass through to super.
        // Play, pause and close go through the session's transport controls, so they reach the
        // same callback handler as media buttons.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_PAUSE_ACTION)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().pause();
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_PLAY_ACTION)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().play();
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_CLOSE_PLAYER)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().stop();
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_SEARCH)) {
            // getContentManager creates and loads the manager on first use, so a search intent can
            // trigger that load.
            if (getContentManager() != null && getContentManager().searchSupported()) {
                String phrase = intent.getStringExtra(EXTRA_SEARCH_PHRASE);
                int extra = intent.getIntExtra(EXTRA_SEARCH_DOCUMENT_ID, -1);
                getContentManager().search(phrase, extra);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Foreground mode needs a notification, and none is built without a session, controller and
     * metadata, so in that case nothing happens.
     */
    public void startForegroundPlay() {
        Notification n = getForegroundNotification(true);
        if (n != null) {
            startForeground(R.id.mediaBrowserServiceForegroundNotificationId, n);
        }
    }

    /**
     * Leaves foreground first, then either reposts a notification with play controls or cancels
     * it. For example, removeNotification false with metadata set posts the paused notification,
     * while true or missing metadata cancels it.
     */
    public void stopForegroundPlay(boolean removeNotification) {
        stopForeground(removeNotification);

        // update the notification
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = getForegroundNotification(false);
        if (n != null && !removeNotification) {
            manager.notify(R.id.mediaBrowserServiceForegroundNotificationId, n);
        } else {
            manager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        }
    }

    /**
     * The notification id is used as request code, so each notification id gets its own immutable
     * broadcast intent to the subclass receiver.
     */
    protected PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, getNotificationDissmisedReceiver());
        return PendingIntent.getBroadcast(
                context.getApplicationContext(),
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns null until the session has metadata, and it also sets mLastNotificationPlaying.
     * While playing, the actions are previous, pause and next at indices 0, 1 and 2; while paused
     * only play exists, at index 0, which matches the compact view indices set below.
     */
    public Notification getForegroundNotification(boolean isPlaying) {
        if (mMediaSession == null) {
            return null;
        }

        MediaControllerCompat controller = mMediaSession.getController();
        if (controller == null) {
            return null;
        }

        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            return null;
        }

        MediaDescriptionCompat description = metadata.getDescription();

        Intent applicationIntent = createAppOpenIntent();

        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), -1, applicationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), getForegroundNotificationChannelId());

        // One play/pause media button intent serves both states; the session decides whether to
        // play or pause.
        PendingIntent p = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);

        builder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(contentIntent)
                .setDeleteIntent(createOnDismissedIntent(getBaseContext(),R.id.mediaBrowserServiceForegroundNotificationId))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setColor(Utils.getAttrColor(this, R.attr.color_p4pAudio_notification_accent))
        ;

        if (isPlaying) {
            PendingIntent prevIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            builder.addAction(new NotificationCompat.Action(R.drawable.p4p_audio_prev_notification, getString(R.string.p4p_audio_notification_prev_track), prevIntent));
        }

        builder.addAction(new NotificationCompat.Action((isPlaying ? R.drawable.p4p_audio_pause_notification : R.drawable.p4p_audio_play_notification), (isPlaying ? getString(R.string.p4p_audio_notification_pause) : getString(R.string.p4p_audio_notification_play)), p));

        if (isPlaying) {
            PendingIntent nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            builder.addAction(new NotificationCompat.Action(R.drawable.p4p_audio_next_notification, getString(R.string.p4p_audio_notification_next_track), nextIntent));
        }

        // add cancel button
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        if (isPlaying) {
            style.setShowActionsInCompactView(0, 1, 2);
        } else {
            style.setShowActionsInCompactView(0);
        }

        builder.setStyle(style);

        // Set when the notification is built, even if the caller never posts it.
        mLastNotificationPlaying = isPlaying;

        return builder.build();
    }

    /**
     * Below Android O it returns "miscellaneous". On O and later it reuses the cached channel, or
     * looks up an existing channel with the same id, and only creates one without lights, sound or
     * vibration when none exists.
     */
    protected String getForegroundNotificationChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mMediaPlayerNotificationChannel = notificationManager.getNotificationChannel("mediaPlayerForegroundNotification");
                if (mMediaPlayerNotificationChannel == null) {
                    mMediaPlayerNotificationChannel = new NotificationChannel("mediaPlayerForegroundNotification", "Media player", importance);
                    mMediaPlayerNotificationChannel.setDescription("Displays media player status and playback controls.");
                    mMediaPlayerNotificationChannel.enableLights(false);
                    mMediaPlayerNotificationChannel.setSound(null, null);
                    mMediaPlayerNotificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(mMediaPlayerNotificationChannel);
                }

                return mMediaPlayerNotificationChannel.getId();
            }
        }

        return "miscellaneous";
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // A destroyed service has no session; false drops its registration for the event.
        if (mMediaSession == null)
            return false;
        // Stopping through transport controls sends the end of a track through the session
        // callback handler, the same path as a user stop.
        if (event.equals("evAudioPlayerTrackEnded")) {
            if (getMediaSession() != null && getMediaSession().getController() != null && getMediaSession().getController().getTransportControls() != null) {
                getMediaSession().getController().getTransportControls().stop();
            }
        } else if (event.equals("evAudioPlayerError")) {
            if (getPlayer() != null) {
                getPlayer().stop(false, -1);
            }

            // Unregistering throws when the receiver is not registered; that case is ignored so
            // the error state is still published.
            try {
                unregisterReceiver(getBecomingNoisyReceiver());
            } catch (Throwable ex) {
                // ignore
            }

            // The error state is set before stopForegroundPlay(false), so the notification stays
            // visible with play controls.
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
            stopForegroundPlay(false);

        } else if (event.equals("evAudioPlayerStateChanged")) {
            // Acts only on a change from the last built notification. Pausing with a current item
            // keeps the notification; with no player or no current item it is removed.
            boolean isPlaying = getPlayer() != null && getPlayer().isPlaying();
            if (isPlaying != mLastNotificationPlaying) {
                if (mMediaSession != null) {
                    if (isPlaying) {
                        startForegroundPlay();
                    } else {
                        stopForegroundPlay(getPlayer() == null || getPlayer().getCurrentItem() == null);
                    }
                }
            }

        } else if (event.equals("evAudioSearchResultsChanged") || event.equals("evAudioFinalSearchResults")) {
            // Items with a null guid are left out. For example, with application id "app.id" a
            // changed-results event broadcasts "app.id.audio.SEARCH_RESULT_RECEIVED" with the guid
            // list, and a final-results event uses the FINAL suffix; any failure while building or
            // sending is ignored.
            List<PlayableItem> l = (List<PlayableItem>)data;

            if (l != null) {
                try {
                    ArrayList<String> guids = new ArrayList<>();

                    for (PlayableItem p : l) {
                        String guid = p.getGuid();
                        if (guid != null) {
                            guids.add(guid);
                        }
                    }

                    String broadcastAction =  getApplicationId() + (event.equals("evAudioSearchResultsChanged") ? ".audio.SEARCH_RESULT_RECEIVED" : ".audio.FINAL_SEARCH_RESULT_RECEIVED");

                    Intent b = new Intent(broadcastAction);
                    b.putStringArrayListExtra("audio.search.results", guids);
                    sendBroadcast(b);
                } catch (Throwable ex) {
                    // ignore
                }
            }
        } else if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious") || event.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {
            // Both queue-end directions end the playlist for every registered tracker.
            trackEndPlaylist();
        }

        // Returning true keeps this service registered for the event.
        return true;
    }

    /**
     * A null list resets the stored playlist and clears the session queue. Otherwise each queue
     * item carries only its media id, its queue id is the item's hashCode, and the guid order is
     * saved under the current item's parent id, which needs a non-null player and session.
     */
    protected void updateCurrentPlaylists(List<MediaItem> mediaItems) {

        if(mediaItems == null) {
            // playlist removed, reset
            getPlaylistStorage().onPlaylistReset();

            mMediaSession.setQueue(null);
            return;
        }

        ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        ArrayList<String> playlistGuids = new ArrayList<>();
        for (MediaItem i : mediaItems) {
            MediaDescriptionCompat d = new MediaDescriptionCompat.Builder().setMediaId(i.mediaId).build();
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(d, i.hashCode());
            items.add(item);
            playlistGuids.add(i.mediaId);
        }

        // The playlist is saved only when something is playing, because the parent id of the
        // current item is the storage key.
        PlayableItem item = getPlayer().getCurrentItem();
        if(item != null) {
            getPlaylistStorage().savePlaylist(item.getParentId(), playlistGuids);
        }

        mMediaSession.setQueue(items);
    }


    /**
     * The state is taken from the player when it reports playing or paused, otherwise the previous
     * state is kept. The speed also comes from the player when there is one, and position and
     * duration are written into the existing extras bundle, or a new one if the state had none.
     */
    protected void updateCurrentPosition(long pos, long duration) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            PlaybackStateCompat old = mMediaSession.getController().getPlaybackState();
            float playbackRate = old.getPlaybackSpeed();

            AudioPlayer audioPlayer = getPlayer();

            if (audioPlayer != null) {
                playbackRate = audioPlayer.getPlaybackRate();
            }

            // make sure we have the correct state.

            int state = old.getState();
            if (audioPlayer.isPlaying()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            } else if(audioPlayer.isPaused()) {
                state = PlaybackStateCompat.STATE_PAUSED;
            }

            mStateBuilder.setState(state, pos, playbackRate);
            Bundle b = old.getExtras() == null ? new Bundle() : old.getExtras();
            b.putLong(EXTRAS_PLAYBACK_POSITION, pos);
            b.putLong(EXTRAS_PLAYBACK_DURATION, duration);
            mStateBuilder.setExtras(b);
            mMediaSession.setPlaybackState(mStateBuilder.build());

        }
    }

    /**
     * Keeps the previous state and position and changes only the speed.
     */
    protected void updateCurrentPlaybackSpeed(float speed) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            PlaybackStateCompat old = mMediaSession.getController().getPlaybackState();
            mStateBuilder.setState(old.getState(), old.getPosition(), speed);
            mMediaSession.setPlaybackState(mStateBuilder.build());

        }
    }



    /**
     * Getter for the number of milliseconds to fast forward.
     */
    protected long getFastForwardMillis() {
        // Returns 15000 milliseconds.
        return TimeUnit.SECONDS.toMillis(15);
    }

    /**
     * Getter for the number of milliseconds to rewind.
     */
    protected long getRewindMillis() {
        // Returns 15000 milliseconds.
        return TimeUnit.SECONDS.toMillis(15);
    }

    /**
     * Getter for the maximum position in the playback for a seek to the previous item.
     */
    protected long getMaxPositionForSeekToPrevious() {
        // Returns 10000 milliseconds.
        return TimeUnit.SECONDS.toMillis(10);
    }

    /**
     * Null means playback statistics are not collected; subclasses return a listener to turn them
     * on.
     */
    protected PlaybackStatsListener getPlaybackStatsListener() {
        return null;
    }

    /**
     * Created on first use and then reused for the life of the service.
     */
    public PlaylistStorage getPlaylistStorage() {
        if(playlistStorage == null) {
            playlistStorage = createPlaylistStorage(getBaseContext());
        }

        return playlistStorage;
    }

    /**
     * The default keeps playlists in SharedPreferences; override to store them elsewhere.
     */
    public PlaylistStorage createPlaylistStorage(Context context) {
        return new SharedPreferencesPlaylistStorage(context);
    }
}
