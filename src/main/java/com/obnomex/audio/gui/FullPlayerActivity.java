/*
 * Hosts the full-screen audio player: it applies the theme, inflates a container layout, builds
 * the player fragment through an overridable factory, copies three boolean intent extras into the
 * fragment's arguments and adds the fragment under the tag "fullPlayer" unless one is already
 * there. Lifecycle callbacks are passed on to AudioActivityCompat, which gets the service class
 * from the subclass and reports controller creation and removal back here. While resumed, the
 * activity listens for two queue-ended events and shows a QueueEndedFragment dialog for them. A
 * resumed flag, set in onResume and cleared in onPause, gates those events, and back presses go to
 * the hosted FullPlayerFragment first.
 */
package com.obnomex.audio.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

public abstract class FullPlayerActivity extends AppCompatActivity implements AudioActivityCompat.AudioActivityCompatListener, EvReceiver {
    public static final String EXTRA_SHOW_PLAYLIST = "EXTRA_SHOW_PLAYLIST"; //Boolean

    /**
     * Optional. Hide player. This will hide the entire players UI including the skip buttons.
     * (Useful if you open this player for an audioArticle)
     */
    public static final String EXTRA_HIDE_PLAYER = "EXTRA_HIDE_PLAYER"; //Boolean

    /**
     * Optional. Hide all articles. This will hide "Übersicht" section and the items currently in playlist
     */
    public static final String EXTRA_HIDE_ALL_ARTICLES_SECTION = "EXTRA_HIDE_ALL_ARTICLES_SECTION"; //Boolean

    /**
     * True only between onResume and onPause; uiEvent ignores events while it is false, since EV
     * may deliver them late.
     */
    private boolean resumed = false;

    protected abstract String getApplicationId();
    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();

    /**
     * Has no overrides, so the metadata passed to it in onMediaControllerCreated is ignored by the
     * default handler; it is handed to AudioActivityCompat in onCreate.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {};

    /**
     * A new Bundle is built on each call, so flags from an earlier intent are replaced rather than
     * merged; missing extras become false, and a null intent gives empty arguments.
     */
    private void setArgumentsFromIntent(Fragment fragment, Intent intent) {
        if (fragment == null) {
            return;
        }
        Bundle args = new Bundle();
        if (intent != null) {
            args.putBoolean(EXTRA_SHOW_PLAYLIST, intent.getBooleanExtra(EXTRA_SHOW_PLAYLIST, false));
            args.putBoolean(EXTRA_HIDE_PLAYER, intent.getBooleanExtra(EXTRA_HIDE_PLAYER, false));
            args.putBoolean(EXTRA_HIDE_ALL_ARTICLES_SECTION, intent.getBooleanExtra(EXTRA_HIDE_ALL_ARTICLES_SECTION, false));
        }
        fragment.setArguments(args);
    }

    /**
     * Subclasses may return a different fragment; a null result makes onCreate call finish().
     */
    protected Fragment createFullPlayerFragment() {
        return new FullPlayerFragment();
    }

    @Override
    @StyleRes
    public int getThemeResId() {
        return R.style.Audio_Player_Theme;
    }

    protected boolean isResumedAux() {
        return resumed;
    }

    @Override
    public void onBackPressed() {
        // The hosted fragment gets the back press first; the activity handles it only when the
        // fragment returns false or is not a FullPlayerFragment.
        Fragment fullPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.p4p_audio_fullPlayerContainer);
        if (fullPlayerFragment instanceof FullPlayerFragment) {
            if (((FullPlayerFragment)fullPlayerFragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(getThemeResId());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.p4p_audio_activity_full_player);

        Fragment fullPlayerFragment = createFullPlayerFragment();
        if (fullPlayerFragment == null) {
            finish();
        }
        setArgumentsFromIntent(fullPlayerFragment, getIntent());


        // This activity is passed as the listener, so onMediaControllerCreated and
        // onMediaControllerRemoved are called back on it.
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, getBrowserServiceClass(), this, mediaCallback);

        //Init full player fragment

        if (getSupportFragmentManager().findFragmentByTag("fullPlayer") == null) {
            // The tag check stops a fragment that was restored after recreation from being added
            // twice; in that case the fragment just built is not used.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.p4p_audio_fullPlayerContainer, fullPlayerFragment, "fullPlayer")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        AudioActivityCompat.onDestroyAudioActivity(this);

        super.onDestroy();
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        mediaCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // Without a media controller there is nothing to control, so the activity closes.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the arguments of the fragment already in the container are rewritten; the fragment
        // itself is not recreated.
        Fragment fullPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.p4p_audio_fullPlayerContainer);
        setArgumentsFromIntent(fullPlayerFragment, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null static player means the service is gone, so the screen is closed.
        if (BaseMediaBrowserService.getPlayer() == null) {
            //Player not found! (i.e. service was killed on this device / cleared)
            finish();
        }
        resumed = true;

        AudioActivityCompat.onResumeAudioActivity(this);

        //Register UI events for QueueEndedFragment popups
        EV.register("evAudioPlayerQueueEndedPrevious", this);
        EV.register("evAudioPlayerQueueEndedNext", this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
    }

    @Override
    public boolean uiEvent(String event, Object objValue) {
        if (isFinishing() || !isResumedAux()) {
            //Activity getting closed. If we would continue here then other activities
            //could also start (event delayed through EV.register)
            return false;
        }
        // Both events open the same dialog; a String payload is stored as the article id, and only
        // the Previous event sets bundlePreviousItem. Other events are ignored but still return
        // true.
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
            queueEndedFragment.show(getSupportFragmentManager(), "playerQueueEndedDialog");
        }

        return true;
    }


}
