package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.obnomex.audio.R;

/**
 * Tells the user that playback left the end (or, with "bundlePreviousItem", the start) of the
 * playlist and was paused, and offers to continue with the article the player stopped at. The
 * article id comes under MobileDataUsageFragment.BUNDLE_ARTICLE_ID_KEY.
 */
public class QueueEndedFragment extends P4PAudioBaseDialogFragment {

    public static final String BUNDLE_PREVIOUS_ITEM_KEY = "bundlePreviousItem";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments or a missing key mean the end-of-list message.
        boolean previous = args != null && args.getBoolean(BUNDLE_PREVIOUS_ITEM_KEY, false);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.p4p_audio_queue_ended_title)
                .setMessage(previous ? R.string.p4p_audio_queue_ended_previous_message : R.string.p4p_audio_queue_ended_message)
                .setPositiveButton(R.string.p4p_audio_queue_ended_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continuePlayback();
                    }
                })
                .setNegativeButton(R.string.p4p_audio_queue_ended_close, null)
                .create();
    }

    /**
     * Resumes the paused player when it still holds the article, otherwise starts the article.
     */
    private void continuePlayback() {
        // The click may arrive when the fragment has no activity; then nothing is done.
        if (getActivity() == null) {
            return;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Without a controller on the activity there is nothing to drive, so the click does
        // nothing.
        if (controller == null) {
            return;
        }
        String articleId = getArguments() == null ? null : getArguments().getString(MobileDataUsageFragment.BUNDLE_ARTICLE_ID_KEY);
        String currentId = null;
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            currentId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        }
        // No article id resumes whatever is loaded; ids are compared ignoring case, and a null
        // current id never matches.
        if (articleId == null || articleId.equalsIgnoreCase(currentId)) {
            controller.getTransportControls().play();
        } else {
            // The whole argument bundle goes along as extras, the previous-item flag included.
            controller.getTransportControls().playFromMediaId(articleId, getArguments());
        }
    }
}
