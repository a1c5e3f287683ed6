package com.obnomex.audio.gui;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.audio.AudioActivityCompat;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlaylistOverlayCallbackHandler implements AudioActivityCompat.AudioActivityCompatListener {

    /**
     * Null means there is no current item, which keeps the button hidden and makes every queue
     * match fail.
     */
    private String currentGuid = null;
    private boolean isPlaying = false;
    /**
     * The last visibility sent to the page, used to avoid repeating toggle calls.
     */
    private boolean buttonVisible = false;
    private boolean pageLoaded = false;
    private final boolean injectStateOnLoad;
    /**
     * Weak references keep the handler from holding the WebView or activity reachable, so either
     * may read as null later and each use checks for that.
     */
    private WeakReference<WebView> webViewRef;
    private WeakReference<FragmentActivity> activityRef;

    public PlaylistOverlayCallbackHandler(FragmentActivity activity, WebView webView, boolean injectStateOnLoad) {
        super();
        this.injectStateOnLoad = injectStateOnLoad;
        if (webView != null)
            webViewRef = new WeakReference<>(webView);
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
            // Registration happens only when an activity is given; without one the handler gets no
            // playback or queue updates.
            AudioActivityCompat.registerMediaCallback(activity, this, mediaCallback);
        }
    }

    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            updatePlaying(PlaylistOverlayCallbackHandler.this, state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            updateWebButton(queue);
        }
    };

    private Activity getHostActivity() {
        if (activityRef != null)
            return activityRef.get();
        return null;
    }


    /**
     * Matches by media id ignoring case. A null list or a null currentGuid yields false, since
     * equalsIgnoreCase(null) returns false.
     */
    private boolean containsCurrentItem(List<MediaSessionCompat.QueueItem> list) {
        if (list != null) {
            for (MediaSessionCompat.QueueItem item : list) {
                if (item.getDescription() != null && item.getDescription().getMediaId() != null &&
                        item.getDescription().getMediaId().equalsIgnoreCase(this.currentGuid))
                    return true;
            }
        }
        return false;
    }

    private void updateWebButton(List<MediaSessionCompat.QueueItem> list) {
        final WebView webView = (webViewRef != null ? webViewRef.get() : null);
        // Does nothing until the page is loaded and the button is visible. After that, the added
        // state is pushed on each queue change, even when the answer has not changed.
        if (webView == null || !this.buttonVisible || !this.pageLoaded)
            return;
        if (this.containsCurrentItem(list)) {
            if (pageLoaded && isPlaying && currentGuid != null)
                webView.loadUrl("javascript:WebViewApp.setAddToPlaylistButtonAddedState(true);\n");
        } else {
            if (pageLoaded && isPlaying && currentGuid != null)
                webView.loadUrl("javascript:WebViewApp.setAddToPlaylistButtonAddedState(false);\n");
        }
    }

    private void updateToggleButton() {
        final WebView webView = (webViewRef != null ? webViewRef.get() : null);
        if (webView == null)
            return;
        // Sends a toggle call only when visibility flips. For example, with a guid set and a
        // loaded page, a change to paused playback shows the button once, and later identical
        // states send nothing.
        final boolean visible = (currentGuid != null && isPlaying && pageLoaded);
        if (visible != this.buttonVisible) {
            webView.loadUrl(new StringBuilder("javascript:").append(visible ? "WebViewApp.toggleAddToPlaylistButton(true);\n" : "WebViewApp.toggleAddToPlaylistButton(false);\n").toString());
            this.buttonVisible = visible;
        }
    }

    /**
     * Static so the anonymous callback can update the outer handler's fields. Paused counts as
     * playing here, so the button stays during a pause.
     */
    static void updatePlaying(PlaylistOverlayCallbackHandler handler, PlaybackStateCompat state) {
        handler.isPlaying = (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_PAUSED));
        handler.updateToggleButton();
    }

    /**
     * Builds a script without the javascript: prefix, which onPageFinished adds. Returns an empty
     * string when the button would be hidden, and callers treat that as nothing to inject.
     */
    public String getCurrentStateJS() {
        final boolean visible = (currentGuid != null && isPlaying && pageLoaded);
        if (visible) {
            StringBuilder sb = new StringBuilder("WebViewApp.toggleAddToPlaylistButton(true);\n");
            final Activity activity = getHostActivity();
            boolean added = false;
            if (activity != null) {
                final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getHostActivity());
                if (mediaController != null)
                    added = containsCurrentItem(mediaController.getQueue());
            }
            if (added) {
                sb.append("WebViewApp.setAddToPlaylistButtonAddedState(true);\n");
            } else {
                sb.append("WebViewApp.setAddToPlaylistButtonAddedState(false);\n");
            }
            return sb.toString();
        } else
            return "";
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // Replays the controller's current state and queue through the callback, so the page
        // catches up without waiting for a change.
        mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mediaCallback.onQueueChanged(mediaController.getQueue());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // A null queue makes updateWebButton report the item as not added.
        mediaCallback.onQueueChanged(null);
    }

    public void onOverlayUpdated() {
        final boolean visible = (currentGuid != null && isPlaying && pageLoaded);
        // After onPageFinished has injected the toggle call, setting buttonVisible first makes
        // updateToggleButton see no change and send nothing again. The added state is then
        // refreshed from the live queue.
        buttonVisible = visible;
        updateToggleButton();
        if (this.getHostActivity() != null) {
            final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getHostActivity());
            if (mediaController != null)
                updateWebButton(mediaController.getQueue());
        }
    }

    public void onPageFinished(WebView view, String url) {
        if (url != null && view != null) {
            this.pageLoaded = true;
            if (this.injectStateOnLoad) {
                final String state = this.getCurrentStateJS();
                // An empty state means the button is hidden, so nothing is injected and
                // buttonVisible stays false.
                if (state != null && state.length() > 0) {
                    view.loadUrl("javascript:" + state);
                    onOverlayUpdated();
                }
            }
        }
    }

    public void onPageStarted(WebView view, String url) {
        if (url != null && view != null) {
            // A new page starts without the button, so both flags reset and the next page finish
            // rebuilds the state.
            pageLoaded = false;
            buttonVisible = false;
        }
    }

    public void setCurrentGuid(String currentGuid) {
        this.currentGuid = currentGuid;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only the obnomex scheme with host toggle-playlist is consumed; any other URL returns
        // false so the WebView handles it.
        if (url != null && view != null && url.startsWith("obnomex://")) {
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("toggle-playlist")) {
                if (getHostActivity() != null) {
                    final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getHostActivity());
                    if (mediaController != null) {
                        boolean wasAdded = containsCurrentItem(mediaController.getQueue());
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setMediaId(currentGuid)
                                .build();

                        // Flips membership based on the queue as it is now; the description
                        // carries only the media id.
                        if (wasAdded)
                            MediaControllerCompat.getMediaController(getHostActivity()).removeQueueItem(description);
                        else
                            MediaControllerCompat.getMediaController(getHostActivity()).addQueueItem(description);
                    }
                }
                // The link is consumed even when no activity or controller exists, so the WebView
                // never navigates to it.
                return true;
            }
        }
        return false;
    }
}
