/*
 * Runs a PDF reader screen that adds ad pages, an optional trailing supplements overview page,
 * per-section labels, an audio playlist button, printing and usage tracking on top of
 * PdfReaderActivity. Intent extras are read into fields at creation and written back to the
 * activity's own intent in onPause. Once the PDF has loaded, AdCache decides which portrait and
 * landscape view pages get an ad page inserted in front of them, and RessortLoader fills the
 * per-page section arrays on a background thread. ThumbOverlayController reads those arrays for
 * thumbnails and tracking. Tracking stays off until mIsPdfLoaded is set, and then runs on resume,
 * on load and on each page selection.
 */
package de.brimenex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;
import com.obnomex.util.TextUtils;
import com.obnomex.util.print.PrintUtils;

import de.brimenex.android.audio.RHPFullPlayerActivity;
import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.events.EventRequestInAppWebView;
import de.brimenex.android.tracking.GA_CONSTS;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PdfActivity extends PdfReaderActivity implements P4PAudioContentReceiver.P4PAudioContentReceived {

    public static final String EXTRA_FEEDBACK_APP_ID = "extra_feedback_app_id";
    public static final String EXTRA_FEEDBACK_APP_NAME = "extra_feedback_app_name";
    public static final String EXTRA_FEEDBACK_APP_VERSION = "extra_feedback_app_version";
    public static final String EXTRA_FEEDBACK_C1_ID = "extra_feedback_c1_id";
    public static final String EXTRA_FEEDBACK_DEVICE_ID = "extra_feedback_device_id";
    public static final String EXTRA_FEEDBACK_HARDWARE_NAME = "extra_feedback_hardware_name";
    public static final String EXTRA_FEEDBACK_OS_VERSION = "extra_feedback_os_version";
    public static final String EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES = "extraHtmlExternalBrowseeUrlPreffixes";
    public static final String EXTRA_IS_FREE_ISSUE = "extra_is_free_issue";
    public static final String EXTRA_PDF_DOCUMENT_NAME = "extra_pdf_document_name";
    public static final String EXTRA_PDF_GROUP_NAME = "extra_pdf_group_name";
    public static final String EXTRA_PDF_PAGE_CMS_ID_SET = "pdfPAgeCmsIdSet";
    public static final String EXTRA_TRACKING_PDF_GROUP_CODE = "extra_tracking_pdf_group_code";

    /**
     * Derived in readPropertiesFromIntent: the intent must ask for the overview and the reader
     * must not be in preview mode. When true, the page lists and the thumbnail count each gain one
     * extra trailing entry.
     */
    private boolean overviewEnabled = false;
    /**
     * Passed to PdfSupplementsOverviewPage when the overview fragment is built. It may be null
     * when the extra is absent, so writePropertiesToIntent stores "" in that case.
     */
    private String overviewSourceId = "";
    public static final String EXTRA_OVERVIEW_ENABLED_ID = "extra_overview_enabled_id";
    public static final String EXTRA_OVERVIEW_SOURCE_URL_ID = "extra_overview_source_overview_id";
    /**
     * Filled by onContentReceived and used as the playlist when the playlist button prepares the
     * player. It stays null until the receiver delivers a list.
     */
    private List<P4PAudioItem> audioItems = null;

    /**
     * Created and registered in registerAudioReceiver and unregistered in onPause. It is only
     * non-null once getPdfMedia() returned media.
     */
    protected P4PAudioContentReceiver mAudioContentReceiver;
    protected String mGroupName;
    /**
     * Gates trackScreenView and trackPageEvent. onResume can run before the document has finished
     * loading, and tracking then does nothing until onPdfLoadingFinished sets this flag.
     */
    protected AtomicBoolean mIsPdfLoaded = new AtomicBoolean(false);

    /**
     * Adds the activity's own exit animation after the base exit. Both the back button and the
     * back-to-kiosk button leave through here.
     */
    @Override
    public void exit() {
        super.exit();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Holds one ad entry from ads-source.json. AdCache creates these with the raw entry plus the
     * content.xml data matched to it. Fields keep their defaults ("" and page -1) when the entry
     * is null.
     */
    public static class Ad {

        String title = "";
        String path = "";
        String resort = "";
        int page = -1;
        JSONObject jsonData = null;
        Map<String, String> trackingData = null;
        public Ad() { }

        /**
         * data is the ads-source entry and ci is the merged or fallback object from
         * findMatchingAd. Only the four ad_* keys of ci with non-empty values end up in
         * trackingData.
         */
        public Ad(JSONObject data, JSONObject ci) {
            if (data == null) return;
            title = data.optString("title");
            path = data.optString("path");
            resort = data.optString("ressort");
            page = data.optInt("page", -1);
            try {
                jsonData = data;

                // A map is created even when ci is null, so an Ad built from non-null data always
                // has a non-null, possibly empty, trackingData.
                trackingData = new HashMap<String, String>();
                if (ci != null) {
                    String adName = ci.optString("ad_name", null);
                    String adRessort = ci.optString("ad_ressort", null);
                    String adEdition = ci.optString("ad_edition", null);
                    String adVersion = ci.optString("ad_version", null);
                    // optString with a null fallback returns null for absent keys. Those, and
                    // empty strings, are left out of the map.
                    if (adName != null && adName.length() > 0)
                        trackingData.put("ad_name", adName);
                    if (adRessort != null && adRessort.length() > 0)
                        trackingData.put("ad_ressort", adRessort);
                    if (adEdition != null && adEdition.length() > 0)
                        trackingData.put("ad_edition", adEdition);
                    if (adVersion != null && adVersion.length() > 0)
                        trackingData.put("ad_version", adVersion);
                }
            }
            catch (Throwable thr) { }
        }

        public JSONObject getJsonData() {
            return jsonData;
        }

        public int getPage() {
            return page;
        }

        public String getPath() {
            return path;
        }

        public String getResort() {
            return resort;
        }

        public String getTitle() {
            return title;
        }

        public Map<String, String> getTrackingData() {
            return trackingData;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Ad{");
            sb.append("title='").append(title).append('\'');
            sb.append(", path='").append(path).append('\'');
            sb.append(", resort='").append(resort).append('\'');
            sb.append(", page=").append(page);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Loads the ad metadata from the issue's "ads" folder once, through getAds. Three files feed
     * it: ads.json maps page numbers to ad file names, content.xml lists ad pages with tracking
     * attributes, and ads-source.json lists the ads that are joined against content.xml into Ad
     * objects.
     */
    class AdCache {

        /**
         * Ads built from ads-source.json, in file order.
         */
        protected List<Ad> list = new ArrayList<Ad>();
        /**
         * Keys are page numbers as decimal strings, values are file names relative to adsDir. An
         * empty object when the file is missing or cannot be parsed.
         */
        protected JSONObject adsJson;
        /**
         * content.xml page entries whose title contains "ANZEIGE", keyed by that title. Each value
         * holds "nr", "title" and any non-empty ad_* attributes.
         */
        protected JSONObject adsByTitle;
        protected JSONArray adsSource;
        protected File adsDir;
        /**
         * Caches resolved file URLs by page number. Pages without an ad are never stored, so each
         * lookup for them reads adsJson again.
         */
        protected SparseArray<String> adUrlCache = new SparseArray<String>();

        /**
         * The steps run in a fixed order: adsByTitle must be filled before ads-source.json is
         * read, because findMatchingAd joins against it. Each step catches its own failure, so a
         * broken file only empties its own structure.
         */
        protected AdCache(File dir) {
            adsDir= dir;
            File f = new File(adsDir, "ads.json");
            try {
                String s = TextUtils.loadTextFile(f);
                adsJson = new JSONObject(s);
            }
            catch (Throwable thr) { adsJson = new JSONObject(); }

            // adsByTitle starts empty, so a missing content.xml simply leaves it empty.
            f = new File(adsDir, "content.xml");
            adsByTitle = new JSONObject();
            // Any parse error discards everything collected so far, not just the bad page element.
            if (f.exists()) try {
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = docBuilder.parse(new FileInputStream(f));
                Element root = doc.getDocumentElement();
                NodeList nlPg = root.getElementsByTagName("page");
                for (int i = 0, cnt = nlPg.getLength(); i < cnt; i++) {
                    Element eP = (Element) nlPg.item(i);
                    String nr = eP.getAttribute("nr"); /* page nr */
                    String title = eP.getAttribute("title");
                    // getAttribute returns "" for a missing attribute, so pages without a title
                    // are skipped too.
                    if (title == null || !title.contains("ANZEIGE")) continue; /* skip non-ad pages */

                    JSONObject jso = new JSONObject();
                    adsByTitle.put(title, jso);
                    jso.put("nr", nr); /* page nr */
                    jso.put("title", title);

                    String ad_name = eP.getAttribute("ad_name");
                    String ad_ressort = eP.getAttribute("ad_ressort");
                    String ad_edition = eP.getAttribute("ad_edition");
                    String ad_version = eP.getAttribute("ad_version");
                    if (ad_name != null && ad_name.length() > 0 )
                        jso.put("ad_name", ad_name);
                    if (ad_ressort != null && ad_ressort.length() > 0 )
                        jso.put("ad_ressort", ad_ressort);
                    if (ad_edition != null && ad_edition.length() > 0 )
                        jso.put("ad_edition", ad_edition);
                    if (ad_version != null && ad_version.length() > 0 )
                        jso.put("ad_version", ad_version);
                }
            }
            catch (Throwable thr) {
                adsByTitle = new JSONObject();
            }

            // Each source entry is joined with content.xml data. When nothing matches, the entry
            // itself is passed as ci, so its own ad_* keys, if any, become the tracking data.
            try { // now join the page infos
                f = new File(adsDir, "ads-source.json");
                String s = TextUtils.loadTextFile(f);
                adsSource = new JSONArray(s);
                for (int i = 0; i < adsSource.length(); i++) {
                    JSONObject jso = adsSource.getJSONObject(i);
                    Ad ad = new Ad(jso, findMatchingAd(jso));
                    list.add(ad);
                }
            }
            catch (Throwable thr) {
                // On failure adsSource is reset, but list keeps whatever entries were added before
                // the error.
                adsSource = new JSONArray();
            }

        }

        /**
         * return extended ad info object based on partial info joined with
         * entries from adsByTitle
         *
         * @param tmp - partially filled JSON description object
         * @return tmp (if no match found), or new object with merged data
         */
        private JSONObject findMatchingAd(JSONObject tmp) {
            // An empty index means nothing to match, so the partial entry is used unchanged.
            if (adsByTitle == null || adsByTitle.length() == 0) return tmp;

            /* try first matching by title */
            String title = tmp.optString("title", null);
            // A title match wins over a page-number match. For example, an entry titled exactly
            // like a content.xml page uses that page even if its "page" differs.
            if (title != null && title.length() > 0) {
                JSONObject e = adsByTitle.optJSONObject(title);
                if (e != null) return mergeAdData(e, tmp);
            }

            /* now matching by page number */
            int page = tmp.optInt("page", -1);
            // A linear scan over all indexed ad pages. The first entry whose "nr" equals the page
            // is used, and key order of a JSONObject is not defined.
            if (page != -1) {
                for (Iterator<String> it = adsByTitle.keys(); it.hasNext(); ) {
                    String k = it.next();
                    JSONObject e = adsByTitle.optJSONObject(k);
                    // "nr" is stored as the attribute string. optInt coerces numeric strings, and
                    // a non-numeric one yields -1, which never equals a page other than -1.
                    if (page == e.optInt("nr", -1))
                        return mergeAdData(e, tmp);
                }
            }

            return tmp;
        }

        /**
         * Builds a new object so the shared adsByTitle entry is not changed. The parameter named
         * adsByTitle is a single content.xml entry, not the whole index.
         */
        private JSONObject mergeAdData(JSONObject adsByTitle,  JSONObject tmp) {
            try {
                JSONObject jso = new JSONObject();
                for (Iterator<String> it = adsByTitle.keys(); it.hasNext(); ) {
                    String k = it.next();
                    jso.put(k, adsByTitle.get(k));
                }

                // overwrite resort eventually
                String ressort  = tmp.optString("ressort", null);
                // Example: a content.xml entry with ad_ressort "Sport" merged with a source entry
                // whose ressort is "Lokales" yields ad_ressort "Lokales". An empty or absent
                // ressort keeps "Sport".
                if (ressort != null && ressort.length() > 0)
                    jso.put("ad_ressort", ressort);
                return jso;
            }
            catch (Throwable thr) {
                return adsByTitle;
            }
        }

        /**
         * returns file:// url for ad, or null if the page has none
         */
        public String getAdUrl(int pageNr) {
            // pageNr is 1-based: the page-list builders pass raw page index + 1.
            String url = adUrlCache.get(pageNr);
            if (url != null) return url;

            try {
                // getString throws when the key is absent, and the catch turns that into the null
                // result for pages without an ad.
                String key = Integer.toString(pageNr);
                String fName = adsJson.getString(key);
                File f = new File(adsDir, fName);
                url = "file://" + f.getAbsolutePath();
                adUrlCache.put(pageNr, url);
                return url;
            }
            catch (Throwable thr) { }
            return null;
        }

    }

    /**
     * C1 constants
     */
    public static final SimpleDateFormat c1DateFormatter = new SimpleDateFormat("ddMMyyyy");

    /**
     * Saves current state into the activity's own intent before the base pause, so a recreated
     * activity reads the same values back in readPropertiesFromIntent.
     */
    @Override
    protected void onPause() {

        PopupRatingManager.INSTANCE.onApplicationPause(this);
        writePropertiesToIntent(getIntent());
        super.onPause();
        // Pairs with registerAudioReceiver in onResume. The field is not cleared, so the next
        // resume replaces it with a fresh receiver.
        if (mAudioContentReceiver != null) unregisterReceiver(mAudioContentReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        AudioActivityCompat.onStopAudioActivity(this);
        super.onStop();
    }

    /**
     * Registration for EventRequestInAppWebView makes uiEvent receive in-app web view requests.
     * Both tracking calls return at once unless the PDF has already loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        PopupRatingManager.INSTANCE.onApplicationResume(this);

        EV.register(EventRequestInAppWebView.EV_NAME, this);
        AudioActivityCompat.onResumeAudioActivity(this);
        registerAudioReceiver();
        trackScreenView();
        trackPageEvent();
    }

    /**
     * Loading failures stop here, so mIsPdfLoaded stays false and tracking stays off.
     */
    @Override
    protected void onPdfLoadingFinished(boolean success) {
        if (!success) return;
        if (getPdfHasMedia()) {
            new RessortLoader().start();
        }
        registerAudioReceiver();
        // Set before the tracking calls below, which return early while this is false. Section
        // labels may still be empty here, because RessortLoader runs in parallel.
        mIsPdfLoaded.set(true);
        trackScreenView();
        trackPageEvent();
    }

    /**
     * Name of the doc
     */
    protected String mDocName;
    /**
     * Ressort per raw page, empty where it equals the previous page's ressort
     */
    protected String[] mRessorts;
    /**
     * Same per-page layout as mRessorts, but each page repeats its section even when it equals the
     * previous one. Only onPdfPageChanged tracking reads it.
     */
    protected String[] mRessortsFilled;
    /**
     * Built from the EXTRA_PDF_PAGE_CMS_ID_SET JSON string. Keys are 1-based page numbers as
     * strings, and the values are passed to C1 tracking. Never null after
     * readPropertiesFromIntent.
     */
    protected JSONObject mCmsIdByPageNr;
    /**
     * Decides through isTrackedGroup how screen names and dimensions are built. It is also
     * appended to every screen name.
     */
    protected String mTrackingGroupCode;

    /**
     * Runs through the base class during creation. It reverses writePropertiesToIntent, so every
     * extra written there must also be read here.
     */
    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        // document name
        mDocName = getIntent().getStringExtra(EXTRA_PDF_DOCUMENT_NAME);
        mGroupName = getIntent().getStringExtra(EXTRA_PDF_GROUP_NAME);

        mTrackingGroupCode = getIntent().getStringExtra(EXTRA_TRACKING_PDF_GROUP_CODE);
        isFreeIssue = getIntent().getBooleanExtra(EXTRA_IS_FREE_ISSUE, false);
        // Always replaced with a fresh set, so handleUrl can iterate it even when the extra is
        // missing.
        mUrlBlackList =  new HashSet<String>();
        ArrayList<String> bl = getIntent().getStringArrayListExtra(EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES);
        if (bl != null) mUrlBlackList.addAll(bl);
        mUrlBlackListAL = bl;

        // A missing extra gives null, and the JSONObject constructor throws on it, so the catch
        // leaves an empty map.
        try {
            String s = getIntent().getStringExtra(EXTRA_PDF_PAGE_CMS_ID_SET);
            mCmsIdByPageNr = new JSONObject(s);
        }
        catch (Throwable thr) {
            mCmsIdByPageNr = new JSONObject();
        }

        PopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(getIntent().getStringExtra(EXTRA_FEEDBACK_HARDWARE_NAME));
        PopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(getIntent().getStringExtra(EXTRA_FEEDBACK_OS_VERSION));
        PopupRatingManager.INSTANCE.setFeedbackAppID(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_ID));
        PopupRatingManager.INSTANCE.setFeedbackDeviceID(getIntent().getStringExtra(EXTRA_FEEDBACK_DEVICE_ID));
        PopupRatingManager.INSTANCE.setFeedbackC1Id(getIntent().getStringExtra(EXTRA_FEEDBACK_C1_ID));
        PopupRatingManager.INSTANCE.setFeedbackAppVersion(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_VERSION));
        PopupRatingManager.INSTANCE.setFeedbackAppName(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_NAME));

        // Preview mode overrides the intent: a preview never gets the extra overview page.
        boolean overviewIncluded = getIntent().getBooleanExtra(EXTRA_OVERVIEW_ENABLED_ID, false);
        overviewEnabled = overviewIncluded && !isPdfPreviewMode();
        overviewSourceId = getIntent().getStringExtra(EXTRA_OVERVIEW_SOURCE_URL_ID);
    }

    /**
     * Called from onPause with getIntent(). The keys must match those read in
     * readPropertiesFromIntent.
     */
    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        // document name
        intent.putExtra(EXTRA_PDF_DOCUMENT_NAME, mDocName);
        intent.putExtra(EXTRA_PDF_GROUP_NAME, mGroupName);
        intent.putExtra(EXTRA_TRACKING_PDF_GROUP_CODE, mTrackingGroupCode);
        intent.putExtra(EXTRA_IS_FREE_ISSUE, isFreeIssue);
        intent.putExtra(EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES, mUrlBlackListAL);
        intent.putExtra(EXTRA_PDF_PAGE_CMS_ID_SET, mCmsIdByPageNr.toString());
        intent.putExtra(EXTRA_OVERVIEW_ENABLED_ID, overviewEnabled);
        // null is turned into "", so a restored activity reads "" rather than null for a missing
        // overview source.
        String overviewId = (overviewSourceId == null?"":overviewSourceId);
        intent.putExtra(EXTRA_OVERVIEW_SOURCE_URL_ID, overviewId);
    }

    /**
     * Created lazily by getAds the first time a page list is built, from the "ads" folder inside
     * the PDF directory.
     */
    protected AdCache mAds;

    /**
     * The original list from the intent, kept only so it can be written back. It is null when the
     * extra was absent.
     */
    protected ArrayList<String> mUrlBlackListAL;
    /**
     * Prefix set that handleUrl matches against.
     */
    protected Set<String> mUrlBlackList;

    /**
     * Lazily builds the cache on first call. Both page-list builders call it once per view page,
     * so the files are parsed only once.
     */
    public AdCache getAds() {
        if (mAds == null) mAds = new AdCache(new File(getPdfDir(), "ads"));
        return mAds;
    }

    /**
     * Builds the fragment for non-PDF view pages created in the page-list builders: the overview
     * tag gives the overview fragment, and every other custom page is treated as an ad whose
     * custom data is the file URL.
     */
    @Override
    protected PageFragment getCustomFragment(int pageFragmentIdx, PdfViewPage page) {
        Bundle args = new Bundle();
        PageFragment fragment;
        // The comparison is case-insensitive, and any custom data that is not a String is compared
        // as "", so it falls to the ad branch.
        if ("supplements_overview_tag".equalsIgnoreCase(page.getCustomPageData() != null
                && page.getCustomPageData() instanceof String ? (String) page.getCustomPageData() : "")) {
            fragment = PdfSupplementsOverviewPage.getInstance(pageFragmentIdx, overviewSourceId);
        } else {
            // The ad fragment gets its URL through the "pageUrl" argument.
            PdfAdvertPageFragment advertFragment = new PdfAdvertPageFragment();
            args.putString("pageUrl", page.getCustomPageData().toString());
            fragment = advertFragment;
        }
        // Both kinds of fragment receive their view-page index through the same bundle.
        args.putInt("pageFragmentIdx", pageFragmentIdx);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends one screen view for the current page. Example: group code "JUB" is not a tracked
     * group, so category is the document name, the second dimension is "" and the screen name is
     * "<docName> : JUB".
     */
    private void trackScreenView(){
        final String customDimensionNone = "";
        if(!mIsPdfLoaded.get()){
            return;
        }
        // For tracked groups, category is the article category of the current page, or "" when it
        // has none.
        final boolean isTrackedGroup = isTrackedGroup();
        final String category = isTrackedGroup ? getCurrentCategory() : mDocName;
        final String cd2 = isTrackedGroup ? category : customDimensionNone;
        final String screenName = category + " : " + mTrackingGroupCode;
        GA.trackScreenView(screenName,cd2);
    }

    /**
     * Runs on each resume and after loading. It returns early while no media is loaded, so an
     * early resume registers nothing. Registers the receiver for the content-received broadcast,
     * then asks RHPMediaBrowserService for the issue's items; the answer arrives in
     * onContentReceived through the receiver.
     */
    private void registerAudioReceiver() {
        if(getPdfMedia() == null){
            return;
        }
        try {
            // The receiver is bound to this activity as its callback target, together with the
            // issue's media and id.
            mAudioContentReceiver = new P4PAudioContentReceiver(this,getPdfMedia(),getPdfIssueId());
            IntentFilter filter = new IntentFilter("de.brimenex.android.p4paudio.CONTENT_RECEIVED");
            registerReceiver(mAudioContentReceiver,filter);
            // The GET_ITEMS action with documentId asks the service for this issue's audio items.
            // unloadPlayer is passed as true.
            Intent intent = new Intent(this, RHPMediaBrowserService.class);
            intent.setAction("de.brimenex.android.p4pmediabrowser.action.GET_ITEMS");
            intent.putExtra("documentId",getPdfIssueId());
            intent.putExtra("unloadPlayer",true);
            startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Overlay panels are closed first, one per back press. Only when none is open does the
     * activity exit with RESULT_CANCELED, unlike the kiosk button, which returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        ThumbOverlayController oc = getOverlayController();
        if ( oc.handleBack() == false ) { //not handled locally
            setResult(RESULT_CANCELED);
            exit();
        }
    }

    /**
     * false -> JUB, PRI or LEO
     */
    private boolean isTrackedGroup() {
        // A missing group code counts as untracked, so the document name is used as the category.
        if(mTrackingGroupCode == null){
            return false;
        }
        return !(mTrackingGroupCode.equalsIgnoreCase("JUB")
                || mTrackingGroupCode.equalsIgnoreCase("PRI")
                || mTrackingGroupCode.equalsIgnoreCase("LEO"));
    }

    /**
     * Returns the "category" of the first article media item with a non-empty category on the
     * current first raw page. Example: items [image, article with "", article with "Sport"] give
     * "Sport".
     */
    private String getCurrentCategory(){
        if(getPdfMedia() == null){
            return "";
        }
        // Before any page is current, raw page 0 is used.
        List<PdfMedia.PdfMediaItem> mediaItems = getPdfMedia().getMediaForPage(mCurrRawPagesIdx != null ? mCurrRawPagesIdx[0] : 0);
        if(mediaItems == null || mediaItems.isEmpty()){
            return "";
        }
        String category = "";
        // Articles with an empty category are skipped, and non-article items are ignored.
        for(PdfMedia.PdfMediaItem mediaItem : mediaItems){
            if(mediaItem instanceof PdfMedia.PdfArticleJson){
                category = ((PdfMedia.PdfArticleJson)mediaItem).getItemJsonObject().optString("category","");
                if(!category.isEmpty()){
                    break;
                }
            }
        }
        return category;
    }

    /**
     * Sends one "ressort_view" event with six dimensions. For untracked groups screen_name is ""
     * and contentGroup is the document name.
     */
    private void trackPageEvent(){
        if(!mIsPdfLoaded.get()){
            return;
        }
        final boolean isTrackedGroup = isTrackedGroup();
        final String category = isTrackedGroup ? getCurrentCategory() : mDocName;
        //paper properties
        final String paperNumber = String.valueOf(getCurrLogicalPageNo()[0]);
        // An empty publishDate stands for a missing release date. The format comes from
        // GA_CONSTS.SDF.
        final String publishDate = getPdfReleaseDate() != null ? GA_CONSTS.SDF.format(getPdfReleaseDate()) : "";
        final String cd1 = isTrackedGroup ? category : "";
        final String cd2 = category+" : "+mTrackingGroupCode; // screen class
        final String cd3 = category;
        final String cd4 = publishDate;
        final String cd6 = paperNumber;
        final String cd7 = "pdf";

        // The keys are the event parameter names. cd5 is not built, so the names jump from cd4 to
        // cd6.
        final HashMap<String,String> dims = new HashMap<>();
        dims.put("screen_name",cd1);
        dims.put("screen_class",cd2);
        dims.put("contentGroup",cd3);
        dims.put("publishDate",cd4);
        dims.put("paper_number",cd6);
        dims.put("paper_version",cd7);

        GA.trackEvent("ressort_view",dims);

    }

    /**
     * Opens an in-app web view full screen over the reader. It is pushed on the back stack, so
     * handleBack finds it in the container and pops it first. A null URL opens nothing.
     */
    public void showWeekliWidgetWebView(String url, boolean isWebHistoryEnabled) {
        if (url == null) return;

        Fragment f = new WeekliWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argUrl", url);
        bundle.putBoolean("fullScreen", true);
        bundle.putBoolean("webHistoryEnabled", isWebHistoryEnabled);
        f.setArguments(bundle);

        // Skips the transaction once the fragment manager is destroyed, since committing then
        // would throw.
        if (!getSupportFragmentManager().isDestroyed()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.pdf_full_screen_container, f)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Runs before the base creation work. get() therefore returns the most recently created
     * instance from then on.
     */
    @Override
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
        sInstance = this;
        C1.get().c1ConnectorInit(this);
        GA.init();
    }

    @Override
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
        AudioActivityCompat.onCreateAudioActivity(this,savedInstanceState,RHPMediaBrowserService.class);
    }

    /**
     * Events of type EventRequestInAppWebView open the web view and count as handled. Every other
     * event goes to the base class.
     */
    @Override
    public boolean uiEvent(String evName, Object evData) {
        if (EventRequestInAppWebView.EV_NAME.equalsIgnoreCase(evName)) {
            EventRequestInAppWebView ev = (EventRequestInAppWebView) evData;
            showWeekliWidgetWebView(ev.getUrl(), ev.isEnableWebHistory());
            return true;
        }
        return super.uiEvent(evName, evData);
    }

    @Override
    protected PdfOverlayController initOverlay() {
        return new PdfActivity.ThumbOverlayController();
    }

    /**
     * Prefers the server word index when server search is on and the index is available. Otherwise
     * it falls back to local library search when local search is on and the library supports it.
     * With server search off and no usable local search, the controller becomes null.
     */
    @Override
    protected PdfTextSearchController initTextSearch(PdfLib lib) {
        // The chosen controller is stored in the static base field as well as returned.
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider serverProvider = new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
            if (serverProvider.isSearchAvailable()) {
                PdfReaderActivity.mTextSearchController = new SearchController(serverProvider);
            } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
                PdfReaderActivity.mTextSearchController = new SearchController(lib);
            }
        } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            PdfReaderActivity.mTextSearchController = new SearchController(lib);
        } else {
            PdfReaderActivity.mTextSearchController = null;
        }
        return PdfReaderActivity.mTextSearchController;
    }

    @Override
    public PdfActivity.ThumbOverlayController getOverlayController() {
        return (PdfActivity.ThumbOverlayController) super.getOverlayController();
    }

    /**
     * Set in onPdfReaderActivityPreCreate and read through get().
     */
    protected static PdfActivity sInstance;
    protected boolean isFreeIssue;

    /**
     * Returns the most recently created activity, or null before the first creation.
     */
    public static PdfActivity get() {
        return sInstance;
    }

    /**
     * Custom pages are the inserted ad and overview pages. Passing true hides the toolbar there
     * (invisible, or gone in preview mode).
     */
    @Override
    protected void onCustomPageSelected(PageFragment fragment, int customPageIdx) {
        if (mOverlayController != null) {
            ((ThumbOverlayController) mOverlayController).setToolbarVisible(true);
        }
    }

    /**
     * Real PDF pages show the toolbar again, and each selection sends screen and page tracking.
     */
    @Override
    protected void onPdfPageSelected(PdfViewPageFragment fragment, int pageFragmentIdx, int[] pageIdx, int[] tileIdx, int[] scroll) {
        if ( mOverlayController != null ) {
            ((PdfActivity.ThumbOverlayController)mOverlayController).setToolbarVisible(false);
        }
        trackScreenView();
        trackPageEvent();
    }

    /**
     * Never returns null, so callers can use the result in text directly.
     */
    public String getGroupName() {
        return mGroupName == null ? "" : mGroupName;
    }

    /**
     * Text search controller that shows the hit count in the search header.
     */
    class SearchController extends PdfTextSearchController {

        /**
         * The provider is either the server word index or the local PDF library, as chosen in
         * initTextSearch.
         */
        public SearchController(PdfTextSearchProvider searchProvider) {
            super(searchProvider);
        }

        @Override
        public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            super.onItemClick(parent, view, position, id);
        }

        /**
         * Result callbacks can arrive off the UI thread, so the count is captured in a final local
         * and the label is set inside runOnUiThread. This shows the size of the newest batch only.
         */
        @Override
        public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask searchTask, List<PdfTextSearchResult> currHits, List<PdfTextSearchResult> newHits) {
            super.pdfTextSearchOnNewResults(searchTask, currHits, newHits);
            final int sz = newHits.size();
            // R.string.pdfSearchHeaderFormat is filled with the count and parsed as HTML.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText( Html.fromHtml(getOuterActivity().getString(R.string.pdfSearchHeaderFormat, sz + "")), TextView.BufferType.SPANNABLE);
                }
            });
        }

        /**
         * When the search completes, the label shows the total number of results instead of the
         * last batch size.
         */
        @Override
        public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask searchTask, List<PdfTextSearchResult> allResults) {
            super.pdfTextSearchOnSearchCompleted(searchTask, allResults);
            final int sz = allResults.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText( Html.fromHtml( getOuterActivity().getString(R.string.pdfSearchHeaderFormat, sz + "")), TextView.BufferType.SPANNABLE);
                }
            });
        }

        /**
         * Gives the anonymous Runnables a named reference to the activity for getString.
         */
        final PdfActivity getOuterActivity(){ return PdfActivity.this;}
        /**
         * Looked up in the activity's view tree when each controller is built. The search view
         * must already be inflated then, or the calls above fail.
         */
        protected TextView hitCountText = (TextView) findViewById(R.id.pdfSearchHitCountText);
    }

    /**
     * Drives the reader overlay: thumbnail list, search, toolbar, bookmark, share, cut, print,
     * playlist and back-to-kiosk. onClick routes every tap, including taps on the dimmed outer
     * layouts, through one ordered decision. getCount and the holders add the optional overview
     * thumbnail.
     */
    class ThumbOverlayController extends PdfOverlayController {

        View thumbsToggleBtn;
        View searchOuterLayout;
        View toolbarLayout;
        View toolbarBtn;
        View printBtn;
        View playlistBtn;
        View backToKioskBtn;
        boolean previewMode;

        /**
         * Wires the buttons to this controller before preview mode hides some of them. Views
         * missing from the layout would fail here with a NullPointerException.
         */
        @Override
        protected View init() {
            View root = super.init();
            this.previewMode = isPdfPreviewMode();
            thumbsToggleBtn = root.findViewById(R.id.pdfThumbsToggleBtn);
            thumbsToggleBtn.setOnClickListener(this);
            searchOuterLayout = root.findViewById(R.id.pdfOverlaySearchOuterLayout);
            searchOuterLayout.setOnClickListener(this);
            // Remembers the current raw page, which the bookmark buttons toggle.
            mCurrRawPageIdx = getCurrRawPageIdx();

            toolbarLayout = root.findViewById(R.id.pdfOverlayToolbarLayout);
            // Only smartphones have a separate button that toggles the toolbar. On tablets
            // toolbarBtn stays null, and setToolbarVisible and handleBack check for that.
            if (RHPApp.get().isSmartphone()) {
                toolbarBtn = root.findViewById(R.id.pdfToolbarButton);
                toolbarBtn.setOnClickListener(this);
            }

            // The print button is looked up in the whole activity, not just the overlay root.
            printBtn = getPdfActivity().findViewById(R.id.pdfOverlayPrintOptionBtn);

            if (PrintUtils.isPrintingAvailable()) {
                printBtn.setOnClickListener(this);
            } else {
                printBtn.setVisibility(View.GONE);
            }

            backToKioskBtn = root.findViewById(R.id.pdfBackToKioskButton);
            backToKioskBtn.setOnClickListener(this);

            playlistBtn = root.findViewById(R.id.pdfOverlayPlaylistBtn);
            // Stays disabled until onContentReceived delivers a non-empty playlist.
            playlistBtn.setEnabled(false);
            playlistBtn.setOnClickListener(this);
            // Preview mode hides the toolbar button on phones, and the bookmark, print, cut, share
            // and search buttons on tablets.
            if (previewMode) {
                if (RHPApp.get().isSmartphone()) {
                    toolbarBtn.setVisibility(View.GONE);
                } else {
                    mBookmarkBtn.setVisibility(View.GONE);
                    printBtn.setVisibility(View.GONE);
                    mCutOptBtn.setVisibility(View.GONE);
                    mSharePageBtn.setVisibility(View.GONE);
                    if (mSearchOptBtn != null) mSearchOptBtn.setVisibility(View.GONE);
                }
            }

            // Runs after the preview branch, so the share button ends up visible even in preview
            // mode.
            if (mSharePageBtn != null) {
                mSharePageBtn.setVisibility(View.VISIBLE);
                mSharePageBtn.setOnClickListener(this);
            }
            return root;
        }

        @Override
        protected PdfOverlayController.PageThumbItemViewHolder createPageThumbItemViewHolder(View view) {
            return new ThumbViewHolder(view);
        }

        @Override
        protected SendPageByMailRequest createSendPageByMailRequest(File[] pageFiles, int[] pageIdx) {
            return new PageMailRequest(pageFiles, pageIdx);
        }

        /**
         * Closes one layer per call and reports whether it did. The order of checks sets the
         * priority: full-screen web view, thumbnails, search, cut cloud, share cloud, then the
         * phone toolbar. A false result lets onBackPressed exit.
         */
        public boolean handleBack() {
            Fragment f =  getSupportFragmentManager().findFragmentById(R.id.pdf_full_screen_container);
            if( f != null ) {
                getSupportFragmentManager().popBackStack();
                return true;
            }
            // Clicking the toggle goes through onClick, so the state of the thumbs button is reset
            // together with the list.
            if (mOverlayThumbsList.getVisibility() == View.VISIBLE) {
                thumbsToggleBtn.performClick();
                return true;
            }
            if (mSearchCloud != null && mSearchCloud.getVisibility() == View.VISIBLE) {
                if ( mSearchOptBtn != null) {
                    mSearchOptBtn.performClick();
                    return true;
                }
            }
            // The cut and share clouds are closed directly, along with the outer layout that dims
            // behind them.
            if (mCutOptCloud.getVisibility() == View.VISIBLE) {
                mOverlayOuterLayout.setVisibility(View.GONE);
                mCutOptCloud.setVisibility(View.GONE);
                return true;
            }
            if (mSharePageCloud.getVisibility() == View.VISIBLE) {
                mOverlayOuterLayout.setVisibility(View.GONE);
                mSharePageCloud.setVisibility(View.GONE);
                return true;
            }
            // toolbarBtn only exists on phones, and the click goes through onClick to collapse the
            // toolbar.
            if (toolbarBtn != null && toolbarBtn.isActivated()) {
                toolbarBtn.performClick();
                return true;
            }
            return false;
        }

        /**
         * The parameter is true for inserted ad and overview pages. Example on a phone with the
         * toolbar opened: on a PDF page the layout shows, and on an ad page both button and layout
         * hide.
         */
        public void setToolbarVisible(boolean isCustomPage) {
            if (previewMode) {
                toolbarLayout.setVisibility(View.GONE);

                if (toolbarBtn != null) toolbarBtn.setVisibility(View.GONE);
                return;
            }

            // On tablets the toolbar is permanent on PDF pages. INVISIBLE keeps its space on
            // custom pages, so the layout does not shift.
            if (RHPApp.get().isTablet()) {
                toolbarLayout.setVisibility(isCustomPage ? View.INVISIBLE : View.VISIBLE);
            }
            else {
                toolbarBtn.setVisibility(isCustomPage ? View.INVISIBLE : View.VISIBLE);

                if (toolbarBtn.isActivated() && !isCustomPage) {
                    toolbarLayout.setVisibility(View.VISIBLE);
                }
                else {
                    toolbarLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Closes open overlays by simulating taps, so that onClick runs its own reset logic rather
         * than duplicating it here.
         */
        @Override
        public void hideClouds() {
            if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
                mOverlayOuterLayout.performClick();
            }
            if (searchOuterLayout != null && searchOuterLayout.getVisibility() == View.VISIBLE) {
                searchOuterLayout.performClick();
            }
        }

        /**
         * The thumbnail position last tapped. ThumbViewHolder highlights the item at this
         * position.
         */
        int currPageIdx = 0;

        @Override
        public void onClick(View v) {
            // An open search overlay takes priority: any tap, or a tap on the search background,
            // first closes search and thumbnails. Bookmark, share and cut taps are still honoured.
            // Any other tap is treated as a tap on the outer layout.
            if ( searchOuterLayout.getVisibility() == View.VISIBLE || v == searchOuterLayout) {
                mSearchOptBtn.setActivated(false);
                searchOuterLayout.setVisibility(View.GONE);
                if (thumbsToggleBtn.isActivated()) {
                    mOverlayThumbsList.setVisibility(View.INVISIBLE);
                    thumbsToggleBtn.setActivated(false);
                }

                // In this path the bookmark is toggled without the confirmation dialog shown in
                // the plain bookmark branch below.
                if (v == mBookmarkBtn) {
                    if (hasBookmark(mCurrRawPageIdx)) {
                        unsetBookmark(mCurrRawPageIdx);
                    }
                    else {
                        setBookmark(mCurrRawPageIdx);
                    }
                }
                else if (v == mSharePageBtn || v == mCutOptBtn) {
                    super.onClick(v);
                }
                else {
                    // Passing mOverlayOuterLayout lets the base class close whatever cloud it has
                    // open.
                    super.onClick(mOverlayOuterLayout);
                }
            }
            else if (v == thumbsToggleBtn || mOverlayThumbsList.getVisibility() == View.VISIBLE) {
                // While the thumbnail list is shown, any tap reaching this branch closes it again.
                // searchOuterLayout is shown with the list as a tap-catching background.
                if (thumbsToggleBtn.isActivated() ) {
                    mOverlayThumbsList.setVisibility(View.INVISIBLE);
                    searchOuterLayout.setVisibility(View.GONE);
                    thumbsToggleBtn.setActivated( false);
                }
                else {
                    mOverlayThumbsList.setVisibility(View.VISIBLE);
                    searchOuterLayout.setVisibility(View.VISIBLE);
                    thumbsToggleBtn.setActivated( true);
                    GA.legacyTrackEvent("Inhaltsverzeichnis", "pdf-edition", mGroupName);
                }
            }
            else if (v == mSearchOptBtn) {
                // A tap on searchOuterLayout later lands in the first branch and closes search
                // again.
                searchOuterLayout.setVisibility(View.VISIBLE);
                mSearchCloud.setVisibility(View.VISIBLE);
                mSearchOptBtn.setActivated(true);
                mSearchEdit.requestFocus();
                // The keyboard opens only when the current phrase is shorter than the minimum
                // search length or there are no results yet.
                if ( mSearchEdit.getText().length() < getPdfActivity().getTextSearch().getMinSearchPhraseLen()
                        || getPdfActivity().getTextSearch().getCount() == 0)
                {
                    mInputMethodManager.showSoftInput( mSearchEdit, 0);
                }
                C1.get().trackEvent("NA_Suche (lokal)", C1.C1DocType.Search, null, isFreeIssue, null, null, null);
            }
            else if (v == mBookmarkBtn) {
                // Only adding a bookmark shows a confirmation dialog and sends tracking; removing
                // one does neither.
                if (hasBookmark(mCurrRawPageIdx))  {
                    unsetBookmark( mCurrRawPageIdx);
                }
                else {
                    setBookmark( mCurrRawPageIdx);
                    showMsgOkDialog(0,R.string.pdf_merk_added, 0, null);
                    GA.legacyTrackEvent("Favoriten setzen", "pdf-edition", mGroupName);
                }
            }
            else if (v == toolbarBtn) {
                // Phone-only toggle. setToolbarVisible reads the activated state to decide whether
                // the toolbar reappears after a page change.
                if (toolbarBtn.isActivated()) {
                    toolbarLayout.setVisibility(View.GONE);
                    toolbarBtn.setActivated(false);
                }
                else {
                    toolbarLayout.setVisibility(View.VISIBLE);
                    toolbarBtn.setActivated(true);
                }
            }
            else if (v == mSharePageBtn) {
                // Tracks, then lets the base class open the share cloud.
                GA.legacyTrackEvent("Teilen", "pdf-edition", mGroupName);
                super.onClick(v);
            }
            else if (v == printBtn) {
                try {
                    // A single raw page that is a double page is rendered at the double width. Two
                    // separate pages each use the normal width.
                    int tileWidth = mSharePageImgWidth;
                    int[] rawPageIdx = getCurrRawPageIdx();
                    if (rawPageIdx.length == 1 && getPdfLib().getPage(rawPageIdx[0]).isDoublePage()) {
                        tileWidth = mSharePageImgDoubleWidth;
                    }
                    // The task drives itself from its constructor through tile callbacks, so no
                    // reference is kept.
                    new PagePrintTask(rawPageIdx, tileWidth, mSharePageImgHeight);
                }
                catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }
            else if (v == backToKioskBtn) {
                // RESULT_OK tells the caller the user asked for the kiosk, unlike the
                // RESULT_CANCELED sent by a plain back press.
                setResult(RESULT_OK);
                exit();
            }
            else if (v == playlistBtn) {
                // Without a connected media controller the tap does nothing.
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(PdfActivity.this);
                if (mediaController == null) return;
                MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                // When the player needs preparing, the playlist is loaded without starting
                // playback. The start position is -1, the flag passed is false, and the issue id
                // is the parent.
                if(AudioPlayer.shouldPreparePlayer(mediaController)){
                    Bundle createdBundle = BaseMediaBrowserService.createPlaybackBundle(audioItems, -1L,false);
                    createdBundle.putInt("parentId",getPdfIssueId());
                    transportControls.prepareFromMediaId("uniqueIdToPreparePlaylistWithoutPlayer",createdBundle);
                }
                // The full player opens with its playlist shown. Whether the player part is hidden
                // depends on the controller's state.
                Intent intent = new Intent(getPdfActivity(), RHPFullPlayerActivity.class);
                intent.putExtra("EXTRA_SHOW_PLAYLIST",true);
                intent.putExtra("EXTRA_HIDE_PLAYER", AudioPlayer.shouldHidePlayer(mediaController));
                getPdfActivity().startActivity(intent);
            }
            else {
               // Every other view is handled by the base controller.
               super.onClick(v);
            }


        }

        /**
         * Example: 20 thumbnails from the base plus the overview gives 21, so position 20 is the
         * overview item.
         */
        @Override
        public int getCount() {
            if( overviewEnabled) return super.getCount() + 1;
            else return super.getCount();
        }

        /**
         * Index 1 uses the title-page label. Otherwise one index gives the single-page format and
         * two give the double-page format.
         */
        @Override
        public String formatThumbPageIdxText(int[] pageIdx) {
            if (pageIdx[0] == 1) return mTitlePageNumberStr;
            if (pageIdx.length == 1) return String.format(mSinglePageFormatStr, pageIdx[0]);
            return String.format(mDoublePageFormatStr, pageIdx[0], pageIdx[1]);
        }

        /**
         * The overview is always the last position of the thumbnail list when it is enabled.
         */
        private boolean isOverviewPage(int position) {
            boolean onOverviewPage = false;
            // Example: with getCount() 21, only position 20 qualifies.
            if( overviewEnabled && getCount() == position + 1) {
                onOverviewPage = true;
            }
            return onOverviewPage;
        }

        /**
         * Stores the tapped position for highlighting before navigating.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            currPageIdx = position;
            // Other positions map straight to raw page indexes.
            if (!isOverviewPage(position)) {
                selectRawPage(position, false);
            } else {
                // The overview view page is appended last by both page-list builders, so the last
                // pager item is the overview. Notifying redraws the highlight, since no page
                // selection follows from this.
                mPager.setCurrentItem(mPages.size() - 1, false);
                notifyDataSetChanged();
            }
        }

        /**
         * Holders are attached as the view tag when views are inflated and reused for recycled
         * views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getPdfActivity()).inflate(R.layout.pdf_page_thumb_item, parent, false);
                ThumbViewHolder h = new ThumbViewHolder(convertView);
                convertView.setTag(h);
            }
            PageThumbItemViewHolder h = (PageThumbItemViewHolder) convertView.getTag();
            // Positions beyond the raw pages, which can only be the overview, get an empty
            // placeholder raw page so the base holder can be set up.
            if( position < mRawPages.length) {
                h.setup(mRawPages[position], position);
            }
            else {
                h.setup(new PdfRawPage(null, position, 0,0), position);
            }

            return convertView;
        }

        /**
         * After the base handling, each visible page sends a legacy event and C1 tracking. A
         * spread tracks both of its pages with the same code.
         */
        @Override
        public void onPdfPageChanged(int[] pageIdx) {
            super.onPdfPageChanged(pageIdx);
            // Release date as eight ddMMyyyy digits for the C1 path, or "" when none.
            String releaseDate = getPdfReleaseDate() != null ? c1DateFormatter.format(getPdfReleaseDate()) : "";
            GA.trackScreen("RE_Darstellung_PDF", PdfActivity.this);
            String ressort = getRessortFilled(pageIdx[0]);
            // ressort is null for pages that have media but no article item, and those pages are
            // not tracked.
            if ( ressort != null && mDocName != null) {
                GA.legacyTrackEvent(ressort, "pdf-edition", mDocName);

                // An empty section falls back to the document name with spaces turned into
                // hyphens, for example "Die Zeitung" becomes "Die-Zeitung".
                String c1en = ressort.length() > 0 ? ressort : PdfActivity.this.mDocName.replace(' ', '-');
                // mCmsIdByPageNr keys are 1-based, so raw index 4 looks up "5". A missing key
                // yields "".
                String cmsId = Integer.toString(pageIdx[0] + 1);
                C1.get().trackEvent(
                        String.format("/PDF/%s/%s/%s", PdfActivity.this.mGroupName, releaseDate, c1en),
                        C1.C1DocType.Ressort, c1en,
                        isFreeIssue, null, null, mCmsIdByPageNr.optString(cmsId));
            }
            // The second index of a double-page spread is tracked the same way.
            if (pageIdx.length > 1) {
                ressort = getRessortFilled(pageIdx[1]);
                if ( ressort != null && mDocName != null) {
                    GA.legacyTrackEvent(ressort, "pdf-edition", mDocName);
                    String c1en = ressort.length() > 0 ? ressort : PdfActivity.this.mDocName.replace(' ', '-');
                    String cmsId = Integer.toString(pageIdx[1] + 1);
                    C1.get().trackEvent(
                            String.format("/PDF/%s/%s/%s", PdfActivity.this.mGroupName, releaseDate, c1en),
                            C1.C1DocType.Ressort, c1en,
                            isFreeIssue, null, null, mCmsIdByPageNr.optString(cmsId));
                }
            }
        }

        /**
         * Adds a section label to each thumbnail and handles the overview thumbnail.
         */
        class ThumbViewHolder extends PageThumbItemViewHolder {

            TextView ressortText;

            public ThumbViewHolder(View itemView) {
                super(itemView);
                ressortText = (TextView) itemView.findViewById(R.id.pdfOThumbRessortTextView);
            }

            /**
             * The overview position shows the total count as its page number, the "Prospekte"
             * label and a fixed image instead of a page render.
             */
            @Override
            public void setup(PdfRawPage p, int position) {
                // mRessorts labels only the first page of each run, so consecutive pages of one
                // section show the label once.
                if(!isOverviewPage(position)) {
                    super.setup(p, position);
                    ressortText.setText(getRessort(position));
                }
                else {
                    mPageNoText.setText(String.format(ThumbOverlayController.this.mSinglePageFormatStr, ThumbOverlayController.this.getCount()));
                    ressortText.setText("Prospekte");
                    mDoublePageThumbImage.setVisibility(View.GONE);
                    mSinglePageThumbImage.setVisibility(View.VISIBLE);
                    mSinglePageThumbImage.setImageResource(R.drawable.weekli_thumb);
                }

                // The background is set in both cases because recycled views may still have the
                // highlight.
                if (position == currPageIdx) {
                    mBg.setBackgroundColor( getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
                }
                else {
                    mBg.setBackgroundColor( 0);
                }
            }

        }

        /**
         * Prints pages one after another: it requests a fit-page tile per page and prints each as
         * it arrives. The next tile is requested from the previous callback, and the blocking
         * progress is hidden on the UI thread after the last one.
         */
        class PagePrintTask implements PdfTileListener, Runnable, DialogInterface.OnCancelListener {

            int[] pageNos;
            int tileWidth;
            int tileHeight;
            /**
             * Index into pageNos of the page currently being rendered and printed.
             */
            int tileIdx = 0;
            String titlePrefix;
            /**
             * Set by the progress dialog's cancel. Later tile callbacks then return without
             * printing or requesting more.
             */
            boolean cancelled = false;


            /**
             * The task is its own cancel listener, so cancelling the progress dialog stops the
             * chain.
             */
            public PagePrintTask(int[] pageNos, int tileWidth, int tileHeight) {
                this.pageNos = pageNos;
                this.tileWidth = tileWidth;
                this.tileHeight = tileHeight;
                showBlockingProgress(R.string.printGeneratingPage, this);

                Rect pageBounds = new Rect(0,0,tileWidth,tileHeight);
                titlePrefix = getPdfTitle() + ": ";
                // The tile manager reports the tile to this listener when it is ready. A tile that
                // is already available is handled directly below.
                PdfTileManager.Tile tile = getTileManager().requestFitPageTile(pageNos[tileIdx],false, true, tileWidth, tileHeight, this);
                if (tile != null && tile.getBitmap() != null) onTileAvailable(tile, tile.isFullPage());
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }

            /**
             * Runs for each tile in turn and advances tileIdx. Example for pages {4, 5}: page 4
             * prints as "<title>: 5", then page 5 is requested and prints as "<title>: 6", after
             * which the progress is hidden.
             */
            @Override
            public void onTileAvailable(PdfTileManager.Tile tile, boolean isFullPage) {
                // Cancellation stops the chain without printing or requesting more.
                if ( cancelled) return;
                if ( tile.getBitmap() != null) {
                    PrintUtils.printBitmapContent(titlePrefix + (pageNos[tileIdx] + 1), tile.getBitmap(), PdfActivity.this, 1);
                }

                //pages to print are defined, continue printing, or signalize job is done
                if (++tileIdx < pageNos.length) {
                    // The same listener receives the next tile, which keeps the pages in order.
                    getTileManager().requestFitPageTile(pageNos[tileIdx], false, true, tileWidth, tileHeight, this);
                }
                else {
                    // The last page is done. The progress is hidden on the UI thread, because tile
                    // callbacks may run elsewhere.
                    runOnUiThread(this);
                }

            }

            /**
             * Runs only through runOnUiThread after the final tile.
             */
            @Override
            public void run() {
                // all tasks completed -> hide overlay
                hideBlockingProgress();
            }
        }

        /**
         * Supplies the text for emailing pages. The subject uses the logical page numbers and the
         * group name.
         */
        private class PageMailRequest extends SendPageByMailRequest {

            public PageMailRequest(File[] files, int[] rawPageIdx) {
                super(files, rawPageIdx);
            }

            @Override
            protected String getBody(int[] rawPageIdx) {
                 return getString(R.string.sendPdfPageMailBody);
            }

            @Override
            protected String getSubject(int[] rawPageIdx) {
                // "" when no logical page is known. Otherwise this is the first logical page
                // number.
                String pg = getCurrLogicalPageNo() == null ? "" : ("" + PdfActivity.this.getCurrLogicalPageNo()[0]);

                // A spread gives a range such as "3-4", and a single page gives "3".
                return String.format("MORGENBLATT: Seite %s aus der Ausgabe %s",
                        getCurrLogicalPageNo().length > 1 ? pg + "-" + getCurrLogicalPageNo()[1] : pg,
                        PdfActivity.this.mGroupName);
            }
        }
    }

    /**
     * Adds an ad view page before each page whose first raw page has an ad, then appends the
     * overview page when enabled. The base list is changed in place and returned.
     */
    @Override
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib lib) {
        List<PdfViewPage> portraitPageList =  super.pdfProcessPagesForPortrait(lib);
        List<PdfViewPage> withAdsList = portraitPageList;

        // vertical is simple, insert right to the left of logical alignment
        int adCnt = 0;
        // The size is read on each pass, so the loop covers pages inserted during it.
        for (int i = 0; i < withAdsList.size(); i++) {
            PdfViewPage pp = withAdsList.get(i);

            // Raw index plus one, because ads.json is keyed by 1-based page numbers.
            String path = getAds().getAdUrl(pp.getRawPageIdx()[0] + 1);
            if (path == null) continue;

            // The ad is created with the current list position, the next ad counter and the file
            // URL, which getCustomFragment later reads as custom page data.
            withAdsList.add(i, new PdfViewPage(i, new int[]{adCnt++}, path));
            // Skips past the page that was just shifted right. Example: [A, B] with an ad for B
            // becomes [A, ad0, B], and the loop continues after B, so B is not checked again.
            i++;
        }

        // The overview goes last. The overview branch of onItemClick relies on it being the final
        // pager item.
        if( overviewEnabled) {
            withAdsList.add(new PdfViewPage(withAdsList.size(), new int[]{0}, "supplements_overview_tag"));
        }
        return withAdsList;
    }

    /**
     * Same ad insertion and overview logic as the portrait builder, run on the landscape base
     * pages. Spreads are keyed by their first raw page only.
     */
    @Override
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib lib) {
        List<PdfViewPage> portraitPageList =  super.pdfProcessPagesForLandscape(lib);

        // each ad page is put on its own page, inserted before the page it belongs to
        List<PdfViewPage> withAdsList = portraitPageList;

        int adCnt = 0;
        // The size is read on each pass because ads are inserted while iterating.
        for (int i = 0; i < withAdsList.size(); i++) {
            PdfViewPage pp = withAdsList.get(i);

            // Only the first raw page of a spread is checked. An ad for the right-hand page of a
            // spread is not inserted.
            String path = getAds().getAdUrl(pp.getRawPageIdx()[0] + 1);
            if (path == null) continue; // nothing to do for non-ad pages

            // The ad is inserted before the spread it belongs to, and adCnt numbers ads in order
            // of appearance.
            withAdsList.add(i, new PdfViewPage(i, new int[]{adCnt++}, path));
            i++;
        }

        // Appended last, which matches isOverviewPage and onItemClick.
        if( overviewEnabled) {
            withAdsList.add(new PdfViewPage(withAdsList.size(), new int[]{0}, "supplements_overview_tag"));
        }
        return withAdsList;
    }

    /**
     * C1 resort tracking
     */
    public String getRessort(int raw) {
        // Until RessortLoader finishes, every page reads as "".
        if (mRessorts == null) return "";
        // Pages where a section repeats the previous one hold "", as built by RessortLoader.
        return mRessorts[raw];
    }

    /**
     * C1 resort tracking, ressort filled in for every page
     */
    public String getRessortFilled(int raw) {
        // Indexes past the array give "". A stored null is still returned for pages with media but
        // no article item.
        if (mRessortsFilled == null || raw > mRessortsFilled.length -1) return "";
        return mRessortsFilled[raw];
    }

    /**
     * handle url - returns true if URL starts with a prefix on the blacklist
     */
    public boolean handleUrl(String url) {
        // Any matching prefix opens the URL in an external viewer instead of the in-app view.
        for (String blackListUrlPrefix : mUrlBlackList) {
            if (url.startsWith(blackListUrlPrefix)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (Throwable thr) {
                }
                // A match returns true even if no activity could open the URL, so the caller does
                // not load it in-app either.
                return true;
            }
        }
        return false;
    }
    /**
     * Called through mAudioContentReceiver after the GET_ITEMS request. The items are kept for the
     * playlist button, which is enabled and shown only when there are items.
     */
    @Override
    public void onContentReceived(List<P4PAudioItem> items) {
        audioItems = items;
        ThumbOverlayController overlayController = getOverlayController();
        // An empty list hides the button entirely rather than just disabling it.
        boolean shouldEnablePlaylistBtn = !audioItems.isEmpty();
        overlayController.playlistBtn.setEnabled(shouldEnablePlaylistBtn);
        overlayController.playlistBtn.setVisibility(shouldEnablePlaylistBtn ? View.VISIBLE : View.GONE);
    }

    /**
     * Started from onPdfLoadingFinished when the PDF has media. It builds both section arrays off
     * the UI thread and then refreshes the thumbnails.
     */
    class RessortLoader extends Thread {
        @Override
        public void run() {
            try {
                // Both arrays have one entry per raw page, indexed like getMediaForPage.
                String[] ressorts = new String[getAllPdfRawPages().length];
                String[] ressortsFilled = new String[getAllPdfRawPages().length];
                String lastressort = "";
                // The first article item of each page decides its section. Example: sections
                // Sport, Sport, Politik give mRessorts ["Sport", "", "Politik"] and
                // mRessortsFilled ["Sport", "Sport", "Politik"].
                for( int i=0; i<ressorts.length;i++) {
                    List<PdfMedia.PdfMediaItem> items = getPdfMedia().getMediaForPage(i);
                    String ressort = "";
                    if (items != null && !items.isEmpty()) {
                        for (PdfMedia.PdfMediaItem item : items) {
                            if (item instanceof PdfMedia.PdfArticleJson) {
                                ressort = ((PdfMedia.PdfArticleJson) item).getItemJsonObject().optString("category", "");
                                // lastressort changes only when a new section starts, so pages
                                // without media do not break a run of the same section.
                                if (ressort.equals(lastressort)) {
                                    ressorts[i] = "";
                                    ressortsFilled[i] = ressort;
                                } else {
                                    ressortsFilled[i] = ressorts[i] = ressort;
                                    lastressort = ressort;
                                }
                                break;
                            }
                        }
                    } else {
                        // Pages without media get "" in both arrays.
                        ressortsFilled[i] = ressorts[i] = "";
                    }
                }
                // The fields are assigned only after both arrays are complete, so readers see
                // either nothing or the finished arrays.
                mRessorts = ressorts;
                mRessortsFilled = ressortsFilled;
                // Thumbnails are rebuilt on the UI thread so their section labels appear.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOverlayController != null) {
                            mOverlayController.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
