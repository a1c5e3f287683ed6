package com.obnomex.p4p.model;

import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product that can be bought: a single issue or a subscription of a given number of days.
 * Products come with a group ("products" of a group in the pdf places) or with one document
 * ("products" of a document), e.g. {"productId":"abo.monthly","subscriptionPeriod":30,
 * "available":1}.
 */
public class AboProduct {

    /**
     * The order is fixed: callers switch on the ordinal. 1 is the single purchase, 3 to 8 are the
     * subscription kinds; 0, 2 and 9 are neither.
     */
    public enum TYPE {
        UNKNOWN,
        SINGLE_PURCHASE,
        PRINT_ABO,
        PROBE_ABO,
        ABO_DAYS,
        ABO_WEEK,
        ABO_MONTH,
        ABO_MONTHS,
        ABO_YEAR,
        COUPON
    }

    /**
     * The localized texts toString() builds the product description from. The texts with a count
     * take it as their only format argument (%d).
     */
    public static class AboDescriptionTexts {
        public final CharSequence singlePurchase;
        public final CharSequence probeAboDay;
        public final CharSequence probeAboDays;
        public final CharSequence aboXDays;
        public final CharSequence aboMonth;
        public final CharSequence aboXMonths;
        public final CharSequence aboYear;

        public AboDescriptionTexts(CharSequence singlePurchase, CharSequence probeAboDay, CharSequence probeAboDays,
                                   CharSequence aboXDays, CharSequence aboMonth, CharSequence aboXMonths,
                                   CharSequence aboYear) {
            this.singlePurchase = singlePurchase;
            this.probeAboDay = probeAboDay;
            this.probeAboDays = probeAboDays;
            this.aboXDays = aboXDays;
            this.aboMonth = aboMonth;
            this.aboXMonths = aboXMonths;
            this.aboYear = aboYear;
        }
    }

    /**
     * Bump this when the fields or their order in p4pCacheSerialize change; an older cache then
     * fails with CACHED_OLD_STRUCTURE_EX instead of being misread.
     */
    private static final int CACHE_VERSION = 1;

    protected PdfGroup mGroup;
    protected PdfDocument mDoc;
    protected String mProductId;
    protected int mSubscriptionPeriod;
    /**
     * 1 when the product can be bought.
     */
    protected int mAvailable = 1;
    /**
     * -1 when the feed does not say; isConsumable() then decides from the kind of product.
     */
    protected int mConsumable = -1;
    protected String mSapId;
    protected TYPE mType = TYPE.UNKNOWN;

    /**
     * An empty product of the group or document, filled by p4pCacheDeserialize.
     */
    public AboProduct(PdfGroup group, PdfDocument doc) {
        mGroup = group;
        mDoc = doc;
    }

    public AboProduct(PdfGroup group, String productId, int subscriptionPeriod) {
        mGroup = group;
        mProductId = productId;
        mSubscriptionPeriod = subscriptionPeriod;
        mType = typeOf(productId, subscriptionPeriod);
    }

    /**
     * A product listed with one document. Without "subscriptionPeriod" it is a single purchase.
     */
    public static AboProduct fromJSON(JSONObject obj, PdfDocument doc) throws JSONException {
        // doc.mGroup may be null here; getGroup() fills the group from the document later.
        AboProduct product = new AboProduct(doc.mGroup, doc);
        product.readJSON(obj);
        return product;
    }

    /**
     * A product listed with a group.
     */
    static AboProduct fromJSON(JSONObject obj, PdfGroup group) throws JSONException {
        AboProduct product = new AboProduct(group, (PdfDocument) null);
        product.readJSON(obj);
        return product;
    }

    private void readJSON(JSONObject obj) throws JSONException {
        mProductId = obj.getString("productId");
        // A missing period defaults to 1, which typeOf turns into SINGLE_PURCHASE.
        mSubscriptionPeriod = obj.optInt("subscriptionPeriod", 1);
        mAvailable = obj.optInt("available", 1);
        if (obj.has("consumable")) {
            // "consumable" may be a boolean, "true"/"false", or a number; for a number the
            // fallback applies, so 0 gives 0 and any other value gives 1.
            mConsumable = obj.optBoolean("consumable", obj.optInt("consumable", 0) != 0) ? 1 : 0;
        }
        mSapId = obj.optString("sapId", null);
        mType = typeOf(mProductId, mSubscriptionPeriod);
    }

    /**
     * The kind follows from the product id prefixes (coupon, print subscription, trial) and
     * otherwise from the period: 1 day or less is a single issue, 7 days a week, 28 to 31 days a
     * month, whole multiples of 30 days months, 365 or 366 days a year, anything else days.
     */
    protected static TYPE typeOf(String productId, int period) {
        // The prefix checks come before the period, so a coupon or trial id is never typed by its
        // period. Order matters among the period checks too: 30 is a month, not ABO_MONTHS; 360
        // gives ABO_MONTHS (12) and 14 gives ABO_DAYS. A period of 0 or less counts as a single
        // issue.
        if (productId == null)
            return TYPE.UNKNOWN;
        if (productIdIsCoupon(productId))
            return TYPE.COUPON;
        if (productId.startsWith(C.PRINTABO_PRODUCT_PREFFIX))
            return TYPE.PRINT_ABO;
        if (productIdIsProbeAbo(productId))
            return TYPE.PROBE_ABO;
        if (period <= 1)
            return TYPE.SINGLE_PURCHASE;
        if (period == 7)
            return TYPE.ABO_WEEK;
        if (period >= 28 && period <= 31)
            return TYPE.ABO_MONTH;
        if (period == 365 || period == 366)
            return TYPE.ABO_YEAR;
        if (period % 30 == 0)
            return TYPE.ABO_MONTHS;
        return TYPE.ABO_DAYS;
    }

    public static boolean productIdIsProbeAbo(String productId) {
        // The trial prefix is compared ignoring case.
        return productId != null && productId.toLowerCase().startsWith(C.PROBE_ABO_PREFFIX.toLowerCase());
    }

    public static boolean productIdIsCoupon(String productId) {
        // C.get may be null, and the check is then false. The length check keeps an empty prefix
        // from matching every id.
        String prefix = C.get == null ? null : C.get.COUPON_PRODUCT_PREFFIX;
        return productId != null && prefix != null && prefix.length() > 0
                && productId.toUpperCase().startsWith(prefix.toUpperCase());
    }

    /**
     * The app skus to ask the store for.
     */
    public static List<String> getSkus(AboProduct product) {
        ArrayList<String> skus = new ArrayList<String>(1);
        if (product != null && product.getProductId() != null) {
            skus.add(product.getProductId());
        }
        return skus;
    }

    public String getProductId() {
        return mProductId;
    }

    public TYPE getType() {
        return mType;
    }

    public int getSubscribtionPeriod() {
        return mSubscriptionPeriod;
    }

    public PdfGroup getGroup() {
        // A product built with only a document takes its group from that document on first use.
        if (mGroup == null && mDoc != null) {
            mGroup = mDoc.getGroup();
        }
        return mGroup;
    }

    public String getSapId() {
        return mSapId;
    }

    public boolean isAvailable() {
        return mAvailable == 1;
    }

    public boolean isFreeIssueProduct() {
        String prefix = C.get == null ? null : C.get.FREE_ISSUE_PRODUCT_PREFFIX;
        return mProductId != null && prefix != null && prefix.length() > 0
                && mProductId.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /**
     * Unless the feed says otherwise, only single issues can be consumed, and only with a product
     * used for every issue of a group. A product of one document, or one whose id carries the
     * issue date, belongs to one issue and is bought once.
     */
    public boolean isConsumable() {
        if (mConsumable >= 0)
            return mConsumable == 1;
        if (mType != TYPE.SINGLE_PURCHASE)
            return false;
        if (mDoc != null)
            return false;
        // An id matching the single-purchase date pattern belongs to one issue.
        return !mProductId.matches(PdfDocument.SINGLE_PURCHASE_DATE_PATTERN);
    }

    /**
     * The product description in the app's language, or the product id without texts.
     */
    @Override
    public String toString() {
        AboDescriptionTexts texts = C.ABO_PRODUCT_DESC_TEXTS;
        if (texts == null)
            return String.valueOf(mProductId);
        switch (mType) {
            case SINGLE_PURCHASE:
                return String.valueOf(texts.singlePurchase);
            case PROBE_ABO:
                if (mSubscriptionPeriod == 1)
                    return String.valueOf(texts.probeAboDay);
                // The period fills the %d, e.g. 14 gives the trial text for 14 days.
                return String.format(String.valueOf(texts.probeAboDays), mSubscriptionPeriod);
            case ABO_DAYS:
            // A week uses the day text with its count, e.g. 7.
            case ABO_WEEK:
                return String.format(String.valueOf(texts.aboXDays), mSubscriptionPeriod);
            case ABO_MONTH:
                return String.valueOf(texts.aboMonth);
            case ABO_MONTHS:
                // The month count is the period over 30, e.g. 90 gives 3.
                return String.format(String.valueOf(texts.aboXMonths), mSubscriptionPeriod / 30);
            case ABO_YEAR:
                return String.valueOf(texts.aboYear);
            default:
                return String.valueOf(mProductId);
        }
    }

    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        out.writeInt(CACHE_VERSION);
        // The write order must match p4pCacheDeserialize field for field. The type is not written.
        out.writeUTF(mProductId);
        out.writeInt(mSubscriptionPeriod);
        out.writeInt(mAvailable);
        out.writeInt(mConsumable);
        // A null sap id is stored as "" and read back as null, so an empty sap id and a missing
        // one look the same.
        out.writeUTF(mSapId == null ? "" : mSapId);
    }

    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        if (in.readInt() != CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        mProductId = in.readUTF();
        mSubscriptionPeriod = in.readInt();
        mAvailable = in.readInt();
        mConsumable = in.readInt();
        mSapId = in.readUTF();
        if (mSapId.length() == 0)
            mSapId = null;
        // The type is recomputed from id and period, so a change to typeOf also applies to cached
        // products.
        mType = typeOf(mProductId, mSubscriptionPeriod);
    }
}
