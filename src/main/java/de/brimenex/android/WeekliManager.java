/*
 * Holds, as a single enum instance, a base URL per widget type and a map from region group id to
 * region name, both filled by loadSettings from the main JSON. buildUrl starts from the base URL
 * of the requested type and appends the mapped name of the current temporary region plus layout
 * query parameters, so until loadSettings has run it returns an empty string. configureWebView
 * prepares a WebView with the nested client, which hands every link navigation to EV.post as an
 * in-app web view request instead of loading it in place.
 */
package de.brimenex.android;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;

import de.brimenex.android.events.EventRequestInAppWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

enum WeekliManager {
    INSTANCE;

    enum WidgetType {
        APP,
        PDF,
        HTML;
    }

    enum ScrollDirection {
        HORIZONTAL("h"),
        VERTICAL("v");

        public String getCode() {
            return code;
        }

        /**
         * One-letter code appended as the scrollDirection query value.
         */
        private String code;

        ScrollDirection(String code) {
            this.code = code;
        }
    }

    /**
     * Maps group id to region name. It is rebuilt from the weekliMapping parameter on each
     * loadSettings; while it is empty, no region parameter is added.
     */
    private Map<Integer, String> regionNames = new HashMap<>();
    private String mappingJson = "";
    /**
     * Base URL per widget type. buildUrl only appends parameters starting with "&", so each base
     * URL is expected to carry its own query string.
     */
    private Map<WidgetType, String> urlsByType = new HashMap<>();

    /**
     * Temporary region last read by buildUrl, overwritten on every call.
     */
    private PdfGroup activeRegion;

    /**
     * Returns an empty string when there is no temporary region or no base URL for the type.
     * Example: for APP with a mapped region, VERTICAL and all zeros, the result is the base URL,
     * then "&region=" and the encoded name, then the fixed APP display parameters, then
     * "&scrollDirection=v". Height, vSpace and hSpace are each added only when greater than zero,
     * and height gets a "px" suffix.
     */
    public String buildUrl(WidgetType widgetType, ScrollDirection direction, int height, int vSpace, int hSpace) {
        activeRegion = RHPApp.get().getTmpRegion();

        if (activeRegion == null) {
            return "";
        }

        String name = "";

        // Scans the mapping linearly for the region's id. An unmapped id leaves name empty, which
        // keeps the region parameter out.
        for (Integer i : regionNames.keySet()
        ) {
            if (activeRegion.getGroupId() == i) {
                name = regionNames.get(i);
                break;
            }
        }

        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = urlsByType.get(widgetType);
        if (baseUrl == null) {
            return "";
        }
        urlBuilder.append(baseUrl);

        // The name is URL-encoded as UTF-8, a charset Java always supports, so the checked
        // exception is ignored.
        if (name != null && !name.isEmpty()) {
            try {
                urlBuilder.append("&region=").append(URLEncoder.encode(name, "utf-8"));
            } catch (UnsupportedEncodingException ignore) {
            }
        }

        if (widgetType == WidgetType.APP) {
            // Only the APP widget gets these fixed display parameters; "%23" is an encoded "#" in
            // the colour value.
            urlBuilder.append("&showControls=false&showScrollbar=false&showTitle=true&titleFontSize=12&titleFontColor=%23525252&coverRatio=0.707");
        }

        if (direction != null) {
            urlBuilder.append("&scrollDirection=").append(direction.getCode());
        }

        if (vSpace > 0) {
            urlBuilder.append("&vSpace=").append(vSpace);
        }

        if (hSpace > 0) {
            urlBuilder.append("&hSpace=").append(hSpace);
        }

        if (height > 0) {
            urlBuilder.append("&height=").append(height).append("px");
        }

        return urlBuilder.toString();
    }

    /**
     * For each of the three widget types, the base URL comes from its own app setting, then from
     * the shared weekliUrlAndroid parameter, then from a built-in default. After that the region
     * mapping is rebuilt. Any exception ends loading silently and keeps whatever was stored before
     * it was thrown.
     */
    public void loadSettings(MainJSON mainJson) {
        try {
            String url = mainJson.getAppSettings().getSetting("weekliUrl", null);

            if (url == null || url.length() == 0) {
                //fallback to the weekliUrlAndroid parameter
                url = mainJson.getParameter("weekliUrlAndroid");
            }
            if (url == null || url.length() == 0) {
                url = "https://app-widget.example/widget/1?key=YOUR_WEEKLI_APP_KEY&slot=217";
            }
            urlsByType.put(WidgetType.APP, url);

            url = mainJson.getAppSettings().getSetting("weekliPdfUrl", null);

            if (url == null || url.length() == 0) {
                //fallback to the weekliUrlAndroid parameter
                url = mainJson.getParameter("weekliUrlAndroid");
            }
            if (url == null || url.length() == 0) {
                url = "https://app-widget.example/widget-loader?key=YOUR_WEEKLI_APP_KEY&slot=767&config=597";
            }
            urlsByType.put(WidgetType.PDF, url);

            url = mainJson.getAppSettings().getSetting("weekliHtmlUrl", null);

            if (url == null || url.length() == 0) {
                //fallback to the weekliUrlAndroid parameter
                url = mainJson.getParameter("weekliUrlAndroid");
            }
            if (url == null || url.length() == 0) {
                url = "https://epaper-widget.example/widget-loader?key=YOUR_WEEKLI_HTML_KEY&slot=771&config=601";
            }
            urlsByType.put(WidgetType.HTML, url);

            mappingJson = mainJson.getParameter("weekliMapping");
            if (mappingJson == null) {
                mappingJson = "";
            }
            //populate mapping
            regionNames.clear();
            // The mapping is a JSON object keyed by group id, e.g. {"12":"Nord"} maps 12 to
            // "Nord". Because the map was cleared just above, a mapping that fails to parse leaves
            // it empty.
            JSONObject json = new JSONObject(mappingJson);

            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String name = json.getString(key);
                // A non-numeric key throws and ends the loop, keeping the entries added before it.
                Integer intKey = Integer.parseInt(key);
                regionNames.put(intKey, name);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing for null. Turns on JavaScript, automatic window opening, multiple windows, DOM
     * storage and the database for the widget page, and installs the nested clients. File access
     * from file URLs stays off.
     */
    public void configureWebView(WebView weekliWebView) {
        if (weekliWebView == null) {
            return;
        }
        weekliWebView.getSettings().setJavaScriptEnabled(true);
        weekliWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        weekliWebView.getSettings().setSupportMultipleWindows(true);
        weekliWebView.getSettings().setAllowFileAccess(true);
        weekliWebView.setWebViewClient(new WeekliWebViewClient());
        weekliWebView.setWebChromeClient(new WeekliWebChromeClient());

        weekliWebView.getSettings().setDomStorageEnabled(true);
        weekliWebView.getSettings().setDatabaseEnabled(true);
        weekliWebView.getSettings().setAllowFileAccess(true);
        weekliWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        weekliWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        weekliWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Padding is injected only by instances built with the four-argument constructor;
     * configureWebView uses the no-argument one.
     */
    public class WeekliWebViewClient extends WebViewClient {

        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private int paddingLeft;
        private boolean injectPadding = false;

        public WeekliWebViewClient(int top, int right, int bottom, int left) {
            injectPadding = true;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            this.paddingLeft = left;
        }

        public WeekliWebViewClient() {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load with padding set, a style rule with the values in top, right,
            // bottom, left order is appended to the page head. This relies on the page defining
            // "$".
            if (injectPadding) {
                view.post(() -> {
                    view.loadUrl(String.format("javascript:(function() {" +
                                    "$('head').append('<style type=\"text/css\"> .slide-panel { padding: %1$dpx %2$dpx %3$dpx %4$dpx; }</style>');" +
                                    "})()",
                            paddingTop, paddingRight, paddingBottom, paddingLeft));
                });
            }
            super.onPageFinished(view, url);
        }

        /**
         * Every navigation is passed to EV.post as an EventRequestInAppWebView, and returning true
         * keeps this WebView from loading it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            EV.post(EventRequestInAppWebView.EV_NAME, new EventRequestInAppWebView(url, false));
            return true;
        }

        /**
         * Gives the same handling on API 21 and later, where the URL arrives inside a
         * WebResourceRequest.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            EV.post(EventRequestInAppWebView.EV_NAME, new EventRequestInAppWebView(request.getUrl().toString(), false));
            return true;
        }
    }

    /**
     * Adds nothing, so the default chrome behaviour applies.
     */
    public class WeekliWebChromeClient extends WebChromeClient {
    }
}
