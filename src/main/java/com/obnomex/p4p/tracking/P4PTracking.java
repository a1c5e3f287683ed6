package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's business events for P4P-Life tracking: purchases, issue downloads and openings,
 * failed page downloads, logins and logouts of external subscriptions. Events go out through
 * {@link P4PLifeTracker} (which drops them while tracking is switched off). When tracking is
 * anonymised, no transaction ids, store tokens or account ids are sent.
 */
public class P4PTracking {

    public static final String EVENT_PURCHASE = "purchase";
    public static final String EVENT_ISSUE_DOWNLOAD = "issue_download";
    public static final String EVENT_ISSUE_OPENED = "open_issue";
    public static final String EVENT_PPD_DOWNLOAD_FAIL = "ppd_download_fail";
    public static final String EVENT_EXTABO_LOGIN = "extabo_login";
    public static final String EVENT_EXTABO_LOGOUT = "extabo_logout";

    /**
     * How a purchase came about; null in {@link #trackPurchase} means a store purchase.
     */
    public enum PURCHASE_TYPE {
        /**
         * The constant's name is sent as the type, so renaming one changes the reported value.
         */
        AUTORENEWAL, BUNDLE, COUPON, PRINTABO
    }

    protected final App mApp;
    protected final boolean mAnonymized;

    public P4PTracking(App app, boolean anonymized) {
        mApp = app;
        mAnonymized = anonymized;
    }

    public boolean isTrackingAnonymized() {
        return mAnonymized;
    }

    /**
     * Dropped when no P4PLifeTracker exists; parameters are passed on in the given order.
     */
    protected void track(String code, Object... params) {
        P4PLifeTracker tracker = P4PLifeTracker.get();
        if (tracker != null)
            tracker.trackEvent(code, params);
    }

    protected static String formatDate(Date d) {
        if (d == null)
            return null;
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits ASCII, and the device time zone applies. Null stays null.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    /**
     * @param type null for a purchase in the store
     */
    public void trackPurchase(String productId, PURCHASE_TYPE type, int issueId, int groupId,
                              Date startDate, Date endDate, PurchaseJson purchase) {
        track(EVENT_PURCHASE
                , productId
                , type == null ? "STORE" : type.name()
                , issueId
                , groupId
                , formatDate(startDate)
                , formatDate(endDate)
                , purchase == null ? null : purchase.toJSON(mAnonymized).toString());
    }

    /**
     * Reports the start of an issue download.
     *
     * @param inBackground true if the app was not in the foreground (e.g. automatic download)
     * @param timestamp    start of the download in seconds
     */
    public void setDownloadProperties(int docId, boolean inBackground, long timestamp) {
        // Booleans are sent as 1 or 0, here and in the other events.
        track(EVENT_ISSUE_DOWNLOAD, docId, inBackground ? 1 : 0, timestamp);
    }

    /**
     * @param type "pdf" or "html"
     */
    public void trackIssueOpened(int issueId, int groupId, int pageNo, String type) {
        track(EVENT_ISSUE_OPENED, issueId, groupId, pageNo, type);
    }

    /**
     * A page of a page-by-page issue could not be downloaded or unpacked.
     */
    public void trackPageByPageDownloadFail(File pdfDir, int pageNo, String reason) {
        // Only the directory name is sent, not its path.
        track(EVENT_PPD_DOWNLOAD_FAIL, pdfDir == null ? null : pdfDir.getName(), pageNo, reason);
    }

    /**
     * @param manual                   true for a login the user just made (not a renewed check)
     * @param pdfPlaceIdsWithDocAccess the groups the subscription opens
     */
    public void trackExternalAboLogin(boolean manual, JSONArray pdfPlaceIdsWithDocAccess, Date expireDate, String externalAboUid) {
        track(EVENT_EXTABO_LOGIN
                , manual ? 1 : 0
                , pdfPlaceIdsWithDocAccess == null ? null : pdfPlaceIdsWithDocAccess.toString()
                , formatDate(expireDate)
                , mAnonymized ? null : externalAboUid);
    }

    /**
     * @param manual true if the user logged out, false if the subscription ended or became invalid
     */
    public void trackExternalAboLogout(boolean manual) {
        track(EVENT_EXTABO_LOGOUT, manual ? 1 : 0);
    }

    /**
     * Details of a purchase sent with the purchase event.
     */
    public static class PurchaseJson {

        /**
         * Fixed at construction. The other fields are set through the with methods, which return
         * this for chaining.
         */
        protected final String mTransactionId;
        protected String mPriceAmount;
        protected String mPriceCurrency;
        protected String mOriginalStoreProduct;
        protected String mGpToken;
        protected boolean mIsRestored = false;
        protected boolean mIsSandbox = false;
        protected boolean mIsRenewal = false;

        public PurchaseJson(String transactionId) {
            mTransactionId = transactionId;
        }

        public PurchaseJson withPriceAmount(String priceAmount) {
            mPriceAmount = priceAmount;
            return this;
        }

        public PurchaseJson withPriceCurrency(String priceCurrency) {
            mPriceCurrency = priceCurrency;
            return this;
        }

        public PurchaseJson withOriginalStoreProduct(String originalStoreProduct) {
            mOriginalStoreProduct = originalStoreProduct;
            return this;
        }

        public PurchaseJson withGpToken(String gpToken) {
            mGpToken = gpToken;
            return this;
        }

        /** The purchase was restored, not made now. */
        public PurchaseJson withIsRestoredFlag(boolean restored) {
            mIsRestored = restored;
            return this;
        }

        /** The purchase is a renewal of a subscription. */
        public PurchaseJson withIsRenewalFlag(boolean renewal) {
            mIsRenewal = renewal;
            return this;
        }

        /** The purchase was made with a test account of the store. */
        public PurchaseJson withIsSandboxFlag(boolean sandbox) {
            mIsSandbox = sandbox;
            return this;
        }

        public JSONObject toJSON(boolean anonymized) {
            JSONObject o = new JSONObject();
            try {
                // The transaction id and store token identify the purchase, so anonymised output
                // omits them.
                if (!anonymized) {
                    // putOpt skips null values, so unset fields are absent from the JSON rather
                    // than null.
                    o.putOpt("transactionId", mTransactionId);
                    o.putOpt("gpToken", mGpToken);
                }
                o.putOpt("originalStoreProduct", mOriginalStoreProduct);
                o.putOpt("priceAmount", mPriceAmount);
                o.putOpt("priceCurrency", mPriceCurrency);
                // The flags are always present, false unless set.
                o.put("restored", mIsRestored);
                o.put("sandbox", mIsSandbox);
                o.put("renewal", mIsRenewal);
            } catch (Throwable ignore) {
            }
            return o;
        }

        @Override
        public String toString() {
            // Includes the transaction id and token whatever the anonymised setting, unlike the
            // event P4PTracking sends.
            return toJSON(false).toString();
        }
    }
}
