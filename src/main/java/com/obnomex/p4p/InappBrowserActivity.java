/*
 * Shows a WebView activity for a URL or inline HTML, started through openUrl or openData, which
 * launch whichever class setSubClass registered (this class by default). onCreate reads the intent
 * extras, configures the WebView and loads the content. BrowserWebClient tracks navigated URLs,
 * toggles the progress bar and takes the page title when no fixed title was given, then reports
 * back-navigation state to the goBackStateChanged hook. WebViewLinkHandlerWebClient can be
 * attached to any other WebView so its http links open here. onStart and onStop report to
 * GlobalAppMonitor, so this screen counts toward app activity.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.ActivityUtils;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_ZOOM = "EXTRA_ZOOM_ALLOWED";

    /**
     * Class launched by openUrl and openData and checked by checkManifest; a subclass set here
     * must itself be declared in the manifest.
     */
    private static Class<?> subClass = InappBrowserActivity.class;

    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private String url = null;
    private String title = null; //if null -> from html-title
    private BrowserWebClient webClient = new BrowserWebClient();

    /**
     * Replaces any WebViewClient already set on wv; the client is returned so the caller can add
     * an ExtraUrlHandler.
     */
    public static WebViewLinkHandlerWebClient attachAsLinkHandler(WebView wv, String title, boolean zoomAllowed){
        WebViewLinkHandlerWebClient linkhandler = new WebViewLinkHandlerWebClient(
                title, zoomAllowed);
        wv.setWebViewClient(linkhandler);
        return linkhandler;
    }

    public static void checkManifest(Context ctx){
        // Throws IllegalStateException when subClass has no manifest entry, so calling this early
        // surfaces the problem before any link is opened.
        if(! ActivityUtils.activityDeclaredInManifest(ctx, subClass)) throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
    }

    public static void openData(Context ctx, String data, String title, boolean zoomAllowed){
        Intent i = new Intent(ctx.getApplicationContext(), subClass);
        i.putExtra(EXTRA_DATA, data);
        if(title!=null) i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_ZOOM, zoomAllowed);
        ctx.startActivity(i);
        // The slide-in animation only applies when the caller is an Activity.
        if(ctx instanceof Activity)
            ((Activity) ctx).overridePendingTransition(R.anim.slide_in, 0);
    }

    public static void openUrl(Context ctx, String url, String title, boolean zoomAllowed){
        Intent i = new Intent(ctx.getApplicationContext(), subClass);
        i.putExtra(EXTRA_URL, url);
        if(title!=null) i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_ZOOM, zoomAllowed);
        ctx.startActivity(i);
        if(ctx instanceof Activity)
            ((Activity) ctx).overridePendingTransition(R.anim.slide_in, 0);
    }

    public static void setSubClass(Class<? extends InappBrowserActivity> subClass) {
        InappBrowserActivity.subClass = subClass;
    }

    /**
     * Takes a View so a layout button can call it; onBackPressed passes null. Loading stops before
     * finish, and the exit animation mirrors the slide-in.
     */
    public void closeActivity(View view){
        webView.stopLoading();
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_inapp_browser);
        //
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Zoom defaults to allowed when the extra is absent.
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOM, true));
        webView.getSettings().setDisplayZoomControls(false); //hide +/-
        progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
        titleView = (TextView) findViewById(R.id.webViewTitleTextView);
        //
        if(getIntent().hasExtra(EXTRA_TITLE)) title = getIntent().getStringExtra(EXTRA_TITLE);
        titleView.setText(title);
        //
        url = getIntent().getStringExtra(EXTRA_URL);
        // A URL takes priority over inline data when both are present.
        if(url!=null){
            webView.loadUrl(url);
        } else {
            String data = getIntent().getStringExtra(EXTRA_DATA);
            // The HTML string is loaded with an explicit UTF-8 encoding and a null base URL.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null); //utf-safe
        }
    }

    class BrowserWebClient extends P4PWebViewClient {

        /**
         * URLs passed through shouldOverrideUrlLoading, plus page titles recorded per URL when no
         * fixed title is set.
         */
        private Stack<String> urlHistory = new Stack<String>();
        private HashMap<String,String> titles = new HashMap<String, String>();

        /**
         * True once any URL has been pushed; nothing in this class pops the stack.
         */
        public synchronized boolean canGoBack(){
            return !urlHistory.isEmpty();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            synchronized (urlHistory){
                // Only a URL that differs from the top is pushed, so A, A, B leaves [A, B] and the
                // repeated A skips the notification.
                if(urlHistory.empty() || !urlHistory.peek().equals(url))
                    urlHistory.push(url);
                else
                    return super.shouldOverrideUrlLoading(view, url);
            }
            // The hook runs on the UI thread because it may update views.
            runOnUiThread(new GoBackStateNotifier());
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            if(title==null){
                titleView.setText(view.getTitle());
                titles.put(url, view.getTitle());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Each load error shows a non-cancelable dialog whose single OK button only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
            if(description==null)
                description = getString(R.string.unknown_browser_error);
            builder.setMessage(getString(R.string.browser_error, description))
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //nothing
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }



    }

    /**
     * Webview Client that auto handles all URLS starting with http
     */
    public static class WebViewLinkHandlerWebClient extends P4PWebViewClient {

        /**
         * Passed to openUrl for every link opened in the in-app browser.
         */
        protected String mTitle;
        protected boolean mZoomAllowed;
        /**
         * Optional hook that gets the first chance to consume a URL.
         */
        protected ExtraUrlHandler mExtraUrlHandler;

        public WebViewLinkHandlerWebClient(String title, boolean zoomAllowed) {
            this.mTitle = title;
            this.mZoomAllowed = zoomAllowed;
        }

        public void setExtraUrlHandler(ExtraUrlHandler mExtraUrlHandler) {
            this.mExtraUrlHandler = mExtraUrlHandler;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The extra handler goes first, then P4PWebViewClient; only URLs neither consumes
            // reach the http check, which also matches https.
            if(mExtraUrlHandler!=null && mExtraUrlHandler.handleUrlLoading(view, url)) return true;
            if(super.shouldOverrideUrlLoading(view, url)) return true;
            if(url.startsWith("http")){
                //current activity may be null, fall back to the view's context
                Context ctx = App.get().getCurrActivity();
                // Prefers the current activity so openUrl can apply the slide-in animation.
                if(ctx==null) ctx = view.getContext();
                InappBrowserActivity.openUrl(ctx, url, mTitle, mZoomAllowed);
                return true;
            }
            // False leaves non-http URLs for the WebView to load itself.
            return false;
        }

    }

    public static interface ExtraUrlHandler {
        /**
         * True if consumed Url
         */
        public boolean handleUrlLoading(WebView view, String url);
    }

    class GoBackStateNotifier implements Runnable {
        @Override
        public void run() {
            goBackStateChanged(webClient!=null && webClient.canGoBack());
        }
    }
    /**
     * Empty hook for subclasses; it receives true once any link has been followed.
     */
    protected void goBackStateChanged(boolean canGoBack){
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts this screen as active from start to stop.
        GlobalAppMonitor.componentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
    }
}
