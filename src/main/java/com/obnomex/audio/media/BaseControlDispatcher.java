package com.obnomex.audio.media;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

/**
 * Sends the commands of the player views (play, pause, next, previous, seek, rewind, fast
 * forward, stop, speed) through the service's media session, so they take the same path as the
 * notification and other controllers: audio focus, queue handling, metadata and playback state.
 * Without a session the player is driven directly.
 */
public class BaseControlDispatcher extends DefaultControlDispatcher {

    protected final BaseMediaBrowserService mService;

    public BaseControlDispatcher(BaseMediaBrowserService service) {
        // The intervals are read once here; isRewindEnabled and isFastForwardEnabled ask the
        // service again each time.
        super(service.getFastForwardMillis(), service.getRewindMillis());
        mService = service;
    }

    /**
     * @return the session's transport controls, or null when the service has no session
     */
    protected MediaControllerCompat.TransportControls getTransportControls() {
        MediaSessionCompat session = mService.getMediaSession();
        // A missing session and a session without controller both fall back to driving the player.
        if (session == null || session.getController() == null) {
            return null;
        }
        return session.getController().getTransportControls();
    }

    @Override
    public boolean dispatchPrepare(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchPrepare(player);
        }
        controls.prepare();
        // True means the command was handed to the session, not that the session has acted on it.
        return true;
    }

    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchSetPlayWhenReady(player, playWhenReady);
        }
        // The flag maps onto play or pause so the session's callbacks decide what happens.
        if (playWhenReady) {
            controls.play();
        } else {
            controls.pause();
        }
        return true;
    }

    /**
     * A seek within the current item goes through the session; a seek to another window is done
     * on the player.
     */
    @Override
    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        // The session's seekTo has no window index, so seeks to another window go to the player.
        if (controls == null || windowIndex != player.getCurrentWindowIndex()) {
            return super.dispatchSeekTo(player, windowIndex, positionMs);
        }
        // Negative positions are clamped to 0, e.g. -3000 ms seeks to the start.
        controls.seekTo(Math.max(0, positionMs));
        return true;
    }

    @Override
    public boolean dispatchPrevious(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchPrevious(player);
        }
        // Skipping goes through the session so its queue handling picks the item.
        controls.skipToPrevious();
        return true;
    }

    @Override
    public boolean dispatchNext(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchNext(player);
        }
        controls.skipToNext();
        return true;
    }

    @Override
    public boolean dispatchRewind(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchRewind(player);
        }
        // The session decides the step; the rewind interval given to super applies only without a
        // session.
        controls.rewind();
        return true;
    }

    @Override
    public boolean dispatchFastForward(Player player) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchFastForward(player);
        }
        controls.fastForward();
        return true;
    }

    @Override
    public boolean dispatchStop(Player player, boolean reset) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchStop(player, reset);
        }
        // reset is not passed on; it only takes effect when the player is stopped directly.
        controls.stop();
        return true;
    }

    @Override
    public boolean dispatchSetPlaybackParameters(Player player, PlaybackParameters playbackParameters) {
        MediaControllerCompat.TransportControls controls = getTransportControls();
        if (controls == null) {
            return super.dispatchSetPlaybackParameters(player, playbackParameters);
        }
        // Only the speed reaches the session; other fields of the parameters are not passed on.
        controls.setPlaybackSpeed(playbackParameters.speed);
        return true;
    }

    @Override
    public boolean isRewindEnabled() {
        // A zero or negative interval turns the control off.
        return mService.getRewindMillis() > 0;
    }

    @Override
    public boolean isFastForwardEnabled() {
        // A zero or negative interval turns the control off.
        return mService.getFastForwardMillis() > 0;
    }
}
