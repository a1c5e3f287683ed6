package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.File;

/**
 * Full screen layer for "html5" rich media: shows the unpacked archive's index.html in a web view.
 * Back goes back in the layer's history first and then closes it.
 */
public class PdfHTML5Activity extends PdfReaderBaseActivity {

    public static final String TAG = PdfHTML5Activity.class.getSimpleName();
    public static final String EXTRA_HTML5_INDEX_FILE = "pdfHtml5IndexFile";
    public static final String EXTRA_HTML5_RAW_PAGE_IDX = "pdfHtml5RawPageIdx";

    protected WebView mWebView;

    /**
     * Opens the layer of the item over the reader.
     *
     * @return false when no html5 activity is configured or the item's index.html is missing
     */
    public static boolean showHtml5Box(PdfReaderActivity activity, PdfMedia.PdfHtml5 item, PdfMedia pdfMedia) {
        // False when the reader or its html5 activity class is not configured, so the caller can
        // handle the item another way.
        if (activity == null || item == null || PdfReader.get() == null
                || PdfReader.get().getHTML5ActivityClass() == null) {
            return false;
        }
        File indexFile = item.getIndexHtmlFile();
        if (indexFile == null || !indexFile.isFile()) {
            return false;
        }
        try {
            // The class comes from the reader's configuration, so a subclass of this activity can
            // be started instead.
            Intent intent = new Intent(activity, PdfReader.get().getHTML5ActivityClass());
            intent.putExtra(EXTRA_HTML5_INDEX_FILE, indexFile.getAbsolutePath());
            intent.putExtra(EXTRA_HTML5_RAW_PAGE_IDX, item.getRawPageIdx());
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showHtml5Box", t);
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra(EXTRA_HTML5_INDEX_FILE);
        File indexFile = path == null ? null : new File(path);
        // The file may be gone by now, for example when the activity is recreated later. Finishing
        // avoids showing an empty web view.
        if (indexFile == null || !indexFile.isFile()) {
            finish();
            return;
        }

        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Lets the content start audio and video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page is laid out at its viewport width and zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain client keeps link navigation inside this web view, which gives back its history.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        // restoreState returns null when nothing could be restored. Only then is index.html loaded
        // again; otherwise the restored history and page stay.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            mWebView.loadUrl(Uri.fromFile(indexFile).toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Stores the history that onCreate restores.
            mWebView.saveState(outState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Set to null after destroy so the null checks in the other callbacks skip the destroyed
        // view.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
