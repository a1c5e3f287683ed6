/*
 * Routes a WebView's page start, page finish and URL loading into a PlaylistOverlayCallbackHandler
 * created with state injection on load turned on. It also passes article changes to that handler
 * as its current guid.
 */
package com.obnomex.audio.gui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

public abstract class PlaylistOverlayWebViewClient extends WebViewClient {
    private PlaylistOverlayCallbackHandler callbackHandler;

    /**
     * Only stores the guid; the page is not updated until the next page finish, overlay update or
     * playback change.
     */
    public void onCurrentArticleChanged(String guid) {
        this.callbackHandler.setCurrentGuid(guid);
    }

    public PlaylistOverlayWebViewClient(FragmentActivity activity, WebView overlayWebView) {
        super();
        this.callbackHandler = new PlaylistOverlayCallbackHandler(activity, overlayWebView, true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        callbackHandler.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callbackHandler.onPageStarted(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Custom toggle-playlist links stop here; every other URL gets the default handling.
        if (this.callbackHandler.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
