/*
 * Holds the metadata for one issue: its ids, its sizes, its dates, its download zip names, its
 * purchase products and its free-form properties. Instances come from the JSON feed (fromJSON),
 * from a versioned binary stream (deserialize/serialize), from the cache stream
 * (p4pCacheSerialize/p4pCacheDeserialize) or from raw strings (createWithData). Each path sets
 * mReleaseDateFull and then derives mYear and mMonth from it through the shared static Calendar,
 * or reads them back from the cache stream. URL builders fill C.get templates with the group id
 * and the document id. An optional static zip package policy can replace the default zip name and
 * size.
 */
package com.obnomex.p4p.model;


import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.DateUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.download.zip.ZipDir;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a DateOrdered item through getTime, getYear, getMonth and getOrderIdx, and as a
 * P4PCacheable through the two p4pCache methods, whose layouts differ from serialize/deserialize.
 */
public class PdfDocument implements DateOrdered, P4PCache.P4PCacheable {
	
	
	
	protected int mId;
	protected int mGroupId;
	protected int mPdfSize;
	/**
	 * -1 means no phone-specific zip size; fromJSON and pre-version-6 deserialize both fall back
	 * to it.
	 */
	protected int mPdfSizePhone = -1;
	protected int mPdfSizeTablet = -1;
	/**
	 * -1 when the feed has no parentId; getParentIdOrSelfId then uses mId instead.
	 */
	protected int mParentId;
	protected long mMediaSize;
	/**
	 * ..should never be modified except of lookup
	 */
	protected PdfGroup mGroup; 
	
	/**
	 * Every product from the feed's "products" array, in feed order;
	 * mSinglePurchaseProductAvailablePerDoc is picked from these.
	 */
	protected List<AboProduct> mSinglePurchaseProductsPerDoc = new ArrayList<AboProduct>(1) ;
	protected AboProduct mSinglePurchaseProductAvailablePerDoc = null;
	/**
	 * Filled from the feed's "properties" object, plus the categories array under the key
	 * "specProp_categories_jsonArray".
	 */
	protected HashMap<String,String> mProps = new HashMap<String, String>(1);
	
	/**
	 * pdf / html - ppd / zip	
	 */
	protected String mFiletype;
	/**
	 * Text in rsdf form (dd/MM/yy), kept beside the parsed date; it can be null after
	 * createWithData-free paths such as deserialize.
	 */
	protected String mReleaseDateFullStr;
	protected String mCompression;
	protected String mIssueZip;
	protected String mIssueZipPhone;
	protected String mIssueZipTablet;
	/**
	 * The Date fields fall back to epoch 0 when the feed lacks them or they fail to parse.
	 */
	protected Date mPdfUpdate;
	protected Date mMediaJsonUpdate;
	protected Date mMediaUpdate;
	protected Date mReleaseDateFull;
	/**
	 * Derived from mReleaseDateFull; mMonth uses Calendar.MONTH, so it is 0-based (March is 2).
	 */
	protected int mYear;
	protected int mMonth;
	protected boolean mHasMedia;
	protected String mName;
	/**
	 * Only the value 1 turns on getFlagPageByPage.
	 */
	protected int mPageByPage;
	protected int mPages;
	/**
	 * Only the value 1 makes isOnAkamai true, which enables the Akamai URL builders.
	 */
	protected int mAkamai = 0;
	protected int mDocumentHidden = 0; // 1 = hidden / 0 = not hidden
	protected String mCustomCover = "";
	/**
	 * Epoch 0 stands for no end date; getEndDate then returns null.
	 */
	protected Date mEndDateFull;
	protected int mLocalIssue = 0; //0 false 1 true
    /**
     * Lazily parsed by getCategories from mProps and kept until the object is discarded; copyFrom
     * does not copy it.
     */
    protected int[] mCategories;
    protected String mTags;
	protected String mIssueId;
	/**
	 * Raw JSON object from "issue_zips", stored in both binary formats as its toString text.
	 */
	protected JSONObject mIssueZips;
	
	public static final String TYPE_PDF = "pdf";
	public static final String TYPE_HTML = "html";
	
	/**
	 * Checked by isPPDUrlFirstPageUrl; formatting the page template with "1" yields a URL ending
	 * in this suffix.
	 */
	public static final String PPD_URL_SUFFIX = ".1.zip";
	
	/**
	 * get release date
	 */
	public static Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument arg0, PdfDocument arg1) {
			// The arguments are swapped, so newer release dates sort first.
			return arg1.getReleaseDateFull().compareTo(arg0.getReleaseDateFull());		//desc
		}
	};
	
	/**
	 * papers ID
	 */
	public static Comparator<PdfDocument> DOCUMENT_ID_COMPARATOR = new Comparator<PdfDocument>() {
        @Override
        public int compare(PdfDocument doc1, PdfDocument doc2) {
            // Ascending by id; for ids 5 and 9 it returns -4.
            return doc1.getId() - doc2.getId();
        }
    };
	
	/**
	 * Parses feed timestamps such as "2021-03-05 14:30:00"; a failed parse in fromJSON leads to
	 * epoch 0.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Parses release dates such as "05/03/21" as 5 March; SimpleDateFormat places a two-digit year
	 * within roughly 80 years before to 20 years after the current date.
	 */
	protected static SimpleDateFormat rsdf = new SimpleDateFormat("dd/MM/yy");

	public static final SimpleDateFormat SINGLE_PURCHASE_DATE_FORMAT = new SimpleDateFormat(C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN);
	/**
	 * Each y, M and d letter of the pattern becomes "[0-9]", giving a regex that matches any
	 * formatted date; if the pattern were "yyyyMMdd", it would match eight digits such as
	 * "20210305".
	 */
	public static final String SINGLE_PURCHASE_DATE_PATTERN = C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	
	/**
	 * One Calendar splits release dates into year and month for all instances; deserialize,
	 * createWithData and cloneWithDate lock it while they use it.
	 */
	private static Calendar calendar = Calendar.getInstance();
	
	public PdfDocument() {
	}
	
	/**
	 * Binds the group up front, so getGroup needs no lookup through the app state.
	 */
	PdfDocument(PdfGroup group) {
		mGroup = group;
	}
	
	/**
	 * Throws JSONException when any required key is absent (id, groupId, filetype, media_size,
	 * compression, hasMedia, pdf_size), since those use get* calls. Optional keys use opt* calls
	 * or try/catch defaults. parentGroup must be non-null whenever the name is missing or the
	 * release-date fallback runs.
	 */
	public static PdfDocument fromJSON(JSONObject obj,PdfGroup parentGroup,PdfPlaces placesCache) throws JSONException {
		PdfDocument doc = new PdfDocument();
		doc.mGroup = parentGroup;
		doc.mId = obj.getInt("id");
		doc.mGroupId = obj.getInt("groupId");
		doc.mFiletype = obj.getString("filetype");
		// Read through getInt, so the long field only ever receives values in int range here.
		doc.mMediaSize = obj.getInt("media_size");
		try {
			doc.mPdfUpdate = dateTimeFormat.parse(obj.getString("pdf_update"));
		} catch (Exception e) {
			doc.mPdfUpdate = new Date(0);
		}
		try {
			doc.mMediaJsonUpdate = dateTimeFormat.parse(obj.getString("media_json_update"));
		} catch (Exception e) {
			doc.mMediaJsonUpdate = new Date(0);
		}
		try {
			doc.mParentId = obj.getInt("parentId");
		} catch (Exception e) {
			doc.mParentId = -1;
		}
		// Fallback chain: parse the feed string; failing that, copy the date from the document
		// with this parentId in the parent group's parent group; failing that too, for example
		// when there is no parent, use epoch 0 and its formatted text.
		try {
			String releaseDateFullStr = obj.getString("release_date_full");
			doc.mReleaseDateFullStr = releaseDateFullStr;
			doc.mReleaseDateFull = rsdf.parse(releaseDateFullStr);	
		} catch (Exception e) {
			try {
				PdfDocument parentDoc = parentGroup.getParentGroup().getDocumentById(doc.getParentId());
				doc.mReleaseDateFullStr = parentDoc.getReleaseDateFullStr();
				doc.mReleaseDateFull = parentDoc.getReleaseDateFull();
			} catch (Exception nested) {
				doc.mReleaseDateFull = new Date(0);
				doc.mReleaseDateFullStr = rsdf.format(doc.mReleaseDateFull);
			}
		}
		// Done without locking the Calendar; for "05/03/21" it gives year 2021 and month 2.
		calendar.setTime(doc.mReleaseDateFull);
		doc.mYear = calendar.get(Calendar.YEAR);
		doc.mMonth = calendar.get(Calendar.MONTH);
		doc.mCompression = obj.getString("compression");
		doc.mHasMedia = obj.getBoolean("hasMedia");
		try {
			doc.mMediaUpdate = dateTimeFormat.parse(obj.getString("media_update"));
		} catch (Exception e) {
			doc.mMediaUpdate = new Date(0);
		}
		
		doc.mPdfSize = obj.getInt("pdf_size");
		// optString returns "" rather than null when the key is absent, so mIssueZip is never null
		// on this path.
		doc.mIssueZip = obj.optString("issue_zip"); 
		
		doc.mPdfSizePhone = obj.optInt("issue_zip_phone_size", -1);
		// The explicit null default keeps the phone and tablet variants null when the feed omits
		// them, matching the -1 sizes.
		doc.mIssueZipPhone = obj.optString("issue_zip_phone", null); 
		
		doc.mPdfSizeTablet = obj.optInt("issue_zip_tablet_size", -1);
		doc.mIssueZipTablet = obj.optString("issue_zip_tablet", null); 
		
		//from JSON FEED
		if (obj.has("name")) {
			doc.mName = obj.getString("name");
		}
		// An empty or absent name falls back to the parent group's name.
		if (doc.mName == null || doc.mName.length() == 0) {
			doc.mName = parentGroup.getName();
		}
		doc.mPages = obj.optInt("pages",0);
		
		try {
			doc.mPageByPage = obj.getInt("pageByPage");
		} catch (Exception e) {
			doc.mPageByPage = 0;
		}
		
		doc.mAkamai = obj.optInt("akamai", 0);
		doc.mDocumentHidden = obj.optInt("hidden", 0);
		doc.mCustomCover = obj.optString("cover", "");
		doc.mLocalIssue = obj.optInt("is_local_issue", 0); //default is 0 - false
		
		// Picks the product that getSinglePurchaseProduct returns first: the first available
		// product, unless an available free-issue product appears, in which case the last such one
		// wins. For [A available, B available and free], A is chosen and then replaced by B.
		JSONArray srpArr = obj.optJSONArray("products");
		if(srpArr!=null){
			for (int j=0; j<srpArr.length(); j++) {
				AboProduct aPdfPlace = AboProduct.fromJSON(srpArr.getJSONObject(j), doc);
				doc.mSinglePurchaseProductsPerDoc.add(aPdfPlace);
				if (doc.mSinglePurchaseProductAvailablePerDoc  == null && aPdfPlace.isAvailable()) {
					doc.mSinglePurchaseProductAvailablePerDoc = aPdfPlace;
				} else if (aPdfPlace.isFreeIssueProduct() && aPdfPlace.isAvailable()) {
					doc.mSinglePurchaseProductAvailablePerDoc = aPdfPlace;
				}
			}
		}
		
		JSONObject props = obj.optJSONObject("properties");
		if (props != null)
			for (Iterator it = props.keys(); it.hasNext();) {
				String k = it.next().toString();
				doc.mProps.put(k, props.getString(k));
			}
		
		JSONArray categories = obj.optJSONArray("categories");
		if (categories != null) {
			// Stored as JSON text so it survives both the cache's props map and copyFrom;
			// getCategories parses it back.
			doc.mProps.put("specProp_categories_jsonArray", categories.toString());
		}
		
		// The document is registered before the end date, tags, issue id and issue zips are set;
		// the lookup holds the same object, so it sees those fields once this method returns.
		placesCache.addDocumentForLookup(doc);
		
		try {
			// The feed gives seconds, so 1600000000 becomes 1600000000000 ms; a missing key gives
			// epoch 0, which getEndDate reports as null.
			doc.mEndDateFull = new Date(obj.getLong("end_date_full_ts") * 1000);
		} catch (Exception e) {
			doc.mEndDateFull = new Date(0);
		}
		
		doc.mTags = obj.optString("tags");
		doc.mIssueId = obj.optString("issue");
		doc.mIssueZips = obj.optJSONObject("issue_zips");
		
		return doc;
	}
	
	
	/**
	 * Reads the layout that serialize writes, in the same order; fields added in versions 3 to 10
	 * are read only when the stored version reaches them, otherwise they keep their defaults.
	 * Fields that serialize never writes (products, props, pages, page-by-page, Akamai) stay at
	 * their defaults.
	 */
	public static PdfDocument deserialize(DataInput in) throws IOException {
        PdfDocument pdfDoc = new PdfDocument();
        int version = in.readInt();
        pdfDoc.mId = in.readInt();
        pdfDoc.mGroupId = in.readInt();
        pdfDoc.mParentId = in.readInt();
        pdfDoc.mPdfSize = in.readInt();
        pdfDoc.mReleaseDateFull = new Date(in.readLong());
        pdfDoc.mPdfUpdate = new Date(in.readLong());
        // Year and month are recomputed from the stored release date; they are not stored in this
        // format.
        synchronized (calendar) {
        	calendar.setTime(pdfDoc.mReleaseDateFull);
        	pdfDoc.mYear = calendar.get(Calendar.YEAR);
        	pdfDoc.mMonth = calendar.get(Calendar.MONTH);
        }
        pdfDoc.mMediaSize = in.readLong();
        pdfDoc.mFiletype = in.readUTF();
        pdfDoc.mCompression = in.readUTF();
        pdfDoc.mIssueZip = in.readUTF();
        pdfDoc.mMediaJsonUpdate = new Date(in.readLong());
        pdfDoc.mMediaUpdate = new Date(in.readLong());
        pdfDoc.mHasMedia = in.readBoolean();
        pdfDoc.mName = in.readUTF();		
        if (version >= 3) {
        	pdfDoc.mDocumentHidden = in.readInt();
        }
        if (version >= 4) {
        	pdfDoc.mCustomCover = in.readUTF();
        }
		if (version >= 5) {
			pdfDoc.mEndDateFull = new Date(in.readLong());
		} else {
			pdfDoc.mEndDateFull = new Date(0);
		}
		
        if (version >= 6) {
        	pdfDoc.mIssueZipPhone = in.readUTF();
			// serialize writes "" for null, so "" is turned back into null here and for the tablet
			// zip, tags and issue id.
			if (pdfDoc.mIssueZipPhone.equals("")) pdfDoc.mIssueZipPhone = null;
			pdfDoc.mPdfSizePhone = in.readInt();
			
			pdfDoc.mIssueZipTablet = in.readUTF();
			if (pdfDoc.mIssueZipTablet.equals("")) pdfDoc.mIssueZipTablet = null;
			pdfDoc.mPdfSizeTablet = in.readInt();
			
		} else {
			pdfDoc.mIssueZipPhone = null;
			pdfDoc.mPdfSizePhone = -1;
			
			pdfDoc.mIssueZipTablet = null;
			pdfDoc.mPdfSizeTablet = -1;
		}
		if (version >= 7) {
			pdfDoc.mLocalIssue = in.readInt(); //is_local_issue >> 1 = true, 0 = false
		}
		if(version>=8){
			pdfDoc.mTags = in.readUTF();
			if(pdfDoc.mTags.equals("")) pdfDoc.mTags = null;
		}
		if (version >= 9) {
			pdfDoc.mIssueId = in.readUTF();
			if(pdfDoc.mIssueId.equals("")) pdfDoc.mIssueId = null;
		}
		
		if (version >= 10) {
			String issueZips = in.readUTF();
			// Malformed JSON text is dropped to null instead of failing the whole read.
			if (issueZips != null && !issueZips.equals("")) {
				try {
					pdfDoc.mIssueZips = new JSONObject(issueZips);
				} catch (Throwable t) {
					pdfDoc.mIssueZips = null;
				}
			} else {
				pdfDoc.mIssueZips = null;
			}

		}
        
        return pdfDoc;
    }
	
	/**
	 * Always writes version 10 with every optional field present. mFiletype, mCompression, mName,
	 * mCustomCover and all Date fields must be non-null, since they are written without a null
	 * check. Any change to the order here must also be made in deserialize.
	 */
	public void serialize(DataOutput out) throws IOException {
		out.writeInt(10);		//version
		out.writeInt(mId);
		out.writeInt(mGroupId);
		out.writeInt(mParentId);
		out.writeInt(mPdfSize);
		out.writeLong(mReleaseDateFull.getTime());
		out.writeLong(mPdfUpdate.getTime());
		out.writeLong(mMediaSize);
		out.writeUTF(mFiletype);
		out.writeUTF(mCompression);
		// A null zip is written as "", and deserialize keeps it as "" rather than turning it back
		// into null.
		out.writeUTF(mIssueZip == null ? "" : mIssueZip );
		out.writeLong(mMediaJsonUpdate.getTime());
		out.writeLong(mMediaUpdate.getTime());
		out.writeBoolean(mHasMedia);
		out.writeUTF(mName);
		out.writeInt(mDocumentHidden); //version 3
		out.writeUTF(mCustomCover); //version 4
		out.writeLong(mEndDateFull.getTime()); //version 5
		
		if (mIssueZipPhone == null) out.writeUTF(""); else out.writeUTF(mIssueZipPhone);
		out.writeInt(mPdfSizePhone);
		
		if (mIssueZipTablet == null) out.writeUTF(""); else out.writeUTF(mIssueZipTablet);
		out.writeInt(mPdfSizeTablet);
		out.writeInt(mLocalIssue); //version 7
		
		if(mTags == null) out.writeUTF(""); else out.writeUTF(mTags);
		if(mIssueId == null) out.writeUTF(""); else out.writeUTF(mIssueId);

		if (mIssueZips == null) out.writeUTF(""); else out.writeUTF(mIssueZips.toString());

	}
	
	/**
	 * When a policy is installed it decides the zip name; getIssueZipDefault bypasses the policy.
	 */
	public String getIssueZip() {
		
		if (zipPackagePolicy == null)
			return mIssueZip;
		
		return zipPackagePolicy.getIssueZip(this);
	}
	
	@Override
	public String toString() {
		// Live builds return Object's default identity string instead of the field dump.
		if (C.IS_LIVE_BUILD) {
			return super.toString();
		}

		StringBuilder str = new StringBuilder("PdfDocument [mId=");
		str.append(mId).append(", mGroupId=")
		
		.append(mGroupId).append(", mPdfSize=")
		
		.append(mPdfSize).append(", mParentId=")
		
		.append(mParentId).append(", mMediaSize=")
		
		.append(mMediaSize)
		
		.append(", mGroup=").append(mGroup)
		
		.append(", mSinglePurchaseProductsPerDoc=")
		.append(mSinglePurchaseProductsPerDoc)
		.append(", mProps=")
		.append(mProps).append(", mFiletype=")
		
		.append(mFiletype).append(", mReleaseDateFullStr=").append(mReleaseDateFullStr)
		
		.append(", mCompression=").append(mCompression)
		
		.append(", mIssueZip=").append(mIssueZip)
		
		.append(", mName=").append(mName).append(", mPdfUpdate=")
		
		.append(mPdfUpdate).append(", mMediaJsonUpdate=").append(mMediaJsonUpdate).append(", mMediaUpdate=")
		
		.append(mMediaUpdate).append(", mReleaseDateFull=").append(mReleaseDateFull).append(", mYear=")
		
		.append(mYear).append(", mMonth=")
		
		.append(mMonth).append(", mHasMedia=")
		
		.append(mHasMedia).append("]");
		
		return str.toString();
	}
	
	public static PdfDocument createWithData(int id,int parentId,int groupId,String filetype,long mediaSize,
			String pdf_update,
			String media_json_update,
			String releaseDateFull,
			String compression,
			boolean hasMedia,
			String mediaUpdate,
			int pdfSize,
			String issueZip,
			String name
			) throws Exception {
		// Passes "" as the extra data, so the issue id becomes "".
		return createWithData(id,parentId, groupId, "", filetype, mediaSize, pdf_update, media_json_update, releaseDateFull, compression, hasMedia, mediaUpdate, pdfSize, issueZip, name);
	}
	
	/**
	 * Unlike fromJSON, there is no fallback: a date string that fails to parse throws
	 * ParseException out of this method. undefinedData becomes mIssueId. The products, props,
	 * pages and Akamai flag keep their defaults.
	 */
	public static PdfDocument createWithData(int id,int parentId,int groupId,String undefinedData, String filetype,long mediaSize,
			String pdf_update,
			String media_json_update,
			String releaseDateFull,
			String compression,
			boolean hasMedia,
			String mediaUpdate,
			int pdfSize,
			String issueZip,
			String name
			) throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.mId = id;
		doc.mParentId = parentId;
		doc.mGroupId = groupId;
		doc.mPdfSize = pdfSize;
		doc.mReleaseDateFullStr = releaseDateFull;
		doc.mReleaseDateFull = rsdf.parse(releaseDateFull);
		doc.mPdfUpdate = dateTimeFormat.parse(pdf_update);
		synchronized (calendar) {
			calendar.setTime(doc.mReleaseDateFull);
			doc.mYear = calendar.get(Calendar.YEAR);
			doc.mMonth = calendar.get(Calendar.MONTH);
		}
		doc.mMediaSize = mediaSize;
		doc.mFiletype = filetype;
		doc.mCompression = compression;
		doc.mIssueZip = issueZip;
		doc.mMediaJsonUpdate = dateTimeFormat.parse(media_json_update);
		doc.mMediaUpdate = dateTimeFormat.parse(mediaUpdate);
		doc.mHasMedia = hasMedia;
		doc.mName = name;
		doc.mCustomCover = "";
		doc.mEndDateFull = new Date(0);
		doc.mIssueId = undefinedData;
		doc.mIssueZips = null;
		return doc;
	}
	
	@Override
	public void p4pCacheSerialize(DataOutput out) throws Throwable {
		out.writeInt(10);		//version
		out.writeInt(mId);
		out.writeInt(mGroupId);
		out.writeInt(mPdfSize);
		out.writeInt(mParentId);
		out.writeLong(mMediaSize);
		int spCount = mSinglePurchaseProductsPerDoc.size();
		out.writeInt(spCount);
		for (int i=0; i<spCount; i++) {
			mSinglePurchaseProductsPerDoc.get(i).p4pCacheSerialize(out);
		}
		out.writeUTF(mFiletype);
		// "nUlL" marks a null release-date string so that it can be told apart from a real value
		// when read back.
		out.writeUTF(mReleaseDateFullStr != null ? mReleaseDateFullStr : "nUlL");
		out.writeUTF(mCompression);
		out.writeUTF(mIssueZip != null ? mIssueZip : "");
		out.writeUTF(mName);
		out.writeLong(mPdfUpdate.getTime());
		out.writeLong(mMediaJsonUpdate.getTime());
		out.writeLong(mMediaUpdate.getTime());
		out.writeLong(mReleaseDateFull.getTime());
		out.writeInt(mYear);
		out.writeInt(mMonth);
		out.writeInt(mPages);
		out.writeInt(mPageByPage);
		out.writeBoolean(mHasMedia);
		out.writeInt(mAkamai);
		out.writeInt(mDocumentHidden);
		out.writeInt(mProps.size());
		for (Map.Entry<String, String> me : mProps.entrySet()) {
			out.writeUTF(me.getKey());
			out.writeUTF(me.getValue());
		}
		
		out.writeUTF(mCustomCover);
		out.writeLong(mEndDateFull.getTime());
		if (mIssueZipPhone == null) out.writeUTF(""); else out.writeUTF(mIssueZipPhone);
		out.writeInt(mPdfSizePhone);
		
		if (mIssueZipTablet == null) out.writeUTF(""); else out.writeUTF(mIssueZipTablet);
		out.writeInt(mPdfSizeTablet);
		
		out.writeInt(mLocalIssue);
		
		if(mTags == null) out.writeUTF(""); else out.writeUTF(mTags);
		if(mIssueId == null) out.writeUTF(""); else out.writeUTF(mIssueId);

		if (mIssueZips == null) out.writeUTF(""); else out.writeUTF(mIssueZips.toString());


	}
	
	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		// Accepts only version 10; any other version throws the shared CACHED_OLD_STRUCTURE_EX so
		// the cached entry is not read with the wrong layout.
		int version = in.readInt();
		if (version != 10)
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		mId = in.readInt();
		mGroupId = in.readInt();
		mPdfSize = in.readInt();
		mParentId = in.readInt();
		mMediaSize = in.readLong();
		int count = in.readInt();
		for (int i=0; i<count; i++) {
			// Products are created against mGroup as it stands now, so the group has to be set
			// before this call if the products need it.
			AboProduct pp = new AboProduct(this.mGroup, this);
			pp.p4pCacheDeserialize(in);
			mSinglePurchaseProductsPerDoc.add(pp);
			// Only the first available product is chosen here; the free-issue preference in
			// fromJSON is not applied.
			if (mSinglePurchaseProductAvailablePerDoc == null && pp.isAvailable()) {
				mSinglePurchaseProductAvailablePerDoc = pp;
			}
		}
		mFiletype = in.readUTF();
		mReleaseDateFullStr = in.readUTF();
		if (mReleaseDateFullStr.equals("nUlL"))
			mReleaseDateFullStr = null;
		mCompression = in.readUTF();
		// An empty zip stays "", unlike the phone and tablet zips below.
		mIssueZip = in.readUTF();
		mName = in.readUTF();
		mPdfUpdate = new Date(in.readLong());
		mMediaJsonUpdate = new Date(in.readLong());
		mMediaUpdate = new Date(in.readLong());
		mReleaseDateFull = new Date(in.readLong());
		// Year and month are read back exactly as stored, not recomputed from the date.
		mYear = in.readInt();
		mMonth = in.readInt();
		mPages = in.readInt();
		mPageByPage = in.readInt();
		mHasMedia = in.readBoolean();
		mAkamai = in.readInt();
		mDocumentHidden = in.readInt();
		count = in.readInt();
		// Entries are added to the existing map, so keys already present are overwritten.
		for (int i=0; i<count; i++) {
			mProps.put(in.readUTF(), in.readUTF());
		}
		
		mCustomCover = in.readUTF();
		
		mEndDateFull = new Date(in.readLong());
		mIssueZipPhone = in.readUTF();
		if (mIssueZipPhone.equals("")) mIssueZipPhone = null;
		mPdfSizePhone = in.readInt();
		
		mIssueZipTablet = in.readUTF();
		if (mIssueZipTablet.equals("")) mIssueZipTablet = null;
		mPdfSizeTablet = in.readInt();
		
		mLocalIssue = in.readInt();
		mTags = in.readUTF();
		if(mTags.equals("")) mTags = null;
		mIssueId = in.readUTF();
		if(mIssueId.equals("")) mIssueId = null;

		String issueZips = in.readUTF();
		if (issueZips != null && !issueZips.equals("")) {
			try {
				mIssueZips = new JSONObject(issueZips);
			} catch (Throwable t) {
				mIssueZips = null;
			}
		} else {
			mIssueZips = null;
		}

	}
	
	public static Comparator<PdfDocument> DOCUMENT_NAME_COMPARATOR = new Comparator<PdfDocument>() {
		Collator collator = TextUtils.getDefaultCollator();		//?? thread safe?
		@Override
		public int compare(PdfDocument arg0, PdfDocument arg1) {
			// Locale-aware ordering by document name.
			return collator.compare(arg0.getName(), arg1.getName());
		}
	};
	
	public static Comparator<PdfDocument> DOCUMENT_GROUPNAME_COMPARATOR = new Comparator<PdfDocument>() {
		Collator collator = TextUtils.getDefaultCollator();		//?? thread safe?
		@Override
		public int compare(PdfDocument arg0, PdfDocument arg1) {
			// Goes through getGroup, which may look up the group from the app state; the group
			// must resolve, or getName is called on null.
			return collator.compare(arg0.getGroup().getName(), arg1.getGroup().getName());
		}
	};
	
	
	public String getDirName() {
		return Integer.toString(mId);
	}

	/**
	 * Resolves the group once by mGroupId and caches it in mGroup.
	 */
	public PdfGroup getGroup() {
		if (mGroup == null) 
			mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
		return mGroup;
	}
	
	public String getCoverUrl(boolean big) {
		// A non-empty custom cover URL from the feed replaces the template URL.
		if (mCustomCover != null && mCustomCover.length() > 0) 
			return mCustomCover;
		
		if (big)
			return String.format(C.get.COVER_BIG_URL_TEMPLATE, this.mGroupId, this.mId, this.mId);
		else
			return String.format(C.get.COVER_SMALL_URL_TEMPLATE,this.mGroupId, this.mId, this.mId);
	}

	public String getCoverVersion() {
		// Uses the PDF update time in ms, so a changed PDF changes the cover version; an absent
		// time gives "".
		if (mPdfUpdate != null) {
			return Long.toString(mPdfUpdate.getTime());
		}

		return "";
	}
	
	public String getProperty(String name) {
		return mProps.get(name);
	}
	
	public List<AboProduct> getSinglePurchaseProducts() {
		// Returns a new list, so the caller can change it without touching this document's list.
		List<AboProduct> result = new ArrayList<AboProduct>();
		if (mSinglePurchaseProductsPerDoc != null) {
			for(AboProduct pp : mSinglePurchaseProductsPerDoc) {
				result.add(pp);
			}
		}
		
		return result;
		
	}

	/**
	 * Uses the product chosen from the feed or cache when there is one. Otherwise it searches the
	 * group's available single-purchase products: an id equal to the release date formatted by
	 * SINGLE_PURCHASE_DATE_FORMAT wins at once. Failing that, the first id that does not look like
	 * any date is returned. It returns null when nothing qualifies, and mGroup must be set.
	 */
	public AboProduct getSinglePurchaseProduct() {
		if(mSinglePurchaseProductAvailablePerDoc != null) {
			return mSinglePurchaseProductAvailablePerDoc;
		} else {
			List<AboProduct> pplist = mGroup.getProducts();
			AboProduct res = null;
			String releseDateFullString = SINGLE_PURCHASE_DATE_FORMAT.format(getReleaseDateFull());

			for (AboProduct pp : pplist) {
				if (pp.isAvailable() && pp.getType() == AboProduct.TYPE.SINGLE_PURCHASE) {

					// The formatted date acts as the regex; it holds only digits and separators,
					// so this behaves as an equality test on the id.
					if (pp.getProductId().matches(releseDateFullString)) {
						res = pp;
						break;
					} else if (res == null && !pp.getProductId().matches(SINGLE_PURCHASE_DATE_PATTERN)) {
						res = pp;
					}
				}
			}
			return res;
		}
	}
	
	public boolean isInSinglePurchaseProducts(AboProduct prod) {
		if(prod == null) return false;
		if(mSinglePurchaseProductsPerDoc != null) {
			for(AboProduct pp : mSinglePurchaseProductsPerDoc) {
				// Only available products count; ids are compared ignoring case.
				if(pp.isAvailable() && pp.getProductId().equalsIgnoreCase(prod.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isInSinglePurchaseProductsFromGroup(AboProduct prod) {
		if(prod == null) return false;
		List<AboProduct> pplist = mGroup.getProducts();
		
		String releseDateFullString = SINGLE_PURCHASE_DATE_FORMAT.format(getReleaseDateFull());
		for (AboProduct pp : pplist) {
			if (pp.isAvailable() && pp.getType() == AboProduct.TYPE.SINGLE_PURCHASE) {
				// Needs both the same id and an id that matches this document's formatted release
				// date.
				if(pp.getProductId().equalsIgnoreCase(prod.getProductId()) && pp.getProductId().matches(releseDateFullString)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public AboProduct getSinglePurchaseProductAvailablePerDoc() {
		return mSinglePurchaseProductAvailablePerDoc;
	}

	
	public int getId() {
		return mId;
	}
	
	public String getIssueId() {
		return mIssueId;
	}

	public int getGroupId() {
		return mGroupId;
	}
	
	public int getParentId() {
		return mParentId;
	}

	public int getParentIdOrSelfId() {
		// Any negative parent id, such as the -1 default, means the document is its own root.
		if (mParentId < 0) return mId;
		return mParentId;
	}
	
	public int getPdfSize() {
		// Goes through the policy when one is installed; getPdfSizeDefault returns the raw feed
		// value.
		if (zipPackagePolicy == null)
			return mPdfSize;
		
		return zipPackagePolicy.getPdfSize(this);
	}
	
	public int getPdfSizeDefault() {
		return mPdfSize;
	}
	
	public int getPdfSizeTablet() {
		return mPdfSizeTablet;
	}
	
	public int getPdfSizePhone() {
		return mPdfSizePhone;
	}

	public String getIssueZipPhone() {
		return mIssueZipPhone;
	}

	public String getIssueZipTablet() {
		return mIssueZipTablet;
	}

	public String getCompression() {
		return mCompression;
	}
	
	public String getFiletype() {
		return mFiletype;
	}
	
	
	public Date getPdfUpdate() {
		return this.mPdfUpdate;
	}

	public String getFileVersion() {
		// The sum of three timestamps in ms; a change to any of them normally changes the result,
		// and three epoch-0 dates give "0".
		return Long.toString(mPdfUpdate.getTime()+mMediaJsonUpdate.getTime()+mMediaUpdate.getTime());
	}
	
	@Override
	public int getYear() {
		return this.mYear;
	}

	@Override
	public int getMonth() {
		return this.mMonth;
	}

	public String getName() {
		return this.mName;
	}
	
	public long getMediaSize() {
		return this.mMediaSize;
	}
	
	public Date getMediaJsonUpdate() {
		return this.mMediaJsonUpdate;
	}
	
	public Date getMediaUpdate() {
		return this.mMediaUpdate;
	}

	public String getEvQueueZipDirEvent() {
		return ZipDir.getEvQueueZipDirEvent(getId());
	}

	public boolean getFlagHasMedia() {
		return this.mHasMedia;
	}
	
	public boolean getFlagPageByPage() {
		// Only 1 means page by page; any other value is false.
		return this.mPageByPage == 1;
	}
	
	public String getPreviewDirName() {
		return Integer.toString(mId)+".preview.zip";
	}
	
	public int getPagesCount() {
		return this.mPages;
	}
	
	/**
	 * Internal date for sorting and code process
	 * @return
	 */
	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}
	
	/**
	 * Indicates is akamai enabled for Pdf <br>
	 * Pdf-download url should be created on client site 
	 * @return
	 */
	public boolean isOnAkamai() {
		return mAkamai == 1;
	}
	
	public String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}
	
	@Nullable
	public Date getEndDate() {
		// Epoch 0 stands for no end date, and then null is returned.
		if (mEndDateFull != null && mEndDateFull.getTime() != 0) {
			return mEndDateFull;
		}
		return null;
	}
	
	public Date getExpireDate() {
		try {
			// The "expire_date" property holds seconds, so "1700000000" becomes 1700000000000 ms;
			// a missing property or non-numeric text gives null.
			String expireProp = getProperty("expire_date");
			if (expireProp == null)
				return null;
			long expireTime = Long.parseLong(expireProp) * 1000L;
			Date expireDate = new Date(expireTime);
			if (expireDate != null)
				return expireDate;
		} catch (Throwable t) {
		}
		return null;
	}
	
	public Date getExpireDate(Date defValue) {
		Date expireDate = getExpireDate();
		if (expireDate == null) return defValue;
		return expireDate;
	}
	
	/**
	 * Internal date for sorting and code process
	 */
	@Override		//DateOrdered.class
	public long getTime() {
		// Release date in ms, which DateOrdered uses for sorting.
		return this.mReleaseDateFull.getTime();
	}

	
	// parent id weighs more than own id
	@Override
	public int getOrderIdx() {
		// For parent 5 and id 12 this gives 4988; for no parent (-1) and id 12 it gives -1012. A
		// larger parent id gives a larger index, and within one parent a higher id gives a smaller
		// one.
		return mParentId * 1000 - mId;
	}
	
	/**
	 * The product list and the props map are copied into new containers, but the products, Dates
	 * and mIssueZips are shared with the source. mCategories is not copied, so the copy parses it
	 * again on first use.
	 */
	protected void copyFrom(PdfDocument doc) {
		this.mId = doc.mId;
		this.mGroupId = doc.mGroupId;
		this.mMediaSize = doc.mMediaSize;
		this.mPdfSize = doc.mPdfSize;
		this.mPdfSizePhone = doc.mPdfSizePhone;
		this.mPdfSizeTablet = doc.mPdfSizeTablet;
		this.mParentId = doc.mParentId;
		this.mGroup = doc.mGroup;
		this.mFiletype = doc.mFiletype;
		this.mReleaseDateFullStr = doc.mReleaseDateFullStr;
		this.mCompression = doc.mCompression;
		this.mIssueZip = doc.mIssueZip;
		this.mIssueZipPhone = doc.mIssueZipPhone;
		this.mIssueZipTablet = doc.mIssueZipTablet;
		this.mPdfUpdate = doc.mPdfUpdate;
		
		this.mMediaJsonUpdate = doc.mMediaJsonUpdate;
		this.mMediaUpdate = doc.mMediaUpdate;
		this.mReleaseDateFull = doc.mReleaseDateFull;
		this.mYear = doc.mYear;
		this.mMonth = doc.mMonth;
		this.mHasMedia = doc.mHasMedia;
		this.mName = doc.mName;
		this.mPageByPage = doc.mPageByPage;
		this.mPages = doc.mPages;
		this.mSinglePurchaseProductAvailablePerDoc = doc.mSinglePurchaseProductAvailablePerDoc;
		this.mSinglePurchaseProductsPerDoc = new ArrayList<AboProduct>(doc.mSinglePurchaseProductsPerDoc);
		this.mProps = new HashMap<String, String>(doc.mProps);
		this.mAkamai = doc.mAkamai;
		this.mCustomCover = doc.mCustomCover;
		this.mEndDateFull = doc.mEndDateFull;
		this.mDocumentHidden = doc.mDocumentHidden;
		this.mLocalIssue = doc.mLocalIssue;
		this.mTags = doc.mTags;
		this.mIssueId = doc.mIssueId;
		this.mIssueZips = doc.mIssueZips;
	}
	
	/**
	 * newDateStr is expected in rsdf form (dd/MM/yy); the clone otherwise matches this document
	 * field for field.
	 */
	public PdfDocument cloneWithDate(String newDateStr) {
		PdfDocument doc = new PdfDocument();
		doc.copyFrom(this);
		doc.mReleaseDateFullStr = newDateStr;
		try {
			// If the new string does not parse, the copied release date, year and month are kept
			// while the string changes.
			doc.mReleaseDateFull = rsdf.parse(newDateStr);	
			synchronized (calendar) {
				calendar.setTime(doc.mReleaseDateFull);
				doc.mYear = calendar.get(Calendar.YEAR);
				doc.mMonth = calendar.get(Calendar.MONTH);
			}
		} catch (Throwable t) {
		}
		return doc;
	}
	
	public int[] getCategories() {
		// Parses the stored categories JSON once. A missing property or any parse failure leaves
		// an empty array, and the cached array itself is returned to callers.
		try {
			if (mCategories == null) {
				String catProp = getProperty("specProp_categories_jsonArray");
				if (catProp == null) {
					mCategories = new int[0];
				} else {
					JSONArray categories = new JSONArray(catProp);
					mCategories = new int[categories.length()];
					for (int i=0; i<categories.length(); i++)
						mCategories[i] = categories.getInt(i);
				}
			}
		} catch (Throwable t) {
			mCategories = new int[0];
		}
		return mCategories;
	}

	public static String genIssuesIdsCommaSeparatedString(List<PdfDocument> mIssues) {
		StringBuilder noC = new StringBuilder();
		for (PdfDocument doc : mIssues) {
			noC.append(doc.getId());
			noC.append(',');
		}

		// Drops the trailing comma: [3, 7] gives "3,7", and an empty list gives "".
		return (noC.length()>0 ? noC.substring(0,noC.length()-1) : "");
	}

	public boolean hasCategory(int catId) {
		int[] cats = getCategories();
		for (int i=0; i<cats.length; i++) {
			if (cats[i] == catId) return true;
		}
		return false;
	}
	
	public boolean hasCategories(int[] catIds) {
		// Counts down once per matching pair and returns true when the count reaches zero; an
		// empty catIds never reaches that check and gives false.
		int found = catIds.length;
		int[] cats = getCategories();
		for (int i=0; i<cats.length; i++) {
			for (int j=0; j<catIds.length; j++) {
				if (cats[i] == catIds[j]) {
					--found;
					if (found == 0) return true;
				}
			}
		}
		return false;
	}

	public String getTags() {
		return mTags;
	}
	
	public String getPdfPreviewZipUrl() {
		// Uses the raw feed zip name, not the policy's, plus ".preview.zip".
		return String.format(C.get.DOC_ZIP_URL_TEMPLATE, this.mGroupId, this.mId, 
				mIssueZip + ".preview.zip");
	}
	public String getPdfPreviewZipAkamaiUrl() {
		// null whenever getPdfZipAkamiUrl is null, that is when Akamai is off or no main JSON is
		// loaded.
		String url = getPdfZipAkamiUrl();
		if (url == null) return null;
		return url + ".preview.zip";
	}
	
	public String getPdfZipUrl() {
		return String.format(C.get.DOC_ZIP_URL_TEMPLATE, this.mGroupId, this.mId, getIssueZip());
	}
	public static boolean isPPDUrlFirstPageUrl(String url) {
		// Also matches a first-page URL that is followed by a query string, such as
		// "x.1.zip?token".
		return url != null && (url.endsWith(PPD_URL_SUFFIX) || url.contains(PPD_URL_SUFFIX+"?"));
	}
	
	/**
	 * ppd zip url template
	 * @return
	 */
	public String getPdfZipPPDUrlTemplate() {
		String zip = getIssueZip();
		// Drops the last four characters (the ".zip" ending) and adds a page slot: "issue.zip"
		// becomes "issue.%s.zip", and page 3 then gives "issue.3.zip". The zip name must be at
		// least four characters long.
		String ppdTemplateZip = zip.substring(0, zip.length() - 4) + ".%s.zip";
		return String.format(C.get.DOC_ZIP_URL_TEMPLATE, this.mGroupId, this.mId, ppdTemplateZip);
	}
	/**
	 * ppd zip akamai url template
	 * @return
	 */
	public String getPdfAkamaiZipPPDUrlTemplate() {
		// Returns null when Akamai is off, no main JSON is loaded, or it has no Akamai base URL.
		if (!isOnAkamai()) return null;
		MainJSON mj = App.get().getState().getMainJSON();
		if (mj == null) return null;
		String zip = getIssueZip();
		String ppdTemplateZip = zip.substring(0, zip.length() - 4) + ".%s.zip";
		String install = mj.getAkamaiUrl();
		if (install == null) return null;
		StringBuilder url = new StringBuilder(install);
		// The template zip is passed as an argument, so its "%s" survives this format and is
		// filled later by getPdfAkamaiZipUrlForPage.
		return url.append(String.format("published/company/%d/pdfplace/%d/files/%d/%s", 
				mj.getCompanyId(), mGroupId, mId, ppdTemplateZip)).toString();
	}
	/**
	 * akamai full ppd zip url for a page
	 * @return
	 */
	public String getPdfAkamaiZipUrlForPage(int pageNum0b) {
		String ppdTemplate = getPdfAkamaiZipPPDUrlTemplate();
		if (ppdTemplate == null) return null;
		// The page number is given as text, so it fills the "%s" slot.
		return String.format(ppdTemplate, Integer.toString(pageNum0b));
	}

	/**
	 * ppd zip url for a page
	 * @return
	 */
	public String getPdfZipUrlForPage(int pageNum0b) {
		return String.format(getPdfZipPPDUrlTemplate(), Integer.toString(pageNum0b));
	}
	
	public String getPdfZipAkamiUrl() {
		if (!isOnAkamai()) {
			return null;
		}
		
		// Builds the Akamai URL from the main JSON's base URL, company id, group id, document id
		// and the policy-aware zip name.
		MainJSON mj = App.get().getState().getMainJSON();
		if (mj == null) return null;
		StringBuilder url = new StringBuilder().append(mj.getAkamaiUrl());
		return url.append(String.format("published/company/%d/pdfplace/%d/files/%d/%s", 
				mj.getCompanyId(), mGroupId, mId, getIssueZip())).toString();
	}
	
	public String getPageThumbUrl(int i) {
		return String.format(C.get.PAGE_THUMB_URL_TEMPLATE, this.mGroupId, this.mId, this.mId, i);
	}
	
	public boolean isLatestDocFromGroup() {
		// Reads mGroup directly rather than through getGroup, so the group must already be set.
		if(mGroup.getLatestDoc() == null) return false;
		return mGroup.getLatestDoc().getId() == getId();
	}

	public boolean hasFreeIssueProduct() {
		AboProduct product = getSinglePurchaseProductAvailablePerDoc();
		// Only the product chosen from the feed or cache is checked, not the group fallback.
		if (product == null) return false;
		return product.isFreeIssueProduct();
	}

	public boolean isDocumentHidden() {
		return  mDocumentHidden == 1;
	}

	public boolean isLocalIssue() {
		return mLocalIssue == 1;
	}

	public void simulatePdfUpdate() {
		// Setting a fresh, rounded update time changes getFileVersion and getCoverVersion as a
		// real PDF update would.
		mPdfUpdate = DateUtils.getLastRound10minutesDate(new Date());
	}

	/**
	 * Lets the app choose, for each document, which zip name and size getIssueZip and getPdfSize
	 * report.
	 */
	public static interface PdfDocumentZipPackagePolicy {
		public String getIssueZip(PdfDocument doc);
		public int getPdfSize(PdfDocument doc);
	}
	
	/**
	 * Static, so one policy applies to every document; null keeps the feed defaults.
	 */
	private static PdfDocumentZipPackagePolicy zipPackagePolicy;
	
	public static void setZipPackagePolicy(PdfDocumentZipPackagePolicy zp) {
		zipPackagePolicy = zp;
	}
	
	public static boolean hasZipPackagePolicy() {
		return zipPackagePolicy != null;
	}
	
	public boolean isTypePdf() {
		// Case-sensitive here, while filterByFileType ignores case.
		return mFiletype.equals(TYPE_PDF);
	}
	
	public boolean isTypeHtml() {
		return mFiletype.equals(TYPE_HTML);
	}
	
	public static List<PdfDocument> pdfDocsOnly(List<PdfDocument> in) {
		return filterByFileType(TYPE_PDF, in);
	}
	
	public static List<PdfDocument> htmlDocsOnly(List<PdfDocument> in) {
		return filterByFileType(TYPE_HTML, in);
	}
	
	public static List<PdfDocument> filterByFileType(String ft, List<PdfDocument> in) {
		ArrayList<PdfDocument> filtered = new ArrayList<PdfDocument>();
		// Keeps the input order; each document's file type must be non-null.
		for (int i=0; i<in.size(); i++) {
			PdfDocument doc = in.get(i);
			if (doc.getFiletype().equalsIgnoreCase(ft)) {
				filtered.add(doc);
			}
		}
		return filtered;
	}

	
	public List<PdfDocument> asList() {
		ArrayList<PdfDocument> list = new ArrayList<PdfDocument>();
		list.add(this);
		return list;
	}

	public JSONObject getIssueZips() {
		return mIssueZips;
	}

	public String getIssueZipDefault() {
		// The feed value, bypassing any zip package policy.
		return mIssueZip;
	}
}
