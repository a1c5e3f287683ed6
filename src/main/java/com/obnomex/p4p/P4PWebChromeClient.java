/*
 * Attaches to a WebView in its constructor: it configures the WebView's settings, installs itself
 * as the chrome client and registers a JavaScript bridge. Each pop-up window gets a detached
 * WebView whose first navigation is offered to the activity callback, then to App, and is opened
 * in an external browser when the callback is a P4PActivity. Full-screen views from HTML5 video
 * are handed to the callback and closed again when playback completes or errors. For SurfaceView
 * players, an injected script reports the 'ended' event through the bridge instead.
 */
package com.obnomex.p4p;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class P4PWebChromeClient extends WebChromeClient {

    public interface ActivityCallback {

        void onShowCustomView(View view, CustomViewCallback customViewCallback);

        void onHideCustomView();

        boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url);

    }

    private final ActivityCallback activityCallback;
    private final WebView  webView;

    public P4PWebChromeClient(ActivityCallback activityCallback, WebView  webView) {
        this.activityCallback = activityCallback;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support is what makes WebView route new windows to onCreateWindow; the
        // automatic option lets scripts open them without a user gesture.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(this);
        // The name must match the object that the script in onShowCustomView calls.
        webView.addJavascriptInterface(new JavascriptVideoBridge(), "_VideoEnabledWebView");

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Lets media start without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

    }

    /**
     * Creates a WebView that is never added to a layout and is used only to catch the pop-up's
     * first URL; returning true with the transport filled tells the opener that the window exists.
     */
    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(view.getContext());
        final WebView finalNewWebView = newWebView;
        newWebView.setWebViewClient(new WebViewClient() {

            // Decides in order: activity callback, then App, then for a P4PActivity the URL opens
            // in the browser and the new view is torn down; true means the URL was handled and the
            // pop-up WebView does not load it.
            public boolean handleNewWindowUrl(WebView v, String url) {

                if (activityCallback.webViewShouldOverrideUrlLoadingForNewWindow(v, url)){
                    return true;
                }
                else if (App.get().webViewShouldOverrideUrlLoadingForNewWindow(v, url)){
                    return true;
                }
                else if (activityCallback instanceof P4PActivity) {

                    // Detaches this client so further loads in the discarded view no longer reach
                    // it.
                    v.setWebViewClient(null);
                    // Stopping and destroying wait one second and run on the new view's message
                    // queue; any exception there is swallowed.
                    finalNewWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finalNewWebView.stopLoading();
                                finalNewWebView.destroy();
                            } catch (Throwable t) {}
                        }
                    }, 1000);

                    ((P4PActivity) activityCallback).openUrlInBrowser(url);

                    return true;

                } else {
                    // False lets the pop-up WebView load the URL itself.
                    return false;
                }
            }

            // Once a page starts, later navigations in that window bypass handleNewWindowUrl.
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // clears the client of the new window's WebView once a page starts loading
                v.setWebViewClient(null);
            }

            /**
             * For API level 24+ = Nougat
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                if (handleNewWindowUrl(view, url)) return true;

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (handleNewWindowUrl(view, url)) return true;

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // resultMsg.obj is the transport supplied by WebView; sendToTarget hands the new view back
        // so the pop-up's URL is loaded in it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onHideCustomView() {
        activityCallback.onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A view that is not a FrameLayout is not forwarded, and the callback is not invoked for
        // it.
        if (view instanceof FrameLayout) {
            activityCallback.onShowCustomView(view, callback);

            // Try to find a video view in the hierarchy
            FrameLayout frame = (FrameLayout) view;
            View focusedChild = frame.getFocusedChild();
            view.setBackgroundColor(Color.BLACK);

            // Standard HTML5 video
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;

                videoView.setOnCompletionListener(completionListener);
                videoView.setOnErrorListener(errorListener);
            }
            // Handle HTML5 video ended event only if the class is a SurfaceView
            else if (webView != null && webView.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView) {
                // Run javascript code that detects the video end and notifies the
                // Javascript interface
                String js = "javascript:";
                // Redeclaring a var without an initializer keeps its existing value, so entering
                // full screen again does not attach a second listener to the same video element.
                js += "var _ytrp_html5_video_last;";
                js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                {
                    js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                    js += "function _ytrp_html5_video_ended() {";
                    {
                        js += "_VideoEnabledWebView.notifyVideoEnd();";
                    }
                    js += "}";
                    js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                }
                js += "}";

                // Loading a javascript: URL runs the script in the current page; only the first
                // video element in the document is watched.
                webView.loadUrl(js);
            }
        }
    }

    /**
     * Javascript interface that notifies the class that the video has ended.
     */
    final class JavascriptVideoBridge
    {
        @JavascriptInterface
        public void notifyVideoEnd()
        {
            // Bridge methods are called on a WebView background thread, so the hide is posted to
            // the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    P4PWebChromeClient.this.onHideCustomView();
                }
            });
        }
    }

    /**
     * Ends full screen when the VideoView finishes playing.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra){
            // Returning false makes MediaPlayer call the completion listener, so an error also
            // ends full screen.
            return false;
        }
    };
}
