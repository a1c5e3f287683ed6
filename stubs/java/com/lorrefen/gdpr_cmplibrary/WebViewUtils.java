/*
 * Stand-in for the consent management library com.lorrefen.gdpr_cmplibrary, which no registry
 * serves: hands the consent auth id to the pages a WebView loads.
 */
package com.lorrefen.gdpr_cmplibrary;

import android.webkit.WebView;

import org.json.JSONObject;

public class WebViewUtils {

    public static final String AUTH_ID_KEY = "authId";

    /**
     * Puts the auth id into the page's local storage under "authId", where the consent scripts of
     * the page look for it. A null auth id or view does nothing.
     */
    public static void setAuthId(String authId, WebView webView) {
        if (authId == null || webView == null) {
            return;
        }
        String js = "try{window.localStorage.setItem(" + JSONObject.quote(AUTH_ID_KEY) + ","
                + JSONObject.quote(authId) + ");}catch(e){}";
        webView.evaluateJavascript(js, null);
    }
}
