/*
 * Shows the ticker items held by NewsManager in a list and opens the chosen item's URL in an
 * embedded WebView. On tablets the list and the WebView stay side by side, while on smartphones
 * the two swap visibility. onResume registers for events, renders the cached items and starts a
 * reload, whose result arrives in uiEvent as "ev_news_reloaded" or "ev_news_error" and leads to
 * refreshList. selectedGuid is the shared selection: showNewsItem, gotoNews, uiEvent and back
 * handling update it, mostly mirrored into the fragment arguments, and the adapter reads it to
 * mark the activated row. Users who are not logged in get a row selected but no page load, and are
 * offered a login dialog.
 */
package de.brimenex.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PWebChromeClient;
import com.obnomex.util.AppsUtil;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.cmp.ConsentWebViewClient;
import de.brimenex.android.news.NewsItem;
import de.brimenex.android.news.NewsManager;
import de.brimenex.android.tracking.GA_CONSTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsTickerFragment extends RHPFragment implements EvReceiver, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Key for the selected guid in both the saved instance state and the fragment arguments.
     */
    public static final String GUID_BUNDLE_NAME = "guid_bundle_name";

    /**
     * Opaque ARGB color applied only to the upper-cased location prefix of a list title.
     */
    public static final int LOCATION_SPAN_COLOR = 0xff92131e;

    /**
     * Built once in onCreateView, then shown both by the WebView error handler and by the
     * "ev_news_error" event.
     */
    private AlertDialog noInternetDialog;
    private AlertDialog noAccessDialog;
    /**
     * Becomes true once the no-access dialog has been offered or a logged-in user is seen, so
     * checkAccessDialog offers it at most once; kept across recreation under
     * "kNoAccessDialogShown".
     */
    private boolean noAccessDialogShown;

    private ListView tickerList;
    private TextView reloadButton;
    private TextView backButton;
    private ProgressBar reloadProgress;
    private WebView webView;
    private ProgressBar webViewProgress;

    /**
     * Replaced on every successful refreshList; stays null until the first refresh finds items.
     */
    private TickerAdapter adapter;
    private boolean whatsAppInstalled;
    /**
     * URL last loaded into the WebView, compared case-insensitively so selecting the shown item
     * again does not reload it; reset to null whenever the WebView is cleared to about:blank.
     */
    private String currentUrl;
    /**
     * Guid of the highlighted item; null means no selection, which uiEvent, and refreshList on
     * tablets, replace with the first item.
     */
    private String selectedGuid;

    private class TickerWebViewClient extends ConsentWebViewClient {

        private ProgressBar progressBar;

        public TickerWebViewClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs after every finished load, so the share button matches whatsAppInstalled as read at
         * the last onResume.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            // WhatsappSupport
            if (whatsAppInstalled)
                view.loadUrl("javascript:jQuery('.shariff .shariff-button.whatsapp').show();");
            else
                view.loadUrl("javascript:jQuery('.shariff .shariff-button.whatsapp').hide();");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the offline error is handled here: the page is blanked, the dialog shown and
            // the reload spinner stopped; every error still reaches the superclass afterwards.
            if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(description)) {
                view.loadUrl("about:blank");
                noInternetDialog.show();
                showIdleState();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // WhatsappSupport
            if (whatsAppInstalled && url.startsWith("whatsapp://")) {
                try {
                    Intent share = new Intent(Intent.ACTION_VIEW);
                    share.setData(Uri.parse(url));
                    startActivity(share);
                    return true;
                } catch (Throwable ex) {
                }
            }

            // Mail support
            else if (url.startsWith("mailto:")) {
                // mailto: links are always consumed, whether or not a mail app can take them.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("message/rfc822");
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Without a mail app the user gets a message dialog instead of a crash.
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
                }
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the dialog flag is restored here; the selected guid is restored in onCreateView.
        if (savedInstanceState != null)
            noAccessDialogShown = savedInstanceState.getBoolean("kNoAccessDialogShown", false);
    }

    /**
     * Inflates the views, sets up the WebView with JavaScript, DOM storage and no caching,
     * restores the selection and builds the two dialogs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_ticker_fragment, container, false);

        tickerList = (ListView) v.findViewById(R.id.newsTickerItemsListView);
        tickerList.setOnItemClickListener(this);

        reloadButton = (TextView) v.findViewById(R.id.kioskRegionBtn);
        reloadButton.setOnClickListener(this);
        reloadProgress = (ProgressBar) v.findViewById(R.id.newsTickerReloadProgress);

        backButton = (TextView) v.findViewById(R.id.newsTickerBackButton);
        backButton.setOnClickListener(this);

        // WebView
        webView = (WebView) v.findViewById(R.id.newsTickerWebView);
        webViewProgress = (ProgressBar) v.findViewById(R.id.newsTickerWebViewProgress);
        webView.setWebViewClient(new TickerWebViewClient(webViewProgress));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        // With the app cache off and LOAD_NO_CACHE, each article load fetches fresh content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A new WebView holds no page, so the next showNewsItem must load even the previous URL.
        currentUrl = null;
        // Only constructed; the returned object is not stored.
        new P4PWebChromeClient(getMainActivity(), webView);

        // The argument guid is read second and therefore wins: saved "a" and argument "b" leave
        // selectedGuid at "b".
        if (savedInstanceState != null) selectedGuid = savedInstanceState.getString(GUID_BUNDLE_NAME);
        if (getArguments() != null) {
            String guid = getArguments().getString(GUID_BUNDLE_NAME);
            if (guid != null) selectedGuid = guid;
        }
        if (isTablet()) getMainActivity().selectNavBtn(this);

        // The dialog fields live on the fragment instance, so when the view is recreated they are
        // built only while still null.
        if (noInternetDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.articleNoInternetTitle);
            builder.setMessage(R.string.articleNoInternetMessage);
            builder.setPositiveButton(R.string.OK, null);
            builder.setCancelable(false);
            noInternetDialog = builder.create();
        }

        if (noAccessDialog == null) {
            noAccessDialog = new AlertDialog.Builder(getContext())
                    .setMessage(R.string.newsNoAccessDialogTitle)
                    .setPositiveButton(R.string.login, (dialog, which) -> {
                        getMainActivity().showLoginFragment(false);
                    })
                    .setNegativeButton(R.string.newsNoAccessDialogNoThanks, (dialog, which) -> {
                        noAccessDialog.dismiss();
                    })
                    .create();
        }

        return v;
    }

    @Override
    protected int getFragmentNameResId() {
        return R.string.pfalzticker;
    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("ev_news_reloaded", this);
        EV.register("ev_news_error", this);
        EV.register("evLoggedInC1ExternalAbo", this);
        EV.register("evDocAccessUpdated", this);

        // Cached items are shown at once, without scrolling, while the reload runs in the
        // background.
        refreshList(false);
        NewsManager.get().startReloadRssTask();
        whatsAppInstalled = AppsUtil.isAppInstalled(App.get(), "com.whatsapp");
        showLoadingState();
        // The return value is ignored here; it only matters for access events in uiEvent.
        checkAccessDialog();

        // C1 Tracking
        C1.get().trackEvent("NA_Pfalzticker", C1.C1DocType.Article, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(GUID_BUNDLE_NAME, selectedGuid);
        outState.putBoolean("kNoAccessDialogShown", noAccessDialogShown);
    }

    @Override
    public boolean handleBackPressed() {
        // Back always clears the selection in the field and the arguments, so a later reload does
        // not jump back to it.
        selectedGuid = null;
        getArguments().remove(GUID_BUNDLE_NAME);

        // On a smartphone with an article open, back returns to the list and is consumed;
        // otherwise the superclass decides.
        if (RHPApp.get().isSmartphone() && webView.getVisibility() == View.VISIBLE) {
            webView.loadUrl("about:blank");
            currentUrl = null;
            webView.setVisibility(View.GONE);
            tickerList.setVisibility(View.VISIBLE);
            reloadButton.setVisibility(View.VISIBLE);
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's holder carries the item bound in getView.
        showNewsItem(((TickerItemHolder) view.getTag()).item);
        // showNewsItem loads nothing for these users, so the dialog is what they see.
        if (!MainActivity.isUserLoggedIn())
            noAccessDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // If this fragment does not consume back, the activity handles it.
            if (!handleBackPressed()) getMainActivity().onBackPressed();
        } else if (v == reloadButton) {
            // On a smartphone, an open article is closed first so the refreshed list is visible.
            if (RHPApp.get().isSmartphone() && webView.getVisibility() == View.VISIBLE) {
                webView.loadUrl("about:blank");
                currentUrl = null;
                webView.setVisibility(View.GONE);
                tickerList.setVisibility(View.VISIBLE);
            }
            NewsManager.get().startReloadRssTask();
            showLoadingState();
            GA.trackEvent("pfalzticker_aktualisieren", null);
        }
    }

    /**
     * Marks the item selected in the field, the arguments and the adapter, then, for logged-in
     * users only, shows the WebView on smartphones, loads the URL unless it is already current,
     * and sends tracking calls.
     */
    protected void showNewsItem(NewsItem item) {
        selectedGuid = item.getGuid();
        getArguments().putString(GUID_BUNDLE_NAME, selectedGuid);
        adapter.notifyDataSetChanged();

        if(!MainActivity.isUserLoggedIn())
            return;

        if (RHPApp.get().isSmartphone()) {
            webView.setVisibility(View.VISIBLE);
            tickerList.setVisibility(View.GONE);
        }

        // Load Url only if not already currently loaded
        final String url = item.getUrlString();
        if (currentUrl == null || !currentUrl.equalsIgnoreCase(url)) {
            // Loading is posted to the WebView's queue, and currentUrl changes only once the
            // posted load runs.
            webView.post(() -> {
                webView.loadUrl(url);
                currentUrl = url;
            });
        }

        // Tracking C1
        C1.get().trackEvent("NA_Pfalzticker", C1.C1DocType.Article, "Pfalzticker", null, item.getTitle(), null, null);

        // Tracking GA
        GA.trackScreenView(item.getTitle() + " : Ticker", "Pfalz-Ticker");
        trackNewsItem(item);
    }

    /**
     * Builds one tracking event's parameters; screen_class trims the title and appends " :
     * Ticker", so " Fire " becomes "Fire : Ticker", and the publish date uses the shared SDF
     * format.
     */
    protected void trackNewsItem(NewsItem item) {
        Map<String, String> map = new HashMap<>();
        map.put("screen_name", "Pfalz-Ticker");
        map.put("screen_class", item.getTitle().trim() + " : Ticker");
        map.put("contentGroup", "Pfalzticker");
        map.put("contentId", item.getTrackingGuid());
        map.put("contentType", "free webarticle");
        map.put("publishDate", GA_CONSTS.SDF.format(item.getPublishDate()));
        map.put("location", item.getLocation());
        GA.trackEvent("pfalzticker", map);
    }

    @Override
    public boolean uiEvent(String event, Object extra) {
        // Returns false only while the fragment is not added; every other event, handled or not,
        // counts as consumed.
        if (!isAdded()) return false;

        if (event.equals("ev_news_reloaded")) {

            // Scroll to item from "push event"
            boolean scrollToItem = false;
            // A guid in the arguments, set by gotoNews, showNewsItem or the caller, is honored
            // only if the reloaded items contain it; otherwise a message dialog is shown and the
            // earlier selection stays.
            if (getArguments() != null) {
                String guid = getArguments().getString(GUID_BUNDLE_NAME);
                if (guid != null) {
                    boolean found = false;
                    for (NewsItem item : NewsManager.get().getCurrentItems()) {
                        if (guid.equals(item.getGuid())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        selectedGuid = guid;
                        scrollToItem = true;
                    } else {
                        getMainActivity().showMsgOkDialog(0, R.string.pushOldArticleInfo, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }

            // Select first in list if nothing selected
            if (selectedGuid == null) {
                if (NewsManager.get().getCurrentItems() != null && NewsManager.get().getCurrentItems().size() > 0)
                    selectedGuid = NewsManager.get().getCurrentItems().get(0).getGuid();
            }

            // Refresh
            showIdleState();
            // extra carries the reload result; the list is rebuilt only on true, and it scrolls to
            // and opens the item only when an argument guid was found.
            Boolean success = (Boolean) extra;
            if (success)
                refreshList(scrollToItem);
            return true;

        } else if (event.equals("ev_news_error")) {
            showIdleState();
            noInternetDialog.show();
            return true;

        } else if (event.equals("evLoggedInC1ExternalAbo")
                    || event.equals("evDocAccessUpdated")) {

            // Don't refresh if still showing dialog
            if (checkAccessDialog())
                return true;

            // Refresh list
            refreshList(true);
            return true;
        }

        return true;
    }

    /**
     * Returns true only when it shows the dialog now: an abo exists, the user is not logged in,
     * and the dialog was not offered before. A logged-in user also sets the flag, so a later
     * logout does not bring it back. With no abo, nothing changes.
     */
    private boolean checkAccessDialog() {
        if (App.get().abo() == null) return false;

        if (!MainActivity.isUserLoggedIn() && !noAccessDialogShown) {
            noAccessDialog.show();
            noAccessDialogShown = true;
            return true;
        } else if (MainActivity.isUserLoggedIn()) {
            noAccessDialogShown = true;
        }
        return false;
    }

    private void refreshList(boolean scrollToItem) {
        // With no items, the old adapter stays in place and the selection is unchanged.
        if(NewsManager.get().getCurrentItems() == null || NewsManager.get().getCurrentItems().size() == 0) return;

        // Select first item
        if (RHPApp.get().isTablet() && selectedGuid == null)
            selectedGuid = NewsManager.get().getCurrentItems().get(0).getGuid();

        // List
        adapter = new TickerAdapter(NewsManager.get().getCurrentItems());
        // The new adapter takes a copy of the current items, so rows reflect this moment's list.
        tickerList.setAdapter(adapter);

        // Tablet always shows the selected ticker article after refresh, smartphone only when scrollToItem is set
        if (RHPApp.get().isTablet() || scrollToItem) {
            // The loop does not stop at a match; with distinct guids at most one item is scrolled
            // to and opened.
            for (int i=0; i < NewsManager.get().getCurrentItems().size(); i++) {
                NewsItem item = NewsManager.get().getCurrentItems().get(i);
                if (selectedGuid != null && selectedGuid.equals(item.getGuid())) {
                    tickerList.smoothScrollToPosition(i);
                    showNewsItem(item);
                }
            }
        }
    }

    private void showIdleState() {
        reloadButton.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the spinner's layout space, so swapping it with the button does not move
        // other views.
        reloadProgress.setVisibility(View.INVISIBLE);
    }

    private void showLoadingState() {
        reloadButton.setVisibility(View.INVISIBLE);
        reloadProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Selects a guid from outside the list. If the current items already hold it, posting
     * "ev_news_reloaded" with true reuses the reload path to scroll to and open it. Otherwise a
     * real reload starts and the same event arrives later, reading the guid back from the
     * arguments.
     */
    public void gotoNews(String guid) {
        selectedGuid = guid;
        getArguments().putString(GUID_BUNDLE_NAME, selectedGuid);

        // See if current list already contains guid
        boolean found = false;
        for (NewsItem item : NewsManager.get().getCurrentItems()) {
            if (selectedGuid != null && selectedGuid.equals(item.getGuid())) {
                found = true;
                break;
            }
        }

        // Scroll if found, otherwise reload list
        if (found) {
            EV.post("ev_news_reloaded", true);
        } else {
            NewsManager.get().startReloadRssTask();
            showLoadingState();
        }

    }

    /**
     * Adapter over its own copy of the items, with positions as item ids.
     */
    class TickerAdapter extends BaseAdapter {
        List<NewsItem> items;

        TickerAdapter(List<NewsItem> items) {
            this.items = new ArrayList<NewsItem>(items);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a holder is created only with a new row and kept in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.news_ticker_item, parent, false);
                TickerItemHolder h = new TickerItemHolder(convertView);
                convertView.setTag(h);
            }

            TickerItemHolder h = (TickerItemHolder) convertView.getTag();
            NewsItem item = items.get(position);
            // The item is rebound on every call because a recycled row may have shown another
            // item.
            h.item = item;
            // With a location, the title gets the upper-cased location as a colored prefix
            // covering only its characters: location "Ulm" gives "ULM Title" with the span over
            // 0..3. Without one, the title is reduced to plain text by HTML parsing.
            if (item.getLocation() != null && item.getLocation().length() > 0) {
                String location = item.getLocation().toUpperCase();
                String full = location + " " + item.getTitle();
                SpannableString span = new SpannableString(full);
                span.setSpan(new ForegroundColorSpan(LOCATION_SPAN_COLOR), 0, location.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                h.titleView.setText(span);
            } else {
                h.titleView.setText(Html.fromHtml(item.getTitle()).toString());
            }
            h.dateView.setText(item.getDateTextForListView());

            // Selection
            if (selectedGuid != null && items.get(position).getGuid().equals(selectedGuid))
                convertView.setActivated(true);
            else
                convertView.setActivated(false);

            return convertView;
        }
    }

    /**
     * Per-row view lookup, cached so getView avoids findViewById on reuse.
     */
    class TickerItemHolder {
        NewsItem item;
        TextView titleView;
        TextView dateView;

        TickerItemHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.newsTickerItemTitle);
            dateView = (TextView) convertView.findViewById(R.id.newsTickerItemDate);
        }
    }
}
