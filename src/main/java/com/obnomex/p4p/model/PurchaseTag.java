/*
 * Represents one store purchase as an '&'-separated payload string that records the app, the
 * document, its group, the product, the price and the device, together with the store token, order
 * id and store product id. The builder constructors take a product or bundle, a document and a
 * SkuItem and fill each payload field while appending it. The parsing constructor reads those
 * fields back, and it is reached through deserialize or restore. The document, group and product
 * are resolved lazily from the stored ids and cached in mDoc and mProduct. Equality and
 * serialization are based on the payload string.
 */
package com.obnomex.p4p.model;

import app.pdf.places.provider.PdfPlacesProvider;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;
import com.obnomex.paylib.SkuItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PurchaseTag
{
	
	/**
	 * Codes stored in field 3 of the payload; restore and isConsumable compare against them, so
	 * changing a value breaks existing stored payloads.
	 */
	public static int PURCHASE_TYPE_NON_CONSUMABLE = 0;
	public static int PURCHASE_TYPE_CONSUMABLE = 1;
	public static int PURCHASE_TYPE_BUNDLE = 2;
	public static int PURCHASE_TYPE_SUBSCRIPTION = 3;
	
	protected int     mPayloadAppBuildType;
	protected int     mPayloadAppVersionCode;
	protected int     mPayloadPurchaseType;
	protected Date    mDocDate;
	protected String  mDocDateStr;
	public PdfDocument  mDoc;
	protected int     mPayloadGroupId;
	protected int     mPayloadParentGroupId;
	protected int     mPayloadDocId;
	protected int     mPayloadParentDocId;
	
	protected int     mPayloadAboDays;
	protected int     mPayloadBundleId;
	protected String  mPayloadP4PProductId;
	/**
	 * NaN marks "no price known"; getPriceAmount returns null while it stays NaN, for example
	 * after the four-argument constructor.
	 */
	protected double  mPayloadPriceVal = Double.NaN;
	
	protected String  mPayloadCurrency;
	protected String  mPayloadAppId;
	protected String  mPayloadP4PSsoId;
	protected String  mPayloadUdid;
	protected String  mPayloadStr;
	protected int mPayloadVersion;
	public AboProduct mProduct;
	protected PdfBundle mBundle;
	
	protected String  mGooglePlaytoken; // from updateFromPurchase
	protected String  mOriginalStoreProduct; // from updateFromPurchase
	protected String  mTransactionId;
	
	/**
	 * Shared by every instance and not thread-safe, so each parse and format below locks on it;
	 * ddMMyyyy is the wire format of payload field 4.
	 */
	protected static SimpleDateFormat mDocSdf = new SimpleDateFormat("ddMMyyyy");
	
	public SkuItem mSkuItem;
	
	
	/**
	 * Parses the 16 payload fields by position (0 version, 1 build type, 2 version code, 3
	 * purchase type, 4 date, 5 group, 6 parent group, 7 doc, 8 parent doc, 9 subscription days or
	 * bundle id, 10 product id, 11 price, 12 currency, 13 app id, 14 SSO id, 15 UDID); any missing
	 * or malformed field throws.
	 */
	protected  PurchaseTag(String transactionId,String googlePlayToken,String orgStoreProductId, String payload) throws Exception
	{
		// strip a leading "<storeProductId>&" prefix from the payload
		if(payload.startsWith(orgStoreProductId))
		{
			// For example, with id "sku1" and payload "sku1&1&0&…", substring(5) leaves "1&0&…",
			// so the '&' after the id is skipped as well.
			payload = payload.substring(orgStoreProductId.length()+1);
		}
		mPayloadStr = payload;
		String [] arr =  payload.split("&");
		mPayloadVersion = Integer.parseInt(arr[0]);
		mPayloadAppBuildType = Integer.parseInt(arr[1]);
		mPayloadAppVersionCode = Integer.parseInt(arr[2]);
		mPayloadPurchaseType = Integer.parseInt(arr[3]);
		
		mDocDateStr = arr[4];
		synchronized(mDocSdf){
			mDocDate = mDocSdf.parse(mDocDateStr);
		}

		mPayloadGroupId = Integer.parseInt(arr[5]);
		mPayloadParentGroupId = Integer.parseInt(arr[6]);
		
		mPayloadDocId = Integer.parseInt(arr[7]);
		
		mPayloadParentDocId = Integer.parseInt(arr[8]);
		
		
		// Field 9 is shared: the builders write the bundle id for bundles and the subscription
		// period otherwise, so the purchase type parsed above must be read first.
		if(mPayloadPurchaseType == PURCHASE_TYPE_BUNDLE)
		{
			mPayloadBundleId = Integer.parseInt(arr[9]);
		}
		else
		{
			mPayloadAboDays = Integer.parseInt(arr[9]);
		}
		// Text fields were URL-encoded by the builders so that an '&' inside them cannot split the
		// payload.
		mPayloadP4PProductId = URLDecoder.decode(arr[10],"utf-8");
		mPayloadPriceVal = Double.parseDouble(arr[11]);
		mPayloadCurrency = URLDecoder.decode(arr[12],"utf-8");
		
		mPayloadAppId = URLDecoder.decode(arr[13],"utf-8");
		mPayloadP4PSsoId = URLDecoder.decode(arr[14],"utf-8");
		mPayloadUdid = URLDecoder.decode(arr[15],"utf-8");
		
		// A parsed tag has no SkuItem, document, product or bundle; the getters fall back to the
		// stored token and ids and resolve the objects lazily.
		mSkuItem = null;
		
		mGooglePlaytoken = googlePlayToken;
		mOriginalStoreProduct= orgStoreProductId;
		mTransactionId = transactionId;
		
	}
	
	/**
	 * Reads the four UTF strings in the order serialize writes them; a payload that cannot be
	 * parsed makes this throw.
	 */
	public static PurchaseTag deserialize(DataInput in) throws Exception
	{	
		String transactionId = in.readUTF();
		String googlePlayToken = in.readUTF();
		String orgProductId = in.readUTF(); 
		String payloadStr = in.readUTF();
		return new PurchaseTag(transactionId,googlePlayToken, orgProductId,payloadStr);
	}

	/**
	 * Same as deserialize for values already in hand, but it returns null instead of throwing when
	 * the payload is invalid.
	 */
	public static PurchaseTag restore(String transactionId,String googlePlayToken,String orgProductId,String payloadString)
	{
		PurchaseTag tag = null;
		try
		{
			tag = new PurchaseTag(transactionId,googlePlayToken,orgProductId,payloadString);
		}
		catch (Throwable e)
		{	
			// invalid payload: return null
		}
		return tag;
	}


	/**
	 * builds the '&amp;'-separated purchase payload from product, document and store item
	 */
	public PurchaseTag(AboProduct abo,PdfDocument doc,SkuItem skuItem)
	{
		mProduct = abo;
		mDoc = doc;
		mSkuItem = skuItem;
		
		// Builds the payload in exactly the field order the parsing constructor expects; each
		// field is stored in its member and appended before the next.
		try{
			StringBuilder pl = new StringBuilder();
			// payload format version
			pl.append('1').append('&');

			mPayloadAppBuildType = 0;
			
			mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode();
			pl.append(mPayloadAppBuildType).append('&').append(mPayloadAppVersionCode).append('&');
			
			// A subscription SKU takes precedence over the product's consumable flag when the type
			// is chosen.
			if(mSkuItem.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION){
				mPayloadPurchaseType = PURCHASE_TYPE_SUBSCRIPTION;
			}
			else{
				mPayloadPurchaseType = (mProduct.isConsumable()) ? PURCHASE_TYPE_CONSUMABLE : PURCHASE_TYPE_NON_CONSUMABLE;
			}
			pl.append(mPayloadPurchaseType).append('&');
			
			mDocDate = mDoc.getReleaseDateFull();
			String dstr;
			synchronized(mDocSdf){
				dstr  = mDocSdf.format(mDocDate);
				mDocDateStr = dstr;
			}
			pl.append(mDocDateStr).append('&');
			
			mPayloadGroupId = mDoc.getGroupId();
			pl.append(mPayloadGroupId).append('&');
			
			mPayloadParentGroupId= mDoc.getGroup().getParentGroupId();
			pl.append(mPayloadParentGroupId).append('&');

			mPayloadDocId = mDoc.getId();
			pl.append(mPayloadDocId).append('&');
			
			mPayloadParentDocId = mDoc.getParentId();
			pl.append(mPayloadParentDocId).append('&');
			
			// For non-bundle purchases field 9 carries the subscription period.
			mPayloadAboDays = mProduct.getSubscribtionPeriod();
			pl.append(mPayloadAboDays).append('&');
			
			mPayloadP4PProductId = mProduct.getProductId();
			pl.append(URLEncoder.encode(mPayloadP4PProductId,"utf-8")).append('&');
			
			mPayloadPriceVal = mSkuItem.getPriceVal();
			pl.append(Double.toString(mPayloadPriceVal)).append('&');
			
			String value = mSkuItem.getCurrencyCode();
			mPayloadCurrency = value;
			// A null value is written as an empty field, which keeps the separator count and the
			// positions of later fields unchanged.
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8")).append('&');
			
			value = App.get().p4pInstanceParams().getAPPID();
			mPayloadAppId = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8")).append('&');
			
			value = App.get().p4pInstanceParams().getSSOID();
			mPayloadP4PSsoId = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8")).append('&');
			
			value = App.get().p4pInstanceParams().getUDID();
			mPayloadUdid = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8"));
			
			mPayloadStr = pl.toString();
			
		}
		catch(Throwable ex){
		}
	}
	
	/**
	 * Bundle variant: the document comes from the bundle's purchase document and the group ids
	 * come from the bundle's purchase group rather than from the document.
	 */
	public PurchaseTag(SkuItem item, PdfBundle bundle)
	{
		mProduct = null;
		mBundle = bundle;
		mDoc = mBundle.getPurchaseDocument();
		mSkuItem = item;
		
		
		try{
			StringBuilder pl = new StringBuilder();
			// payload format version
			pl.append('1').append('&');

			mPayloadAppBuildType = 0;
			
			mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode();
			pl.append(mPayloadAppBuildType).append('&').append(mPayloadAppVersionCode).append('&');
			
			mPayloadPurchaseType = PURCHASE_TYPE_BUNDLE;
			pl.append(mPayloadPurchaseType).append('&');
			
			mDocDate = mDoc.getReleaseDateFull();
			String dstr;
			synchronized(mDocSdf){
				dstr  = mDocSdf.format(mDocDate);
				mDocDateStr = dstr;
			}
			pl.append(mDocDateStr).append('&');
			
			mPayloadGroupId = mBundle.getPurchaseGroup().getGroupId();
			pl.append(mPayloadGroupId).append('&');
				
			mPayloadParentGroupId = mBundle.getPurchaseGroup().getParentGroupId();
			pl.append(mPayloadParentGroupId).append('&');
	
			mPayloadDocId = mDoc.getId();
			pl.append(mPayloadDocId).append('&');
				
			mPayloadParentDocId = mDoc.getParentId();
			pl.append(mPayloadParentDocId).append('&');
	
			
			// Field 9 carries the bundle id here; the parsing constructor reads it back because
			// the type is PURCHASE_TYPE_BUNDLE.
			mPayloadBundleId = mBundle.getId();
			pl.append(mPayloadBundleId).append('&');
			
			mPayloadP4PProductId = mBundle.getProductId();
			pl.append(URLEncoder.encode(mPayloadP4PProductId,"utf-8")).append('&');
			
			mPayloadPriceVal = mSkuItem.getPriceVal();
			pl.append(Double.toString(mPayloadPriceVal)).append('&');
			
			String value = mSkuItem.getCurrencyCode();
			mPayloadCurrency = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8")).append('&');
			
			value = App.get().p4pInstanceParams().getAPPID();
			mPayloadAppId = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8")).append('&');
			
			value = App.get().p4pInstanceParams().getSSOID();
			mPayloadP4PSsoId = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8")).append('&');
			
			value = App.get().p4pInstanceParams().getUDID();
			mPayloadUdid = value;
			pl.append(value == null ? "" : URLEncoder.encode(value,"utf-8"));
			
			mPayloadStr = pl.toString();
		}
		catch(Throwable ex){
		}
	}
	
	/**
	 * Builds no payload, so mPayloadStr and the payload fields keep their defaults; only the
	 * token, store product id, product and document are set.
	 */
	public PurchaseTag(AboProduct abo,PdfDocument doc, String googlePlayToken,String orgStoreProductId)
	{
		mProduct = abo;
		mDoc = doc;
		mSkuItem = null;
		mGooglePlaytoken = googlePlayToken;
		mOriginalStoreProduct= orgStoreProductId;
	}
	
	@Override
	public int hashCode()
	{
		return mPayloadStr.hashCode();
	}
    @Override
    public boolean equals(Object obj)
    {
    	if (this == obj)
        {
          return true;
        }
        if (obj == null)
        {
          return false;
        }
        if (PurchaseTag.class != obj.getClass())
        {
          return false;
        }
        PurchaseTag other = (PurchaseTag) obj;
        
        // Payloads are compared ignoring case; otherwise the tags match when they describe the
        // same item.
        if(mPayloadStr.equalsIgnoreCase(other.mPayloadStr) || isSamePurchaseItem(other))
        {
        	// same payload or same purchase item
        	return true;
        }
        
        return false;
    }
    
    /**
     * Requires the same purchase type, the same document date, the same group and the same product
     * id; the group is compared by group id when this tag's parent group id is negative and by
     * parent group id otherwise.
     */
    public boolean isSamePurchaseItem(PurchaseTag other)
    {
    	if(other == null){
    		return false;
    	}
    	if(mPayloadPurchaseType != other.mPayloadPurchaseType){
    		return false;
    	}
    	if(!mDocDate.equals(other.mDocDate)){
    		return false;
    	}
    	
    	// For example, parent -1 and group 7 matches another tag with group 7 whatever its parent;
    	// parent 3 matches any tag with parent 3, even in a different group.
    	if(mPayloadParentGroupId < 0){
    		if(mPayloadGroupId != other.mPayloadGroupId){
    			return false;
    		}
    	}
    	else{
    		if(mPayloadParentGroupId != other.mPayloadParentGroupId){
    			return false;
    		}
    	}
    	
    	if(!mPayloadP4PProductId.equals(other.mPayloadP4PProductId)){
			return false;
		}
    	
    	
		return true;
    }

	/**
	 * Looks the product up in the resolved group by the payload product id and caches it; it stays
	 * null if no group is found.
	 */
	public AboProduct getAboProduct()
	{
		if(mProduct != null){
			return mProduct;
		}
		PdfGroup group = getPdfGroup();
		if(group != null){
			mProduct = group.getProductById(getPayloadP4PProductId());
		}
		return mProduct;
	}
	
	public PdfBundle getBundle(){
		return mBundle;
	}
	
	/**
	 * Resolution order: cached document, the current places by payload doc id, the archive, then
	 * the group's single-purchase document for a non-consumable product; each hit is cached in
	 * mDoc.
	 */
	public PdfDocument getDoc()
	{
		if(mDoc != null){
			return mDoc;
		}
		// Without app state or a places provider nothing can be looked up, and mDoc stays null so
		// a later call can try again.
		if(App.get().getState() == null|| PdfPlacesProvider.getInstance() == null){
			return null;
		}
		int docId = getPayloadDocId();
		mDoc = App.get().getState().getPdfPlaces().findDocumentById(docId);
		if(mDoc == null){
			mDoc = App.get().archive().getDocument(docId);
		}
		
		if(mDoc == null){
			PdfGroup group = getPdfGroup();
			AboProduct abo = getAboProduct();
			if(group != null && abo != null && !abo.isConsumable()){
				mDoc = group.getDocumentWithSinglePurchaseProduct(abo);
			}
		}
		
		return mDoc;
	}
	
	public Date getDocDate(){
		return mDocDate;
	}
	
	/**
	 * Values from a live SkuItem take precedence over those saved by parsing or
	 * updateFromPurchase; the same holds for the store product id, price and currency getters.
	 */
	public String getGooglePlayToken(){
		
		if(mSkuItem != null){
			return mSkuItem.getGooglePlayToken();
		}
		return mGooglePlaytoken;
	}
	public String getOriginalStoreProductId(){
		if(mSkuItem != null){
			return mSkuItem.getOriginalStoreProductId();
		}
		return mOriginalStoreProduct;
	}
	
	public String getPayload(){
		return mPayloadStr;
	}

	public int getPayloadAboDays(){
		return mPayloadAboDays;
	}
	
	public int getPayloadAppBuildType(){
		return mPayloadAppBuildType;
	}
	
    public String getPayloadAppID(){
    	return mPayloadAppId;
    }
	
	public int getPayloadAppVersionCode(){
		return mPayloadAppVersionCode;
	}
	
	public int getPayloadBundleId(){
		return mPayloadBundleId;
	}
	
	
	public Date getPayloadDocDate(){
		return mDocDate;
	}

	public int getPayloadDocId(){
		return mPayloadDocId;
	}

	public int getPayloadGroupId(){
		return mPayloadGroupId;
	}

	public String getPayloadP4PProductId(){
		return mPayloadP4PProductId;
	}
	
	public String getPayloadP4PSsoId(){
		return mPayloadP4PSsoId;
	}

	public String getPayloadPriceCurrency(){
		return mPayloadCurrency;
	}
	
	public double getPayloadPriceVal(){
		return mPayloadPriceVal;
	}
	
	public int getPayloadPurchaseType(){
		return mPayloadPurchaseType;
	}
	
	public String getPayloadUDID(){
		return mPayloadUdid;
	}
    
	public int getPayloadVersion(){
    	return mPayloadVersion;
    }

	/**
	 * Uses the document's group when one is known; otherwise looks up the payload group id through
	 * the places provider.
	 */
	public PdfGroup getPdfGroup()
	{
		if(mDoc != null){
			return mDoc.getGroup();
		}
		if(App.get().getState() == null|| PdfPlacesProvider.getInstance() == null)
		{
			return null;
		}
		int groubId = getPayloadGroupId();
		return PdfPlacesProvider.getInstance().findGroupById(groubId);
	}
	
	/**
	 * Returns the amount as text from the SkuItem, else from the parsed payload, else null.
	 */
	public String getPriceAmount()
	{
		if(mSkuItem != null){
			return Double.toString(mSkuItem.getPriceVal());
		}
		if(!Double.isNaN(mPayloadPriceVal))
		{
			return Double.toString(mPayloadPriceVal);
		}
		return null;
	}
	
	public String getPriceCurrency()
	{
		if(mSkuItem != null){
			return mSkuItem.getCurrencyCode();
		}
		return mPayloadCurrency;
	}
	
	public AboProduct getProduct(){
		return mProduct;
	}
	
	public SkuItem getSkuItem(){
		return mSkuItem;
	}
	
	public String getTransactionId()
	{
		return mTransactionId;
	}
    
    /**
     * Without a product, falls back to the purchase type from the payload.
     */
    public boolean isConsumable()
	{
    	if(mProduct != null){
    		return mProduct.isConsumable();
    	}
		return getPayloadPurchaseType() == PURCHASE_TYPE_CONSUMABLE;
	}
	
    /**
     * Writes four UTF strings in the order deserialize reads them; missing id, token or store
     * product id are written as empty strings.
     */
    public synchronized void serialize(DataOutput out) throws IOException
	{
		out.writeUTF(getTransactionId() != null ? getTransactionId() : "");
		out.writeUTF(getGooglePlayToken() != null ? getGooglePlayToken() : "");
		out.writeUTF(getOriginalStoreProductId() != null ? getOriginalStoreProductId() : "");
		out.writeUTF(mPayloadStr);
	}
	
	@Override
	public String toString()
	{
		return mPayloadStr;
	}
	
	public void updateFromPurchase(Purchase purchase)
	{
		if(purchase != null)
		{
			mGooglePlaytoken = purchase.getPurchaseToken();
			mTransactionId = purchase.getOrderId();
			// Only the first SKU of the purchase is kept.
			mOriginalStoreProduct = purchase.getSkus().get(0);
		}
	}
	/**
	 * Copies only non-empty token, order id and store product id from the other tag and returns
	 * true if at least one was copied.
	 */
	public boolean updateFromPurchaseTag(PurchaseTag other)
	{
		boolean updated = false;
		if(other != null)
		{
			if(other.getGooglePlayToken() != null && other.getGooglePlayToken().length() > 0){
				mGooglePlaytoken = other.getGooglePlayToken();
				updated = true;
			}
			if(other.getTransactionId() != null && other.getTransactionId().length() > 0){
				mTransactionId = other.getTransactionId();
				updated = true;
			}
			if(other.getOriginalStoreProductId() != null && other.getOriginalStoreProductId().length() > 0){
				mOriginalStoreProduct = other.getOriginalStoreProductId();
				updated = true;
			}
		}
		return updated;
	}
	
}
