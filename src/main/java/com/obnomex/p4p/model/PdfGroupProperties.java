/*
 * Wraps one group's JSON properties object and reads typed values from it using fixed keys and
 * defaults. fromJSON keeps the given object by reference and derives the print-abo id array once.
 * Every other getter reads the JSON on each call, so later changes to that object show through,
 * while printAboIds does not follow them. A missing key yields the getter's default rather than an
 * exception.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

import org.json.JSONObject;

public class PdfGroupProperties
{
	// documents
	public static final String EXTERNAL_ID = "externalId";
	public static final String TAGS = "tags";
	public static final String PUBLISHER = "publisher";
	public static final String INFO_TEXT = "infoText";
	
	// boolean flags
	public static final String ADS = "ads";
	public static final String PROMOS = "promos";
	public static final String SSO = "sso";
	public static final String PUSH = "push";
	public static final String BUY_MAIN_ONLY = "buyMainOnly";
	public static final String SEND_PAGE_VIA_EMAIL = "sendPageViaEmail";
	public static final String PAGE_BY_PAGE_DOWNLOAD = "pageByPageDownload";
	public static final String PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";

	public static final String ALLOW_DOWNLOAD_SOAE = "allowDownloadSOAE";

	public static final String ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE = "allowToDownloadOldIssuesForFree";

	public static final String PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";

	public static final String PROBE_ABO_DAYS = "probeaboDays";

	public static final String PDFS_COUNT = "pdfscount";

    public static final String MY_PDFS_COUNT = "mypdfscount";

    public static final String DOWNLOADABLE_COUNT = "downloadablecount";

	public static final String UNIQUE_KEY = "uniqueKey";

	public static final String PAGES_REVIEW = "pagesreview";

	public static final String PRINTABO_COUNTRY = "printAboCountry";

	/**
	 * Passed to String.split as a regex; a semicolon has no special regex meaning, so it splits
	 * literally.
	 */
	public static final String MULTIPLE_PRINT_ABO_IDS_DELIMETER = ";";
	
	/**
	 * The very object passed to fromJSON; the getters and asJson read it directly.
	 */
	private JSONObject json;

	/**
	 * Computed once in fromJSON and never null after it: empty when no id is present or parsing
	 * fails.
	 */
	private String[] printAboIds;

	
	public static PdfGroupProperties fromJSON(JSONObject json)
	{
		final PdfGroupProperties localPDFGroupProperties = new PdfGroupProperties();
		localPDFGroupProperties.json = json;

		/** Get all print abo ids (multiple); if multiple has not been set, fall back to the
		 * single print abo id wrapped in a string array. */

		try {
			// printAboMultipleId takes precedence when present, even if it is empty, and
			// printAboId is then not consulted. "12;34" gives {"12", "34"}; "12;34;" also gives
			// two entries because split drops trailing empty strings; "" gives an empty array.
			if (json.has("printAboMultipleId")) {
				final String printAboMultipleId = json.getString("printAboMultipleId");
				if (printAboMultipleId.length() > 0) {
					localPDFGroupProperties.printAboIds = printAboMultipleId.split(MULTIPLE_PRINT_ABO_IDS_DELIMETER);
				} else {
					localPDFGroupProperties.printAboIds = new String[0];
				}
			} else {
				// A missing printAboId makes getString throw, and the catch below turns that into
				// an empty array.
				String printAboId = json.getString("printAboId");
				if (printAboId.length() > 0) {
					localPDFGroupProperties.printAboIds = new String[] {printAboId };
				} else {
					localPDFGroupProperties.printAboIds = new String[0];
				}
			}
		} catch (Exception e) {
			localPDFGroupProperties.printAboIds = new String[0];
		}

		return localPDFGroupProperties;
	}
	
	public String asJson()
	{
		return json.toString();
	}

	public String getExternalAboId()
	{
		// Returns null, not an empty string, when the key is absent.
		return json.optString(EXTERNAL_ID, null);
	}
	
	public String getTags()
	{
		// The one-argument optString yields an empty string for a missing key.
		return json.optString(TAGS);
	}
	
	public String getPublisher()
	{
		return json.optString(PUBLISHER, "");
	}
	
	public String getInfoText()
	{
		return json.optString(INFO_TEXT);
	}
	
	public String getInfoText(String defaultValue)
	{
		return json.optString(INFO_TEXT, defaultValue);
	}

	public String getString(String key, String defaultValue)
	{
		return json.optString(key, defaultValue);
	}

	public String getUniqueKey()
	{
		return json.optString(UNIQUE_KEY, "");
	}
	
	public boolean getBoolean(String key, boolean defaultValue)
	{
		return json.optBoolean(key, defaultValue);
	}
	
	/**
	 * Despite the name, this overload returns optInt. Java picks the overload by the default's
	 * type, so getBoolean(PDFS_COUNT, 0) returns an int, and a 0L default selects the long version
	 * below.
	 */
	public int getBoolean(String key, int defaultValue)
	{
		return json.optInt(key, defaultValue);
	}
	
	public long getBoolean(String key, long defaultValue)
	{
		return json.optLong(key, defaultValue);
	}
	
	public double getDouble(String key, double defaultValue)
	{
		return json.optDouble(key, defaultValue);
	}

	public boolean getFlagAllowToDownloadOldIssuesForFree()
	{
		return json.optBoolean(ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE, false);
	}

	public boolean getFlagAds()
	{
		return json.optBoolean(ADS, false);
	}
	
	public boolean getFlagPromos()
	{
		return json.optBoolean(PROMOS, false);
	}

	public boolean getFlagAllowDownloadSoae() {
		return json.optBoolean(ALLOW_DOWNLOAD_SOAE, false);
	}

	public boolean getFlagSSO()
	{
		return json.optBoolean(SSO, false);
	}
	
	public boolean getFlagPush()
	{
		return json.optBoolean(PUSH, false);
	}

	public boolean getFlagSendPageViaEmail() {return json.optBoolean(SEND_PAGE_VIA_EMAIL, false); }
	
	public boolean getFlagBuyMainOnly()
	{
		return json.optBoolean(BUY_MAIN_ONLY, false);
	}

	public boolean getFlagPageByPageDownload()
	{
		return json.optBoolean(PAGE_BY_PAGE_DOWNLOAD, false);
	}

	public boolean getFlagPdfPortrait50Zoom()
	{
		// The only flag here that defaults to true when its key is missing.
		return json.optBoolean(PDF_PORTRAIT_50_ZOOM, true);
	}

	public boolean getFlagPdfLandscape50Zoom() {
		return json.optBoolean(PDF_LANDSCAPE_50_ZOOM, false);
	}

	public int getProbeAboDays() {
		return json.optInt(PROBE_ABO_DAYS, 0);
	}

	public int getPdfsCount() {
		return json.optInt(PDFS_COUNT, 0);
	}

    public int getMyPdfsCount() {
        return json.optInt(MY_PDFS_COUNT, 0);
    }

    public int getDownloadableCount() {
        return json.optInt(DOWNLOADABLE_COUNT, 0);
    }

	public int getPagesReview()
	{
		return json.optInt(PAGES_REVIEW, 0);
	}


	/**
	 * Getter for the associated print-abo country.
	 *
	 * @return print-abo associated country or {@link Settings#get() settings} country code
	 */
	public String getPrintAboCountry()
	{
		// The settings country code is used both when the key is missing and when it holds an
		// empty string, so the result is empty only if the settings code is.
		String printAboCountry = json.optString(PRINTABO_COUNTRY, Settings.get().getCountryCode());

		if(printAboCountry.length() == 0) {
			printAboCountry = Settings.get().getCountryCode();
		}

		return printAboCountry;
	}

	public String[] getPrintAboIds()
	{
		// Returns the stored array itself, so a caller's changes affect later calls.
		return printAboIds;
	}
}
