/*
 * A WebView that passes each URL it loads through CMP.setupUrlWithCMPData first, so loaded pages
 * carry the authId parameter when a consent app id exists.
 */
package de.brimenex.android.cmp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.Map;

public class CMPWebView extends WebView {
    public CMPWebView(Context pContext) {
        super(pContext);
    }

    public CMPWebView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public CMPWebView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
        super(pContext, pAttrs, pDefStyleAttr);
    }

    @Override
    public void loadUrl(String url) {
        // The rewritten URL replaces the caller's URL. A URL already holding authId is passed on
        // unchanged.
        super.loadUrl(CMP.get().setupUrlWithCMPData(url));
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(CMP.get().setupUrlWithCMPData(url), additionalHttpHeaders);
    }

    @Override
    public void loadDataWithBaseURL(@Nullable String baseUrl, String data, @Nullable String mimeType, @Nullable String encoding, @Nullable String historyUrl) {
        // Only baseUrl is rewritten, and a null baseUrl stays null; data and historyUrl pass
        // through untouched.
        super.loadDataWithBaseURL(CMP.get().setupUrlWithCMPData(baseUrl), data, mimeType, encoding, historyUrl);
    }
}
