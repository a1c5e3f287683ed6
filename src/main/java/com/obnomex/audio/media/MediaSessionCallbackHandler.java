/*
 * Translates media-session callbacks, hardware media buttons and audio-focus changes into calls on
 * the service's AudioPlayer. It also keeps the session's playback state, metadata, foreground mode
 * and becoming-noisy receiver in step with the player. Most playback paths first request audio
 * focus and do nothing further when it is refused. Skips, seeks past the end and player item
 * changes from the event bus all lead to updateMetadata, which publishes text metadata at once and
 * again with artwork once Glide delivers it. Two fields carry state across calls: the last
 * requested parent id, reused for item lookups, and whether a transient focus loss paused
 * playback.
 */
package com.obnomex.audio.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.audio.R;
import com.obnomex.audio.content.playliststorage.PlaylistStorage;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaSessionCallbackHandler extends MediaSessionCompat.Callback implements AudioManager.OnAudioFocusChangeListener, EvReceiver{

    /**
     * Media id that onPrepareFromMediaId acts on; any other id passed there is left to the base
     * class alone.
     */
    public final static String PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER = "uniqueIdToPreparePlaylistWithoutPlayer";

    /**
     * Held weakly so this handler does not keep the service alive; getMediaService can therefore
     * return null once it is gone.
     */
    protected WeakReference<BaseMediaBrowserService> mService;
    /**
     * Parent id last supplied in extras. It stays in effect for later lookups until another id
     * other than -1 arrives, and is null until the first one.
     */
    private Integer requestedParentId = null;
    /**
     * Set only when a transient focus loss paused active playback, so regaining focus resumes only
     * what the loss interrupted.
     */
    private boolean pausedByFocusLoss = false;


    public MediaSessionCallbackHandler(BaseMediaBrowserService service){
        this.mService = new WeakReference<>(service);
        // Item changes from the player reach uiEvent, which refreshes the session metadata.
        EV.register("evAudioPlayerItemChanged", this);
    }

    private void updateMetadata(PlayableItem item){
        if(item != null){
            // The title falls back to a resource string built from the ressort when the title is
            // null or empty, and to null when both are missing.
            CharSequence displayTitle = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() :  item.getRessort() != null && item.getRessort().length() > 0 ? getMediaService().getString(R.string.p4p_audio_title_from_ressort, item.getRessort()) : null;

            final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault());
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getGuid());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTitle);
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getTeaser());
            // Custom keys carry fields that the standard metadata keys have no slot for.
            builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
            builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, displayTitle);
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
            if(item.getReleaseDate() != null){
                builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getReleaseDate()));
            }
            // The service may add or override entries before anything is published.
            getMediaService().customizeMetadata(builder, item);

            // Artwork loads asynchronously, so the text-only metadata below is published right
            // away and this callback publishes a second version with the bitmap.
            if(item.getArtworkUrl() != null && item.getArtworkUrl().length() > 0){
                final CharSequence title = displayTitle;
                final SimpleDateFormat finalDateFormat = dateFormat;
                // Glide delivers the artwork sized for a 500 by 500 target.
                Glide.with(getMediaService()).asBitmap().load(item.getArtworkUrl()).into(new SimpleTarget<Bitmap>(500,500) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The text fields are put again on the shared builder before the bitmap is
                        // added, and the service customization runs once more.
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getTeaser());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
                        if(item.getReleaseDate() != null){
                            builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, finalDateFormat.format(item.getReleaseDate()));
                        }
                        builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
                        builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
                        // The same bitmap serves as both the art and the display icon.
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,resource);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,resource);
                        getMediaService().customizeMetadata(builder, item);
                        if(getMediaService().getMediaSession() != null){
                            getMediaService().getMediaSession().setMetadata(builder.build());
                            // Publishing new metadata is followed by re-syncing foreground mode
                            // with the player, as at the end of updateMetadata.
                            if(getPlayer().isPlaying()){
                                getMediaService().startForegroundPlay();
                            }else{
                                getMediaService().stopForegroundPlay(false);
                            }
                        }

                    }
                });
            }

            if(getMediaService().getMediaSession() != null){
                getMediaService().getMediaSession().setMetadata(builder.build());
            }

        }else{
            // A null item clears the session metadata.
            if(getMediaService().getMediaSession() != null){
                getMediaService().getMediaSession().setMetadata(null);
            }
        }

        // Foreground mode follows the player: started while playing, otherwise stopped with false
        // passed, unlike stopPlayback which passes true.
        if(getMediaService().getMediaSession() != null){
            if(getPlayer().isPlaying()){
                getMediaService().startForegroundPlay();
            }else{
                getMediaService().stopForegroundPlay(false);
            }
        }
    }

    private AudioPlayer getPlayer(){
        // Null when the service has been released.
        return getMediaService() != null ? getMediaService().getPlayer() : null;
    }

    private boolean seekForward(){
        // The offset comes from the service, or is 15 seconds when the service is no longer
        // reachable. The new position goes through onSeekToEvent, which clamps it and may change
        // track.
        long seekOffset = getMediaService() != null ? getMediaService().getFastForwardMillis() : TimeUnit.SECONDS.toMillis(15);
        long newPos = getPlayer().getPosition() + seekOffset;
        return onSeekToEvent(newPos);
    }

    private boolean seekBackward(){
        // Mirror of seekForward. A negative target is clamped by onSeekToEvent, e.g. position 5000
        // with a 15000 offset gives -10000 and seeks to 0.
        long seekOffset = getMediaService() != null ? getMediaService().getRewindMillis() : TimeUnit.SECONDS.toMillis(15);
        long newPos = getPlayer().getPosition() - seekOffset;
        return onSeekToEvent(newPos);
    }

    /**
     * Returns false if pausing or any later step throws. Unregistering the noisy receiver has its
     * own catch, so a receiver that was never registered does not turn a successful pause into
     * false.
     */
    private boolean pausePlayback(){
        try{
            getPlayer().pause();
            try {
                getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
            }catch (Throwable t){
                //Ignore as it could have not been registered
            }
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            getMediaService().stopForegroundPlay(false);
            return true;
        }catch (Throwable error){
            return false;
        }
    }

    /**
     * Media-button counterpart of onPlay: the same focus-gated steps, but without filling in
     * missing metadata. Returns false when focus is refused.
     */
    private boolean startPlayback(){
        if(requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            getPlayer().play();
            // The noisy receiver is registered only while playing; pause and stop unregister it
            // again.
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return true;
        }
        return false;
    }

    /**
     * Always returns true. Focus is abandoned first, progress is saved before the player stops,
     * and metadata is cleared last.
     */
    private boolean stopPlayback(){
        abandonAudioFocus();
        getMediaService().stopForegroundPlay(true);
        try{
            if(getMediaService() != null && getMediaService().getContentManager() != null){
                getMediaService().getContentManager().savePlaybackProgress();
            }
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }catch(Throwable error){
            //Could have not been registered yet
        }
        getMediaService().getMediaSession().setActive(false);
        // The service decides whether the player resets; the second argument is the same 1 used
        // when onPlayFromMediaId finds no item.
        getPlayer().stop(getMediaService().shouldResetOnPlaylistEnd(), 1);
        getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        getMediaService().getMediaSession().setMetadata(null);
        return true;
    }

    /**
     * Uses the listener-based abandon call on every API level and also unregisters the noisy
     * receiver. Failures are swallowed, so the result is always true.
     */
    private boolean abandonAudioFocus(){
        AudioManager audioManager = (AudioManager)getMediaService().getSystemService(getMediaService().AUDIO_SERVICE);
        try {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }catch (Throwable error){
            //Ignore
        }
        return true;
    }

    /**
     * Returns true only when the system grants focus. The result stays -1, and so false, if the
     * AudioManager is missing or the request throws.
     */
    private boolean requestAudioFocus(){
        AudioManager audioManager = (AudioManager)getMediaService().getSystemService(getMediaService().AUDIO_SERVICE);
        int result = -1;
        try {
            // From Android O the request carries media usage, speech content and
            // willPauseWhenDucked. With that flag, ducking is reported to onAudioFocusChange as a
            // transient loss instead of being applied by the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(new AudioAttributes
                                        .Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                        .build())
                                .setOnAudioFocusChangeListener(this)
                                .setWillPauseWhenDucked(true)
                                .build();
                if(audioManager != null) {
                    result = audioManager.requestAudioFocus(focusRequest);
                }
            }else{
                if (audioManager != null) {
                    // Older releases use the stream-based request on STREAM_MUSIC.
                    result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            }
        }catch (Throwable error){
            //ignore
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * May return null once the service has been collected.
     */
    protected BaseMediaBrowserService getMediaService(){
        return mService.get();
    }

    @Override
    public void onAddQueueItem (MediaDescriptionCompat description){
        // Media ids that do not resolve to an item are ignored.
        PlayableItem p = getMediaService().getContentManager().findItem(description.getMediaId());
        if(p != null){
            getPlayer().addItemToQueue(p, null);
        }
    }

    @Override
    public void onAddQueueItem (MediaDescriptionCompat description, int index){
        PlayableItem p = getMediaService().getContentManager().findItem(description.getMediaId());
        if(p != null){
            // With an index, the item goes through changeItemInQueue instead of addItemToQueue.
            getPlayer().changeItemInQueue(p, index);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Called by AudioManager on audio focus changes.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus regained: resume playback if it was paused by a transient focus loss
                if(pausedByFocusLoss && !getPlayer().isPlaying() && getPlayer().getCurrentItem() != null){
                    getPlayer().play();
                    // onPlay requests focus again and restores the active session, noisy receiver,
                    // foreground mode and playing state around the already started player.
                    onPlay();
                }
                pausedByFocusLoss = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Other application has taken focus indefinitely:
                //Stop playback
                getPlayer().stop(false, AudioManager.AUDIOFOCUS_LOSS);
                onStop();
                break;
            // Ducking is handled like a transient loss: playback pauses instead of getting
            // quieter.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost audio focus for a short time, e.g. for an announcement
                //Pause playback
                if(getPlayer().isPlaying()){
                    // The flag is set only if something was playing, so a gain never starts audio
                    // the user had paused.
                    pausedByFocusLoss = true;
                    getPlayer().pause();
                    onPause();
                }
                break;
        }
    }

    @Override
    public void onFastForward() {
        seekForward();
    }

    @Override
    public boolean onMediaButtonEvent (Intent mediaButtonEvent){
        // The base class handles the event first; the manual key mapping below runs only for
        // events it left unhandled.
        boolean handled = super.onMediaButtonEvent(mediaButtonEvent);
        if(!handled) {
            // Only key-down events act, so a press and its release do not trigger the action
            // twice.
            KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                //Handle Play
                if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    handled = pausePlayback();
                }else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    handled = startPlayback();
                }else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // Play/pause toggles on the player's current state.
                    if (getPlayer().isPlaying()) {
                        handled = pausePlayback();
                    } else {
                        handled = startPlayback();
                    }
                    //Handle Skip to Next
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                    handled = onSkipToNextEvent();
                    //Handle skip to previous
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                    handled = onSkipToPreviousEvent();
                    //Handle seek forward
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    handled = seekForward();
                    //Handle seek backward
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    handled = seekBackward();
                    //Handle stop
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                    handled = stopPlayback();
                }
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        pausePlayback();
    }

    @Override
    public void onPlay() {
        // Nothing happens when focus is refused.
        if(requestAudioFocus()){
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);

            // If the session has no metadata yet, it is filled from the current item. When the
            // player has no item but knows a guid, that item is looked up, prepared with an empty
            // playlist and published.
            if(getMediaService() != null && getMediaService().getMediaSession() != null
                    && getMediaService().getMediaSession().getController() != null && getMediaService().getMediaSession().getController().getMetadata() == null && getPlayer() != null){
                if(getPlayer().getCurrentItem() != null){
                    updateMetadata(getPlayer().getCurrentItem());
                }else{
                    if(getMediaService().getContentManager() != null) {
                        String guid = getPlayer().getCurrentGuid();
                        PlayableItem item = getMediaService().getContentManager().findItem(guid);
                        if (item != null) {
                            getPlayer().prepare(item, new ArrayList<PlayableItem>(), null);
                            updateMetadata(item);
                        }
                    }
                }
            }

            getPlayer().play();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onPlayFromMediaId (String mediaId, Bundle extras){
        // A missing parentId, or -1, keeps the previously requested parent.
        int parentId = -1;
        if(extras != null){
            parentId = extras.getInt("parentId", -1);
        }
        if(parentId != -1){
            requestedParentId = parentId;
        }
        PlayableItem p = getMediaService().getContentManager().findItem(mediaId, requestedParentId);
        if(p != null){
            // Defaults to the player's current items unless extras supply a playlist.
            List<PlayableItem> playlist = getPlayer().getAllItems();

            if(extras != null){
                // playback_position -2 asks for the saved position. A stored progress of 3 percent
                // or less, 97 percent or more, or an unknown length leaves -2 in place. At 40
                // percent of a 600000 ms item, it is replaced by the content manager's progress
                // scaled to 600000.
                long playbackPosition = extras.getLong("playback_position");
                // -2 requests the saved playback position
                if(playbackPosition == -2L){
                    int playbackProgress = getMediaService().getContentManager().getPlaybackProgress(p, 100);
                    long itemLength = p.getLength();
                    if(itemLength <= 0) {
                        // The item's own length is used first, else the duration the content
                        // manager knows.
                        itemLength = getMediaService().getContentManager().getPlaybackDuration(p);
                    }
                    playbackPosition = playbackProgress <= 3 || playbackProgress >= 97 || itemLength <= 0 ? playbackPosition : getMediaService().getContentManager().getPlaybackProgress(p, itemLength);
                    extras.putLong("playback_position", playbackPosition);
                }

                // Guids in the playlist extra are resolved under requestedParentId. Unknown ones
                // are dropped, so the list can come out shorter or empty.
                List<String> playlistItemGuids = extras.getStringArrayList("playlist");
                if(playlistItemGuids != null){
                    playlist = new ArrayList<>();
                    for(String guid : playlistItemGuids){
                        PlayableItem playlistItem = getMediaService().getContentManager().findItem(guid, requestedParentId);
                        if(playlistItem != null){
                            playlist.add(playlistItem);
                        }
                    }
                }
            }
            // Captured before prepare so the code can tell whether preparing took the player out
            // of its queue.
            boolean wasInQueue = getPlayer().isInQueue();
            getPlayer().prepare(p, playlist, extras);
            updateMetadata(p);
            // Leaving the queue, or playback_autoplay set to false, only prepares without playing;
            // otherwise playback starts. Autoplay defaults to true.
            if(wasInQueue && !getPlayer().isInQueue()){
                onPrepare();
            }else if(extras != null && !extras.getBoolean("playback_autoplay", true)){
                onPrepare();
            }else{
                onPlay();
            }

            // When the first playlist item's parent has a stored playlist, its resolvable items
            // are appended to the queue after playback has been set up.
            PlaylistStorage playlistStorage = getMediaService().getPlaylistStorage();
            if(playlist != null && !playlist.isEmpty()){
                int parentIdFromPlaylist = playlist.get(0).getParentId();
                if(playlistStorage.shouldLoadPlaylistFor(parentIdFromPlaylist)){
                    List<String> playlistItems = playlistStorage.getPlaylist(parentIdFromPlaylist);
                    for(String playlistItem : playlistItems){
                        PlayableItem playable = getMediaService().getContentManager().findItem(playlistItem, parentIdFromPlaylist);
                        if(playable != null) {
                            getPlayer().addItemToQueue(playable, null);
                        }
                    }
                }
            }
        }else{
            // An unknown media id stops the player, passing true where stopPlayback passes the
            // service's reset setting.
            getPlayer().stop(true, 1);
        }
    }

    @Override
    public void onPrepare(){
        // Readies the session without starting the player: active session, noisy receiver
        // registered, foreground stopped and state paused.
        if(requestAudioFocus()){
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            getMediaService().stopForegroundPlay(false);
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onPrepareFromMediaId (String mediaId, Bundle extras){
        // The base call runs for every id; only the special id goes further.
        super.onPrepareFromMediaId(mediaId, extras);
        if(!mediaId.equals(PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER)){
            return;
        }
        int parentId = extras != null ? extras.getInt("parentId", -1) : -1;
        if(parentId != -1){
            requestedParentId = parentId;
        }
        // Uses the same playlist resolution as onPlayFromMediaId, but no single item is chosen,
        // and the player is prepared with the list alone.
        List<PlayableItem> playlist = getPlayer().getAllItems();
        List<String> playlistItemGuids = extras != null ? extras.getStringArrayList("playlist") : null;
        if(playlistItemGuids != null){
            playlist = new ArrayList<>();
            for(String guid : playlistItemGuids){
                PlayableItem playlistItem = getMediaService().getContentManager().findItem(guid, requestedParentId);
                if(playlistItem != null){
                    playlist.add(playlistItem);
                }
            }
        }
        getPlayer().prepare(playlist, extras);
        onPrepare();

        // Stored playlists are appended exactly as in onPlayFromMediaId.
        PlaylistStorage playlistStorage = getMediaService().getPlaylistStorage();
        if(playlist != null && !playlist.isEmpty()){
            int parentIdFromPlaylist = playlist.get(0).getParentId();
            if(playlistStorage.shouldLoadPlaylistFor(parentIdFromPlaylist)){
                List<String> playlistItems = playlistStorage.getPlaylist(parentIdFromPlaylist);
                for(String playlistItem : playlistItems){
                    PlayableItem playable = getMediaService().getContentManager().findItem(playlistItem, parentIdFromPlaylist);
                    if(playable != null) {
                        getPlayer().addItemToQueue(playable, null);
                    }
                }
            }
        }
    }


    @Override
    public void onRemoveQueueItem(MediaDescriptionCompat description){
        // Unknown media ids are ignored.
        PlayableItem p = getMediaService().getContentManager().findItem(description.getMediaId());
        if(p != null){
            getPlayer().removeItemFromQueue(p);
        }
    }

    @Override
    public void onRewind() {
        seekBackward();
    }

    @Override
    public void onSeekTo(long position) {
        onSeekToEvent(position);
    }

    /**
     * Returns false with no current item or without focus. Playback pauses while seeking and
     * resumes only if it was playing. With a duration of 600000 ms, a target of -3000 seeks to 0.
     * A target of 610000 moves to the next track when one exists, and is otherwise handed to
     * seekTo as is.
     */
    protected boolean onSeekToEvent(long position){
        boolean handled = false;
        PlayableItem currentItem = getPlayer().getCurrentItem();
        if(currentItem == null){
            return false;
        }
        if(requestAudioFocus()){
            handled = true;
            getMediaService().start();
            // The session is activated only when it is not already active.
            if(!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            boolean playing = getPlayer().isPlaying();
            if(playing){
                getPlayer().pause();
            }
            if(position < 0){
                position = 0;
            }
            // Seeking past the end moves to the next track and republishes metadata instead of
            // seeking.
            if(position > getPlayer().getDuration() && getPlayer().canGoToNextTrack()){
                getPlayer().goToNextTrack();
                updateMetadata(getPlayer().getCurrentItem());
            }else {
                getPlayer().seekTo(position);
                if (playing) {
                    getPlayer().play();
                    // The playing state is set only when playback was running before the seek.
                    getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            }

        }
        return handled;
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {
        getPlayer().setPlaybackRate(speed);
    }

    @Override
    public void onSkipToNext(){
        onSkipToNextEvent();
    }

    /**
     * Returns false when there is no next track or focus is refused. On success the state is set
     * to playing whatever it was before.
     */
    protected boolean onSkipToNextEvent(){
        boolean handled = false;
        if(!getPlayer().canGoToNextTrack()){
            return false;
        }
        if(requestAudioFocus()) {
            handled = true;
            getMediaService().start();
            if(!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }
            getPlayer().goToNextTrack();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            updateMetadata(getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
        return handled;
    }

    @Override
    public void onSkipToPrevious() {
        onSkipToPreviousEvent();
    }

    /**
     * Mirror of onSkipToNextEvent for the previous track.
     */
    protected boolean onSkipToPreviousEvent() {
        boolean handled = false;
        if(!getPlayer().canGoToPrevTrack()){
            return false;
        }
        if (requestAudioFocus()) {
            handled = true;
            getMediaService().start();
            if(!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }

            getPlayer().goToPrevTrack();
            getMediaService().registerReceiver(getMediaService().getBecomingNoisyReceiver(), PlayerBecomingNoisyReceiver.INTENT_FILTER);
            updateMetadata(getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

        }
        return handled;
    }

    @Override
    public void onStop(){
        stopPlayback();
    }

    /**
     * Abandons focus and unregisters the receiver; errors, including a receiver that was never
     * registered, are ignored.
     */
    public void release(){
        try {
            abandonAudioFocus();
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }catch (Throwable t){
            //ignore
        }
    }

    @Override
    public boolean uiEvent(String evName, Object data) {
        if(mService == null){
            return false;
        }
        if(evName.equals("evAudioPlayerItemChanged")){
            AudioPlayer player = getPlayer();
            if(player != null){
                updateMetadata(player.getCurrentItem());
            }
        }
        return true;
    }
}
