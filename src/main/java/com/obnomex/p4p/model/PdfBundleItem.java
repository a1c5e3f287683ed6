/*
 * Models one element of a bundle: a place (group) id and/or a document id, with its price and
 * subscription period. isValid resolves those ids against a PdfPlaces and stores the found group
 * and document on the item. The cover getters and PdfBundle's purchase target read those stored
 * links.
 */
package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfBundleItem {

    protected int mPdfDocumentId;
    protected int mPdfGroupId;
    protected int mLatestSingleIssue;
    protected int mSubscriptionPeriod;
    protected double mWebPrice;
    protected String mProductId;
    protected PdfDocument mDoc;
    protected PdfGroup mPdfGroup;

    public PdfBundleItem(JSONObject obj) throws JSONException {
        // Absent ints and the price default to -1, and an absent productId to null; negative ids
        // mean "not set" in isValid.
        mLatestSingleIssue = obj.optInt("latestSingleIssue", -1);
        mPdfDocumentId = obj.optInt("pdfDocumentId", -1);
        mPdfGroupId = obj.optInt("pdfPlaceId", -1);
        mSubscriptionPeriod = obj.optInt("subscriptionPeriod", -1);
        mWebPrice = obj.optDouble("webPrice", -1);
        mProductId = obj.optString("productId", null);
    }

    /**
     * Prefers the resolved document's cover and falls back to the group's. Both are null until
     * isValid has linked them.
     */
    public String getCoverUrl(boolean thumb) {
        if (mDoc != null) {
            return mDoc.getCoverUrl(thumb);
        } else if (mPdfGroup != null) {
            return mPdfGroup.getCoverUrl(thumb);
        }
        return null;
    }

    public String getCoverVersion() {
        if (mDoc != null) {
            return mDoc.getCoverVersion();
        } else if (mPdfGroup != null) {
            return mPdfGroup.getCoverVersion();
        }
        return null;
    }

    public int getLatestSingleIssue() {
        return mLatestSingleIssue;
    }

    public PdfDocument getPdfDocument() {
        return mDoc;
    }

    public int getPdfDocumentId() {
        return mPdfDocumentId;
    }

    public PdfGroup getPdfGroup() {
        return mPdfGroup;
    }

    public int getPdfGroupId() {
        return mPdfGroupId;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }

    /**
     * The group id goes in the high 32 bits. The document id is kept to the low 32 bits, so -1
     * leaves the high bits alone; for example group 3 and document 5 give 0x0000000300000005.
     */
    public long getUniqueId() {
        return ((long) mPdfGroupId << 32) | (mPdfDocumentId & 0xFFFFFFFFL);
    }

    public double getWebPrice() {
        return mWebPrice;
    }

    public boolean isAbo() {
        // Counts as a subscription only when the period exceeds one; the default -1 and a period
        // of 1 do not.
        return mSubscriptionPeriod > 1;
    }

    public boolean isValid(PdfPlaces pdfPlaces) {
        // A group id links the group and its latest document. For example, group 7 with
        // latestSingleIssue 1 and no documents is invalid.
        if (mPdfGroupId >= 0) {
            mPdfGroup = pdfPlaces.findGroupById(mPdfGroupId);
            if (mPdfGroup == null) {
                return false;
            }
            mDoc = mPdfGroup.getLatestDoc();
            if (mLatestSingleIssue > 0 && mDoc == null) {
                return false;
            }
        }
        // A document id overrides the document taken from the group and must be found. With both
        // ids negative, the item is valid and its links are left as they were.
        if (mPdfDocumentId >= 0) {
            mDoc = pdfPlaces.findDocumentById(mPdfDocumentId);
            if (mDoc == null) {
                return false;
            }
        }
        return true;
    }
}
