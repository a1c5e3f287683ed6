/*
 * Stand-in for ExoPlayer's mediasession extension (com.google.android.exoplayer2:extension-mediasession)
 * at 2.14.x, which no registry here serves. Only what the app calls: the constructor and
 * setPlayer. It joins a MediaSessionCompat to a player: the session's transport controls drive the
 * player, and the player's state, position, speed and current item are published as the session's
 * playback state and metadata.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

public final class MediaSessionConnector {

    public final MediaSessionCompat mediaSession;

    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private final PlayerListener playerListener = new PlayerListener();
    private final SessionCallback sessionCallback = new SessionCallback();

    @Nullable
    private Player player;

    /**
     * Unlike ExoPlayer, whose constructor already sets the session's flags and its callback on the
     * creating thread's looper, this stub touches the session only in setPlayer.
     */
    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /**
     * Connects the session to the player, replacing any player set before; null disconnects. The
     * session's callbacks run on the player's application looper.
     */
    public void setPlayer(@Nullable Player player) {
        // ExoPlayer throws when the player's application looper differs from the connector's. This
        // stub has no such check and runs the callbacks on each player's looper.
        if (this.player != null) {
            this.player.removeListener(playerListener);
            mediaSession.setCallback(null);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            mediaSession.setCallback(sessionCallback, new Handler(player.getApplicationLooper()));
        }
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionMetadata();
    }

    /**
     * Publishes the player's current state as the session's playback state.
     */
    public void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        Player p = player;
        if (p == null) {
            builder.setActions(0).setState(PlaybackStateCompat.STATE_NONE, 0, 0);
            mediaSession.setPlaybackState(builder.build());
            return;
        }
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
        if (p.isCurrentWindowSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_REWIND;
        }
        // ExoPlayer offers the skip actions only through a queue navigator, which this stub lacks.
        // Here they follow hasNext and hasPrevious, and the callbacks below dispatch them
        // directly.
        if (p.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (p.hasPrevious() || p.isCurrentWindowSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        builder.setActions(actions)
                .setState(toSessionState(p), p.getCurrentPosition(), p.getPlaybackParameters().speed)
                .setBufferedPosition(p.getBufferedPosition());
        if (p.getPlayerError() != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, String.valueOf(p.getPlayerError().getMessage()));
        }
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Publishes the current item (media id, duration and titles) as the session's metadata; no
     * item clears the metadata.
     */
    public void invalidateMediaSessionMetadata() {
        Player p = player;
        MediaItem item = p == null ? null : p.getCurrentMediaItem();
        if (item == null) {
            mediaSession.setMetadata(null);
            return;
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.mediaId);
        long duration = p.getDuration();
        if (duration != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        if (item.mediaMetadata.title != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.mediaMetadata.title);
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.mediaMetadata.title);
        }
        if (item.mediaMetadata.subtitle != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.mediaMetadata.subtitle);
        }
        if (item.mediaMetadata.description != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.mediaMetadata.description);
        }
        mediaSession.setMetadata(builder.build());
    }

    private static int toSessionState(Player p) {
        switch (p.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return p.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return p.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            case Player.STATE_IDLE:
            default:
                return p.getPlayerError() != null ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_NONE;
        }
    }

    private final class PlayerListener implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            invalidateMediaSessionPlaybackState();
            invalidateMediaSessionMetadata();
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            invalidateMediaSessionPlaybackState();
            invalidateMediaSessionMetadata();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            invalidateMediaSessionPlaybackState();
            // the duration is known once the item is ready
            invalidateMediaSessionMetadata();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            invalidateMediaSessionPlaybackState();
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            Player p = player;
            if (p == null) return;
            if (p.getPlaybackState() == Player.STATE_IDLE) {
                controlDispatcher.dispatchPrepare(p);
            } else if (p.getPlaybackState() == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(p, p.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            controlDispatcher.dispatchSetPlayWhenReady(p, true);
        }

        @Override
        public void onPause() {
            if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, false);
        }

        @Override
        public void onPrepare() {
            if (player != null) controlDispatcher.dispatchPrepare(player);
        }

        @Override
        public void onStop() {
            if (player != null) controlDispatcher.dispatchStop(player, false);
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
        }

        @Override
        public void onSkipToNext() {
            if (player != null) controlDispatcher.dispatchNext(player);
        }

        @Override
        public void onSkipToPrevious() {
            if (player != null) controlDispatcher.dispatchPrevious(player);
        }

        @Override
        public void onFastForward() {
            if (player != null) controlDispatcher.dispatchFastForward(player);
        }

        @Override
        public void onRewind() {
            if (player != null) controlDispatcher.dispatchRewind(player);
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            if (player != null && speed > 0) {
                controlDispatcher.dispatchSetPlaybackParameters(player, player.getPlaybackParameters().withSpeed(speed));
            }
        }
    }
}
