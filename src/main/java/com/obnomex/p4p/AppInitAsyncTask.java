/*
 * Runs the app's startup initialisation on a background thread and yields an AppState whose status
 * code the caller acts on. doInBackground resolves the user and may reuse a recent state. On a
 * cold start it publishes a cached state early. It then downloads the main JSON and, for each
 * configured data set, either fetches a newer copy or takes it from P4PCache. initLoadedState
 * installs the finished state and starts payment, abo and template work, and loadState rebuilds a
 * state from the cache or from raw strings in Settings when the network path stops.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Takes an optional Boolean parameter that carries whether the user changed; it reports no
 * progress and produces an AppState.
 */
public class AppInitAsyncTask extends P4PAsyncTask<Boolean, Void, AppState> {

    public static final boolean DBG = false;
    public static final String DBG_TAG = "AppInitAsyncTask";

    /**
     * User whose data is initialised; when null at start, doInBackground resolves it from PayLib.
     */
    protected String mUserId;
    /**
     * True when a state is already in place, so the cached-state publish and the init timeout are
     * skipped; doInBackground also sets it after publishing a cached state.
     */
    protected boolean mIsHotStart = false;
    /**
     * Set from the task parameter or when Settings.initForUser reports a new user; together with
     * serverChanged it forces abo restoration in initLoadedState.
     */
    protected boolean mUserChanged;
    /**
     * True when the main JSON URL differs from the one stored under Settings key 3; it forces
     * every data set to be fetched again whatever the dates say.
     */
    protected boolean serverChanged;


    /**
     * The user id may be null, in which case doInBackground resolves it; isHotStart tells whether
     * a state is already showing.
     */
    public AppInitAsyncTask(String userId, boolean isHotStart) {
        mUserId = userId;
        mIsHotStart = isHotStart;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the first state that settles the run: a reused or cached state, a status-100 state
     * when an update is required, a negative failure state, or the freshly built status-1 state.
     * The steps run in a fixed order because later data sets depend on earlier ones, for example
     * product bundles are parsed against the pdf places loaded before them.
     */
    @Override
    protected AppState doInBackground(Boolean... params) {

        // An explicit parameter with a known user skips user resolution and the reuse checks
        // below, so the full refresh runs.
        if (params.length > 0 && params[0] != null && mUserId != null) {
            mUserChanged = params[0];
        } else {
            mUserId = PayLib.get().getCurrentUserId();
            // Polls PayLib up to 200 times at 75 ms, so it waits at most about 15 seconds for a
            // user id before giving up.
            int i = 200;
            while (mUserId == null && i > 0) {
                try {
                    Thread.sleep(75);
                } catch (Exception ignore) {
                }
                mUserId = PayLib.get().getCurrentUserId();
                --i;
            }

            // Without a user nothing can be loaded; Kindle builds get their own failure code
            // -1001, others go through initFailed, which also wipes Settings.
            if (mUserId == null) {
                if (App.get().AMAZON_KINDLE()) {
                    return initFailedAmazonEnvMissing();
                } else {
                    return initFailed();
                }
            }

            // initForUser returning true means a different user than before, so the current state
            // is invalidated and the refresh is forced; otherwise an existing state may be
            // returned as is.
            if (Settings.initForUser(App.get().getApplicationContext(), mUserId)) {
                mUserChanged = true;
                if (App.get().getState() != null) App.get().getState().invalidate();
                App.get().afterInitSettings();
            } else {
                // no new user, verify state and interval
                AppState state = App.get().getState();
                if (state != null) {
                    // A status-1 state is reused only while valid and younger than
                    // REINIT_INTERVAL_MS; a status-2 state is reused while there is still no
                    // network, since a retry could not fetch anything.
                    if (state.getStatusCode() == 1) {
                        if (state.isValid()) {
                            if (state.timeSinceInit() < C.get.REINIT_INTERVAL_MS) {
                                return state; // already done
                            }
                        }
                    } else if ((state.getStatusCode() == 2) && !Settings.hasNetwork()) {
                        return state;
                    }
                }
            }
        }

        serverChanged = false;

        // server change
        {
            // Key 3 remembers the main JSON URL of the last run; the comparison ignores case, so
            // only a different URL sets serverChanged.
            String appMainVer = Settings.get().getString(3);
            if (!C.get.MAIN_JSON_URL.equalsIgnoreCase(appMainVer)) {
                serverChanged = true;
                Settings.get().setString(3, C.get.MAIN_JSON_URL);
            }
        }


        System.currentTimeMillis();

        // cached state
        if (!mIsHotStart) {
            // On a cold start cached data is shown at once: a usable cached state is installed and
            // announced, and mIsHotStart flips so the init timeout is not armed, but the network
            // refresh below still runs.
            AppState result = loadState(true);
            if (result.getStatusCode() == 1) {
                App.get().setAppState(result);
                App.get().fireAppInit();
                mIsHotStart = true;
            }
        }

        // wait for network if offline during startup
        int i = C.WAIT_FOR_CONNECTION_SECONDS;
        while (i > 0 && !Settings.hasNetwork()) {
            try {
                Thread.sleep(1000);
            } catch (Throwable ignore) {
            }
            --i;
        }
        if (!Settings.hasNetwork()) {
            return loadState(false);
        }

        // Armed only when no state has been published, neither before this task nor by the
        // cached-state step above.
        if (!mIsHotStart) {
            App.get().setupAppInitTimeout();
        }

        MainJSON mainJSON;

        try {
            // A non-OK response triggers Settings.runNetworkTest on the same URL and falls back to
            // cached data; a parse error fails the whole init instead.
            HttpHelper.Response<String> mainJSONResponse = HttpHelper.RequestGet(C.get.MAIN_JSON_URL);
            if (!mainJSONResponse.httpOK()) {
                Settings.runNetworkTest(C.get.MAIN_JSON_URL);
                return loadState(false);
            }
            mainJSON = MainJSON.parse(mainJSONResponse.getContent(), C.get.getApplicationId());
            mainJSON.setServerLastModified(mainJSONResponse.getLastModified());
            // The fresh main JSON goes into the cache, so the raw copy under key 100, used by the
            // loadState fallback, is dropped.
            Settings.get().unsetString(100);
            P4PCache.get().put(mainJSON);
        } catch (Exception e) {
            return initFailed();
        }

        // Built with status 1 and filled step by step; any return before the end discards it.
        AppState state = new AppState(1);
        state.setMainJSON(mainJSON);

        String appVersion = C.get.getAppVersion(App.get().getApplicationContext());

        // Content is loaded only when no forced update applies and the running version starts with
        // C.get.APP_VERSION; otherwise a status-100 state carrying just the main JSON is returned.
        if (!new ForcedUpdateCheck(mainJSON).forceUpdate(appVersion) && appVersion.startsWith(C.get.APP_VERSION)) {

            String countryCode = Settings.get().getCountryCode();
            // The cache must be loaded here because every date comparison below reads its stored
            // update dates.
            if (!P4PCache.get().isLoaded(countryCode)) P4PCache.get().load();

            // Pattern for the timestamp strings in the main JSON; SimpleDateFormat is not
            // thread-safe, so it stays local to this run.
            SimpleDateFormat mysqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // categories json
            if (C.USES_P4P_CATEGORIES) {
                Date catUpdateMainText = mainJSON.getCategoriesJSONUpdateDate();
                Date catUpdateCacheText = P4PCache.get().getCategoriesUpdateDate();

                // Fetched again when the server changed or the main JSON announces a newer date
                // than the cache holds; otherwise the cached copy must exist or init fails.
                if (serverChanged || catUpdateMainText.after(catUpdateCacheText)) {
                    // Per-country URLs come from the user's country entry, falling back to
                    // Settings.DEFAULT_COUNTRY_CODE; if neither exists init fails. The same lookup
                    // repeats for the other data sets below.
                    MainJSON.CountryPdfPlaceJSON cntrReg = mainJSON.getCountryPdfPlaceJSON(countryCode);
                    if (cntrReg == null)
                        cntrReg = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);

                    if (cntrReg == null) return initFailed();

                    try {
                        HttpHelper.Response<String> categoriesJSONResponse = HttpHelper.RequestGet(cntrReg.getUrlCategoriesJSON());
                        if (!categoriesJSONResponse.httpOK()) {
                            Settings.runNetworkTest(cntrReg.getUrlCategoriesJSON());
                            return loadState(false);
                        }
                        Categories categories = Categories.fromJSON(categoriesJSONResponse.getContent());
                        state.setCategories(categories);
                        // Keys 103 and 7 are cleared once the new categories are known.
                        Settings.get().unsetString(103);
                        Settings.get().unsetString(7);
                        P4PCache.get().put(categories);
                        // The cache date is written only after the content, so a failed download
                        // leaves the old date and the next run tries again.
                        P4PCache.get().putCategoriesUpdate(mainJSON.getCategoriesJSONUpdate());
                    } catch (Exception e) {
                        return initFailed();
                    }
                } else {
                    Categories categories = P4PCache.get().getCategories();
                    if (categories == null) return initFailed();
                    state.setCategories(categories);
                }
            }

            if (C.USES_P4P_PDF_CATEGORIES || C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY) {
                Date catUpdateMainText = mainJSON.getPdfCategoriesJSONUpdateDate();
                Date catUpdateCacheText = P4PCache.get().getPdfCategoriesUpdateDate();

                if (serverChanged || catUpdateMainText.after(catUpdateCacheText)) {
                    String url = mainJSON.getPdfCategoriesJSON();
                    // In country mode the global URL from the main JSON is replaced by the country
                    // entry's URL.
                    if (C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY) {
                        MainJSON.CountryPdfPlaceJSON cntrReg = mainJSON.getCountryPdfPlaceJSON(countryCode);
                        if (cntrReg == null)
                            cntrReg = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
                        if (cntrReg == null) return initFailed();
                        url = cntrReg.getUrlPdfCategoriesJSON();
                    }
                    try {
                        HttpHelper.Response<String> categoriesJSONResponse = HttpHelper.RequestGet(url);
                        if (!categoriesJSONResponse.httpOK()) {
                            Settings.runNetworkTest(url);
                            return loadState(false);
                        }
                        PdfCategories pdfCategories = PdfCategories.fromJSON(categoriesJSONResponse.getContent());
                        state.setPdfCategories(pdfCategories);
                        P4PCache.get().put(pdfCategories);
                        P4PCache.get().putPdfCategoriesUpdate(mainJSON.getPdfCategoriesJSONUpdate());
                    } catch (Exception e) {
                        return initFailed();
                    }
                } else {
                    PdfCategories pdfCategories = P4PCache.get().getPdfCategories();
                    if (pdfCategories == null) return initFailed();
                    state.setPdfCategories(pdfCategories);
                }
            }

            // av categories
            if (C.USES_P4P_AV_CATEGORIES) {
                Date catUpdateMainText = mainJSON.getAvCategoriesJSONUpdateDate();
                Date catUpdateCacheText = P4PCache.get().getAvCategoriesUpdateDate();
                AvCategories avCategories = P4PCache.get().getAvCategories();

                // Also refetched when the cache holds no av categories at all.
                if (serverChanged || catUpdateMainText.after(catUpdateCacheText) || avCategories == null) {
                    MainJSON.CountryPdfPlaceJSON cntrReg = mainJSON.getCountryPdfPlaceJSON(countryCode);
                    if (cntrReg == null)
                        cntrReg = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);

                    if (cntrReg == null) return initFailed();

                    try {
                        HttpHelper.Response<String> avCategoriesJSONResponse = HttpHelper.RequestGet(cntrReg.getUrlAvCategoriesJSON());
                        // Unlike the other sets, a failed response is not fatal: an empty
                        // AvCategories is used and neither it nor the date is cached, so the next
                        // run fetches again.
                        if (!avCategoriesJSONResponse.httpOK()) {
                            avCategories = new AvCategories();
                            state.setAvCategories(avCategories);
                        } else {
                            avCategories = new AvCategories(avCategoriesJSONResponse.getContent());
                            state.setAvCategories(avCategories);
                            P4PCache.get().put(avCategories);
                            P4PCache.get().putAvCategoriesUpdate(mainJSON.getAvCategoriesJSONUpdate());
                        }
                    } catch (Exception e) {
                        return initFailed();
                    }
                } else {
                    state.setAvCategories(avCategories);
                }
            }

            // unzip & check zip to get icons
            Date datePubMedia, dateStored;
            // Unparsable or missing timestamps become the epoch, so a never-stored key 9 forces a
            // download whenever the published date parses, while an unparsable published date
            // never triggers one.
            try {
                datePubMedia = mysqlDateFormat.parse(mainJSON.getRichmediaIconsZipModified());
            } catch (Exception e) {
                datePubMedia = new Date(0);
            }
            try {
                dateStored = mysqlDateFormat.parse(Settings.get().getString(9));
            } catch (Exception e) {
                dateStored = new Date(0);
            }

            if (datePubMedia.after(dateStored)) {
                try {
                    // download zip to tmp file
                    final String zipFileName = "rmicons.zip";
                    String urlZip = mainJSON.getRichmediaIconzZipUrl();
                    File tmpFile = new File(App.get().getExternalCacheDir(), zipFileName);
                    // Key 9 advances only after a successful download and unpack into the icons
                    // directory; any throwable clears it so the next run downloads again.
                    if (HttpHelper.downloadFile(urlZip, tmpFile).commStatusOk()) {
                        if (FilesUtil.zipFileUnpack(tmpFile, PdfMediaManager.get().getPdfMediaIconsDir(), true)) {
                            Settings.get().setString(9, mainJSON.getRichmediaIconsZipModified());
                        }
                    }
                } catch (Throwable t) {
                    Settings.get().unsetString(9);
                }
            }

            // pdf places update
            Date pdfPlacesJSONUpdateInMainJson = mainJSON.getPdfPlacesJSONUpdateDate();
            Date catUpdateCacheText = P4PCache.get().getPdfPlacesUpdateDate();
            PdfPlaces pdfPlaces = P4PCache.get().getPdfPlaces();

            // Pdf places are refetched also when the cache has none; the zipped JSON is unpacked
            // by HttpHelper.UnzipJSONFile and parsed for the user's country.
            if (serverChanged || pdfPlacesJSONUpdateInMainJson.after(catUpdateCacheText) || pdfPlaces == null) {
                MainJSON.CountryPdfPlaceJSON cntryJSONUrls = mainJSON.getCountryPdfPlaceJSON(countryCode);
                if (cntryJSONUrls == null)
                    cntryJSONUrls = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);
                if (cntryJSONUrls == null) return initFailed();

                try {
                    HttpHelper.Response<String> pdfPlacesResponse = HttpHelper.UnzipJSONFile(cntryJSONUrls.getUrlPubPdfPlacesJSONZIP());
                    if (!pdfPlacesResponse.httpOK()) {
                        Settings.runNetworkTest(cntryJSONUrls.getUrlPubPdfPlacesJSONZIP());

                        return loadState(false);

                    }
                    pdfPlaces = PdfPlaces.fromJSON(pdfPlacesResponse.getContent(), countryCode);
                    state.setPdfPlaces(pdfPlaces);
                    // setupRegionals, processPdfPlaces and setupProducts run in this order on both
                    // branches and again in loadState, each time after the pdf places are set on
                    // the state.
                    App.get().setupRegionals(state);
                    App.get().processPdfPlaces(state);
                    App.get().setupProducts(state);
                    // Keys 101 and 2 are cleared now that the pdf places are cached.
                    Settings.get().unsetString(101);
                    Settings.get().unsetString(2);
                    P4PCache.get().put(pdfPlaces);
                    P4PCache.get().putPdfPlacesUpdate(mainJSON.getPdfPlacesJSONUpdate());
                } catch (Exception e) {
                    return initFailed();
                }
            } else {
                state.setPdfPlaces(pdfPlaces);
                App.get().setupRegionals(state);
                App.get().processPdfPlaces(state);
                App.get().setupProducts(state);
            }

            // pdf bundles
            {
                Date pdfBundlesJSONUpdateInMainJSON = mainJSON.getBundlesJSONUpdateDate();
                Date bundlesUpdateDateInCache = P4PCache.get().getPdfBundlesUpdate();
                PdfBundles pdfBundles = P4PCache.get().getBundles();
                // Bundles are optional: download or parse failures keep the cached bundles, and no
                // failure here ends the init.
                if (serverChanged || pdfBundlesJSONUpdateInMainJSON.after(bundlesUpdateDateInCache)) {
                    // load json
                    try {
                        HttpHelper.Response<String> pdfBundlesResponse = HttpHelper.RequestGet(mainJSON.getBundlesJSONUrl());
                        if (pdfBundlesResponse.httpOK()) {
                            PdfBundles loadedBundles = PdfBundles.fromJSON(pdfBundlesResponse.getContent());
                            P4PCache.get().put(loadedBundles);
                            P4PCache.get().putPdfBundlesUpdate(mainJSON.getBundlesJSONUpdate());
                            pdfBundles = loadedBundles;
                        }
                    } catch (Throwable e) {
                        // could not load->use cache
                    }
                }
                // With no bundles from either source, the stored bundle update date is reset to
                // null.
                if (pdfBundles == null) {
                    P4PCache.get().putPdfBundlesUpdate(null);
                }
                state.setPdfBundles(pdfBundles);
            }

            // inapp message
            if (mainJSON.getInAppMsgFlag()) {
                // P4PLife reads its address from the app's state, which this task has not set yet
                String p4pLifeApi = mainJSON.getP4PLifeApiUrl();
                // Endpoints are the P4PLife API base URL plus /msg/inappmsg/get and
                // /msg/inappmsg/confirm; pending messages are loaded right after setup.
                InappMsgService.init(p4pLifeApi + "/msg/inappmsg/get", p4pLifeApi + "/msg/inappmsg/confirm", C.INAPP_MESSAGE_MAX_HISTORY_SIZE);
                InappMsgService.get().loadPendingMessagesAtStartup();
            }

            // adverts json
            if (C.USES_P4P_ADVERTS) {
                Date adUpdateMainText = mainJSON.getAdvertisementsJSONUpdateDate();
                Date adUpdateCacheText = P4PCache.get().getAdvertisementsUpdate();
                if (serverChanged || adUpdateMainText.after(adUpdateCacheText)) {
                    MainJSON.CountryPdfPlaceJSON cntrReg = mainJSON.getCountryPdfPlaceJSON(countryCode);
                    if (cntrReg == null)
                        cntrReg = mainJSON.getCountryPdfPlaceJSON(Settings.DEFAULT_COUNTRY_CODE);

                    if (cntrReg == null) return initFailed();
                    try {
                        HttpHelper.Response<String> adsJSONResponse = HttpHelper.RequestGet(cntrReg.getUrlAdvertisementsJSON());
                        // Both branches cache the ads with the current update date; on a failed
                        // response the ads are built from null, so no retry happens until the main
                        // JSON date advances.
                        if (adsJSONResponse.httpOK()) {
                            Advertisements ads = Advertisements.fromJSON(adsJSONResponse.getContent());
                            state.setAdverts(ads);
                            Settings.get().unsetString(102);
                            Settings.get().unsetString(6);
                            P4PCache.get().put(ads);
                            P4PCache.get().putAdvertisementsUpdate(mainJSON.getAdvertisementsJSONUpdate());
                        } else {
                            Advertisements ads = Advertisements.fromJSON(null);
                            state.setAdverts(ads);
                            Settings.get().unsetString(102);
                            Settings.get().unsetString(6);
                            P4PCache.get().put(ads);
                            P4PCache.get().putAdvertisementsUpdate(mainJSON.getAdvertisementsJSONUpdate());
                        }
                    } catch (Exception e) {
                        return initFailed();
                    }
                } else {
                    try {
                        Advertisements ads = P4PCache.get().getAdvertisments();
                        // A cache miss is not fatal here; ads built from null take its place.
                        if (ads == null) ads = Advertisements.fromJSON(null);
                        state.setAdverts(ads);
                    } catch (Exception e) {
                        return initFailed();
                    }
                }
            }

            // product bundles json
            if (C.USES_P4P_BUNDLE_PRODUCTS) {
                Date productBundlesUpdate = mainJSON.getProductsJSONUpdateDate();
                Date productBundlesUpdateCache = P4PCache.get().getBundleProductsUpdate();

                if (serverChanged || productBundlesUpdate.after(productBundlesUpdateCache)) {
                    // An empty or missing products URL gives bundle products parsed from an empty
                    // string and sets key 104 to an empty string.
                    if (mainJSON.getProductsJSON() != null && mainJSON.getProductsJSON().length() > 0) {
                        try {
                            HttpHelper.Response<String> bundlesJSONResponse = HttpHelper.RequestGet(mainJSON.getProductsJSON());
                            if (!bundlesJSONResponse.httpOK()) {
                                Settings.runNetworkTest(mainJSON.getProductsJSON());
                                return loadState(false);
                            }
                            // Parsed against the pdf places set above, which is why this step must
                            // follow the pdf places update.
                            BundleProductsModel productBundles = BundleProductsModel.fromJSON(bundlesJSONResponse.getContent(), pdfPlaces);
                            state.setBundleProducts(productBundles);
                            P4PCache.get().put(productBundles);
                            P4PCache.get().putBundleProductsUpdate(mainJSON.getProductsJSONUpdate());
                            Settings.get().unsetString(104);
                            Settings.get().unsetString(10);
                        } catch (Exception e) {
                            return initFailed();
                        }
                    } else {
                        try {
                            state.setBundleProducts(BundleProductsModel.fromJSON("", pdfPlaces));
                            Settings.get().setString(104, "");
                        } catch (Exception e) {
                            return initFailed();
                        }
                    }
                } else {
                    try {
                        state.setBundleProducts(P4PCache.get().getBundleProducts(pdfPlaces));
                    } catch (Exception e) {
                        return initFailed();
                    }
                }
            }

            // loc impressum (update)
            String urlImpressum = mainJSON.getImpressumUrl();
            Date datePubImpressum;
            try {
                datePubImpressum = mysqlDateFormat.parse(mainJSON.getImressumModified());
            } catch (Exception e) {
                datePubImpressum = new Date(0);
            }


            if (urlImpressum != null && urlImpressum.length() > 0 && App.get().getTextAssetManager().needsUpdate("impressum.html", datePubImpressum)) {
                try {
                    HttpHelper.Response<String> response = HttpHelper.RequestGetHtml(urlImpressum);
                    if (response.commStatusOk()) {
                        App.get().getTextAssetManager().update("impressum.html", response.getContent(), datePubImpressum);
                    }
                } catch (Throwable ignore) {
                }
            }

            // loc data privacy (update)
            String urlPrivacy = mainJSON.getDataPrivacyUrl();
            Date datePubPrivacy;
            try {
                datePubPrivacy = mysqlDateFormat.parse(mainJSON.getDataPrivacyModified());
            } catch (Exception e) {
                datePubPrivacy = new Date(0);
            }


            if (urlPrivacy != null && urlPrivacy.length() > 0 && App.get().getTextAssetManager().needsUpdate("privacy.html", datePubPrivacy)) {
                try {
                    HttpHelper.Response<String> response = HttpHelper.RequestGetHtml(urlPrivacy);
                    if (response.commStatusOk()) {
                        App.get().getTextAssetManager().update("privacy.html", response.getContent(), datePubPrivacy);
                    }
                } catch (Throwable ignore) {
                }
            }

            // Publishes the state and starts follow-up work before the stored raw strings are
            // cleared and the cache is saved.
            initLoadedState(state);

            // Shares the task's monitor with initFailed and the loadState fallback, so clearing
            // and saving Settings do not interleave within this task.
            synchronized (this) {
                clearStoredSettings();
                P4PCache.get().save();
            }
        } else {
            AppState updateState = new AppState(100);
            updateState.setMainJSON(mainJSON);
            return updateState;
        }

        return state;
    }

    /**
     * Clears the Settings keys this task resets on success (100 to 104 and 2, 6, 7, 10) and
     * persists Settings; keys 3 and 9 are kept.
     */
    private void clearStoredSettings() {
        Settings.get().unsetString(100);
        Settings.get().unsetString(101);
        Settings.get().unsetString(2);
        Settings.get().unsetString(103);
        Settings.get().unsetString(7);
        Settings.get().unsetString(102);
        Settings.get().unsetString(6);
        Settings.get().unsetString(104);
        Settings.get().unsetString(10);
        Settings.get().save();
    }

    /**
     * Installs the state in App and runs follow-up work; it may change the state's status code, so
     * callers return the same object afterwards. Code 2 marks a failed app id lookup and code 3
     * ends the method early.
     */
    private void initLoadedState(AppState state) {
        try {

            // Any null link in this getter chain throws and is ignored, leaving the print abo URL
            // unchanged; only the value "ch", in any case, switches it.
            String ch = state.getStartPageLatestDoc().getGroup().getProperties().getPrintAboCountry();
            if (ch != null && ch.equalsIgnoreCase("ch")) {
                Settings.get().setPrintAboServiceURL(C.get.PRINT_ABO_CH_URL);
            }

        } catch (Throwable ignore) {
        }

        // Installed before the payment and abo steps, so code reading App.get().getState() from
        // here on, like the print abo thread, sees this state.
        App.get().setAppState(state);

        long tstart, tend;
        tstart = tend = System.currentTimeMillis();

        // Outside Kindle builds, the Google subscription config and the prices from the prices.csv
        // text asset go to PayLib; a missing file is passed as an empty string.
        if (!App.get().AMAZON_KINDLE()) {
            PayLib.setGoogleSubsConfig(state.getMainJSON().getGoogleSubsConfig());
            String pricesList = App.get().getTextAssetManager().getText("prices.csv");
            PayLib.feedGooglePrices(pricesList != null ? pricesList : "");
            tend = System.currentTimeMillis();
        }

        tstart = tend;
        App.get().loadSS(mUserId);
        tend = System.currentTimeMillis();

        // Template and HTML update tasks start only for states not restored from storage.
        if (!state.isRestoredState()) {
            AvHtmlTemplateUpdateTask avTask = new AvHtmlTemplateUpdateTask(state.getPdfPlaces().getGroups());
            avTask.start();
            HtmlFilesUpdateTask htmlTask = new HtmlFilesUpdateTask();
            htmlTask.start();
        }

        // Payment sync and abo restoration need both a fresh state and a connection.
        if (!state.isRestoredState() && Settings.hasNetwork()) {

            App.get().syncPaymentsToP2P(false);

            tstart = tend = System.currentTimeMillis();
            // RESTORE ABOS IF NEEDED
            if (C.USE_APPID) {
                Platform.AppIdGetResult appIdResult = App.get().appIdGet(DBG);
                state.appIdGetResult = appIdResult;
                // A null or unsuccessful app id result lowers the state to status 2; a successful
                // result asking for the old app id sets status 3 and returns before the print abo
                // check starts.
                if ((appIdResult == null) || !appIdResult.status) {
                    state.setStatusCode(2);
                }
                if (state.appIdGetResult != null && state.getStatusCode() == 1 && state.appIdGetResult.isRequestOldAppId) {
                    state.setStatusCode(3);
                    return;
                }
            } else {

                Vector<AboModel.Item> noID = App.get().abo().getUnsyncedItems();
                // Abos are restored only when the unsynced list is empty; a null list skips it
                // too. Restoration is forced when the server or the user changed.
                if (noID != null && noID.isEmpty()) {
                    App.get().restoreAbos(state, App.get().abo(), App.get().archive(), DBG, serverChanged || mUserChanged);
                }
            }


            // print abo check - background task
            new Thread() {
                @Override
                public void run() {
                    // Runs apart from the task thread; print abos are checked against the state
                    // App holds at that moment, then external abos are checked.
                    long t1 = System.currentTimeMillis();
                    App.get().abo().checkPrintAbos(App.get().getState());
                    long t2 = System.currentTimeMillis();
                    App.get().checkExternalAbosOnInit();

                }
            }.start();
        }

    }

    /**
     * Builds a state without network: status 1 marked restored when isHotStart is true, status 2
     * otherwise. It tries P4PCache first, then the raw strings stored in Settings, and returns
     * status -1 when both fail.
     */
    private AppState loadState(boolean isHotStart) {
        long tstart = System.currentTimeMillis();
        long tend = 0;

        String cntrCode = Settings.get().getCountryCode();

        AppState result;
        if (isHotStart) {
            result = new AppState(1, true);
        } else {
            result = new AppState(2);
        }

        if (!P4PCache.get().isLoaded(cntrCode)) P4PCache.get().load();

        // A missing required piece throws IllegalStateException; that and any other throwable
        // abandon the cache path and fall through to the stored strings.
        if (P4PCache.get().isLoaded(cntrCode)) {
            try {
                tstart = System.currentTimeMillis();
                MainJSON mainJSON = P4PCache.get().getMainJson();
                if (mainJSON == null) throw new IllegalStateException();
                tend = System.currentTimeMillis();
                PdfPlaces pdfPlaces = P4PCache.get().getPdfPlaces();
                if (pdfPlaces == null) throw new IllegalStateException();

                result.setMainJSON(mainJSON);
                result.setPdfPlaces(pdfPlaces);
                App.get().setupRegionals(result);

                if (C.USES_P4P_CATEGORIES) {
                    Categories categories = P4PCache.get().getCategories();
                    if (categories == null) throw new IllegalStateException();
                    result.setCategories(categories);
                }

                if (C.USES_P4P_PDF_CATEGORIES || C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY) {
                    PdfCategories pdfCategories = P4PCache.get().getPdfCategories();
                    if (pdfCategories == null) throw new IllegalStateException();
                    result.setPdfCategories(pdfCategories);
                }

                if (C.USES_P4P_AV_CATEGORIES) {
                    AvCategories categories = P4PCache.get().getAvCategories();
                    if (categories == null) throw new IllegalStateException();
                    result.setAvCategories(categories);
                }

                App.get().processPdfPlaces(result);
                App.get().setupProducts(result);

                if (C.USES_P4P_ADVERTS) {
                    Advertisements ads = P4PCache.get().getAdvertisments();
                    if (ads == null) throw new IllegalStateException();
                    result.setAdverts(ads);
                }

                if (C.USES_P4P_BUNDLE_PRODUCTS) {
                    BundleProductsModel bundleProducts = P4PCache.get().getBundleProducts(pdfPlaces);
                    if (bundleProducts == null) throw new IllegalStateException();
                    result.setBundleProducts(bundleProducts);
                }

                result.setPdfBundles(P4PCache.get().getBundles());

                initLoadedState(result);

                // The cache served the state, so the stored raw strings are cleared.
                if (Settings.get().isSetString(100)) clearStoredSettings();

                return result;

            } catch (Throwable ignore) {
            }
        }

        // This path needs at least the main JSON (key 100) and pdf places (key 101); categories,
        // ads and bundles come from keys 103, 102 and 104.
        if (Settings.get().isSetString(100) && Settings.get().isSetString(101)) {

            String mainJSONContent = Settings.get().getString(100);
            String pdfPlacesContent = Settings.get().getString(101);
            String categoriesContent = Settings.get().getString(103);
            String advertisementsContent = Settings.get().getString(102);
            String bundlesContent = Settings.get().getString(104);

            try {
                tstart = System.currentTimeMillis();
                MainJSON mainJSON = MainJSON.parse(mainJSONContent);
                P4PCache.get().put(mainJSON);
                tend = System.currentTimeMillis();
                PdfPlaces pdfPlaces = PdfPlaces.fromJSON(pdfPlacesContent, Settings.get().getCountryCode());
                P4PCache.get().put(pdfPlaces);
                result.setMainJSON(mainJSON);
                result.setPdfPlaces(pdfPlaces);
                App.get().setupRegionals(result);

                if (C.USES_P4P_CATEGORIES) {
                    Categories categories = Categories.fromJSON(categoriesContent);
                    P4PCache.get().put(categories);
                    result.setCategories(categories);
                }

                App.get().processPdfPlaces(result);
                App.get().setupProducts(result);

                if (C.USES_P4P_ADVERTS) {
                    Advertisements ads = Advertisements.fromJSON(advertisementsContent);
                    P4PCache.get().put(ads);
                    result.setAdverts(ads);
                }

                if (C.USES_P4P_BUNDLE_PRODUCTS) {
                    BundleProductsModel bundleProducts = BundleProductsModel.fromJSON(bundlesContent, pdfPlaces);
                    P4PCache.get().put(bundleProducts);
                    result.setBundleProducts(bundleProducts);
                }

                // Raw strings are cleared only once the rebuilt cache is saved, so they stay
                // available if saving fails.
                synchronized (this) {
                    if (P4PCache.get().save()) clearStoredSettings();
                }

                initLoadedState(result);

                return result;

            } catch (Throwable ignore) {
                // Strings that failed to parse are cleared so later runs do not try them again.
                clearStoredSettings();
            }
        }

        return new AppState(-1);
    }

    /**
     * Clears and saves all Settings, ignoring errors, and returns status -1000; it is synchronized
     * on the same monitor as the other Settings clearing in this task.
     */
    protected synchronized AppState initFailed() {
        try {
            Settings.get().clear();
            Settings.get().save();
        } catch (Throwable ignore) {
        }
        return new AppState(-1000);
    }

    protected AppState initFailedAmazonEnvMissing() {
        return new AppState(-1001);
    }

    /**
     * Installs whatever result arrived, failure states included, but announces init only when the
     * task was not cancelled.
     */
    @Override
    protected void onPostExecute(AppState result) {
        super.onPostExecute(result);

        App.get().setAppState(result);

        if (!isCancelled()) {
            App.get().fireAppInit();
        }
    }

}
