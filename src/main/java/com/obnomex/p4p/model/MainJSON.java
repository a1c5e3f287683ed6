/*
 * Builds one company's app configuration from server JSON. The public parse methods pick a company
 * object, either from an array by appId or companyId or from a single object, and pass it to
 * fromJsonObject, which copies each key into a private field that getters expose. While parsing it
 * turns timestamp strings into Date values, using the epoch when a string will not parse. It picks
 * platform variants (Kindle, BlackBerry, otherwise Android) from App flags and pushes the company
 * ID and the downloads-reporting flag into AppConfig. Per-country URL sets live in
 * CountryPdfPlaceJSON and HTML file entries in FileHTML, both inner classes bound to the parsed
 * instance.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MainJSON implements P4PCache.P4PCacheable {
	public static final String DBG_TAG = "MainJSON";

	/**
	 * Scans a JSON array of company objects and returns the first whose appId string equals the
	 * argument, or null when none matches; entries without an appId key are skipped rather than
	 * failing.
	 */
	public static MainJSON parse(String data, String appId) throws JSONException, IOException {
		JSONArray companies = new JSONArray(data);
		for (int i = 0; i < companies.length(); i++) {
			JSONObject company = companies.getJSONObject(i);
			if (company.has("appId")) {
				if (company.getString("appId").equals(appId)) {
					// The stored unparsed text is the matched object re-serialized by toString,
					// not the original array text.
					return MainJSON.fromJsonObject(company, company.toString());
				}
			}
		}
		return null;
	}	

	/**
	 * Returns the first company whose companyId matches, or null. Unlike the appId variant there
	 * is no has-check, so an entry before the match without an integer companyId makes getInt
	 * throw JSONException.
	 */
	public static MainJSON parse(String data, int companyId) throws JSONException, IOException {
		JSONArray companies = new JSONArray(data);
		for (int i = 0; i < companies.length(); i++) {
			JSONObject company = companies.getJSONObject(i);
			if (company.getInt("companyId") == companyId) {
				return MainJSON.fromJsonObject(company, company.toString());
			}
		}
		return null;
	}
	
	
	/**
	 * Keys read with getString, getInt or getJSONObject are required: a missing one throws
	 * JSONException and no instance is returned. Keys read with opt methods or behind a has-check
	 * are optional and fall back to empty strings, null, false or zero, as each line shows.
	 */
	private static MainJSON fromJsonObject(JSONObject data, String unparsedData) throws JSONException, IOException {
		// A single formatter serves every timestamp field; it parses in the device's default time
		// zone.
		SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		MainJSON result = new MainJSON();
		result.unparsedData = unparsedData;
		result.countryPdfPlaces = new HashMap<String, MainJSON.CountryPdfPlaceJSON>();

		result.advertisementsJson = data.getString("advertisementsJSON");
		result.advertisementsJsonUpdate = data.getString("advertisementsJSONUpdate");
		// A timestamp that does not match yyyy-MM-dd HH:mm:ss becomes the epoch Date(0), so these
		// update-date fields are never null after parsing; the same fallback repeats for each date
		// below.
		try {
			result.advertisementsJsonUpdateDate = dateFormatWithTime.parse(result.advertisementsJsonUpdate);
		} catch (Throwable e) {
			result.advertisementsJsonUpdateDate = new Date(0);
		}
		result.appId = data.getString("appId");
		result.categoriesJson = data.optString("categoriesJSON");
		// optString yields an empty string for a missing key, which then fails to parse and takes
		// the epoch fallback.
		result.categoriesJsonUpdate = data.optString("categoriesJSONUpdate");
		try {
			result.categoriesJsonUpdateDate = dateFormatWithTime.parse(result.categoriesJsonUpdate);
		} catch (Throwable e) {
			result.categoriesJsonUpdateDate = new Date(0);
		}
		result.pdfCategoriesJson = data.getString("pdfCategoriesJSON");
		result.pdfCategoriesJsonUpdate = data.getString("pdfCategoriesJSONUpdate");
		try {
			result.pdfCategoriesJsonUpdateDate = dateFormatWithTime.parse(result.pdfCategoriesJsonUpdate);
		} catch (Throwable e) {
			result.pdfCategoriesJsonUpdateDate = new Date(0);
		}
		result.avCategoriesJsonUpdate = data.optString("avCategoriesJSONUpdate");
		try {
			result.avCategoriesJsonUpdateDate = dateFormatWithTime.parse(result.avCategoriesJsonUpdate);
		} catch (Throwable e) {
			result.avCategoriesJsonUpdateDate = new Date(0);
		}
		result.companyId = data.getInt("companyId");
		// The company ID is pushed into AppConfig here, before the remaining required keys are
		// read, so it stays set even if a later getString throws and parsing fails.
		AppConfig.get.setCompanyID(result.companyId);
		result.companyName = data.getString("companyName");
		result.couponCheck = data.getString("couponCheck");
		result.crashreportUrl = data.getString("crashreportURL");
		result.getAppIdUrl = data.getString("getAppIdUrl");
		result.minVersion = data.getString("minVersion");
		result.paymentsBuy = data.getString("paymentsBuyV2");
		result.paymentsList = data.getString("paymentsList");
		result.paymentsProbeAbo = data.getString("paymentsProbeAbo");
		result.pdfPlacesJsonUpdate = data.getString("pdfPlacesJSONUpdate");
		try {
			result.pdfPlacesUpdateDate = dateFormatWithTime.parse(result.pdfPlacesJsonUpdate);
		} catch (Throwable e) {
			result.pdfPlacesUpdateDate = new Date(0);
		}
		result.productsJson = data.getString("productsJSON");
		result.productsJsonUpdate = data.getString("productsJSONUpdate");
		try {
			result.productsJsonUpdateDate = dateFormatWithTime.parse(result.productsJsonUpdate);
		} catch (Throwable e) {
			result.productsJsonUpdateDate = new Date(0);
		}
		result.bundlesJsonUrl = data.optString("bundlesJSONUrl");
		result.bundlesJsonModified = data.optString("bundlesJSONModified");
		try {
			result.bundlesJsonModifiedDate = dateFormatWithTime.parse(result.bundlesJsonModified);
		} catch (Throwable e) {
			result.bundlesJsonModifiedDate = new Date(0);
		}
		result.pubPdfPlacesJson = data.getString("pubPdfPlacesJSON");
		result.pubPdfPlacesJsonZip = data.getString("pubPdfPlacesJSONZIP");
		result.pushServerUrl = data.getString("pushServerUrl");
		result.ratePopup = data.optBoolean("ratePopup", false);
		result.registerDeviceUrl = data.getString("registerDeviceUrl");
		result.renderTimeout = data.getInt("renderTimeout");
		result.topTitleLimit = data.getInt("topTitleLimit");
		result.unregisterDeviceUrl = data.getString("unregisterDeviceUrl");
		result.updateText = data.getString("updateText");

		// The has-checks leave these four fields null, not empty, when the server omits them.
		result.impressumUrl = data.has("impressumUrl")? data.getString("impressumUrl") : null;
		result.impressumModified = data.has("impressumModified")? data.getString("impressumModified") : null;

		result.dataPrivacyUrl = data.has("privacyUrl")? data.getString("privacyUrl") : null;
		result.dataPrivacyModified = data.has("privacyModified")? data.getString("privacyModified") : null;
		
		// optJSONObject returns null when filesHTML is absent; the keys() call then throws, the
		// catch prints the trace, and filesHtml stays the empty list created just before.
		result.filesHtmlJson = data.optJSONObject("filesHTML");
		try {
			result.filesHtml = new ArrayList<MainJSON.FileHTML>();
			Iterator<String> iter = result.filesHtmlJson.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// FileHTML is an inner class, so it is created on result to reach that instance's
				// dateFormat field. If one entry fails to build, the loop ends there and only the
				// entries added so far remain.
				MainJSON.FileHTML fileHTML = result.new FileHTML(key, result.filesHtmlJson.getJSONObject(key));
				
				result.filesHtml.add(fileHTML);
			}				
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		result.setResetFlagUrl = data.getString("setResetFlagUrl");
		result.resetAppIdUrl = data.getString("resetAppIdUrl");
		result.jtsvAboServerUrl = data.has("jtsvAboServerUrl")? data.getString("jtsvAboServerUrl") : null;
		result.inAppMsgFlag = data.optBoolean("inAppMsg", false);
		result.p4pLifeApiUrl = data.optString("p4plifeApiUrl", null);

		//Parameters
		result.parameters = new HashMap<String, String>();
		// Copies every key of the optional parameters object as a string; the map exists but is
		// empty when the key is absent.
		if (data.has("parameters")) {
			JSONObject params = data.getJSONObject("parameters");

			Iterator<String> keys = params.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				String val = params.getString(key);
				result.parameters.put(key, val);
			}
		}
		
		result.minAndroidAppVersion = data.optString("minAndroidAppVersion", null);
		// An absent or empty minimum version is replaced by the running app's own version from
		// AppConfig, making the minimum equal to the installed version; Kindle and BlackBerry
		// below work the same way.
		if (result.minAndroidAppVersion == null || result.minAndroidAppVersion.length() <= 0) {
			result.minAndroidAppVersion = AppConfig.get.getAppVersion(App.get().getApplicationContext());
		}

		result.minKindleAppVersion = data.optString("minKindleAppVersion", null);
		if (result.minKindleAppVersion == null || result.minKindleAppVersion.length() <= 0) {
			result.minKindleAppVersion = AppConfig.get.getAppVersion(App.get().getApplicationContext());
		}

		result.minBlackberryAppVersion = data.optString("minBlackberryAppVersion", null);
		if (result.minBlackberryAppVersion == null || result.minBlackberryAppVersion.length() <= 0) {
			result.minBlackberryAppVersion = AppConfig.get.getAppVersion(App.get().getApplicationContext());
		}
		
		//Settings
		result.appSettingsJsonStr = data.optString("settings");
		// With no settings key, optString gives an empty string, which P4PAppSettings.fromJSON
		// cannot parse, so appSettings is null in that case.
		result.appSettings = P4PAppSettings.fromJSON(result.appSettingsJsonStr);
		
		//Store links
		result.appStoreLink = data.optString("appStoreLink", "");
		result.androidStoreLink = data.optString("androidStoreLink", "");
		result.kindleStoreLink = data.optString("kindleStoreLink", "");
		result.blackBerryStoreLink = data.optString("blackberryStoreLink", "");
		
		//Android csv
		result.androidPricesCsvModified = data.has("androidPricesCsvModified")? data.getString("androidPricesCsvModified")  : "1970-01-01 00:00:00";
		result.androidPricesCsvUrl = data.has("androidPricesCsvUrl")? data.getString("androidPricesCsvUrl")  : null;
		
		//external abo server
		result.externalAboServerUrl = data.optString("externalAbo", null);
		
		//downloads server
		result.downloadsReportUrl = data.optString("downloadsReportUrl", null);
		// Downloads reporting is switched on in AppConfig only when a non-empty URL is present;
		// the flag is rewritten on every parse, so a later config without the URL turns it off.
		AppConfig.get.setDownloadsReportingEnabled(result.downloadsReportUrl != null && result.downloadsReportUrl.length() > 0);
		
		// Any positive messageActive counts as active; a missing key reads as 0.
		boolean isMsgActive = data.optInt("messageActive", 0) > 0;
		result.helloMessage = HelloMessage.fromJSON(data.optJSONObject("helloMessages"), isMsgActive);
		
		// countryPdfPlaceJSON is required, and each country key maps to an array of URL sets.
		JSONObject perCountryPlace = data.getJSONObject("countryPdfPlaceJSON");
		Iterator<String> keys = perCountryPlace.keys();
		while(keys.hasNext()) {
			// One holder object is made per country and every array element overwrites its fields,
			// so the last element wins: for an array of two entries, the map holds the second
			// entry's URLs. A country with an empty array gets no map entry.
			CountryPdfPlaceJSON countryJson = result.new CountryPdfPlaceJSON();
			String keyCountry = keys.next();
			JSONArray pdfPlaceArr = perCountryPlace.getJSONArray(keyCountry);
			for(int j=0; j<pdfPlaceArr.length(); j++) {
				JSONObject pdfPlace = pdfPlaceArr.getJSONObject(j);
				countryJson.pubPdfPlacesJsonZipUrl = pdfPlace.getString("pubPdfPlacesJSONZIP");
				countryJson.advertisementsJsonUrl = pdfPlace.getString("advertisementsJSON");
				countryJson.pubPdfPlacesJsonUrl = pdfPlace.getString("pubPdfPlacesJSON");
				countryJson.categoriesJsonUrl = pdfPlace.getString("categoriesJSON");
				countryJson.pdfCategoriesJsonUrl = pdfPlace.getString("pdfCategoriesJSON");
				// Only the AV categories URL is optional here; it is an empty string when missing.
				countryJson.avCategoriesJsonUrl = pdfPlace.optString("avCategoriesJSON");
				result.countryPdfPlaces.put(keyCountry, countryJson);
			}
		}

		//feedbackEmail
		String feedbackEmailKey = null;
		// Kindle is checked before BlackBerry, so a build reporting both uses the Kindle key.
		if(App.get().AMAZON_KINDLE()) {
			feedbackEmailKey = "feedbackEmailKindle";
		} else if (App.get().BLACKBERRY()) {
			feedbackEmailKey = "feedbackEmailBlackberry";
		} else {
			feedbackEmailKey = "feedbackEmailAndroid";
		}
		JSONObject feedbackEmailJSON = null;
		// The platform-specific object takes precedence over the generic feedbackEmail one; with
		// neither, feedbackEmails is an empty map.
		if(data.has(feedbackEmailKey)) {
			feedbackEmailJSON = data.getJSONObject(feedbackEmailKey);
		} else if(data.has("feedbackEmail")) {
			feedbackEmailJSON = data.getJSONObject("feedbackEmail");
		}
		result.feedbackEmails = new HashMap<String, String>();
		if (feedbackEmailJSON != null) {
			Iterator<?> keysFeedback = feedbackEmailJSON.keys();
			while( keysFeedback.hasNext() ){
				String key = (String)keysFeedback.next();
				String value = feedbackEmailJSON.getString(key);
				result.feedbackEmails.put(key,  value);
			}
		}
		
		//Icon zip
		try{
			// Both icon zip keys are required together: if either is missing, both fields end up
			// null, even when the modified value was already read.
			result.richmediaIconsZipModified = data.getString("richmediaIconsZipModified");
			result.richmediaIconsZipUrl = data.getString("richmediaIconsZipUrl");
		} catch (Throwable e) {
			result.richmediaIconsZipModified = null;
			result.richmediaIconsZipUrl = null;
		}
		
		//AV TemplateZip
		result.avTemplateZipModified = data.optString("avTemplateZipModified", null);
		try {
			// A missing or malformed modified value makes this line throw, and the catch leaves
			// the timestamp at 0.
			result.avHtmlTemplateModifiedTimestamp = dateFormatWithTime.parse(result.avTemplateZipModified).getTime();
		} catch (Throwable e) {
			result.avHtmlTemplateModifiedTimestamp = 0;
		}
		// URL choice: the Android key first; on Kindle a Kindle-specific key replaces it when
		// present; if neither yielded a value, the generic avTemplateZipUrl key is tried, and the
		// field may still be null.
		result.avTemplateZipUrl = data.optString("avTemplateZipAndroidUrl", null);
		if (App.get().AMAZON_KINDLE()) {
			result.avTemplateZipUrl = data.optString("avTemplateZipKindleUrl", result.avTemplateZipUrl);
		}
		if (result.avTemplateZipUrl == null) {
			result.avTemplateZipUrl = data.optString("avTemplateZipUrl", null);
		}


		result.akamaiUrl = data.optString("akamaiUrl");

		// Only the exact string 1 enables this flag; 0, true or a missing key leave it false.
		result.probeAboOncePerApp = data.optString("probeAboOncePerApp", "0").equals("1");		
		
		result.pdfOpenStatisticsUrl = data.optString("openIssueCollectorUrl", null);
		
		return result;
	}
	
	/**
	 * Parses a single company object; unlike the array variants, the raw input text itself is kept
	 * as the unparsed data.
	 */
	public static MainJSON parse(String data) throws JSONException, IOException {
		JSONObject company = new JSONObject(data);
		return MainJSON.fromJsonObject(company, data);
	}	
	
	/**
	 * Same lookup as getCountryPdfPlaceJSON; returns null for a country key that was not in
	 * countryPdfPlaceJSON or whose array was empty.
	 */
	public CountryPdfPlaceJSON GetPdfPlaceJSONForCountry(String key){
		return this.countryPdfPlaces.get(key);
	}
	
	
	public class FileHTML {
		public final String name;
		public final String url;
		
		public final Date modified;
		/**
		 * Reads url and modified from one filesHTML entry. A missing url gives null; a modified
		 * value that is missing or not in yyyy-MM-dd HH:mm:ss form makes the constructor throw.
		 */
		public FileHTML(String name, JSONObject json) throws ParseException {
			this.name = name;
			this.url = json.optString("url", null);
			this.modified = dateFormat.parse(json.optString("modified", null));
		}
	}	

	
	
	private String updateText;
	private String couponCheck;
	private String minAndroidAppVersion;
	private String minKindleAppVersion;
	private String minBlackberryAppVersion;
	private String appSettingsJsonStr;
	private P4PAppSettings appSettings;
	private String appStoreLink;
	private String androidStoreLink; 
	private String kindleStoreLink;
 	private String blackBerryStoreLink;
	
	private String androidPricesCsvModified;
	private String androidPricesCsvUrl;
	
	//Place related items
	private HashMap<String, CountryPdfPlaceJSON> countryPdfPlaces;
	
	private HashMap<String, String> feedbackEmails;
	

	private String advertisementsJson;
	private String advertisementsJsonUpdate;
	private Date advertisementsJsonUpdateDate;
	private String appId;
	private String categoriesJson;
	private String categoriesJsonUpdate;
	private Date categoriesJsonUpdateDate;
	private String pdfCategoriesJson;
	private String pdfCategoriesJsonUpdate;
	
	private Date pdfCategoriesJsonUpdateDate;
	private String avCategoriesJsonUpdate;
	private Date avCategoriesJsonUpdateDate;
	
	private int companyId;
	private String companyName;
	private String crashreportUrl;
	private String getAppIdUrl;
	private String minVersion;
	private String paymentsBuy;
	private String paymentsList;
	private String paymentsProbeAbo;
	private String pdfPlacesJsonUpdate;
	private Date pdfPlacesUpdateDate;
	private String productsJson;
	private String productsJsonUpdate;
	private Date productsJsonUpdateDate;
	private String bundlesJsonUrl;
	private String bundlesJsonModified;
	private Date bundlesJsonModifiedDate;
	private String pubPdfPlacesJson;
	private String pubPdfPlacesJsonZip;
	private String pushServerUrl;
	private boolean ratePopup;
	private String registerDeviceUrl;
	private int renderTimeout;
	private int topTitleLimit;
	private String unregisterDeviceUrl;
	
	private String setResetFlagUrl;
	private String resetAppIdUrl;
	private String jtsvAboServerUrl;
	
	private boolean inAppMsgFlag;
	
	private String p4pLifeApiUrl;
	private String akamaiUrl;
	
	private HelloMessage helloMessage;
	
	private JSONObject filesHtmlJson;
	private List<FileHTML> filesHtml;
	
	/**
	 * Nothing in this class sets this to false, so canBeSavedToCache reports true for every
	 * instance.
	 */
	private boolean canBeSavedToCache = true;
	
	public boolean canBeSavedToCache() {
		return canBeSavedToCache;
	}
	
	private Date serverLastModified;
	/**
	 * Lazily defaults to the epoch and stores it, so callers never receive null.
	 */
	public Date getServerLastModified() {
		if(serverLastModified == null)
			serverLastModified = new Date(0);
		return serverLastModified;
		}
	public void setServerLastModified(Date serverLastModified) {
		this.serverLastModified = serverLastModified;
		}
	
	/**
	 * Each instance has its own formatter; FileHTML reads it through the enclosing instance.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	
	public String getAdvertisementsJSON()	{return this.advertisementsJson;}
	public String getAdvertisementsJSONUpdate()	{return this.advertisementsJsonUpdate;}
	public Date getAdvertisementsJSONUpdateDate()	{return this.advertisementsJsonUpdateDate;}

	public String getAkamaiUrl() {
		return akamaiUrl;
	}

	public String getAndroidPricesCsvModified()	{return this.androidPricesCsvModified;}
	/**
	 * Parses the stored string on each call with a fresh formatter; an unparseable value returns
	 * the epoch.
	 */
	public Date getAndroidPricesCsvModifiedAsDate()	{
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date modified = new Date(0);
		try {
			modified = sf.parse(this.androidPricesCsvModified);
		} catch (ParseException e) {
			@SuppressWarnings("unused")
			AppConfig cfg = AppConfig.get;
		}
		return modified;
	}
	public String getAndroidPricesCsvUrl()	{return this.androidPricesCsvUrl;}
	public String getAndroidStoreLink() {
		return androidStoreLink;
	}
	public String getAppId()	{
		return this.appId;
	}
	public P4PAppSettings getAppSettings()	{
		return this.appSettings;
	}
	public String getAppSettingsJsonStr()	{
		return this.appSettingsJsonStr;
	}
	
	
	public String getAvCategoriesJSONUpdate() {
		return avCategoriesJsonUpdate;
	}
	
	public Date getAvCategoriesJSONUpdateDate() {
		return avCategoriesJsonUpdateDate;
	}
		
	public String getAvHtmlTemplateModified() { return this.avTemplateZipModified; }
	public long getAvHtmlTemplateModifiedTimestamp() { return this.avHtmlTemplateModifiedTimestamp; }
	public String getAvHtmlTemplateZipUrl() { return this.avTemplateZipUrl; }
	
	public String getBlackBerryStoreLink() {
		return blackBerryStoreLink;
	}
	
	public String getBundlesJSONUpdate() {
		return bundlesJsonModified;
	}
	
	public Date getBundlesJSONUpdateDate() {
		return this.bundlesJsonModifiedDate;
	}
	
	public String getBundlesJSONUrl() {
		return bundlesJsonUrl;
	}
	
	public String getCategoriesJSON()	{return this.categoriesJson;}
	public String getCategoriesJSONUpdate() {
		return categoriesJsonUpdate;
	}
	public Date getCategoriesJSONUpdateDate()	{return this.categoriesJsonUpdateDate;}
	public int getCompanyId() {
		return this.companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	/**
	 * The returned set is the map's live key view, so removing a key from it removes that
	 * country's entry.
	 */
	public Set<String> getCountries(){
		return this.countryPdfPlaces.keySet();
	}
	public CountryPdfPlaceJSON getCountryPdfPlaceJSON(String key_country){
		return this.countryPdfPlaces.get(key_country);
	}
	
	public String getCouponCheck() {
		return this.couponCheck;
	}
	
	public String getCrashreportURL()	{return this.crashreportUrl;}
	
	public String getDataPrivacyModified() {
		return this.dataPrivacyModified;
	}
	public String getDataPrivacyUrl() {
		return this.dataPrivacyUrl;
	}
	
	public String getDownloadsReportUrl() {
		return this.downloadsReportUrl;
	}
	
	public String getExternalAboServerUrl() {
		return this.externalAboServerUrl;
	}
	
	/**
	 * Returns the internal map itself, so changes made by the caller alter this object's state.
	 */
	public HashMap<String, String> getFeedbackEmails() {
		return feedbackEmails;
	}
	public List<FileHTML> getFilesHTML(){
		return this.filesHtml;
	}
	public String getGetAppIdUrl()	{return this.getAppIdUrl;}
	
	/**
	 * These three read fixed keys out of the parameters map and return null when the server did
	 * not send them.
	 */
	public String getGooglePlayIgnoredProducts()
	{return this.parameters.get("gpIgnoredProds");}
	
	public String getGooglePlayProductMapping()
	{return this.parameters.get("gpProductMapping");}
	
	public String getGoogleSubsConfig()
	{return this.parameters.get("googleSubsConfig");}
	
	public HelloMessage getHelloMessageObject() {
		return helloMessage;
	}	
	
	public String getITunesAppStoreLink() {
		return appStoreLink;
	}
	
	public String getImpressumUrl()	{return this.impressumUrl;}

	
	public String getImressumModified()	{return this.impressumModified;}
	private String impressumUrl;

	private String impressumModified;
	private String dataPrivacyUrl;

	private String dataPrivacyModified;
	
	public boolean getInAppMsgFlag()
	{return this.inAppMsgFlag;}
	
	/**
	 * Returns defaultValue when the parameter is missing or not a decimal integer: "12" gives 12,
	 * while "12.5" or an absent key makes parseInt throw and the default is kept.
	 */
	public int getIntParameter(String parameter, int defaultValue){
		int result = defaultValue;
		try{
			result = Integer.parseInt(this.getParameter(parameter));
		} catch (Throwable e){
			
		}
		return result;
	}
	public String getJTSVAboServerUrl()
	{return this.jtsvAboServerUrl;}
	
	
	public String getKindleStoreLink()	{return this.kindleStoreLink;}
	
	public String getMinAndroidAppVersion() {
		return minAndroidAppVersion;
	}
	public String getMinBlackBerryAppVersion() {
		return minBlackberryAppVersion;
	}
	
	public String getMinKindleAppVersion() {
		return minKindleAppVersion;
	}
	
	public String getMinVersion()	{return this.minVersion;}
	
	public String getP4PLifeApiUrl()
	{return this.p4pLifeApiUrl;}
	
	public String getParameter(String key)	{
		return parameters.get(key);
	}
	
	public HashMap<String, String> getParameters()	{
		return parameters;
	}
	
	public String getPaymentsBuy()	{return this.paymentsBuy;}
	public String getPaymentsList()	{return this.paymentsList;}

	public String getPaymentsProbeAbo()	{return this.paymentsProbeAbo;}
	
	public String getPdfCategoriesJSON()	{return this.pdfCategoriesJson;}
	public String getPdfCategoriesJSONUpdate() {return this.pdfCategoriesJsonUpdate;}
	public Date getPdfCategoriesJSONUpdateDate() {return this.pdfCategoriesJsonUpdateDate;}
	
	public String getPdfOpenStatisticsUrl() {
		return pdfOpenStatisticsUrl;
	}
	public String getPdfPlacesJSONUpdate()	{return this.pdfPlacesJsonUpdate;}
	public Date getPdfPlacesJSONUpdateDate()	{return this.pdfPlacesUpdateDate;}
	
	public boolean getProbeAboOncePerApp(){ return probeAboOncePerApp; }
	public String getProductsJSON()	{return this.productsJson;}
	
	public String getProductsJSONUpdate() {
		return productsJsonUpdate;
	}
	public Date getProductsJSONUpdateDate()	{return this.productsJsonUpdateDate;}
	public String getPubPdfPlacesJSON()	{
		return this.pubPdfPlacesJson;
	}
	public String getPubPdfPlacesJSONZIP()	{
		return this.pubPdfPlacesJsonZip;
		}
	public String getPushServerUrl()	{return this.pushServerUrl;}
	public boolean getRatePopup()	{return this.ratePopup;}
	public String getRegisterDeviceUrl() {return this.registerDeviceUrl;}
	public int getRenderTimeout()	{return this.renderTimeout;}
	
	public String getResetAppIdUrl() 
	{return this.resetAppIdUrl;}
	
	public String getRichmediaIconsZipModified()	{return this.richmediaIconsZipModified;}
	public String getRichmediaIconzZipUrl()	{return this.richmediaIconsZipUrl;}
	public String getSetResetFlagUrl() 	{return this.setResetFlagUrl;}
	public int getTopTitleLimit()	{return this.topTitleLimit;}
	
	public String getUnparsedData(){return this.unparsedData;}
	public String getUnregisterDeviceUrl() {return this.unregisterDeviceUrl;}
	
	public String getUpdateText(){return this.updateText;}
	private HashMap<String, String> parameters = null;

	private String richmediaIconsZipModified;

	private String richmediaIconsZipUrl;

	private String unparsedData;
	
	private String avTemplateZipModified;

	private long avHtmlTemplateModifiedTimestamp;
	
	private String avTemplateZipUrl;

	private String externalAboServerUrl;
	private String downloadsReportUrl;
	

	public MainJSON()	{}
	
	@Override
	public void p4pCacheDeserialize(DataInput input) throws Throwable  {
	}


	@Override
	public void p4pCacheSerialize(DataOutput output) throws Throwable  {
	}

	@Override
	public String toString() {
		// Returns the JSON this object was built from, or the literal noData for an instance made
		// with the no-arg constructor.
		if(this.unparsedData != null){
			return unparsedData;
		}else{
			return "noData";
		}
	}
	private boolean probeAboOncePerApp = false;
	
	
	private String pdfOpenStatisticsUrl;


	public String getTestPdfPlacesJSONZIP() {
		return null;
	}

	public String getTestPdfPlacesJSON() {
		return null;
	}

	public String getCalculatedAndroidCS1(){
		return null;
	}
	
	/**
	 * Holds one country's set of resource URLs; its fields are filled only by fromJsonObject,
	 * through the enclosing class's access to private members.
	 */
	public class CountryPdfPlaceJSON {
		private String pubPdfPlacesJsonZipUrl;
		private String advertisementsJsonUrl;
		private String pubPdfPlacesJsonUrl;
		private String categoriesJsonUrl;
		private String pdfCategoriesJsonUrl;
		private String avCategoriesJsonUrl;
		
		public String getUrlPubPdfPlacesJSONZIP() {
			return pubPdfPlacesJsonZipUrl;
		}
		public String getUrlAdvertisementsJSON() {
			return advertisementsJsonUrl;
		}
		public String getUrlPubPdfPlacesJSON() {
			return pubPdfPlacesJsonUrl;
		}
		public String getUrlCategoriesJSON() {
			return categoriesJsonUrl;
		}
		public String getUrlPdfCategoriesJSON() {
			return pdfCategoriesJsonUrl;
		}
		public String getUrlAvCategoriesJSON() {
			return avCategoriesJsonUrl;
		}
		
		//TEST URL's
		public String getUrlTestPdfPlacesJSONZIP() {
			return null;
		}
		public String getUrlTestPdfPlacesJSON(){
			return null;
		}
	}
	

}
