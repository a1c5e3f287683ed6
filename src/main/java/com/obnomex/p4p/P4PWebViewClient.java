package com.obnomex.p4p;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client of the app's web views. Web pages (http, https, file, data, about, javascript)
 * load in the view; links with any other scheme (mailto:, tel:, market:, intent:, ...) are handed
 * to the app that handles them and do not load in the view.
 */
public class P4PWebViewClient extends WebViewClient {

    public static final String TAG = "P4PWebViewClient";

    /**
     * @return true if the link was handled here (opened outside of the view), false to let the
     * view load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || loadsInView(scheme.toLowerCase()))
            return false;

        Context ctx = view != null ? view.getContext() : App.get();
        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(scheme)) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else
                intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(ctx instanceof android.app.Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + url);
        } catch (Throwable t) {
            Log.e(TAG, "shouldOverrideUrlLoading " + url, t);
        }
        // a link the view cannot show is never loaded in it, even when no app took it
        return true;
    }

    protected boolean loadsInView(String scheme) {
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.equals("data") || scheme.equals("about") || scheme.equals("javascript")
                || scheme.equals("blob");
    }
}
