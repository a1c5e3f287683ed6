/*
 * Configures the shared App framework for this app and sorts its PDF groups by short-name prefix.
 * setupConfig builds the C config and sets up the readers, date formats, push channel defaults,
 * cloud bookmarks and the C1 client. setupRegionals fills the group fields for regions, LEO,
 * Sunday, Prospekte, special topics, anniversary, PRERAS and PRISMA. The is*, get*Docs and
 * get*ForDoc methods then read these fields, for example to find the supplement released on the
 * same day as an issue. The selected region is kept in shared preferences, while tmpRegionGroup
 * holds a temporary choice that events can change. A DocAccessFilter is added to the abo model on
 * every load and restore, and OldIssuesCleanupTask picks old issues to delete.
 */
package de.brimenex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerOfflineFactory;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.thumbs.ThumbsManager;

import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.c1sdk.RHPExternalAboC1;
import de.brimenex.android.tracking.GA_CONSTS;
import de.brimenex.android.xmlfeatures.Article;
import de.brimenex.android.xmlfeatures.ArticleManager;
import de.brimenex.android.xmlfeatures.HistoricalRestoreManager;
import de.brimenex.android.xmlfeatures.MerkzettelManager;
import de.brimenex.android.xmlfeatures.SearchManager;
import de.brimenex.android.xmlfeatures.ThemenMonitorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the events registered in initOnMainActivityCreate through uiEvent. setupConfig
 * registers this instance as the auto-download action factory.
 */
public class RHPApp extends App implements EvReceiver, AutoDownloadService.ActionFactory
{


    /**
     * Posted by setSelectedRegionPdfGroup, with the new PdfGroup as data. It is posted only when
     * the short name differs, ignoring case, from the stored code.
     */
    public static final String EV_REGION_CHANGED = "evRegionChanged";
    public static final String EV_TRIAL_ABO_ACTIVATED = "evTrialAboActivated";

    /**
     * Posted by setAppMode with the Boolean html flag, after the flag has been written to
     * preferences.
     */
    public static final String EV_APPMODE_CHANGED = "evAppModeChanged";


    public static final String EV_OPENED_READER = "evOpenedReader";


    public static final boolean AUTO_DOWNLOAD = false;

    /**
     * Preference key for the group id of the selected region. setSelectedRegionPdfGroup writes it,
     * and setupRegionals refreshes it whenever the stored code matches a loaded group.
     */
    public static final String PREF_SELECTED_REGION_PDFGROUP_ID = "selectedRegionPdfGroupId";




    /**
     * Sentinel code that getSelectedRegionCode returns when nothing is stored.
     * getSelectedRegionPdfGroup maps it to null, and isBoardingDone then reports false.
     */
    public static final String GROUP_CODE_DEFAULT = "DEFAULT";
    public static final String GROUP_CODE_PRISMA = "PRISMA";
    /**
     * The prefix constants are matched with startsWith, case-sensitive, against group short names,
     * so LEO-HTML also counts as a LEO group. PRISMA is the only code that is compared for exact
     * equality.
     */
    public static final String GROUP_CODE_PREFFIX_LEO = "LEO";
    public static final String GROUP_CODE_LEO_HTML = "LEO-HTML";
    public static final String GROUP_CODE_PREFFIX_SUNDAY = "SUN";
    public static final String GROUP_CODE_PREFFIX_PROSPEKTE = "PRP";
    public static final String GROUP_CODE_PREFFIX_SONDERTHEMEN = "BLG";
    public static final String GROUP_CODE_PREFFIX_ANNIVERSARY = "JUBI";
    public static final String GROUP_CODE_PREFFIX_PRERAS = "PRERAS";



    public static final String DATENSCHUTZ_KEY = "PrivacyUrl";
    public static final String IMPRESSUM_KEY = "ImpressumUrl";
    public static final String TUTORIAL_KEY = "TutorialUrl";
    public static final String FAQ_KEY = "FaqUrl";

    /**
     * C1 related
     */
    public static final String C1_CARD_COMPASS_KEY = "CardCompassUrl";
    public static final String C1_CARD_DEALS_KEY = "CardDealsUrl";
    public static final String C1_CARD_NO_URL_KEY = "NoCardUrlAndroid";
    public static final boolean C1TEST = false;
    public static final String TAG = RHPApp.class.getSimpleName();




    /**
     * Name of a separate SharedPreferences file, used only by getConsentAppId. It is distinct from
     * the App preferences.
     */
    public final static String PREF_CONSENT = "consentSp";




    /**
     * Set by setupRegionals to the last group whose short name starts with SUN. It is null before
     * the first setup, or when no such group exists.
     */
    public PdfGroup getSundayGroup() {
        return this.mSundayPdfGroup;
    }

    /**
     * Delegates to the group overload, so a document in a BLG, JUBI or PRERAS group counts as a
     * bundle.
     */
    public boolean isSonderthemenBundle(PdfDocument pdfDocument) {
        return isSonderthemenBundle(pdfDocument.getGroup());
    }

    public boolean isBrimenex(PdfDocument pdfDocument) {
        // True when the document's group matches none of the six supplement checks. Sunday groups
        // pass because there is no SUN check, so a group named SUN1 counts here.
        return !isLeo(pdfDocument) && !isSonderthemen(pdfDocument) && !isProspekte(pdfDocument) && !isAnniversary(pdfDocument)
                && !isPrisma(pdfDocument) && !isPreRas(pdfDocument);
    }

    public boolean isBrimenex(PdfGroup group) {
        // isSonderthemenBundle already covers BLG, JUBI and PRERAS, so this group check rejects
        // the same prefixes as the document overload. A null short name throws inside the first
        // check.
        return !isLeo(group) && !isSonderthemenBundle(group) && !isProspekte(group) && !isPrisma(group) ;
    }


    public boolean isLeo(PdfDocument pdfDocument) {
        return isLeo(pdfDocument.getGroup());
    }

    public boolean isLeo(PdfGroup group) {
        // Case-sensitive prefix test. A group whose short name is null throws a
        // NullPointerException here.
        if (group.getShortName().startsWith(GROUP_CODE_PREFFIX_LEO)) {
            return true;
        }
        return false;
    }

    /**
     * checks if the selected app mode is html, defaults to true
     */
    public boolean isSelectedAppModeHtml() {
        // Written by setAppMode. A fresh install therefore starts in HTML mode, which getLeoDocs
        // uses to pick the LEO-HTML group.
        return getPreferences().getBoolean("appModeHtml", true);
    }

    public boolean isProspekte(PdfDocument pdfDocument) {
        return isProspekte(pdfDocument.getGroup());
    }

    public boolean isProspekte(PdfGroup group) {
        if (group.getShortName().startsWith(GROUP_CODE_PREFFIX_PROSPEKTE)) {
            return true;
        }
        return false;
    }

    public boolean isSonderthemen(PdfDocument pdfDocument) {
        return isSonderthemen(pdfDocument.getGroup());
    }

    /**
     * Wider than isSonderthemen: anniversary (JUBI) and PRERAS groups are included as well,
     * matching the groups setupRegionals collects into mSonderGroups.
     */
    public boolean isSonderthemenBundle(PdfGroup group) {
        return group.getShortName().startsWith(GROUP_CODE_PREFFIX_SONDERTHEMEN) || group.getShortName().startsWith(GROUP_CODE_PREFFIX_ANNIVERSARY)
                || group.getShortName().startsWith(GROUP_CODE_PREFFIX_PRERAS);
    }

    public boolean isSonderthemen(PdfGroup group) {
        if (group.getShortName().startsWith(GROUP_CODE_PREFFIX_SONDERTHEMEN)) {
            return true;
        }
        return false;
    }

    public boolean isAnniversary(PdfDocument pdfDocument) {
        return isAnniversary(pdfDocument.getGroup());
    }

    public boolean isAnniversary(PdfGroup group) {
        if (group.getShortName().startsWith(GROUP_CODE_PREFFIX_ANNIVERSARY)) {
            return true;
        }
        return false;
    }

    public boolean isPreRas(PdfDocument pdfDocument) {
        return isPreRas(pdfDocument.getGroup());
    }

    public boolean isPreRas(PdfGroup group) {
        if (group.getShortName().startsWith(GROUP_CODE_PREFFIX_PRERAS)) {
            return true;
        }
        return false;
    }

    public boolean isPrisma(PdfDocument pdfDocument) {
        return isPrisma(pdfDocument.getGroup());
    }

    public boolean isPrisma(PdfGroup group) {
        // The constant is the receiver, so a null short name simply yields false instead of
        // throwing.
        return GROUP_CODE_PRISMA.equals(group.getShortName());
    }

    public List<PdfGroup> getRegionGroups() {
        // Returns the live list that setupRegionals built and sorted by name. It is empty until
        // the first setup.
        return mRegionGroups;
    }

    public String getSelectedRegionCode() {
        // Returns DEFAULT when no region was ever chosen.
        return App.getPreferences().getString("selectedRegionCode", GROUP_CODE_DEFAULT);
    }

    public int getSelectedRegionPdfGroupId() {
        // Returns 0 when nothing has been stored.
        return App.getPreferences().getInt(PREF_SELECTED_REGION_PDFGROUP_ID, 0);
    }

    /**
     * Stores the chosen region under the key getSelectedRegionCode reads; null keeps the stored
     * one. A new region gets its push channel on the next lookup and is announced with
     * EV_REGION_CHANGED.
     */
    public void setSelectedRegionPdfGroup(PdfGroup group) {
        // A null group or short name returns early, so the stored code is never overwritten with
        // null.
        if (group == null || group.getShortName() == null) {
            return;
        }
        // The comparison ignores case, so storing ABC over abc is not a change. Even then the new
        // spelling and group id are still written below.
        boolean changed = !group.getShortName().equalsIgnoreCase(getSelectedRegionCode());
        // commit writes synchronously, so the lookup that follows already reads the new code.
        App.editPreferences().putString("selectedRegionCode", group.getShortName())
                .putInt(PREF_SELECTED_REGION_PDFGROUP_ID, group.getGroupId()).commit();
        // The temporary region follows every explicit choice, even when the code did not change.
        tmpRegionGroup = group;
        if (changed) {
            // Clearing the flag makes the lookup check the push subscription again, now for the
            // new group id's channel.
            mRegionPushChannelChecked = false;
            getSelectedRegionPdfGroup();
            EV.post(EV_REGION_CHANGED, group);
        }
    }

    /**
     * Set once the selected region's group-id channel is found subscribed. It is reset by
     * setSelectedRegionPdfGroup when the region changes.
     */
    protected boolean mRegionPushChannelChecked = false;

    /**
     * Looks up the stored code in mRegionGroups, ignoring case, and returns the first match. It
     * returns null for DEFAULT, for an unknown code, or when any exception occurs, such as a null
     * short name. As a side effect it may request push subscriptions, so every caller, including
     * isBoardingDone, can trigger push work.
     */
    public PdfGroup getSelectedRegionPdfGroup() {

        PdfGroup selGroup = null;

        try {
            String currentRegionCode = getSelectedRegionCode();
            if (currentRegionCode.equals(GROUP_CODE_DEFAULT)) {
                return null;
            } else {
                List<PdfGroup> allRegions = getRegionGroups();
                int s = allRegions.size();
                for (int i = 0; i < s; i++) {
                    if (allRegions.get(i).getShortName().equalsIgnoreCase(currentRegionCode)) {
                        selGroup = allRegions.get(i);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
        }

        // When the push manager is unavailable, or no region resolved, the push check is skipped
        // and the group is still returned.
        DirectPushManager dp = DirectPushManager.get();

        if ((dp != null) && (selGroup != null)) {

            // The flag is set only in the subscribed branch. Until the channel reports subscribed,
            // each lookup asks for the subscription again.
            if (!mRegionPushChannelChecked) {

                // check if the region's push channel is subscribed
                if (dp.getChannel(Integer.toString(selGroup.getGroupId())).isSubscribed()) {
                    mRegionPushChannelChecked = true;
                } else {
                    subscribeRegionChannels(selGroup);
                }
            }
        }

        return selGroup;
    }

    /**
     * Builds the channel list for an exclusive subscribe request. Channel 100 is kept if it is
     * already subscribed; channel 101 and the region's group id are added only when 101 is
     * subscribed. For example, 100 on and 101 off gives just 100, while both on with group 412
     * gives 100, 101 and 412. The array of four leaves room for the three possible entries.
     */
    private void subscribeRegionChannels(PdfGroup selGroup) {
        String[] subscribeToChannels = new String[4];
        int c = 0;
        DirectPushManager dp = DirectPushManager.get();

        if (dp.getChannel("100").isSubscribed()) {  // exclusive subscription
            subscribeToChannels[c++] = "100";
        }

        boolean subscribed101 = dp.getChannel("101").isSubscribed();
        if (subscribed101) {  // exclusive subscription
            subscribeToChannels[c++] = "101";
        }

        if (subscribed101) {

            subscribeToChannels[c++] = Integer.toString(selGroup.getGroupId());
        }
        // copyOfRange trims the unused slots, so only the c collected ids are sent.
        dp.requestExclusiveSubcribeToChannels(Arrays.copyOfRange(subscribeToChannels, 0, c));
    }

    /**
     * returns "Ausgabe vom {dd.MM.yyyy}", or "Ausgabe vom {dd.MM.} - {dd.MM.yyyy}"
     * when the document has an end date
     */
    public String formatDateWithAusgabe(PdfDocument pdfDocument) {

        // The release date must be non-null, because SimpleDateFormat.format throws on null.
        Date startDate = pdfDocument.getReleaseDateFull();

        Date endDate = pdfDocument.getEndDate();

        if (endDate == null) {
            // A single date uses the full dd.MM.yyyy pattern. With a range, the start uses
            // shortDateFormat (day and month with a trailing dot) and only the end carries the
            // year.
            return String.format(singleIssueFormat, dateFormat.format(startDate));
        } else {
            String startDateString = shortDateFormat.format(startDate);

            String endDateString = dateFormat.format(endDate);
            return String.format(issueRangeFormat, startDateString, endDateString);
        }
    }


    /**
     * Returns the name unchanged.
     */
    public String formatRegionGroupName(String group) {
        return group;
    }

    /**
     * Formats like formatDateWithAusgabe but without the Ausgabe text. Both dates start in full
     * dd.MM.yyyy form.
     */
    public String formatLeoDate(PdfDocument pdfDocument) {

        Date startDate = pdfDocument.getReleaseDateFull();

        Date endDate = pdfDocument.getEndDate();

        if (endDate == null) {
            return dateFormat.format(startDate);
        } else {

            String startDateString = dateFormat.format(startDate);

            String endDateString = dateFormat.format(endDate);

            // drop the year of the start date when both dates share it
            if (startDateString.endsWith(endDateString.substring(6))) {
                // In dd.MM.yyyy, substring(6) is the four-digit year and substring(0, 6) is the
                // dd.MM. part. So dates in the same year read dd.MM. - dd.MM.yyyy, while dates in
                // different years keep both years.
                startDateString = startDateString.substring(0, 6);
            }

            return startDateString + " - " + endDateString;
        }
    }


    /**
     * Region chosen for the moment, which can differ from the stored selection. The
     * ev_temp_region_changed event, setSelectedRegionPdfGroup and resetTmpRegion update it.
     */
    private PdfGroup tmpRegionGroup;

    public PdfGroup getTmpRegion() {

        // Falls back to the stored selection lazily. If no region is selected it stays null, and
        // the lookup, with its push side effect, runs again on every call.
        if (tmpRegionGroup == null) {
            tmpRegionGroup = getSelectedRegionPdfGroup();
        }

        return tmpRegionGroup;
    }


    /**
     * The group fields are filled by setupRegionals and read by the get*Docs lookups.
     */
    protected PdfGroup mSundayPdfGroup;
    protected PdfGroup mAnniversaryPdfGroup;
    protected PdfGroup mPrismaPdfGroup;
    protected PdfGroup mPreRasGroup;
    protected List<PdfGroup> mRegionGroups = new ArrayList<PdfGroup>();

    protected List<PdfGroup> mLeoGroup = new ArrayList<PdfGroup>();
    protected List<PdfGroup> mSonderGroups = new ArrayList<PdfGroup>();
    /**
     * Holds one group: the last one whose short name starts with PRP.
     */
    protected PdfGroup mProspekteGroups = null;

    @Override
    protected String getAppMainProcessName() {
        return "de.brimenex.android.Brimenex";
    }

    /**
     * Created in onArchivModelLoaded. It stays null before the archive loads.
     */
    private HistoricalRestoreManager historicalRestore;

    public Set<String> getHtmlExternalBrowseeUrlPreffixes() {

        Set<String> m = new HashSet<String>();

        try {

            AppState state = getState();
            String bareJson = state.getMainJSON().getParameter("htmlExternalUrls");
            JSONArray array = new JSONArray(bareJson);
            for (int i = 0, size = array.length(); i < size; i++) {
                String each = array.getString(i);
                if (each.startsWith("http")) {
                    m.add(each);
                } else {
                    m.add("http://" + each);
                    m.add("https://" + each);
                }
            }
        } catch (Throwable ex) {
        }

        return m;
    }

    public boolean isBoardingDone(){
        // A stored flag alone is not enough: the region must also resolve. Choosing DEFAULT or an
        // unknown region therefore makes this false, and the lookup may start push subscription
        // work.
        return getSelectedRegionPdfGroup() != null &&
                App.getPreferences().getBoolean("boardingDone", false);
    }

    public void setBoardingDone(boolean boardingDone){
        App.editPreferences().putBoolean("boardingDone", boardingDone).commit();
    }

    /**
     * Tracking is on unless the user turned it off.
     */
    public boolean isGaC1TrackingEnabled() {
        return App.getPreferences().getBoolean("prefGaEnabled", true);
    }

    /**
     * The preference is written first, then the same flag is passed to GA and then to C1.
     */
    public void setGaC1TrackingEnabled(boolean enabled) {
        App.editPreferences().putBoolean("prefGaEnabled", enabled).commit();
        GA.setEnabled(enabled);
        C1.get().setTrackingEnabled(enabled);
    }

    public HistoricalRestoreManager getHistoricalRestore() {
        return historicalRestore;
    }

    @Override
    protected void onArchivModelLoaded(ArchiveModel archiveModel)
    {
        // super runs first, and the XML-feature managers are set up only after it. hasXmlFeatures
        // is always true in this class.
        super.onArchivModelLoaded(archiveModel);
        if (hasXmlFeatures())
        {
            MerkzettelManager.init(getApplicationContext());

            // Each store file is named by the MD5 of a fixed dot-name and lies under the base
            // storage dir. The historicalRestore store key is derived from the device identifier.
            File f = new File(getBaseStorageDir(), Settings.calculateMD5(".historicalRestore"));
            historicalRestore = new HistoricalRestoreManager(f.getAbsolutePath(), C.get.ABO_STORE_SK("historicalRestore" + Settings.getDeviceIdentifier()));
            // load must follow construction so the manager starts with the data it saved earlier.
            historicalRestore.load();

            f = new File(getBaseStorageDir(), Settings.calculateMD5(".articles"));
            ArticleManager.init(f.getAbsolutePath());

            BookmarksManager.get().loadData();

            f = new File(getBaseStorageDir(), Settings.calculateMD5(".themen"));
            ThemenMonitorManager.init(f.getAbsolutePath());

            SearchManager.init();
        }
    }

    @Override
    protected C setupConfig() {

        // Consts.create must run before any Consts.get read below.
        Consts.create();

        C config = new C(
                Consts.get.BUNDLE_ID
                , Consts.get.APP_VERSION,
                Consts.get.APP_NAME,
                Consts.get.SETTINGS_SK,
                Consts.get.HTTP_USERNAME,
                Consts.get.HTTP_PASSWORD,
                Consts.get.STA_BASE_URL,
                Consts.get.PROD_BASE_URL,
                Consts.get.RE_INIT_INTERVAL_SEC,
                "",
                "",
                Consts.get.ABO_STORE_SK,
                Consts.get.ARCHIVE_STORE_SK,
                Consts.get.PRIMARY_JSON_DATE_FORMAT,
                Consts.get.COUPON_PRODUCT_PREFFIX,
                Consts.get.PRINTABO_PRODUCT_PREFFIX,
                Consts.get.RESTORED_ABO_TRANSACTION_PREFFIX,
                Consts.get.MAIN_JSON_PATH
        );

        config.setCompanyAppId(Consts.get.APPLICATION_ID);
        // On Kindle devices the sender id is null. Everywhere else the Google push sender id from
        // Consts is used.
        config.PUSH_SENDER_ID = AMAZON_KINDLE() ? null : Consts.get.GOOGLE_PUSH_SENDER_ID;
        C.USE_APPID = true;

        C.USES_P4P_ADVERTS = false;
        C.USES_P4P_BUNDLE_PRODUCTS = false;
        C.USES_P4P_CATEGORIES = false;
        C.USES_PAGE_BY_PAGE_PDF = true;
        C.HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.hello_message_dialog_fullscreen;
        C.INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog_fullscreen;
        C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;
        C.USES_PAGE_BY_PAGE_PDF = true;

        setStartActivityClass(MainActivity.class);

        // Each single-page large tile may use up to 48 MB.
        PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 48;
        PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));

        // The activity setters must run before init, which sets up the PDF core with these
        // classes.
        PdfReader.Initializer initializer = new PdfReader.Initializer(this, PdfActivity.class);
        initializer.setHtml5ActivityClass(PdfHTMLActivity.class);
        initializer.setPdfArticleViewActivityClass(PdfAVActivity.class);
        initializer.init();  // init pdf core

        HtmlReader.Initializer initializer1 = new HtmlReader.Initializer(this, HtmlActivity.class);
        initializer1.init();

        // The date formatters were created with the instance fields, before this call. The loop
        // then points them at TimeZone.getDefault(), so their output follows the zone read after
        // the override.
        overrideTimeZoneWith("Europe/Berlin");
        for (SimpleDateFormat format : new SimpleDateFormat[]{issueDateFormat, dateFormat, shortDateFormat})
            format.setTimeZone(TimeZone.getDefault());

        // Each bitmap may use up to 2048 KB, and all bitmaps in use together up to 32768 KB.
        ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 2048;
        ThumbsManager.DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 16384 * 2;

        // Defaults for deleting old PDFs: on, after 14 days.
        DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 14;
        DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = true;

        PdfPPDService.setCustomPagesMapFactory(new RHPPPDPagesMapFactory());
        // Auto-download pushes reach autoDownloadCreateAction, and its notifications are built by
        // the autoDownloadPrepare* methods of this class.
        AutoDownloadService.setActionFactory(this);

        C.USES_CLOUD = true;
        C.USES_CLOUD_BOOKMARKS = true;
        CloudManager.setFactory(new CloudManagerOfflineFactory());

        // USES_CLOUD_BOOKMARKS was set to true just above, so this branch always runs in this
        // setup.
        if (C.USES_CLOUD_BOOKMARKS) {
            CloudBookmarksManager.init(getApplicationContext());
        }

        // PN Channels preference
        DirectPushManager.setDafaultSubscribeStatus("100", getPreferences().getBoolean("prefNewIssuePushEnabled", true));
        // Defaults for push channels 100 and 101 come from user preferences, both on by default.
        // subscribeRegionChannels adds the region channel only while 101 is subscribed.
        DirectPushManager.setDafaultSubscribeStatus("101", getPreferences().getBoolean("prefNewstickerPushEnabled", true));

        Consts consts = Consts.get;
        // The C1 client is always set up with the production key and secret.
        String client_key = consts.C1_CLIENT_KEY_PROD;
        String client_secret = consts.C1_CLIENT_SECRET_PROD;
        String baseUrl =  consts.C1_URL;
        C1.init(this, baseUrl, client_key, client_secret);

        return config;
    }

    @Override
    public AutoDownloadService.Action autoDownloadCreateAction(Map<String, String> dataMap, JSONObject pushObject) {

        // Only pushes that AutoDownloadService recognises as triggers produce an action; every
        // other push gets null.
        if (AutoDownloadService.isAutoDownloadTriggerPush(dataMap)) {
            return new RHPAutoDownloadAction(true);
        }
        return null;
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification() {
        // The text depends on whether downloads over mobile data are allowed, so the message says
        // which network was missing. Tapping the notification opens the app.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(App.get());
        b.setContentTitle(getString(R.string.app_name));
        b.setSmallIcon(R.drawable.icon_notification);
        String txt = App.get().getString(AutoDownloadService.isMobileNetworkAllowed() ? R.string.autoDownloadNotifyInitFailedNoProperNetwork : R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly);
        b.setTicker(txt);
        b.setContentText(txt);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
        b.setContentIntent(getSimpleAppStartPendingIntent(null));
        return b;
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification() {

        // The system download icon marks this as the in-progress notification. Like the failure
        // notification, tapping it starts the app.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(App.get());
        b.setContentTitle(getString(R.string.app_name));
        b.setSmallIcon(android.R.drawable.stat_sys_download);
        String txt = App.get().getString(R.string.autoDownloadNotifyInitializing);
        b.setTicker(txt);
        b.setContentText(txt);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
        b.setContentIntent(getSimpleAppStartPendingIntent(null));
        return b;
    }

    /**
     * SD CARD
     */
    public static final boolean SD_CARD = true;

    public static final int GA_DOWNLOAD_TO_INTERNAL_NO_SD = 0;
    public static final int GA_DOWNLOAD_TO_INTERNAL = 1;
    public static final int GA_DOWNLOAD_TO_SD = 2;

    @Override
    public boolean downloadDoc(PdfDocument p) {

        // For a non-null document the media browser service is told to update its entry first.
        // Tracking and the base download still run when p is null.
        if (p != null)
        {
            Intent intent = new Intent(this, RHPMediaBrowserService.class);
            intent.setAction("de.brimenex.android.p4pmediabrowser.action.UPDATE_DOCUMENT");
            intent.putExtra("documentId", p.getId());
            startService(intent);
        }

        trackDownload(p);

        return super.downloadDoc(p);
    }

    /**
     * Sends one download event with four custom dimensions. The version is pdf or html, depending
     * on isTypePdf. A null document sends nothing.
     */
    public void trackDownload(PdfDocument p) {

        if (p == null) {
            return;
        }
        String type = p.isTypePdf() ? "pdf" : "html";

        String paperEdition = p.getGroup().getName();
		String paperName = p.getName();
		String publishDate = GA_CONSTS.SDF.format(p.getReleaseDateFull());


        HashMap<String, String> customDimensions = new HashMap<String, String>();
        customDimensions.put("publishDate", publishDate);
        customDimensions.put("paper_edition", paperEdition);
        customDimensions.put("paper_name", paperName);
        customDimensions.put("paper_version", type);
        GA.trackEvent("download", customDimensions);
    }

    @Override
    public String getDefaultFeedbackEmail() {
        return "feedback@publisher.example";
    }

    /**
     * True when either cloud bookmarks or Merkzettel bookmarks exist for the id. Each source is
     * checked in its own try block, so a failure in the cloud check does not skip the local one.
     * If both checks fail, the result is false.
     */
    public boolean pdfHasMerks(int docId) {

        try {

            List<CloudBookmark> bookmarksForPdf = CloudBookmarksManager.get().getBookmarksForPdf(docId);
            if ((bookmarksForPdf != null) && !bookmarksForPdf.isEmpty()) {
                return true;
            }
        } catch (Throwable ex) {
        }

        try {

            final DocBookmarks marks = MerkzettelManager.get().getBookmarksByDocId(docId);
            if ((marks != null) && (marks.getBookmarks() != null) && !marks.getBookmarks().isEmpty()) {
                return true;
            }
        } catch (Throwable ex) {
        }

        return false;
    }

    /**
     * Chooses which archived issues to delete by walking them in RELEASE_DATE_COMPARATOR order
     * with a budget h that starts at daysAgo. Documents removed from the working list are kept on
     * the device, and documents left in it may be deleted. The second pass also keeps anything
     * bookmarked, and anything not strictly older than cleanupDate.
     */
    class OldIssuesCleanupTask extends OldIssuesAutoDeleteTask {

        public OldIssuesCleanupTask() {
        }

        @Override
        protected List<PdfDocument> getDocsToRemove(Date today, int daysAgo)
        {
            int h = daysAgo;
            List<PdfDocument> l = new ArrayList<PdfDocument>(App.get().archive().getDocuments());
            Collections.sort(l, PdfDocument.RELEASE_DATE_COMPARATOR);
            // aS is the day daysAgo days before today; with 14, aS lies 14 days back. Documents
            // released before today and no later than aS are the ones that reduce the budget.
            Date aS = DateUtils.addDay(today, -h);
            Iterator<PdfDocument> i = l.iterator();
            Date cleanupDate = today;
            HashSet<Date> counted = new HashSet<Date>();
            // The walk ends when the budget is used up or the list ends. Documents never visited
            // stay in the list and are judged only by the second pass.
            while (i.hasNext() && (h > 0)) {
                PdfDocument pdf = i.next();
                if (today.after(pdf.getReleaseDateFull()) && !pdf.getReleaseDateFull().after(aS)) {
                    // Subtracts the number of distinct newer release dates recorded so far, and
                    // does this again for every old document it meets.
                    h -= counted.size();

                    if (h > 0 && !RHPApp.get().isProspekte(pdf) && !RHPApp.get().isSonderthemenBundle(pdf)) {

                        if (pdf.getReleaseDateFull().before(aS)) {
                            h -= 1;
                            // A strictly older issue that is not Prospekte and not a bundle costs
                            // one budget unit. It is removed from the list, so it is kept, and its
                            // date becomes the cutoff.
                            i.remove();
                            cleanupDate = pdf.getReleaseDateFull();
                            continue;
                        }
                    }

                    // Prospekte and bundle issues, issues dated exactly aS, and any document met
                    // after the budget ran out all set the cutoff back to aS.
                    cleanupDate = aS;

                } else {
                    // Newer documents are dropped from the candidates. Several issues on one date
                    // count once, because counted is a set of dates.
                    counted.add(pdf.getReleaseDateFull());
                    i.remove();
                }
            }

            // keep documents with bookmarks and those not older than the cleanup date
            i = l.iterator();
            while (i.hasNext()) {
                PdfDocument pdf = i.next();
                // A document stays in the result only when it has no bookmarks and was released
                // strictly before cleanupDate.
                if (!RHPApp.get().pdfHasMerks(pdf.getId()) && pdf.getReleaseDateFull().before(cleanupDate)) {
                    continue;
                } else {
                    i.remove();
                }
            }
            return l;
        }
    }

    @Override
    protected void initOnMainActivityCreate() {
        // Both events registered here are handled in uiEvent.
        PayLib.initGoogleApi3(getApplicationContext(), Consts.get.PLAYK, false);
        EV.register("ev_temp_region_changed", this);

        EV.register("evNetworkMonitorStatusUpdate", this);
    }

    @Override
    public boolean uiEvent(String ev, Object data) {

        // The data must be an Integer group id, as resetTmpRegion posts. An id that no group
        // matches falls back to the stored selection.
        if (ev.equals("ev_temp_region_changed")) {

            Integer id = (Integer) data;

            AppState state = get().getState();
            tmpRegionGroup = state.getPdfPlaces().findGroupById((id));
            if (tmpRegionGroup == null) {
                tmpRegionGroup = get().getSelectedRegionPdfGroup();
            }

        } else if (ev.equals("evNetworkMonitorStatusUpdate")) {

            // Any network state other than NONE starts a check of each external abo that
            // needsCheck. The checks run on the P4P task executor, not in the event callback.
            if (data != NetworkMonitor.NETWORK.NONE) {

                // The list is read before the task is scheduled, so the task checks the abos that
                // existed when the network came back.
                final List<ExternalAbo> activeAbos = ExternalAbo.getAllAbos();
                if (activeAbos.size() > 0) {
                    getP4PTaskExecutor().execute(new Runnable() {

                        @Override
                        public void run() {
                            for (ExternalAbo each : activeAbos) {
                                if (each.needsCheck()) {
                                    each.check();
                                }
                            }
                        }
                    });
                }
            }

        }

        // Returns true for every event, including ones not handled above.
        return true;
    }

    public boolean isFreeIssue(PdfDocument p) {

        // Only Prospekte and BLG special topics are free. Anniversary and PRERAS documents are
        // not, since isSonderthemen checks only the BLG prefix.
        return RHPApp.get().isProspekte(p) || RHPApp.get().isSonderthemen(p);
    }

    /**
     * Returns the first LEO document released on the same day, in getLeoDocs order. Null or
     * non-isBrimenex input, or no same-day match, returns null.
     */
    public PdfDocument getLeoForDoc(PdfDocument pdf) {

        if (pdf == null) {
            return null;
        }
        if (!isBrimenex(pdf)) {
            return null;
        }

        PdfGroup group = pdf.getGroup();

        PdfDocument leo = null;

        List<PdfDocument> leoDocuments = getLeoDocs(group);

        for (int i = 0; i < leoDocuments.size(); i++) {

            PdfDocument pdfDocument = leoDocuments.get(i);

            if (DateUtils.isSameDay(pdfDocument.getReleaseDateFull(), pdf.getReleaseDateFull())) {

                leo = leoDocuments.get(i);

                break;
            }
        }
        return leo;
    }

    /**
     * Searches the region's special-topic documents, sorted by release date, and returns the first
     * one on the same day. PRERAS documents are skipped, but anniversary documents can match
     * because they belong to mSonderGroups.
     */
    public PdfDocument getSonderthemenForDoc(PdfDocument pdf) {

        if (!isBrimenex(pdf)) {
            return null;
        }

        PdfGroup group = pdf.getGroup();

        PdfDocument forDoc = null;

        List<PdfDocument> leoDocuments = getSonderthemenDocs(group);

        for (int i = 0; i < leoDocuments.size(); i++) {

            PdfDocument pdfDocument = leoDocuments.get(i);

            if (isPreRas(pdfDocument)) {
                continue;
            }

            if (DateUtils.isSameDay(pdfDocument.getReleaseDateFull(), pdf.getReleaseDateFull())) {

                forDoc = pdfDocument;

                break;
            }
        }
        return forDoc;
    }

    /**
     * Region plays no part here: every document of the single anniversary group is checked for the
     * same release day.
     */
    public PdfDocument getAnniversaryForDoc(PdfDocument pdf) {

        if (pdf == null) {
            return null;
        }
        if (!isBrimenex(pdf)) {
            return null;
        }

        PdfGroup group = pdf.getGroup();

        PdfDocument pdfDocument = null;

        List<PdfDocument> anniversaryDocs = getAnniversaryDocs(group);
        if (anniversaryDocs != null) {
            for (int i = 0; i < anniversaryDocs.size(); i++) {

                if (DateUtils.isSameDay(anniversaryDocs.get(i).getReleaseDateFull(), pdf.getReleaseDateFull())) {

                    pdfDocument = anniversaryDocs.get(i);

                    break;
                }
            }
        }
        return pdfDocument;
    }

    /**
     * Same as getAnniversaryForDoc, but against the PRERAS group's documents.
     */
    public PdfDocument getPreRasForDoc(PdfDocument pdf) {

        if (pdf == null) {
            return null;
        }
        if (!isBrimenex(pdf)) {
            return null;
        }
        PdfGroup group = pdf.getGroup();

        PdfDocument pdfDocument = null;

        List<PdfDocument> preRasDocs = getPreRasDocs(group);
        if (preRasDocs != null) {
            for (int i = 0; i < preRasDocs.size(); i++) {

                if (DateUtils.isSameDay(preRasDocs.get(i).getReleaseDateFull(), pdf.getReleaseDateFull())) {

                    pdfDocument = preRasDocs.get(i);

                    break;
                }
            }
        }
        return pdfDocument;
    }

    /**
     * Returns the first PRISMA document released on the same day. getPrismaDocs gives an empty
     * list rather than null when no PRISMA group exists.
     */
    public PdfDocument getPrismaForDoc(PdfDocument pdf) {

        if (pdf == null) {
            return null;
        }
        if (!isBrimenex(pdf)) {
            return null;
        }
        PdfGroup group = pdf.getGroup();

        List<PdfDocument> prismaDocs = getPrismaDocs(group);
        if (prismaDocs == null) {
            return null;
        }

        for (PdfDocument p : prismaDocs) {

            if (DateUtils.isSameDay(p.getReleaseDateFull(), pdf.getReleaseDateFull())) {
                return p;
            }
        }

        return null;
    }

    /**
     * In HTML mode it returns the documents of the first LEO group named LEO-HTML, ignoring case,
     * whatever the region. In PDF mode it collects every LEO group whose short name, split on
     * hyphens, has a token equal to the region code ignoring case. For example, LEO-AB-CD matches
     * region cd.
     */
    public List<PdfDocument> getLeoDocs(PdfGroup group) {
        List<PdfDocument> leoDocs = new ArrayList<PdfDocument>();

        String region = group.getShortName();
        if (isSelectedAppModeHtml()) {
            for (int i = 0; i < mLeoGroup.size(); i++) {
                PdfGroup pdfGroup = mLeoGroup.get(i);
                if (pdfGroup.getShortName().equalsIgnoreCase(GROUP_CODE_LEO_HTML)) {
                    leoDocs.addAll(pdfGroup.getDocuments());
                    break;
                }
            }
        } else {
            for (int i = 0; i < mLeoGroup.size(); i++) {
                PdfGroup pdfGroup = mLeoGroup.get(i);
                boolean add = false;
                for (String code : pdfGroup.getShortName().split("-")) {
                    if (code.equalsIgnoreCase(region)) {
                        add = true;
                        break;
                    }
                }
                if (add) {
                    leoDocs.addAll(pdfGroup.getDocuments());
                }
            }
        }
        return leoDocs;
    }

    /**
     * The group is only checked for null and does not filter anything. The group's own document
     * list is returned, or null when no anniversary group was set up.
     */
    public List<PdfDocument> getAnniversaryDocs(PdfGroup group) {
        if (group != null && mAnniversaryPdfGroup != null) {
            return mAnniversaryPdfGroup.getDocuments();
        }
        return null;
    }

    public List<PdfDocument> getPreRasDocs(PdfGroup group) {
        if (group != null && mPreRasGroup != null) {
            return mPreRasGroup.getDocuments();
        }
        return null;
    }

    public List<PdfDocument> getPrismaDocs(PdfGroup group) {
        if (group != null && mPrismaPdfGroup != null) {
            return mPrismaPdfGroup.getDocuments();
        }

        // Returns an empty list instead of null, unlike the anniversary and PRERAS lookups.
        return new ArrayList<PdfDocument>();
    }

    /**
     * Prospekte documents without a pdfPlaces property go to every region. Others are kept when
     * the property text contains the group id as a substring. Any exception, such as no Prospekte
     * group being set up, is printed and the list so far is returned.
     */
    public List<PdfDocument> getProspekteDocs(PdfGroup group) {

        List<PdfDocument> prospekt = new ArrayList<PdfDocument>();

        String region = Integer.toString(group.getGroupId());
        try {
            for (int i = 0; i < mProspekteGroups.getDocuments().size(); i++) {
                PdfDocument pdfDocument = mProspekteGroups.getDocuments().get(i);
                String pdfPlacesString = pdfDocument.getProperty("pdfPlaces");
                if ((pdfPlacesString != null)) {
                    if( pdfPlacesString.contains(region)) {
                        prospekt.add(pdfDocument);
                    }
                } else {
                    prospekt.add(pdfDocument);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return prospekt;
    }

    /**
     * Takes documents from all BLG, JUBI and PRERAS groups. A missing or empty pdfPlaces property
     * means the document is for every region. Otherwise the text must contain the region's group
     * id or the Sunday group's id (-1 when there is none). The result is sorted by release date.
     */
    public List<PdfDocument> getSonderthemenDocs(PdfGroup group) {

        List<PdfDocument> sonderTitle = new ArrayList<PdfDocument>();


        String region = Integer.toString(group.getGroupId());
        String sunday = Integer.toString(mSundayPdfGroup != null ? mSundayPdfGroup.getGroupId() : -1);
        try {
            for (PdfGroup sonderGroup : mSonderGroups) {
                for (int i = 0; i < sonderGroup.getDocuments().size(); i++) {
                    PdfDocument pdfDocument = sonderGroup.getDocuments().get(i);
                    String pdfPlacesString = pdfDocument.getProperty("pdfPlaces");
                    if ((pdfPlacesString == null) || pdfPlacesString.isEmpty()) {
                        sonderTitle.add(pdfDocument);
                    } else if (pdfPlacesString.contains(region) || pdfPlacesString.contains(sunday)) {
                        sonderTitle.add(pdfDocument);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Collections.sort(sonderTitle, PdfDocument.RELEASE_DATE_COMPARATOR);

        return sonderTitle;
    }

    /**
     * Sorts every loaded group into exactly one bucket. The first matching test wins, in this
     * order: SUN, LEO, PRP, BLG/JUBI/PRERAS, exact PRISMA, and everything else becomes a region.
     * For example, PRISMA2 becomes a region, and a group with a null short name is treated as
     * empty, so it is a region too. The Sunday, anniversary and PRISMA fields and mSonderGroups
     * are cleared first.
     */
    @Override
    public AppState setupRegionals(AppState state) {
        List<PdfGroup> regionGroups = new ArrayList<PdfGroup>();
        List<PdfGroup> leoGroups = new ArrayList<PdfGroup>();
        mSundayPdfGroup = null;
        mAnniversaryPdfGroup = null;
        mPrismaPdfGroup = null;
        mSonderGroups.clear();
        List<PdfGroup> groups = state.getPdfPlaces().getGroups();
        String currentRegionCode = getSelectedRegionCode();

        String string;

        for (int i = 0; i < groups.size(); i++) {
            string = groups.get(i).getShortName();
            if (string == null) {
                string = "";
            }
            PdfGroup group = groups.get(i);
            // Keeps the stored group id in step with the server's id for the chosen code, matched
            // ignoring case.
            if (string.equalsIgnoreCase(currentRegionCode)) {
                App.editPreferences().putInt(PREF_SELECTED_REGION_PDFGROUP_ID, group.getGroupId()).commit();
            }
            if (string.startsWith(GROUP_CODE_PREFFIX_SUNDAY)) {
                mSundayPdfGroup = group;
            } else if (string.startsWith(GROUP_CODE_PREFFIX_LEO)) {
                leoGroups.add(group); // the html leo group is among them
            } else if (string.startsWith(GROUP_CODE_PREFFIX_PROSPEKTE)) {
                mProspekteGroups = group;
            } else if (string.startsWith(GROUP_CODE_PREFFIX_SONDERTHEMEN) || string.startsWith(GROUP_CODE_PREFFIX_ANNIVERSARY)
                    || string.startsWith(GROUP_CODE_PREFFIX_PRERAS)) {
                mSonderGroups.add(group);
                if (string.startsWith(GROUP_CODE_PREFFIX_ANNIVERSARY)) {
                    mAnniversaryPdfGroup = group;
                }
                if (string.startsWith(GROUP_CODE_PREFFIX_PRERAS)) {
                    mPreRasGroup = group;
                }
            } else if (string.equals(GROUP_CODE_PRISMA)) {
                mPrismaPdfGroup = group;
            } else {
                regionGroups.add(group);
            }
        }
        // The new region list is sorted A to Z and assigned only once complete, so getRegionGroups
        // returns either the old list or the finished new one.
        Collections.sort(regionGroups, PdfGroup.NAME_AZ_COMPARATOR);
        mRegionGroups = regionGroups;
        mLeoGroup = leoGroups; // include html
        return state;
    }

    public boolean hideLoginOptions() {
        return false;
    }

    public void reloadMainDocs() {
    }

    /**
     * Puts the temporary region back to the stored selection and posts its id. uiEvent then
     * resolves that id again. Nothing is posted when no region is selected.
     */
    public void resetTmpRegion() {
        PdfGroup sel = getSelectedRegionPdfGroup();
        tmpRegionGroup = sel;
        if (sel == null) {
            return; // nothing chosen yet
        }

        int groupId = sel.getGroupId();
        EV.post("ev_temp_region_changed", groupId);
    }

    @Override
    public AppState processPdfPlaces(AppState state) {

        // Runs only for freshly loaded states, not restored ones, and only while an activity
        // exists. The old-issue cleanup is started from that activity's UI thread. The preview
        // cleanup task is started right away.
        if (!state.isRestoredState() && (getCurrActivity() != null)) {
            getCurrActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    new RHPApp.OldIssuesCleanupTask().executeOnP4PExecutor(new Void[]{null});

                }
            });
            new RHPOldPreviewIssuesDeleteTask().execute(new Void[0]);
        }

        return state;
    }

    /**
     * A DisableTrialAbo value of 0 means enabled and any other number disables the trial. A
     * missing state or a failed read leaves it enabled.
     */
    public boolean trialAboEnabled() {
        try {

            AppState state = getState();
            int disabled = state.getMainJSON().getIntParameter("DisableTrialAbo", 0);
            return disabled == 0;
        } catch (Throwable ex) {
        }
        return true; // default true
    }

    public void trialAboCheckSetDone(boolean done) {
        App.editPreferences().putBoolean("trialChecked", done).commit();
    }

    public boolean trialAboCheckDone() {
        return App.getPreferences().getBoolean("trialChecked", false);
    }

    /**
     * Runs the trial check only when the trial is enabled, not yet done, and boarding is complete.
     * An existing valid external abo marks the check done without starting the task. Otherwise
     * TrialAboCheckTask runs with the selected region. Any exception is printed and swallowed.
     */
    public void trialAboCheck() {

        try {

            if (!trialAboEnabled()) {
                return;
            }

            if (trialAboCheckDone()) {
                return;
            }

            if (!isBoardingDone()) {
                return;
            }

            RHPExternalAboC1 rhpExtAbo = get().getActiveExtAbo();

            if (rhpExtAbo != null) {
                trialAboCheckSetDone(true);
                return;
            }
            PdfGroup selGroup = getSelectedRegionPdfGroup();
            new TrialAboCheckTask().executeOnP4PExecutor(selGroup);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first valid abo cast to RHPExternalAboC1. An empty list, or an abo of another
     * type, ends in the catch block and gives null.
     */
    public RHPExternalAboC1 getActiveExtAbo() {
        try {
            List<ExternalAbo> abos = ExternalAbo.getValidAbos();
            return (RHPExternalAboC1) abos.get(0);
        } catch (Throwable ex) {
        }

        return null;
    }

    /**
     * The flag is committed before the event is posted, so receivers that read
     * isSelectedAppModeHtml see the new mode.
     */
    public void setAppMode(boolean html) {
        App.editPreferences().putBoolean("appModeHtml", html).commit();
        EV.post(EV_APPMODE_CHANGED, html);
    }

    /**
     * super fills params first. A missing region then throws, after that filling has already
     * happened.
     */
    @Override
    public void setupP4PLifeTrackingCustomParams(Map<String, Object> params) throws IllegalStateException {
        super.setupP4PLifeTrackingCustomParams(params);

        PdfGroup group = getSelectedRegionPdfGroup();
        if (group == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * Always true, so every branch guarded by hasXmlFeatures runs.
     */
    public boolean hasXmlFeatures() {

        return true;
    }


    public String getPassRecoveryUrl() {
        return Consts.get.EXTABO_PASSWORD_RECOVERY_URL;
    }


    @Override
    protected void onAppIdChanged(String oldAppId, String newId)
    {
        // After the base class handles the new id, the topic monitor and Merkzettel data are
        // refreshed for it.
        super.onAppIdChanged(oldAppId, newId);
        if (hasXmlFeatures())
        {
            ThemenMonitorManager.get().update(null);
            MerkzettelManager.get().loadData();
            MerkzettelManager.get().update();
        }
    }

    //////////////////////////////////////////
    //       (re-)store abo data             //
    //////////////////////////////////////////

    @Override
    protected void onAboModelLoaded(AboModel abo) {
        super.onAboModelLoaded(abo);
        new RHPExternalAboC1();
        // Adds this app's access filter on top of the loaded model and then tells listeners that
        // document access may have changed.
        abo.addTmpDocAccess(mOneBrimenexProductPerDate);
        fireDocAccessUpdated();
    }

    /**
     * grants temporary access to Brimenex issues covered by a single purchase or probe abo,
     * and to supplements whose Brimenex issue of the same date is accessible
     */
    protected DocAccessFilter mOneBrimenexProductPerDate = new DocAccessFilter() {
        // Products that granted access, keyed by document id. hasDocAccess fills it and
        // getDocAccessProducts reads it. An entry stays until a later grant for the same id
        // replaces it.
        SparseArray<String[]> docAccessProductsByDocId = new SparseArray<String[]>(); // products that granted access, by document id

        // The method is synchronized on the filter instance, so the map updates and reads of
        // getDocAccessProducts do not interleave.
        @Override
        public synchronized boolean hasDocAccess(PdfDocument pdfDocument) {

            if (isBrimenex(pdfDocument)) {
                try {

                    AboModel currAbo = abo();
                    List<AboModel.DocItem> singleDocs = currAbo.getAllSingleDocs();
                    AboProduct productOfDoc = pdfDocument.getSinglePurchaseProduct();

                    int size = singleDocs.size();
                    for (int i = 0; i < size; i++) { // if specific access exists, that overrides
                        AboModel.DocItem docItem = singleDocs.get(i);

                        // Matching requires the same product id and a non-consumable product. The
                        // grant is recorded under the item's issue id. A null product of the
                        // document throws, and the catch then also skips the probe-abo check.
                        if (docItem.getProductId().equals(productOfDoc.getProductId()) && !productOfDoc.isConsumable()) {
                            docAccessProductsByDocId.put(docItem.getIssueId(), new String[]{productOfDoc.getProductId()});
                            return true;
                        }

                    }

                    AppState appState = getState();
                    // A probe abo on any Brimenex group grants access when it is valid on this
                    // document's release date, not only one on the document's own group.
                    for (PdfGroup group : appState.getPdfPlaces().getGroups()) {
                        if (isBrimenex(group)) {
                            // A group counts only when it has a probe product, the abo owns that
                            // product, and hasValidAbo accepts this document's release date for
                            // that group.
                            AboProduct probeAboProduct = group.getProbeAboProduct(false);
                            if (probeAboProduct != null) {
                                if (abo().hasProduct(probeAboProduct.getProductId())) {
                                    if (abo().hasValidAbo(group, pdfDocument.getReleaseDateFull())) {
                                        docAccessProductsByDocId.put(pdfDocument.getId(), new String[]{probeAboProduct.getProductId()});
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
            }

            // Supplements have no access of their own; they are readable when any Brimenex issue
            // released on the same date is accessible, and that issue's products are recorded
            // under its id.
            if (isLeo(pdfDocument) || isAnniversary(pdfDocument) || isPrisma(pdfDocument) || isPreRas(pdfDocument)) {
                try {

                    AboModel currAbo = abo();

                    currAbo.getAllSingleDocs();

                    // Gathers every document in all groups released on the same date. The first
                    // isBrimenex issue among them with access decides the result.
                    List<PdfDocument> possibleDocs = get().getState().getPdfPlaces().findDocumentsByDate(pdfDocument.getReleaseDateFull());
                    int size = possibleDocs.size();

                    for (int i = 0; i < size; i++)
                    {
                        PdfDocument eachPossibleDoc = possibleDocs.get(i);
                        if ( isBrimenex(eachPossibleDoc) && (abo().hasDocAccess(eachPossibleDoc))) {
                            String[] products = abo().getDocAccessProducts( eachPossibleDoc);
                            if (products != null) {
                                docAccessProductsByDocId.put(eachPossibleDoc.getId(), products);
                            }
                            // Access is granted even when the Brimenex issue reports no
                            // products, so getDocAccessProducts may return an empty array for it.
                            return true;
                        }
                    }


                } catch (Throwable ex) {
                }
            }
            return false;
        }

        @Override
        public synchronized String[] getDocAccessProducts(PdfDocument doc) {
            // Returns the recorded products, or an empty array when this id never got a grant
            // through the filter.
            String[] ret = docAccessProductsByDocId.get(doc.getId());
            if (ret != null) {
                return ret;
            }

            return new String[0];
        }
    };

    @Override
    public synchronized boolean restoreAbos(AppState state, AboModel abo, ArchiveModel archive, boolean keepManualAbos, boolean replaceExistingSingleDocs) {
        boolean result = super.restoreAbos(state, abo, archive, keepManualAbos, replaceExistingSingleDocs);

        // Adds the filter again to the abo model passed to the restore and returns the base result
        // unchanged.
        abo.addTmpDocAccess(mOneBrimenexProductPerDate);
        return result;
    }

    @Override
    public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> storeEntriesList, AppState state, AboModel abo, ArchiveModel archive, boolean keepManualAbos,
                                                    boolean replaceExistingSingleDocs) {

        // The topic monitor checks active abos only after a successful restore, and only when its
        // manager exists.
        boolean r = super.restoreAbosFromList(storeEntriesList, state, abo, archive, keepManualAbos, replaceExistingSingleDocs);
        if (r && hasXmlFeatures()) {
            if (ThemenMonitorManager.get() != null) {
                ThemenMonitorManager.get().checkForActiveAbos(state, abo);
            }
        }
        return r;
    }

    /**
     * These SimpleDateFormat instances are shared fields, and SimpleDateFormat is not
     * synchronized. setupConfig resets their time zone.
     */
    SimpleDateFormat issueDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.");
    /**
     * Templates for formatDateWithAusgabe. The range template takes the short start date and the
     * full end date.
     */
    String singleIssueFormat = "Ausgabe vom %s";
    String issueRangeFormat = "Ausgabe vom %s - %s";

    public String formatIssueDate(Date issueDate) {
        return issueDateFormat.format(issueDate);
    }

    public static RHPApp get() {

        // The cast holds only while the running App instance is this class.
        return (RHPApp) App.get();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs right after super.attachBaseContext, before classes from secondary
        // dex files are needed.
        MultiDex.install(this);
    }

    @Override
    public void appIdUnregisterCompleted(boolean success) {
        // Assumes an activity is current. A state status of 3 is reset to 1 and app init is fired
        // again; any other status leaves the state as is.
        getCurrActivity().hideBlockingProgressDialog();
        if (getState().getStatusCode() == 3) {
            getState().setStatusCode(1);
            App.get().fireAppInit();
        }

    }

    @Override
    public synchronized void appIdGetOldIdFromUserOrUnregister(String enteredOldAppId) {
        // The entered id is not passed on; the verification task is built from the current state
        // only.
        new AppIdOldIdVerifiedTask(App.get().getState()).execute(new Void[]{null});

    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Firebase startup failures are swallowed so the app still starts.
            FirebaseApp.initializeApp(this);
        } catch (Exception ex) {

        }
    }

    @Override
    public int autoDownloadNotificationImportance() {
        return 0;
    }

    public boolean isSmartphone() {
        // Counts as a smartphone when the configured swdp integer is below min_tablet_swdp.
        // isTablet is simply the opposite.
        int minWidthTablet = getResources().getInteger(R.integer.min_tablet_swdp);
        int width = getResources().getInteger(R.integer.swdp);
        return (width < minWidthTablet);
    }

    public boolean isTablet() {
        return !isSmartphone();
    }

    public boolean isLandscape() {
        // For an undefined orientation both isLandscape and isPortrait return false.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public String getConsentAppId() {
        // The first call that finds no stored value computes the MD5 of the Settings app id and
        // stores it with apply. It returns null while Settings or its app id is not yet available.
        SharedPreferences sp = getSharedPreferences(PREF_CONSENT, MODE_PRIVATE);
        String ret = sp.getString("consentAppId", null);
        if ((ret == null) && (Settings.get() != null) && (Settings.get().getAppId() != null)) {
            ret = Settings.calculateMD5(Settings.get().getAppId());
            sp.edit().putString("consentAppId", ret).apply();
        }

        return ret;
    }

    @Override
    public String getAppVersionFull() {
        return getString(R.string.fullAppVersionFormat, C.get.APP_VERSION, 232);
    }

    /**
     * Collapses articles that share an article id into one, preferring the selected region.
     * Articles without a PdfDocument are dropped from the grouping. When no region is selected,
     * though, the whole input is returned unchanged. The output is sorted by Article's natural
     * order.
     */
    public List<Article> processArticlesList(List<Article> l) {

        final ArrayList<Article> ret = new ArrayList<>();
        if (l == null) {
            return ret;
        }

        // Groups the articles by id. 200 is only the initial capacity; the map grows as needed.
        final HashMap<String, List<Article>> articlesById = new HashMap<>(200);
        for (int i = 0, s = l.size(); i < s; i++) {

            final Article article = l.get(i);
            if (article.getPdfDocument() == null) {
                continue;
            }
            List<Article> articles = articlesById.get(article.getArticleId());
            if (articles == null) {
                articles = new ArrayList<Article>();
                articlesById.put(article.getArticleId(), articles);
            }
            articles.add(article);
        }

        // Looking up the region may start push subscription work as a side effect.
        PdfGroup tmpGroup = getSelectedRegionPdfGroup();
        if (tmpGroup == null) {
            ret.addAll(l);
            return ret;
        }

        final Set<Map.Entry<String, List<Article>>> articlesEntries = articlesById.entrySet();
        for (Map.Entry<String, List<Article>> entry : articlesEntries) {

            final String articleId = entry.getKey();
            final List<Article> values = entry.getValue();

            Article bestFit = null;

            // prefer an accessible article from the selected region
            for (Article article : values) {

                if (App.get().abo().hasDocAccess(article.getPdfDocument())) {

                    if (bestFit == null) {
                        if (article.getPdfDocument().getGroupId() != tmpGroup.getGroupId()) {
                            bestFit = article;
                            continue;
                        }

                    } else {
                        if (article.getPdfDocument().getGroupId() != tmpGroup.getGroupId()) {
                            continue;
                        }
                    }
                    bestFit = article;
                    break;
                }
            }

            // With no accessible article at all, the same rule runs without the access test, so
            // the first selected-region article wins over the first other one.
            if (bestFit == null) {

                for (Article article : values) {

                    if (bestFit == null) {
                        if (article.getPdfDocument().getGroupId() != tmpGroup.getGroupId()) {
                            bestFit = article;
                            continue;
                        }

                    } else {
                        if (article.getPdfDocument().getGroupId() != tmpGroup.getGroupId()) {
                            continue;
                        }
                    }
                    bestFit = article;
                    break;
                }
            }

            // Each list in the map holds at least one article, so the fallback pass always picks
            // one and no null is added.
            ret.add(bestFit);
        }

        Collections.sort(ret);

        return ret;
    }
}
