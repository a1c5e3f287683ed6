/*
 * Lets the user pick a playback speed from a seek bar whose positions are indexes into
 * AudioPlayer.getSupportedSpeed. The dialog is a bottom sheet or a standard dialog, depending on a
 * boolean resource. While resumed, it registers a media controller callback through
 * AudioActivityCompat. Each playback state change, controller creation or unhide moves the bar to
 * the index of the current speed. Releasing the bar writes the chosen speed straight to the
 * service's player, and onPause unregisters what onResume registered.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class PlayerSpeedFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener, OnSeekChangeListener, AudioActivityCompat.AudioActivityCompatListener {

    public static final String PLAYER_SPEED_TAG = "playerSpeedDialog";

    private View rootView;

    private View closeButton;

    private IndicatorSeekBar speedSeekBar;


    protected BottomSheetBehavior mBottomSheetBehavior;


    /**
     * Kept in a field so the same instance can be unregistered in onPause. It rereads the
     * controller from the activity instead of using the state passed in.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateSpeedUi(MediaControllerCompat.getMediaController(getActivity()));
        }
    };


    @Override
    public void onClick(View v) {

        if (closeButton == v) {
            dismiss();
        }
    }


    /**
     * Returning false leaves back presses to the dialog's default handling, through the key
     * listener in onCreateDialog.
     */
    public boolean handleBackPressed() {
        return false;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_playerSpeed_showFromBottom);

        Dialog dialog;
        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog1) {
                    BottomSheetDialog d = (BottomSheetDialog) dialog1;

                    FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                    // Opens the sheet fully expanded, and dragging it down skips the collapsed
                    // state.
                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mBottomSheetBehavior.setSkipCollapsed(true);
                }
            });
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK) &&
                        handleBackPressed();
            }
        });
        return dialog;
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_player_speed, container, false);

        closeButton = rootView.findViewById(R.id.p4p_audio_playerSpeed_CloseButton);
        closeButton.setOnClickListener(this);

        speedSeekBar = (IndicatorSeekBar) rootView.findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        speedSeekBar.setOnSeekChangeListener(this);

        return rootView;
    }


    /**
     * Without a controller or playback state, the bar is disabled and set to the default speed
     * index. Otherwise each supported speed is compared exactly with the current one. With speeds
     * {0.5, 1.0, 1.5} and a current speed of 1.5, the bar moves to index 2; if no entry matches,
     * the bar keeps its previous position.
     */
    private void updateSpeedUi(MediaControllerCompat controller) {

        if (controller == null || controller.getPlaybackState() == null) {
            speedSeekBar.setEnabled(false);
            speedSeekBar.setProgress(AudioPlayer.getDefaultSpeedIndex(getContext()));
        } else {
            speedSeekBar.setEnabled(true);

            float speed = controller.getPlaybackState().getPlaybackSpeed();
            float[] speeds = AudioPlayer.getSupportedSpeed(getContext());

            // The loop does not stop at a match, so if two entries were equal the later index
            // would be the one kept.
            for (int i = 0; i < speeds.length; i++) {
                if (speeds[i] == speed) {
                    speedSeekBar.setProgress(i);
                }
            }
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Refreshes only when the fragment becomes visible; hiding needs no update.
        if (!hidden) {
            updateSpeedUi(MediaControllerCompat.getMediaController(getActivity()));
        }
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        updateSpeedUi(controller);
    }

    /**
     * Nothing is reset when the controller goes away, so the bar keeps its last state.
     */
    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    public void onPause() {
        super.onPause();
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mediaCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no player there is nothing to adjust, so the dialog closes; execution continues and
        // the registration below still runs.
        if (BaseMediaBrowserService.getPlayer() == null) {
            dismiss();
        }

        if (getActivity() != null) {
            // Paired with the unregister in onPause, so the callback is active only between resume
            // and pause.
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mediaCallback);
        }
    }

    @Override
    public void onSeeking(SeekParams seekParams) {

    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

        // Maps the final bar position back through the same array that updateSpeedUi uses; index 2
        // in {0.5, 1.0, 1.5} sets rate 1.5. Positions passed while dragging change nothing, since
        // onSeeking is empty.
        BaseMediaBrowserService.getPlayer().setPlaybackRate(AudioPlayer.getSupportedSpeed(getContext())[seekBar.getProgress()]);
    }
}
