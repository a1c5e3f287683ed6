/*
 * Shows a native overlay with add and remove buttons for putting the current item into the media
 * queue. The item's guid arrives through the EV event PlaylistOverlayItemChanged. Playback state
 * and queue come from a media controller callback registered through AudioActivityCompat. The
 * overlay is visible only when a guid is set and the state is PLAYING, and one of the two buttons
 * is shown depending on whether the queue holds that guid. onResume resets to hidden and not added
 * before registering.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.List;

public class PlaylistOverlayFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener, EvReceiver {

    /**
     * Event name; its param is the new guid as a String, and any other param clears the guid.
     */
    public static final String EV_CURRENT_ITEM_CHANGED = "PlaylistOverlayItemChanged";

    private View rootView;

    private View addButton;

    private View removeButton;

    private String currentItemGuid = null;

    private boolean isPlaying = false;


    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            updatePlaybackState(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            updateButtons(queue);
        }

    };


    private void updateButtons(List<MediaSessionCompat.QueueItem> list) {

        // Determine if item is already in queue or not.
        boolean wasAdded = false;
        if (list != null) {
            for (MediaSessionCompat.QueueItem item : list) {
                if (item.getDescription() != null && item.getDescription().getMediaId() != null &&
                        item.getDescription().getMediaId().equalsIgnoreCase(this.currentItemGuid)) {
                    wasAdded = true;
                    break;
                }
            }
        }

        // Update Ui visibility
        if (wasAdded) {
            // INVISIBLE rather than GONE keeps each button's space, so the layout does not shift
            // when they swap.
            addButton.setVisibility(View.INVISIBLE);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateVisibility() {

        // GONE removes the whole overlay from layout, unlike the buttons, which only become
        // INVISIBLE.
        if (currentItemGuid != null && isPlaying) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    private void updatePlaybackState(PlaybackStateCompat playbackState) {

        // Only STATE_PLAYING counts here, so a paused state hides the overlay, unlike the WebView
        // handler, which also accepts paused.
        if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        updateVisibility();
    }


    @Override
    public void onClick(View v) {

        // Both branches send a description whose only content is the current guid as media id;
        // which button was tapped decides between add and remove.
        if (v == addButton) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(currentItemGuid)
                    .build();
            MediaControllerCompat.getMediaController(getActivity()).addQueueItem(description);
        } else if (v == removeButton) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(currentItemGuid)
                    .build();
            MediaControllerCompat.getMediaController(getActivity()).removeQueueItem(description);
        }
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_playlist_overlay, container, false);

        addButton = rootView.findViewById(R.id.p4p_audio_playlist_addButton);
        addButton.setOnClickListener(this);

        removeButton = rootView.findViewById(R.id.p4p_audio_playlist_removeButton);
        removeButton.setOnClickListener(this);

        // Starts hidden until a guid and a playing state have both arrived.
        rootView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        // Replays the current state and queue, so the overlay reflects a controller that already
        // exists.
        mediaCallback.onPlaybackStateChanged(controller.getPlaybackState());
        mediaCallback.onQueueChanged(controller.getQueue());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // A null queue counts as not added, so the add button is shown.
        mediaCallback.onQueueChanged(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets to not playing and not added; updated values then arrive through the callback
        // registered below.
        updatePlaybackState(null);
        updateButtons(null);

        if (getActivity() != null) {
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mediaCallback);
        }

        EV.register(EV_CURRENT_ITEM_CHANGED, this);
    }

    @Override
    public boolean uiEvent(String name, Object param) {
        // Returns false, leaving the event unhandled, unless the fragment is added, resumed and
        // not being removed.
        if (!isAdded() || isRemoving() || !isResumed())
            return false;

        if (name.equalsIgnoreCase(EV_CURRENT_ITEM_CHANGED)) {
            // A null or non-String param clears the guid, which hides the overlay.
            if (param instanceof String) {
                currentItemGuid = (String) param;
            } else {
                currentItemGuid = null;
            }

            updateVisibility();

            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            if (controller != null) {
                updateButtons(controller.getQueue());
            }
        }
        // Any other event name is still reported as handled while the fragment is resumed.
        return true;
    }
}
