package com.obnomex.p4p.model;

import android.util.Log;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A publication ("pdf place") of the pdf places JSON with its issues, products and sub groups:
 * <pre>
 * {"id":12, "name":"Ausgabe Nord", "fullName":"...", "shortName":"NORD", "eol":0,
 *  "properties":{...}, "avTemplateZipUrl":"...", "avTemplateZipModified":"2021-03-05 10:00:00",
 *  "products":[{"productId":...}], "documents":[{...}], "subGroups":[{...}]}
 * </pre>
 * The documents are kept newest first.
 */
public class PdfGroup implements P4PCache.P4PCacheable {

    public static final String TAG = "PdfGroup";

    /**
     * Bump this when the fields or their order in p4pCacheSerialize change.
     */
    private static final int CACHE_VERSION = 1;

    protected int mGroupId;
    /**
     * -1 marks a top-level group.
     */
    protected int mParentId = -1;
    protected String mName;
    protected String mFullName;
    protected String mShortName;
    protected boolean mEol;
    /**
     * Defaults to empty properties, so a group from the constructor or createWithData still has
     * some.
     */
    protected PdfGroupProperties mProperties = PdfGroupProperties.fromJSON(new JSONObject());
    protected String mAvTemplateUrl;
    protected Date mAvTemplateModified;
    protected List<AboProduct> mProducts = new ArrayList<AboProduct>();
    protected Vector<PdfDocument> mDocuments = new Vector<PdfDocument>();
    /**
     * Null when the group has no sub groups.
     */
    protected Vector<PdfGroup> mSubGroups;
    protected PdfGroup mParentGroup;

    public static Comparator<PdfGroup> NAME_AZ_COMPARATOR = new Comparator<PdfGroup>() {
        @Override
        public int compare(PdfGroup g1, PdfGroup g2) {
            // A null name compares as the text "null". The collator follows the default locale.
            return Collator.getInstance().compare(String.valueOf(g1.getName()), String.valueOf(g2.getName()));
        }
    };

    public PdfGroup() {
    }

    /**
     * Builds the group with its products and documents and registers them in places for lookup.
     * A document that cannot be read is left out; a group without id or name throws.
     */
    public static PdfGroup fromJSON(JSONObject obj, PdfPlaces places) throws JSONException {
        return fromJSON(obj, places, null);
    }

    private static PdfGroup fromJSON(JSONObject obj, PdfPlaces places, PdfGroup parent) throws JSONException {
        PdfGroup group = new PdfGroup();
        group.mGroupId = obj.getInt("id");
        group.mName = obj.getString("name");
        group.mFullName = obj.optString("fullName", group.mName);
        group.mShortName = obj.optString("shortName", null);
        Object eol = obj.opt("eol");
        // eol counts as set for true, "true" or a nonzero number; anything else, or no value,
        // gives false.
        group.mEol = Boolean.TRUE.equals(eol) || "true".equals(eol) || (eol instanceof Number && ((Number) eol).intValue() != 0);

        JSONObject props = obj.optJSONObject("properties");
        group.mProperties = PdfGroupProperties.fromJSON(props != null ? props : new JSONObject());

        group.mAvTemplateUrl = obj.optString("avTemplateZipUrl", null);
        String modified = obj.optString("avTemplateZipModified", null);
        if (modified != null) {
            try {
                // The time is read in the device's default time zone. An unreadable date leaves
                // the template date null.
                group.mAvTemplateModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(modified);
            } catch (Throwable t) {
                group.mAvTemplateModified = null;
            }
        }

        // The parent is known before the documents are read, since a sub group document without
        // a date takes it from its parent document.
        if (parent != null) {
            group.mParentGroup = parent;
            group.mParentId = parent.mGroupId;
        }

        JSONArray products = obj.optJSONArray("products");
        if (products != null) {
            for (int i = 0; i < products.length(); i++) {
                AboProduct product = AboProduct.fromJSON(products.getJSONObject(i), group);
                group.mProducts.add(product);
                // Group products are registered with places so they can be looked up by id.
                places.addAboProductForLookup(product);
            }
        }

        JSONArray docs = obj.optJSONArray("documents");
        if (docs != null) {
            for (int i = 0; i < docs.length(); i++) {
                try {
                    // One bad document is logged and skipped, so it does not drop the whole group.
                    group.mDocuments.add(PdfDocument.fromJSON(docs.getJSONObject(i), group, places));
                } catch (Throwable t) {
                    Log.w(TAG, "group " + group.mGroupId + ": document " + i + " skipped", t);
                }
            }
            // The sort runs once, after all documents are read; getLatestDoc and the date lookups
            // rely on newest first.
            group.sortDocuments();
        }

        JSONArray subs = obj.optJSONArray("subGroups");
        // An empty "subGroups" array leaves mSubGroups null, the same as a missing one.
        if (subs != null && subs.length() > 0) {
            group.mSubGroups = new Vector<PdfGroup>();
            for (int i = 0; i < subs.length(); i++) {
                // Sub groups are read recursively with this group as their parent and register
                // their products and documents in the same places.
                group.mSubGroups.add(fromJSON(subs.getJSONObject(i), places, group));
            }
        }
        return group;
    }

    /**
     * A bare group with id and name, e.g. for groups known only by id.
     */
    public static PdfGroup createWithData(int groupId, String name) {
        PdfGroup group = new PdfGroup();
        group.mGroupId = groupId;
        group.mName = name;
        group.mFullName = name;
        return group;
    }

    public static ArrayList<Integer> convertToIdsArrayList(List<? extends PdfGroup> groups) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if (groups != null) {
            for (PdfGroup group : groups) {
                ids.add(group.getGroupId());
            }
        }
        return ids;
    }

    /**
     * Groups of the current places, in the order of the ids; unknown ids are left out.
     */
    public static List<PdfGroup> convertFromIdsArrayList(ArrayList<Integer> ids) {
        ArrayList<PdfGroup> groups = new ArrayList<PdfGroup>();
        PdfPlaces places = null;
        try {
            // The app state may not be ready yet; any failure gives an empty list.
            places = App.get().getState().getPdfPlaces();
        } catch (Throwable ignore) {
        }
        if (places == null || ids == null) {
            return groups;
        }
        for (Integer id : ids) {
            PdfGroup group = places.findGroupById(id);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Newest first; issues of the same date keep the feed order.
     */
    private void sortDocuments() {
        Collections.sort(mDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);
    }

    protected void copy(PdfGroup group) {
        mGroupId = group.mGroupId;
        mParentId = group.mParentId;
        mName = group.mName;
        mFullName = group.mFullName;
        mShortName = group.mShortName;
        mEol = group.mEol;
        mProperties = group.mProperties;
        mAvTemplateUrl = group.mAvTemplateUrl;
        mAvTemplateModified = group.mAvTemplateModified;
        // The lists are copied but their products, documents and groups are shared; the properties
        // object is shared too.
        mProducts = new ArrayList<AboProduct>(group.mProducts);
        mDocuments = new Vector<PdfDocument>(group.mDocuments);
        mSubGroups = group.mSubGroups == null ? null : new Vector<PdfGroup>(group.mSubGroups);
        mParentGroup = group.mParentGroup;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getName() {
        return mName;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getShortName() {
        return mShortName;
    }

    public boolean isEOL() {
        return mEol;
    }

    public PdfGroupProperties getProperties() {
        return mProperties;
    }

    public String getAvTemplateUrl() {
        return mAvTemplateUrl;
    }

    public Date getAvTemplateModified() {
        return mAvTemplateModified;
    }

    /**
     * -1 for a top-level group.
     */
    public int getParentGroupId() {
        return mParentId;
    }

    public int getParentGroupIdOrSelfId() {
        // E.g. a top group 12 gives 12, and a sub group of 12 also gives 12.
        return mParentId < 0 ? mGroupId : mParentId;
    }

    public PdfGroup getParentGroup() {
        // When the link is missing, the parent is looked up by id; if that fails it stays null and
        // is tried again on the next call.
        if (mParentGroup == null && mParentId >= 0) {
            try {
                mParentGroup = App.get().getState().getPdfPlaces().findGroupById(mParentId);
            } catch (Throwable ignore) {
            }
        }
        return mParentGroup;
    }

    public PdfGroup getParentGroupOrSelf() {
        PdfGroup parent = getParentGroup();
        return parent != null ? parent : this;
    }

    public Vector<PdfGroup> getSubGroups() {
        return mSubGroups;
    }

    public List<AboProduct> getProducts() {
        return mProducts;
    }

    /**
     * A copy, newest first, so callers may add to it without changing the group.
     */
    public Vector<PdfDocument> getDocuments() {
        return new Vector<PdfDocument>(mDocuments);
    }

    public PdfDocument getLatestDoc() {
        // Index 0 is the newest issue because the documents are kept sorted.
        return mDocuments.isEmpty() ? null : mDocuments.get(0);
    }

    public PdfDocument getDocumentById(int id) {
        for (PdfDocument doc : mDocuments) {
            if (doc.getId() == id) {
                return doc;
            }
        }
        return null;
    }

    /**
     * The first issue, newest first, released on the day of date.
     */
    public PdfDocument getDocumentByDate(Date date) {
        if (date == null)
            return null;
        for (PdfDocument doc : mDocuments) {
            if (isSameDay(doc.getReleaseDateFull(), date)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * The issue of the day of date, else the first one released after it; null if there is none.
     */
    public PdfDocument getDocumentByDateOrClosestAfter(Date date) {
        PdfDocument sameDay = getDocumentByDate(date);
        if (sameDay != null || date == null)
            return sameDay;
        PdfDocument closest = null;
        for (PdfDocument doc : mDocuments) {
            // This relies on newest first: the loop stops at the first issue released on or before
            // date.
            if (doc.getReleaseDateFull().after(date)) {
                closest = doc; // newest first, so the last match is the closest
            } else {
                break;
            }
        }
        return closest;
    }

    /**
     * The issue the given single-purchase product is sold for, either as its own product or as a
     * group product carrying the issue date.
     */
    public PdfDocument getDocumentWithSinglePurchaseProduct(AboProduct product) {
        if (product == null)
            return null;
        for (PdfDocument doc : mDocuments) {
            if (doc.isInSinglePurchaseProducts(product) || doc.isInSinglePurchaseProductsFromGroup(product)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Group products first, then the products of the documents; ids compare ignoring case.
     */
    public AboProduct getProductById(String productId) {
        if (productId == null)
            return null;
        for (AboProduct product : mProducts) {
            if (productId.equalsIgnoreCase(product.getProductId())) {
                return product;
            }
        }
        for (PdfDocument doc : mDocuments) {
            for (AboProduct product : doc.getSinglePurchaseProducts()) {
                if (productId.equalsIgnoreCase(product.getProductId())) {
                    return product;
                }
            }
        }
        return null;
    }

    public boolean hasProduct(String productId) {
        return getProductById(productId) != null;
    }

    public boolean hasProductWithSapId(String sapId) {
        if (sapId == null)
            return false;
        for (AboProduct product : mProducts) {
            if (sapId.equals(product.getSapId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The trial subscription product of the group; with onlyAvailable only one that can be taken.
     */
    public AboProduct getProbeAboProduct(boolean onlyAvailable) {
        for (AboProduct product : mProducts) {
            if (product.getType() == AboProduct.TYPE.PROBE_ABO && (!onlyAvailable || product.isAvailable())) {
                return product;
            }
        }
        return null;
    }

    /**
     * The cover of the latest issue; null without issues.
     */
    public String getCoverUrl(boolean big) {
        PdfDocument latest = getLatestDoc();
        return latest == null ? null : latest.getCoverUrl(big);
    }

    public String getCoverVersion() {
        PdfDocument latest = getLatestDoc();
        return latest == null ? "" : latest.getCoverVersion();
    }

    private static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null)
            return false;
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // Days are compared in the default time zone.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        // The write order must match p4pCacheDeserialize exactly, for the nested products,
        // documents and sub groups too.
        out.writeInt(CACHE_VERSION);
        out.writeInt(mGroupId);
        out.writeInt(mParentId);
        writeString(out, mName);
        writeString(out, mFullName);
        writeString(out, mShortName);
        out.writeBoolean(mEol);
        // The properties JSON is written as bytes with their length, since writeUTF takes at most
        // 64 KB.
        byte[] props = mProperties.asJson().getBytes("UTF-8");
        out.writeInt(props.length);
        out.write(props);
        writeString(out, mAvTemplateUrl);
        // 0 stands for no date, so a time of exactly the epoch would read back as null.
        out.writeLong(mAvTemplateModified == null ? 0 : mAvTemplateModified.getTime());

        out.writeInt(mProducts.size());
        for (AboProduct product : mProducts) {
            product.p4pCacheSerialize(out);
        }
        out.writeInt(mDocuments.size());
        for (PdfDocument doc : mDocuments) {
            doc.p4pCacheSerialize(out);
        }
        if (mSubGroups == null) {
            // -1 keeps "no sub groups" (null) apart from an empty list.
            out.writeInt(-1);
        } else {
            out.writeInt(mSubGroups.size());
            for (PdfGroup sub : mSubGroups) {
                sub.p4pCacheSerialize(out);
            }
        }
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        if (in.readInt() != CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        mGroupId = in.readInt();
        mParentId = in.readInt();
        mName = readString(in);
        mFullName = readString(in);
        mShortName = readString(in);
        mEol = in.readBoolean();
        byte[] props = new byte[in.readInt()];
        in.readFully(props);
        // The properties are rebuilt from their JSON text.
        mProperties = PdfGroupProperties.fromJSON(new JSONObject(new String(props, "UTF-8")));
        mAvTemplateUrl = readString(in);
        long modified = in.readLong();
        mAvTemplateModified = modified == 0 ? null : new Date(modified);

        mProducts = new ArrayList<AboProduct>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Cached group products belong to this group and to no document.
            AboProduct product = new AboProduct(this, (PdfDocument) null);
            product.p4pCacheDeserialize(in);
            mProducts.add(product);
        }
        mDocuments = new Vector<PdfDocument>();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            // The document gets its group first, since its products are rebuilt against it.
            PdfDocument doc = new PdfDocument(this);
            doc.p4pCacheDeserialize(in);
            mDocuments.add(doc);
        }
        count = in.readInt();
        if (count < 0) {
            mSubGroups = null;
        } else {
            mSubGroups = new Vector<PdfGroup>();
            for (int i = 0; i < count; i++) {
                PdfGroup sub = new PdfGroup();
                // Only the parent id is stored, so the link to the parent object is set here.
                sub.mParentGroup = this;
                sub.p4pCacheDeserialize(in);
                mSubGroups.add(sub);
            }
        }
    }

    /**
     * Null is written as a false flag, a value as a true flag and the text.
     */
    private static void writeString(DataOutput out, String s) throws Throwable {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInput in) throws Throwable {
        return in.readBoolean() ? in.readUTF() : null;
    }

    @Override
    public String toString() {
        return "PdfGroup [" + mGroupId + " " + mName + "]";
    }
}
