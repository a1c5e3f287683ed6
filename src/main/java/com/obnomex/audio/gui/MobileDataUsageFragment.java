/*
 * Shows a dialog that must be confirmed before a media id is played, as a bottom sheet or a
 * standard dialog depending on a boolean resource. Cancel only dismisses. Continue asks the
 * activity's media controller to play the media id stored in the arguments, then dismisses. A
 * MobileDataUsageManager created in onCreate marks the hint as shown on each resume. On each pause
 * it stores whether the hint stays enabled, read from the checkbox. So onCreate and onCreateView
 * must both have run before onResume and onPause.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.R;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;

public class MobileDataUsageFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener {

    /**
     * Argument key for the media id that Continue passes to playFromMediaId.
     */
    public static final String BUNDLE_ARTICLE_ID_KEY = "bundlePlayerMobileDataUsageArticleId";

    public static final String PLAYER_MOBILE_DATA_USAGE_TAG = "playerMobileDataUsageDialog";

    private View rootView;

    private View cancelButton;

    private View continueButton;

    private AppCompatCheckBox showHintCheckbox;

    /**
     * Assigned only once a bottom-sheet dialog is shown; stays null when the standard dialog is
     * used.
     */
    protected BottomSheetBehavior mBottomSheetBehavior;


    private MobileDataUsageManager dataUsageManager;


    @Override
    public void onClick(View v) {

        if (cancelButton == v) {
            dismiss();
        } else if (continueButton == v) {

            // Without arguments nothing is played, but the dialog still closes below.
            if (getArguments() != null) {
                String id = getArguments().getString(BUNDLE_ARTICLE_ID_KEY);
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                if (controller != null && id != null) {
                    // The whole argument bundle, id included, is sent as the extras; if the
                    // controller or the id is missing, playback is skipped without any message.
                    controller.getTransportControls().playFromMediaId(id, getArguments());
                }
            }

            dismiss();
        }
    }


    /**
     * Returning false makes the key listener leave the back key unconsumed, so the dialog's normal
     * back handling still runs.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataUsageManager = new MobileDataUsageManager(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);

        final Dialog dialog;
        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        if (showFromBottom) {
            // Once shown, the sheet is forced fully expanded, skips the collapsed state and cannot
            // be hidden by dragging.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog1) {
                    BottomSheetDialog d = (BottomSheetDialog) dialog1;

                    // The sheet container is looked up by the material library's own layout id,
                    // and the cast expects it to be a FrameLayout.
                    FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mBottomSheetBehavior.setSkipCollapsed(true);
                    mBottomSheetBehavior.setHideable(false);
                }
            });
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only back key events reach handleBackPressed; every other key returns false and
                // is left to the dialog.
                return (keyCode == KeyEvent.KEYCODE_BACK) &&
                        handleBackPressed();
            }
        });
        return dialog;
    }

    @Override
    public @Nullable
    View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_mobile_data_usage, container, false);

        cancelButton = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_CancelButton);
        cancelButton.setOnClickListener(this);

        continueButton = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton);
        continueButton.setOnClickListener(this);

        showHintCheckbox = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_ShowHintCheckbox);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Checking the box turns the hint off: checked stores false, unchecked stores true. This
        // runs on every pause, not only when the dialog is dismissed.
        dataUsageManager.setMobileDataUsageHintEnabled(!showHintCheckbox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the hint as shown each time the dialog resumes, including after coming back from
        // the background.
        dataUsageManager.setMobileDataUsageHintShown();
    }
}
