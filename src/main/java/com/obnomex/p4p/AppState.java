/*
 * Holds one snapshot of app initialization: a status code, the creation time, the default locale,
 * and the country code read from Settings. It also carries content models that callers fill in
 * later through setters. The snapshot can be marked invalid, but nothing turns it valid again. A
 * state flagged as restored, rather than freshly loaded, suppresses new in-app messages.
 * appIdGetResult is package-visible so that init tasks in this package, such as
 * AppIdOldIdVerifiedTask, can read the lookup result directly.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.RegionModel;

import java.util.Locale;
import java.util.Vector;

public class AppState {
    /**
     * Negative codes are errors, small positive codes are success variants, and FORCED_UPDATE is
     * set apart at 100. The default 0 matches none of these, so it prints as "UNDEFINED".
     */
    public static final int INIT_ERROR = -1000;
    public static final int INIT_ERROR_AMAZON_ENV_MISSING = -1001;
    public static final int INIT_ERROR_NO_NETWORK = -1;
    public static final int INIT_OK = 1;
    public static final int INIT_OK_CACHED = 2;
    public static final int INIT_OK_OLD_APPID_REQUESTED = 3;
    public static final int FORCED_UPDATE = 100;
    private long mTimestamp;
    private String mLocaleCode;
    /**
     * Starts at 0 and becomes meaningful once a constructor or setStatusCode assigns one of the
     * constants below.
     */
    private int mStatusCode = 0;
    private String mInitCountryCode;

    Platform.AppIdGetResult appIdGetResult;

    private MainJSON mainJSON;
    private RegionModel regionModel = null;
    private Advertisements adverts = null;
    private Categories categories = null;
    private AvCategories avCategories = null;
    private PdfCategories pdfCategories = null;
    private PdfPlaces pdfPlaces;
    /**
     * Starts true; invalidate is the only way it changes.
     */
    private boolean mValid = true;
    private boolean mIsRestoredState=false;
    private PdfBundles bundles;

    private Vector<PdfDocument> startPageDocs;
    private PdfDocument startPageLatestDoc;
    private BundleProductsModel bundleProducts;

    /**
     * Needs App.get() to be available, because the timestamp comes from it. Settings may be
     * absent, in which case the init country code stays null.
     */
    public AppState(int statusCode) {
        mStatusCode = statusCode;
        mTimestamp = App.get().getTimestampMillis();
        // The locale is captured once, so a later locale change does not update this state.
        mLocaleCode = Locale.getDefault().toString();
        if (Settings.get() != null)
            setInitCountryCode(Settings.get().getCountryCode());
    }

    public AppState(int statusCode, boolean isRestoredState) {
        // Goes through the single-argument constructor first, so the timestamp, locale and country
        // code rules apply here too.
        this(statusCode);
        mIsRestoredState = isRestoredState;
    }

    public Advertisements getAdverts() {
        return adverts;
    }

    public AvCategories getAvCategories() {
        return avCategories;
    }

    public BundleProductsModel getBundleProducts() {
        return bundleProducts;
    }

    public PdfBundles getBundles() {
        return bundles;
    }

    public Categories getCategories() {
        return categories;
    }

    public String getInitCountryCode() {
        return mInitCountryCode;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    public MainJSON getMainJSON() {
        return mainJSON;
    }

    public PdfCategories getPdfCategories() {
        return pdfCategories;
    }

    public PdfPlaces getPdfPlaces() {
        return pdfPlaces;
    }

    public RegionModel getRegionModel() {
        return regionModel;
    }

    public Vector<PdfDocument> getStartPageDocs() {
        return startPageDocs;
    }

    public PdfDocument getStartPageLatestDoc() {
        return startPageLatestDoc;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * The change is one-way, because no method sets mValid back to true.
     */
    public void invalidate(){
        mValid = false;
    }

    public boolean isRestoredState() {
        return mIsRestoredState;
    }

    public boolean isValid(){
        return mValid;
    }

    public void setAdverts(Advertisements adverts) {
        this.adverts = adverts;
    }

    public void setAvCategories(AvCategories avCategories) {
        this.avCategories = avCategories;
    }

    public void setBundleProducts(BundleProductsModel bundleProducts) {
        this.bundleProducts = bundleProducts;
    }

    public void setCategories(Categories categories) {
        this.categories = categories;
    }

    public void setInitCountryCode(String initCountryCode) {
        mInitCountryCode = initCountryCode;
    }

    public void setMainJSON(MainJSON mainJSON) {
        this.mainJSON = mainJSON;
    }

    public void setPdfBundles(PdfBundles bundles) {
        this.bundles = bundles;
    }

    public void setPdfCategories(PdfCategories pdfCategories) {
        this.pdfCategories = pdfCategories;
    }

    public void setPdfPlaces(PdfPlaces pdfPlaces) {
        this.pdfPlaces = pdfPlaces;
    }

    public void setRegionModel(RegionModel regionModel) {
        this.regionModel = regionModel;
    }

    public void setStartPageDocs(Vector<PdfDocument> startPageDocs) {
        this.startPageDocs = startPageDocs;
    }

    public void setStartPageLatestDoc(PdfDocument startPageLatestDoc) {
        this.startPageLatestDoc = startPageLatestDoc;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * A restored state returns false, so new in-app messages only show for states built from a
     * fresh init.
     */
    public boolean shouldShowNewInAppMessages(){
        return !isRestoredState();
    }

    public String statusCodeToString() {
        return statusCodeToString(mStatusCode);
    }

    /**
     * Plain millisecond difference, for example created at 1000 and now 4500 gives 3500.
     */
    public long timeSinceInit() {
        return System.currentTimeMillis() - mTimestamp;
    }

    @Override
    public String toString() {
        return "AppState{" +
                "mTimestamp=" + mTimestamp +
                ", mLocaleCode='" + mLocaleCode + '\'' +
                ", mStatusCode=" + mStatusCode +
                ", mInitCountryCode='" + mInitCountryCode + '\'' +
                ", mValid=" + mValid +
                ", mIsRestoredState=" + mIsRestoredState +
                '}';
    }

    /**
     * Static so a raw code can be named without a state instance. Any value not listed, such as 0,
     * falls to "UNDEFINED".
     */
    static public String statusCodeToString(int statusCode){
        switch (statusCode){
            case INIT_ERROR_AMAZON_ENV_MISSING:
                return "INIT_ERROR_AMAZON_ENV_MISSING";
            case INIT_ERROR_NO_NETWORK:
                return "INIT_ERROR_NO_NETWORK";
            case INIT_ERROR:
                return "INIT_ERROR";
            case INIT_OK:
                return "INIT_OK";
            case INIT_OK_CACHED:
                return "INIT_OK_CACHED";
            case FORCED_UPDATE:
                return "FORCED_UPDATE";
            case INIT_OK_OLD_APPID_REQUESTED:
                return "INIT_OK_OLD_APPID_REQUESTED";
            default:
                return "UNDEFINED";
        }
    }
}
