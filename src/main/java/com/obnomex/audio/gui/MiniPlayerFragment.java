/*
 * Shows a compact player bar driven by MediaControllerCompat callbacks. Metadata updates fill or
 * clear the title and ressort texts and show or hide the whole bar, while playback-state updates
 * set the progress bar and switch between the play button, the pause button and an error look. The
 * view fields are looked up in onCreateView and must be set before any callback runs, because
 * every handler writes to them. The callback is registered through AudioActivityCompat in onResume
 * and removed in onPause, and when the controller is created its current state and metadata are
 * sent through the same callback to fill in the UI. Clicks go to the controller's transport
 * controls or to the abstract open methods, and queue-ended events open a dialog.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.Utils;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

/**
 * Mini player showing the current item with play, pause, close, open and playlist buttons.
 */
public abstract class MiniPlayerFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener, EvReceiver {

    /**
     * Called when the open button is tapped; the subclass decides which screen to show.
     */
    public abstract void openFullScreenPlayer();

    /**
     * Called when the playlist button is tapped.
     */
    public abstract void openPlaylist();

    //Stored views
    private View rootView;
    private ProgressBar progressBar;
    private View closeButton;
    private View openButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View playlistButton;
    private View textsLayout;
    private TextView ressortTextView;
    private TextView titleTextView;
    /**
     * errorLayout and textsLayout swap visibility between the error look and the normal look.
     */
    private View errorLayout;


    /**
     * Used MediaControllerCompat.Callback to fetch player updates
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata or a null description means no item, so the whole bar is hidden and
            // the old texts are cleared.
            if (metadata != null && metadata.getDescription() != null) {
                rootView.setVisibility(View.VISIBLE);

                //Load title sync

                CharSequence title = metadata.getDescription().getTitle();
                // Falls back to the display-title key when the description title is null or empty.
                if (title == null || title.length() == 0) {
                    title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }
                if (title != null && title.length() > 0) {
                    // The title is parsed as HTML, so markup in it is rendered instead of shown as
                    // text.
                    titleTextView.setText(Html.fromHtml(title.toString()));
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    titleTextView.setText(null);
                    titleTextView.setVisibility(View.GONE);
                }

                // Reads a custom metadata key; a null or empty value hides the ressort line.
                CharSequence ressort = metadata.getText("android.media.metadata.DISPLAY_RESSORT");
                if (ressort != null && ressort.length() > 0) {
                    ressortTextView.setText(ressort);
                    ressortTextView.setVisibility(View.VISIBLE);
                } else {
                    ressortTextView.setText(null);
                    ressortTextView.setVisibility(View.GONE);
                }
            } else {
                rootView.setVisibility(View.GONE);

                //Remove all previous metadata
                titleTextView.setText(null);
                titleTextView.setVisibility(View.GONE);
                ressortTextView.setText(null);
                ressortTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Without extras the progress is reset to 0 only when the reported position is above
            // 0; otherwise it is left as it was.
            if (state != null && state.getExtras() == null) {
                if (state.getPosition() > 0) {
                    progressBar.setProgress(0);
                }
            } else if (state != null) {
                long playerPosition = state.getExtras().getLong("playbackPosition", 0);
                // The duration defaults to 1000 when the key is missing. A duration stored as 0
                // gives a progress of 0.
                long playerDuration = state.getExtras().getLong("playbackDuration", 1000); //Update progress bar
                // Multiplying before dividing keeps integer precision: with a max of 100, position
                // 30000 and duration 120000 give 3000000 / 120000 = 25. Both values only need to
                // share a unit.
                long progress = playerDuration != 0 ? (playerPosition * progressBar.getMax() / playerDuration) : 0;
                progressBar.setProgress((int) progress);
            }

            // Error is checked first. Any state that is neither error nor playing, including null,
            // shows the normal look with the play button.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) {

                //Switch to error state
                showErrorState(MiniPlayerFragment.this);

                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);

            } else if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                showNormalState();
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                //Switch to normal state
                showNormalState();
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);

            }
        }
    };

    /**
     * Although static, it reads the fragment's view fields, so onCreateView must have run; the
     * play button is tinted with the disabled colour attribute.
     */
    static void showErrorState(MiniPlayerFragment m) {
        //Switch to error state
        m.playButton.setColorFilter(Utils.getAttrColor(m.getContext(), R.attr.color_p4pAudio_miniPlayer_disabled));
        m.errorLayout.setVisibility(View.VISIBLE);
        m.textsLayout.setVisibility(View.INVISIBLE);
        m.openButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes showErrorState: clears the tint and shows the texts and the open button again.
     */
    private void showNormalState() {
        playButton.setColorFilter(null);
        errorLayout.setVisibility(View.INVISIBLE);
        textsLayout.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Stop, pause and play go through the MediaControllerCompat set on the host activity.
        if (v == closeButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
        } else if (v == openButton) {
            openFullScreenPlayer();
        } else if (v == pauseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
        } else if (v == playButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        } else if (v == playlistButton) {
            openPlaylist();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are cached in fields so that mediaCallback can update them without looking them up
        // again.
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_mini_player, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.p4p_audio_progressBar);

        closeButton = rootView.findViewById(R.id.p4p_audio_closeButton);
        closeButton.setOnClickListener(this);
        openButton = rootView.findViewById(R.id.p4p_audio_openButton);
        openButton.setOnClickListener(this);
        playButton = (ImageButton) rootView.findViewById(R.id.p4p_audio_playButton);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) rootView.findViewById(R.id.p4p_audio_pauseButton);
        pauseButton.setOnClickListener(this);
        playlistButton = rootView.findViewById(R.id.p4p_audio_playlistButton);
        playlistButton.setOnClickListener(this);
        errorLayout = rootView.findViewById(R.id.p4p_audio_errorLayout);
        textsLayout = rootView.findViewById(R.id.p4p_audio_textsLayout);
        ressortTextView = (TextView) rootView.findViewById(R.id.p4p_audio_ressortTextView);
        titleTextView = (TextView) rootView.findViewById(R.id.p4p_audio_titleTextView);

        rootView.setVisibility(View.GONE); //MiniPlayer is always GONE when nothing to play

        return rootView;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // State is applied before metadata, so the bar's final visibility is decided by the
        // metadata handler.
        mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mediaCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // nothing to do
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with registerMediaCallback in onResume, so updates stop while the fragment is
        // paused.
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mediaCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets to the normal look; a later error state from the callback switches it back.
        showNormalState();

        if (getActivity() != null) {
            // Registration is skipped when the fragment has no host activity.
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mediaCallback);
        }

        //Register UI events for QueueEndedFragment popups
        EV.register("evAudioPlayerQueueEndedPrevious", this);
        EV.register("evAudioPlayerQueueEndedNext", this);
    }

    @Override
    public boolean uiEvent(String event, Object objValue) {
        if (!isAdded() || !isVisible() || !isResumed()) {
            //Activity getting closed. If we would continue here then other activities
            //could also start (event delayed through EV.register)
            return false;
        }
        // Same handling as in the full player, but the dialog goes on the activity's fragment
        // manager, and the isVisible check above means a hidden bar shows no dialog.
        if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious") || event.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {
            QueueEndedFragment queueEndedFragment = new QueueEndedFragment();
            Bundle bundle = new Bundle();
            String articleId = null;
            if (objValue instanceof String) {
                articleId = (String)objValue;
                bundle.putString("bundlePlayerMobileDataUsageArticleId", articleId);
            }
            if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")) {
                bundle.putBoolean("bundlePreviousItem", true);
            }

            queueEndedFragment.setArguments(bundle);
            queueEndedFragment.show(getActivity().getSupportFragmentManager(), "playerQueueEndedDialog");
        }

        return true;
    }
}
