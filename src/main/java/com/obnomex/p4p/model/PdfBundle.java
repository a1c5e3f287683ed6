/*
 * Models one purchasable PDF bundle parsed from a JSON object, with a list of PdfBundleItem
 * elements. getItems resolves the items against a PdfPlaces, keeps only those that resolve, and
 * remembers the first one that has both a document and a group as the purchase target.
 * getPurchaseDocument and getPurchaseGroup fill that target lazily from the app state. The two
 * comparators sort bundles by title, or by newest release date with title as the tie-break.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfBundle {

    protected int mAvailable;
    protected int mCategoryId;
    protected String mCategory;
    protected String mCoverUrlSuffix;
    protected String mCoverModified;
    protected Date mCoverModifiedDate;
    protected String mDescription;
    protected String mFormat;
    protected int mId;
    protected String mInfoText;
    protected String mLanguageCode;
    protected String mLanguage;
    protected int mLanguageId;
    protected String mProductId;
    protected String mPublisher;
    protected String mRedAlertText;
    protected String mReleaseDateStr;
    protected String mReleaseDateFullStr;
    protected Date mReleaseDateFull;
    protected String mTitle;
    protected double mWebPrice;
    protected List<PdfBundleItem> mItems;
    protected String mSlug;
    /**
     * Parses coverModified; a failure leaves the cover date null.
     */
    protected final SimpleDateFormat mSdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses release_date_full in day/month/two-digit-year form. A failure sets the epoch, so the
     * release-date comparator always has a non-null date.
     */
    protected final SimpleDateFormat mSdf = new SimpleDateFormat("dd/MM/yy");
    protected PdfDocument mPurchasePdfDocument;
    protected PdfGroup mPurchasePdfGroup;

    public PdfBundle(JSONObject obj) throws JSONException {
        // Missing numeric fields get sentinel defaults: 0 for available, and -1 for ids and the
        // price.
        mAvailable = obj.optInt("available", 0);
        mCategoryId = obj.optInt("categoryId", -1);
        mCategory = obj.optString("category");
        mSlug = obj.optString("slug", "");
        mCoverUrlSuffix = obj.optString("cover");
        mCoverModified = obj.optString("coverModified");
        try {
            mCoverModifiedDate = mSdfTimestamp.parse(mCoverModified);
        } catch (Throwable t) {
        }
        mDescription = obj.optString("description");
        mFormat = obj.optString("format");
        mId = obj.optInt("id", -1);
        mInfoText = obj.optString("infoText");
        mLanguageCode = obj.optString("languageCode");
        mLanguage = obj.optString("language");
        mLanguageId = obj.optInt("languageId", -1);
        mProductId = obj.optString("productId");
        mPublisher = obj.optString("publisher");
        mRedAlertText = obj.optString("redAlertText");
        mReleaseDateStr = obj.optString("release_date");
        mReleaseDateFullStr = obj.optString("release_date_full");
        try {
            mReleaseDateFull = mSdf.parse(mReleaseDateFullStr);
        } catch (Throwable t) {
            mReleaseDateFull = new Date(0);
        }
        mTitle = obj.optString("title");
        mWebPrice = obj.optDouble("webPrice", -1);

        // mItems stays null when the JSON has no elements array.
        JSONArray jItems = obj.optJSONArray("elements");
        if (jItems != null) {
            mItems = new ArrayList<>();
            for (int i = 0; i < jItems.length(); i++) {
                final PdfBundleItem item = new PdfBundleItem(jItems.getJSONObject(i));
                mItems.add(item);
            }
        }
    }

    public int getAvailable() {
        return mAvailable;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCoverModified() {
        return mCoverModified;
    }

    public Date getCoverModifiedDate() {
        return mCoverModifiedDate;
    }

    public String getCoverUrl(boolean thumb) {
        return C.get.BASE_URL + "/pdf/" + mCoverUrlSuffix;
    }

    public String getCoverUrlSuffix() {
        return mCoverUrlSuffix;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFormat() {
        return mFormat;
    }

    public int getId() {
        return mId;
    }

    public String getInfoText() {
        return mInfoText;
    }

    /**
     * With null places this returns the stored list itself, unfiltered, so changes to it affect
     * this bundle. Otherwise it returns a new list of items whose isValid passes; isValid also
     * links each item to its document and group.
     */
    public List<PdfBundleItem> getItems(PdfPlaces pdfPlaces) {
        if (pdfPlaces == null) {
            return mItems;
        }
        List<PdfBundleItem> items = new ArrayList<PdfBundleItem>();
        // The document is cleared on each call, so the first valid item with both links sets the
        // purchase target again. The group is not cleared, but the check also passes whenever the
        // document is null.
        mPurchasePdfDocument = null;
        for (int i = 0; i < mItems.size(); i++) {
            PdfBundleItem item = mItems.get(i);

            if (item.isValid(pdfPlaces)) {
                if (mPurchasePdfDocument == null || mPurchasePdfGroup == null) {
                    if (item.mDoc != null && item.mPdfGroup != null) {
                        mPurchasePdfDocument = item.mDoc;
                        mPurchasePdfGroup = item.mPdfGroup;
                    }
                }
                items.add(item);
            }
        }
        return items;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public int getLanguageId() {
        return mLanguageId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPublisher() {
        return mPublisher;
    }

    /**
     * Lazily runs getItems against the app's current places. Any failure is swallowed, and the
     * result may stay null.
     */
    public PdfDocument getPurchaseDocument() {
        if (mPurchasePdfDocument == null) {
            try {
                getItems(App.get().getState().getPdfPlaces());
            } catch (Throwable t) {
            }
        }
        return mPurchasePdfDocument;
    }

    public PdfGroup getPurchaseGroup() {
        if (mPurchasePdfGroup == null) {
            try {
                getItems(App.get().getState().getPdfPlaces());
            } catch (Throwable t) {
            }
        }
        return mPurchasePdfGroup;
    }

    public String getRedAlertText() {
        return mRedAlertText;
    }

    public Date getReleaseDateFull() {
        return mReleaseDateFull;
    }

    public String getReleaseDateFullStr() {
        return mReleaseDateFullStr;
    }

    public String getReleaseDateStr() {
        return mReleaseDateStr;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getTitle() {
        return mTitle;
    }

    public double getWebPrice() {
        return mWebPrice;
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Collator.getInstance uses the default locale, so the order depends on the device language.
     */
    public static Comparator<PdfBundle> NAME_AZ_COMPARATOR = new Comparator<PdfBundle>() {
        public int compare(PdfBundle bundle1, PdfBundle bundle2) {
            return Collator.getInstance().compare(bundle1.getTitle(), bundle2.getTitle());
        }
    };

    public static Comparator<PdfBundle> RELEASE_DATE_COMPARATOR = new Comparator<PdfBundle>() {
        public int compare(PdfBundle bundle1, PdfBundle bundle2) {
            // Arguments are swapped so that newer dates sort first; equal dates fall back to A–Z
            // by title.
            int res = bundle2.getReleaseDateFull().compareTo(bundle1.getReleaseDateFull());
            return res == 0 ? NAME_AZ_COMPARATOR.compare(bundle1, bundle2) : res;
        }
    };

}
