/*
 * Event object asking for a URL to be shown in an in-app web view, with a flag for keeping web
 * history; EV_NAME is the class's simple name.
 */
package de.brimenex.android.events;

public class EventRequestInAppWebView {

    public static final String EV_NAME = EventRequestInAppWebView.class.getSimpleName();

    public EventRequestInAppWebView(String url, boolean enableHistory) {
        this.url = url;
        enableWebHistory = enableHistory;
    }

    private String url;
    private boolean enableWebHistory = true;

    /**
     * Leaves enableWebHistory at its field default of true.
     */
    public EventRequestInAppWebView(String url) {
        this.url = url;

    }

    public String getUrl() {
        return url;
    }

    public boolean isEnableWebHistory() {
        return enableWebHistory;
    }

    @Override
    public String toString() {
        return "EventRequestInAppWebView{" +
                "url='" + url + '\'' +
                '}';
    }
}
