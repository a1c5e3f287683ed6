/*
 * Wraps every call to the platform server in a static method that builds a query URL, sends a GET
 * or POST through HttpHelper and turns the JSON reply into a small result class. Each method
 * returns a PlatformResult, where comStatus says whether the exchange worked and the wrapped
 * object holds what the server said. Most replies are a JSON array whose first object carries a
 * "status" string compared case-insensitively with "ok". Payment lists in several replies go
 * through parsePayments, which builds PaymentsResult and PaymentResultPurchase objects. Failures
 * are caught inside each method and reported as flags, never thrown to the caller.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kommunikation mit dem Platformserver.
 */
public class Platform {

    public static final String DBG_TAG = Platform.class.getSimpleName();
    public static final String NOT_EXISTS = "notexists";
    public static final String NOT_VALID_YET = "notvalidyet";
	/**
	 * Parses the server's "currentDate" in probeAboAvailable, couponRedeem and paymentsBuy; no
	 * time zone is set on it, so it uses the device default, unlike the GMT format built in
	 * AppIdGetResult.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Day-only pattern, used for purchase dates and for a "startDate" sent by the buy call.
	 */
	public static final SimpleDateFormat RESTORE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled by paymentsBuy: groupId, issueId and productId echo the request, and the rest comes
     * from the reply only when its status is "ok".
     */
    public static class PaymentsBuyResult {
		public List<PaymentsResult>payments; //Pakete
		public Date startDate;
		public Date endDate;
		public Date currentDate;
		public int days;
		public int groupId;
		public int issueId;
		public String verify;
		public String productId;
		public String orderId;

		/**
		 * Stays false unless the reply's status is "ok", even when the HTTP exchange itself
		 * worked.
		 */
		public boolean status = false;
		public boolean tryAgain;

		/**
		 * Counts a purchase as verified when the server's verify word matches either of the two
		 * P4PConsts values; paymentsBuy sets it to "no" when the server sent none, so a missing
		 * word never passes.
		 */
		public boolean verified() {
			return (P4PConsts.get.VERIFY_OK.equals(verify) || P4PConsts.get.VERIFY_DISABLED.equals(verify));
		}
	}

	/**
	 * comStatus reports transport and parsing trouble, while the server's own verdict lives in the
	 * wrapped result; it starts as true, so each method must set it false on failure.
	 */
	public static class PlatformResult<T> {
		public T result;
		public boolean comStatus = true;
		/**
		 * Only couponRedeem fills this, with the raw status text, so callers can tell a refused
		 * coupon from a network failure.
		 */
		public String statusStr;
	}

	/**
	 * Any missing mandatory key ("product", "subscriptionPeriod", "productId", "groupID",
	 * "purchases", "date", "days") throws out of the whole method, so one bad entry discards the
	 * complete list; callers catch this themselves.
	 */
	private static Vector<PaymentsResult> parsePayments(JSONArray jsonArray) throws Exception {
		Vector<PaymentsResult> vPayments = new Vector<PaymentsResult>();
		for (int iItems = 0; iItems < jsonArray.length(); iItems++) { // Pakete
			JSONObject jsonItm = jsonArray.getJSONObject(iItems);
			JSONObject jsonProd = jsonItm.getJSONObject("product");
			PaymentsResult pItem = new PaymentsResult();
			pItem.productSubscriptionPeriod = jsonProd.getInt("subscriptionPeriod");
			pItem.productId = jsonProd.getString("productId");
			pItem.groupId = jsonItm.getInt("groupID");
            // issueID is optional; without it the field keeps its default of -1 from
            // PaymentsResult.
            if (jsonItm.has("issueID")) {
                pItem.issueId = jsonItm.getInt("issueID");
            }
			JSONArray jPurchases = jsonItm.getJSONArray("purchases");
			pItem.purchases = new Vector<PaymentResultPurchase>();
			for (int i = 0; i < jPurchases.length(); ++i) { // Kaufdaten
				JSONObject itm = jPurchases.getJSONObject(i);
                PaymentResultPurchase item = new PaymentResultPurchase(itm.getString("date"),
                                                                       itm.getInt("days"),
                                                                       itm.optString("transactionId", null),
                                                                       itm.optString("gpToken", null),
                                                                       itm.optString("originalStoreProductId", null));
                // Duplicate detection uses PaymentResultPurchase.equals, which compares only days
                // and the purchase date, so two purchases on the same day with the same length but
                // different transaction ids are kept as one.
                if (!pItem.purchases.contains(item)) { // Eventuell doppelte Eintrage
					pItem.purchases.add(item);
				}
			}
			vPayments.add(pItem);
		}
		return vPayments;
	}

	/**
	 * Result of the app-id check: isComplete means the returned appId can be used as is, and
	 * isRequestOldAppId means the caller must first obtain the previously used one.
	 */
	public static class AppIdGetResult {
		public boolean isComplete;

		public String appId;
		public String ssoId;
		public String p4pSsoId;
		public boolean isNew;
		public boolean isReset;
		public boolean isRequestOldAppId;
		public boolean status;

		/**
		 * Used when the HTTP call fails, so callers get an object with every flag false instead of
		 * null.
		 */
		public AppIdGetResult() {
			isComplete = false;
			appId = null;
			ssoId = null;
			p4pSsoId = null;
			isNew = false;
			isReset = false;
			isRequestOldAppId = false;
			status = false;
		}

		/**
		 * Throws on malformed JSON or when "appId", "new", "reset" or "status" is missing;
		 * appIdGet catches that and leaves its result null.
		 */
		public AppIdGetResult(String jsonContent) throws Exception {

			isComplete = false;
			appId = null;
			ssoId = null;
			p4pSsoId = null;
			isNew = false;
			isReset = false;
			isRequestOldAppId = false;

			JSONArray jsonArray = new JSONArray(jsonContent);
			JSONObject aboCheckObj = jsonArray.getJSONObject(0);
			appId = aboCheckObj.getString("appId");
			isNew = aboCheckObj.getInt("new") == 1;
			isReset = aboCheckObj.getInt("reset") == 1;
			status = aboCheckObj.getString("status").equalsIgnoreCase("ok");
			ssoId = aboCheckObj.optString("sso_id", null);
			p4pSsoId = aboCheckObj.optString("p4pssoId", null);

			// Decision table: status ok with new=1 or reset=1 gives complete; status ok with both
			// 0 gives complete only if the appId saved in Settings equals the returned one
			// ignoring case, otherwise isRequestOldAppId is set; status not ok leaves both flags
			// false.
			if (status) {
				if (isNew || isReset) {
					isComplete = true;
					isRequestOldAppId = false;
				} else {
					String sAppId = Settings.get().getAppId();
					if (sAppId != null && sAppId.equalsIgnoreCase(appId)) { // persistierte appId abfragen
						isComplete = true;
						isRequestOldAppId = false;
					} else {
						isComplete = false;
						isRequestOldAppId = true;
					}
				}
			}

			// Serverzeit wird in diesem Call mit geliefert
			String sCurrentDate = aboCheckObj.optString("currentDate"); // "2012-03-28 06:57:44"
			// optString yields an empty string when the key is absent, so the time is stored only
			// when the server sent one.
			if (!sCurrentDate.isEmpty()) {
				// A fresh formatter is built here because the server time is read as GMT; the
				// shared DATE_TIME_FORMAT has no zone set.
				SimpleDateFormat currentDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				currentDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

				Date currServerTime = currentDateTimeFormat.parse(sCurrentDate);
				if (currServerTime != null) {
					// Stored as epoch milliseconds under "currServerTime" in the app preferences.
					App.getPreferences().edit().putLong("currServerTime", currServerTime.getTime()).apply();
				}
			}
		}
	}

	/**
	 * Wraps ticket with no encoding, so it must already be URL-safe.
	 */
	public static PlatformResult<AppIdGetResult> appIdGet(String url, String params, String ticket) {
		// params do not reach the URL (see below), so the ticket goes on the URL itself
		return appIdGet(url + "?ticket=" + ticket, params);
	}

	public static PlatformResult<AppIdGetResult> appIdGet(String url, String params) {
		PlatformResult<AppIdGetResult> tRet = new PlatformResult<AppIdGetResult>();
		try {
			// push_enabled (params wird hier nicht an die URL gehaengt)
			String sChkURL = url + (url.contains("?") ? "&" : "?") + "push_enabled=" + (PushManager.get().getCurrentPushStateSaved() ? "1" : "0");

			// old_udid
			try {
				// Reading the old UDID is wrapped in its own catch so that any failure only drops
				// the old_udid parameter instead of aborting the whole call.
				String oldUDID = Settings.get().getOldUDID();
				if (oldUDID != null && oldUDID.length() > 0) {
					sChkURL += "&old_udid=" + oldUDID;
				}
			} catch (Throwable t) {
			}

			HttpHelper.Response<String> sRet = HttpHelper.RequestGet(sChkURL);
			if (sRet.httpOK()) { // Call war erfolgreich
				// If the reply body cannot be parsed, the constructor throws, result stays null
				// and comStatus becomes false, so callers must check comStatus before reading
				// result.
				tRet.result = new AppIdGetResult(sRet.getContent());
				tRet.comStatus = true;
			} else {
				tRet.result = new AppIdGetResult();
				tRet.comStatus = false;
			}
		} catch (Throwable e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class AppIdRegisterDeviceResult {
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;
		public List<PaymentsResult> appIdPayments = null;
	}

	/**
	 * Sends only appid on the URL; udid is just copied into the result. The result object is
	 * created before the request, so appId and udid are present even when the call fails.
	 */
	public static PlatformResult<AppIdRegisterDeviceResult> appIdRegisterDevice(String url, String appId, String udid) {
		PlatformResult<AppIdRegisterDeviceResult> tRet = new PlatformResult<AppIdRegisterDeviceResult>();
		try {
			tRet.result = new AppIdRegisterDeviceResult();
			tRet.result.appId = appId;
			tRet.result.udid = udid;

			HttpHelper.Response<String> sRet = HttpHelper.RequestGet(url + "?appid=" + appId);
			if (sRet.httpOK()) { // Call war erfolgreich
				JSONArray objArr = new JSONArray(sRet.getContent());
				JSONObject obj = objArr.getJSONObject(0);
				tRet.result.status = obj.getString("status").equalsIgnoreCase("ok");
				if (tRet.result.status) {
					// Payments are parsed only on "ok"; a missing or broken "payments" array
					// throws and marks the whole call as a communication failure even though the
					// server accepted it.
					tRet.result.appIdPayments = parsePayments(obj.getJSONArray("payments"));
				} else {
					// Falls back to the word "error" so a failed status always carries a non-null
					// message.
					tRet.result.errorMsg = obj.optString("error", "error");
				}
				tRet.comStatus = true;
			} else {
				tRet.comStatus = false;
			}
		} catch (Throwable e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class AppIdResetResult {
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;
	}

	/**
	 * Calls the URL exactly as given, so any appid or udid the server needs must already be in it;
	 * the two arguments are only echoed into the result.
	 */
	public static PlatformResult<AppIdResetResult> appIdReset(String url, String appId, String udid) {
		PlatformResult<AppIdResetResult> tRet = new PlatformResult<AppIdResetResult>();
		try {
			tRet.result = new AppIdResetResult();
			tRet.result.appId = appId;
			tRet.result.udid = udid;

			HttpHelper.Response<String> sRet = HttpHelper.RequestGet(url);
			if (sRet.httpOK()) { // Call war erfolgreich
				JSONArray objArr = new JSONArray(sRet.getContent());
				JSONObject obj = objArr.getJSONObject(0);
				tRet.result.status = obj.getString("status").equalsIgnoreCase("ok");
				if (!tRet.result.status) {
					tRet.result.errorMsg = obj.optString("error", "error");
				}
				tRet.comStatus = true;
			} else {
				tRet.comStatus = false;
			}
		} catch (Throwable e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class AppIdSetResetFlagResult {
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;
	}

	/**
	 * Same request and reply handling as appIdReset, against the URL that sets the reset flag.
	 */
	public static PlatformResult<AppIdSetResetFlagResult> appIdSetResetFlag(String url, String appId, String udid) {
		PlatformResult<AppIdSetResetFlagResult> tRet = new PlatformResult<AppIdSetResetFlagResult>();
		try {
			tRet.result = new AppIdSetResetFlagResult();
			tRet.result.appId = appId;
			tRet.result.udid = udid;

			HttpHelper.Response<String> sRet = HttpHelper.RequestGet(url);
			if (sRet.httpOK()) { // Call war erfolgreich
				JSONArray objArr = new JSONArray(sRet.getContent());
				JSONObject obj = objArr.getJSONObject(0);
				tRet.result.status = obj.getString("status").equalsIgnoreCase("ok");
				if (!tRet.result.status) {
					tRet.result.errorMsg = obj.optString("error", "error");
				}
				tRet.comStatus = true;
			} else {
				tRet.comStatus = false;
			}
		} catch (Throwable e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class AppIdUnregisterDeviceResult {
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;
	}

	/**
	 * Unlike reset and set-reset-flag, this call appends udid and appid itself, unencoded.
	 */
	public static PlatformResult<AppIdUnregisterDeviceResult> appIdUnregisterDevice(String url, String appId, String udid) {
		PlatformResult<AppIdUnregisterDeviceResult> tRet = new PlatformResult<AppIdUnregisterDeviceResult>();
		try {
			tRet.result = new AppIdUnregisterDeviceResult();
			tRet.result.appId = appId;
			tRet.result.udid = udid;

			HttpHelper.Response<String> sRet = HttpHelper.RequestGet(url + "?udid=" + udid + "&appid=" + appId);
			if (sRet.httpOK()) { // Call war erfolgreich
				JSONArray objArr = new JSONArray(sRet.getContent());
				JSONObject obj = objArr.getJSONObject(0);
				tRet.result.status = obj.getString("status").equalsIgnoreCase("ok");
				if (!tRet.result.status) {
					tRet.result.errorMsg = obj.optString("error", "error");
				}
				tRet.comStatus = true;
			} else {
				tRet.comStatus = false;
			}
		} catch (Throwable e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class ProbeAboResult {
		public boolean status = false;
		public String productId;
		public int groupId;
		public Date currentDate;
	}

	/**
	 * Asks whether a subscription product is available for a group; the product id goes into %s
	 * and the group id into %d, e.g. product "abo" and group 7 give
	 * "?product_id=abo&pdf_place_id=7".
	 */
	public static PlatformResult<ProbeAboResult> probeAboAvailable(int groupId, String productId) {
		PlatformResult<ProbeAboResult> tRet = new PlatformResult<ProbeAboResult>();
		tRet.result = new ProbeAboResult();

		String callURI = App.get().getState().getMainJSON().getPaymentsProbeAbo() + "?product_id=%s&pdf_place_id=%d";
		callURI = String.format(callURI, productId, groupId);

		try {
			HttpHelper.Response<String> sRet = HttpHelper.RequestPost(callURI);
			if (sRet.httpOK()) { // Call war erfolgreich
				String content = sRet.getContent();
				try {
					JSONArray jsonArray = new JSONArray(content);
					JSONObject jsonObj = jsonArray.getJSONObject(0);
					tRet.result.productId = productId;
					tRet.result.groupId = groupId;

					if (jsonObj.getString("status").equalsIgnoreCase("ok")) {
						tRet.result.status = true;
						try {
							// A missing or unparsable currentDate is ignored, leaving it null
							// while status stays true.
							tRet.result.currentDate = DATE_TIME_FORMAT.parse(jsonObj.getString("currentDate"));
						} catch (Throwable e) {
						}
					}
				} catch (JSONException je) {
				}

				// A reply that is not valid JSON still counts as successful communication with
				// status false, so comStatus alone does not mean the probe succeeded.
				tRet.comStatus = true;
			} else {
				tRet.comStatus = false;
			}
		} catch (Exception e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static PlatformResult<Vector<PaymentsResult>> paymentsList(String pListURL) {
		return paymentsList(pListURL, true);
	}

	/**
	 * Starts with an empty vector, so on any failure callers get an empty list instead of null.
	 */
	public static PlatformResult<Vector<PaymentsResult>> paymentsList(String pListURL, boolean silent) {
		PlatformResult<Vector<PaymentsResult>> tRet = new PlatformResult<Vector<PaymentsResult>>();
		tRet.result = new Vector<PaymentsResult>();

		String callURI = pListURL;

		// alle Platzhalter werden durch die UDID ersetzt
		callURI = callURI.replace("%@", App.get().p4pInstanceParams().getUDID());
		try {
			HttpHelper.Response<String> sRet = HttpHelper.RequestPost(callURI);
			if (sRet.httpOK()) { // Call war erfolgreich
				String content = sRet.getContent();
				try {
					JSONArray jsonArray = new JSONArray(content);
					JSONObject jsonObj = jsonArray.getJSONObject(0);
					if (jsonObj.getString("status").equalsIgnoreCase("ok")) {
						tRet.result = parsePayments(jsonObj.getJSONArray("payments"));
					}
				} catch (Exception je) {
				}
				tRet.comStatus = true;
			} else {
				tRet.comStatus = false;
			}
		} catch (Exception e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class PrintAboResult {
		public boolean status;
		public String objectId;
	}

	/**
	 * Fills the three %@ placeholders in order with abotyp, orderNum and objectId, so the template
	 * must list them in that order.
	 */
	public static PlatformResult<PrintAboResult> printAbo(String abotyp, String orderNum, String objectId, PdfGroup group, String printAboURL) {
		PlatformResult<PrintAboResult> tRet = new PlatformResult<PrintAboResult>();
		tRet.result = new PrintAboResult();

		String callURI = printAboURL;

		callURI = callURI.replaceFirst("%@", abotyp);
		callURI = callURI.replaceFirst("%@", orderNum);
		callURI = callURI.replaceFirst("%@", objectId);

		try {
			HttpHelper.Response<String> sRet = HttpHelper.RequestGet(callURI, false);
			if (sRet.httpOK()) { // Call war erfolgreich
				String sContent = sRet.getContent();
				// The "ok" test matches anywhere in the body, so any reply containing those two
				// letters counts as success.
				if (sContent.contains("Alles o.k.") || sContent.contains("ok")) {
					tRet.result.status = true;
					tRet.result.objectId = objectId;
				}
			} else {
				// When the body lacks "ok", comStatus stays true from its default and only status
				// remains false.
				tRet.comStatus = false;
			}
		} catch (Throwable e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	public static class ReportDownloadsResult {
		public boolean status = false;
		public String errMsg;
	}

	public static class ReportExternalAboResult {
		public boolean status;
	}

	public static PlatformResult<ReportExternalAboResult> reportExternalAbo(String reportExternalAboURL, boolean status, int pdfPlaceId, String subsType) {
		return reportExternalAbo(reportExternalAboURL, status, pdfPlaceId, subsType, null);
	}

	/**
	 * @param pdfPlaceId
	 *            wenn <0, dann wird der Parameter nicht mit gesendet.
	 * @param subsType
	 *            wird auf 12 Zeichen gekuerzt.
	 * @param subsID
	 *            Optional
	 */
	public static PlatformResult<ReportExternalAboResult> reportExternalAbo(String reportExternalAboURL, boolean status, int pdfPlaceId, String subsType, String subsID) {
		PlatformResult<ReportExternalAboResult> tRet = new PlatformResult<ReportExternalAboResult>();
		tRet.result = new ReportExternalAboResult();

		// Builds e.g. "?status=1&pdf_place_id=5&abotype=..." from the given URL; passing -1 for
		// pdfPlaceId or null for subsType or subsID leaves that parameter out.
		String callURI = reportExternalAboURL + "?status=" + (status ? 1 : 0);

		if (pdfPlaceId > -1) {
			callURI += "&pdf_place_id=" + pdfPlaceId;
		}
		if (subsType != null) {
			// A 15-character type such as "ABCDEFGHIJKLM" plus two more letters is cut to its
			// first 12 characters, "ABCDEFGHIJKL", before being appended; shorter values are
			// appended as they are.
			if (subsType.length() > 12) {
				subsType = subsType.substring(0, 12);
				callURI = callURI + "&abotype=" + subsType;
			} else {
				callURI = callURI + "&abotype=" + subsType;
			}
		}
		if (subsID != null) {
			callURI = callURI + "&abonumber=" + subsID;
		}

		try {
			HttpHelper.Response<String> sRet = HttpHelper.RequestPost(callURI);
			// Only the HTTP outcome matters here; the reply body is never read.
			tRet.comStatus = sRet.httpOK();
			if (sRet.httpOK()) { // Call war erfolgreich
				tRet.result.status = true;
			}
		} catch (Exception e) {
			tRet.comStatus = false;
		}

		return tRet;
	}

	/**
	 * One purchasable package from a payments list: the product with its subscription period, the
	 * group it unlocks and optionally a single issue.
	 */
	public static class PaymentsResult {
		public String productId;
        public int issueId = -1;
        public int productSubscriptionPeriod;
		public int groupId;
		public Vector<PaymentResultPurchase> purchases; // id jedes purhases definiert eine Zeitperiode!
	}

	public static class PaymentResultPurchase {
		public String purchaseDate; // orig als String geparst. Format: '2013-4-5'
        public String orignalStoreProductId;
        public String gpToken;
        public String transactionId;
        public Date purchaseDateParsed;
		public int days;

        /**
         * The parse failure is swallowed, so purchaseDateParsed is null for a date string the day
         * pattern cannot read, and equals then compares on the string alone.
         */
        public PaymentResultPurchase(String purchaseDate, int days, String transactionId, String gpToken, String originalStoreProductId) {
			this.purchaseDate = purchaseDate;
			this.days = days;
            orignalStoreProductId = originalStoreProductId;
            this.gpToken = gpToken;
            this.transactionId = transactionId;
            try {
                purchaseDateParsed = RESTORE_DATE_FORMAT.parse(purchaseDate);
            } catch (Throwable e) { }
        }

		/**
		 * Built from the same three fields that equals compares, so equal purchases share a hash
		 * code; the transaction id, token and original product id take part in neither.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + days;
			result = prime * result + (purchaseDate == null ? 0 : purchaseDate.hashCode());
            result = prime * result + (purchaseDateParsed == null ? 0 : purchaseDateParsed.hashCode());
            return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PaymentResultPurchase other = (PaymentResultPurchase) obj;
			if (days != other.days)
				return false;
			if (purchaseDate == null) {
				if (other.purchaseDate != null)
					return false;
			} else if (!purchaseDate.equals(other.purchaseDate))
				return false;
            if (purchaseDateParsed == null) {
                if (other.purchaseDateParsed != null)
                    return false;
            } else if (!purchaseDateParsed.equals(other.purchaseDateParsed))
                return false;
            return true;
		}
	}

	/**
	 * One entitlement granted by a coupon; issueId stays -1 when the coupon covers a whole group
	 * instead of a single issue.
	 */
	public static class CouponRedeemResult {
		public int days;
		public int issueId = -1;
        public String aboCode;
		public int pdfPlace;
		public Date currentDate;
        public String mTransactionId;
    }

	public static PlatformResult<Vector<CouponRedeemResult>> couponRedeem(String aboCode) {
		String udid = App.get().p4pInstanceParams().getUDID();
		String pListURL = App.get().getState().getMainJSON().getCouponCheck();
		// The coupon-check template holds two %@ markers: the first becomes the UDID, and every
		// one left after that becomes the coupon code.
		pListURL = pListURL.replaceFirst("%@", udid);
		pListURL = pListURL.replace("%@", aboCode);

		PlatformResult<Vector<CouponRedeemResult>> tRet = new PlatformResult<Vector<CouponRedeemResult>>();
		tRet.result = new Vector<CouponRedeemResult>();

		String content = null;

		try {
			HttpHelper.Response<String> sRet = HttpHelper.RequestPost(pListURL);
			if (sRet.httpOK()) { // Call war erfolgreich
				content = sRet.getContent();
			} else {
				tRet.comStatus = false;
				return tRet;
			}
		} catch (Exception e) {
			tRet.comStatus = false;
			return tRet;
		}

		try {
			JSONArray jsonArray = new JSONArray(content);
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			// Set before the "ok" check so callers can read the server's refusal reason even
			// though the result list stays empty.
			tRet.statusStr = jsonObj.getString("status");

			if (tRet.statusStr.equalsIgnoreCase("ok")) {
				// A missing or unparsable currentDate throws into the outer catch, which leaves
				// the list empty.
				Date currentDate = DATE_TIME_FORMAT.parse(jsonObj.getString("currentDate"));

				// Three reply shapes: a list of single issues sharing the top-level pdfPlace, a
				// list of whole groups each with its own pdfPlace, or one flat entry.
				if (jsonObj.has("multiplePdfDocuments")) {
					JSONArray docArray = jsonObj.getJSONArray("multiplePdfDocuments");
					for (int i = 0; i < docArray.length(); i++) {
						JSONObject jDocObj = docArray.getJSONObject(i);
						CouponRedeemResult coupon = new CouponRedeemResult();
						coupon.issueId = jDocObj.getInt("pdfDocument");
						coupon.days = jDocObj.getInt("days");
                        coupon.mTransactionId = jDocObj.optString("orderId", null);
						coupon.pdfPlace = jsonObj.getInt("pdfPlace");
						coupon.aboCode = aboCode;
						coupon.currentDate = currentDate;
						tRet.result.add(coupon);
					}
				} else if (jsonObj.has("multiplePdfPlaces")) {
					JSONArray jArray = jsonObj.getJSONArray("multiplePdfPlaces");
					for (int i = 0; i < jArray.length(); i++) {
						CouponRedeemResult coupon = new CouponRedeemResult();
						JSONObject jObject = jArray.getJSONObject(i);
						coupon.days = jObject.getInt("days");
						coupon.pdfPlace = jObject.getInt("pdfPlace");
                        coupon.mTransactionId = jObject.optString("orderId", null);
                        coupon.aboCode = aboCode;
						coupon.currentDate = currentDate;
						tRet.result.add(coupon);
					}
				} else {
					CouponRedeemResult coupon = new CouponRedeemResult();
					// Flat replies use optInt with -1 defaults, and the entry is kept only when a
					// pdfPlace of 0 or more arrives, so a reply without a group yields an empty
					// list.
					coupon.issueId = jsonObj.optInt("pdfDocument", -1);
					coupon.days = jsonObj.optInt("days", -1);
					coupon.pdfPlace = jsonObj.optInt("pdfPlace", -1);
					coupon.aboCode = aboCode;
					coupon.currentDate = currentDate;
					if (coupon.pdfPlace >= 0) {
						tRet.result.add(coupon);
					}
				}
			}
		} catch (Exception je) {
		}

		return tRet;
	}

	public static final String PRINT_ABO_PRODUCT_PREFFIX = "PrintAbo.";

	/**
	 * Splits a product id such as "PrintAbo.123.456.2" into ["123", "456", "2"]; anything without
	 * the prefix, or with a part count other than two or three such as "PrintAbo.123", gives null.
	 */
	public static String[] getPrintAboCodesFromProduct(String productId) {
		if ((productId != null) && productId.startsWith(PRINT_ABO_PRODUCT_PREFFIX)) {
			String[] codes = productId.substring(PRINT_ABO_PRODUCT_PREFFIX.length()).split("\\.");
			if ((codes.length == 2) || (codes.length == 3)) {
				return codes;
			}
		}
		return null;
	}

	/**
	 * Builds the three-part form read back by getPrintAboCodesFromProduct, e.g. ("123", "456", 2)
	 * gives "PrintAbo.123.456.2".
	 */
	public static String genPrintAboProductId(String orderNum1, String orderNum2, int type) {
		return PRINT_ABO_PRODUCT_PREFFIX + orderNum1 + "." + orderNum2 + "." + type;
	}

	public static PlatformResult<PaymentsBuyResult> paymentsBuy(String productID, int days, int pdfPlaceID, int docId, Date buyDate, String transactionId, String callUrl, String gpToken, String sOriginalProductId, String priceFrom, String priceTo) {
		PlatformResult<PaymentsBuyResult> tRet = new PlatformResult<PaymentsBuyResult>();
		tRet.result = new PaymentsBuyResult();
		tRet.result.groupId = pdfPlaceID;
		tRet.result.issueId = docId;
		tRet.result.productId = productID;

		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		// Stays empty when formatting fails, as it does for the null date passed by the PdfBundle
		// overload, so the date parameter is then left out.
		String sBuyDate = "";
		try {
			sBuyDate = "&date=" + URLEncoder.encode(simpleDate.format(buyDate), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String pListURL = callUrl;
		// The date part goes last because sBuyDate already carries its own "&date=" prefix.
		pListURL = pListURL + String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s", productID, days, pdfPlaceID, docId, sBuyDate);

        if (transactionId != null && transactionId.length() > 0) {
            pListURL = pListURL + "&transactionId=" + transactionId;
        }
        if (gpToken != null && (gpToken.length() > 0)) {
            pListURL = pListURL + "&gpToken=" + gpToken;
        }
        if ((sOriginalProductId != null) && (sOriginalProductId.length() > 0)) {
            pListURL = pListURL + "&originalStoreProduct=" + sOriginalProductId;
        }
        // The amount is appended unencoded, while the currency goes through URLEncoder.
        if (priceFrom != null) {
            pListURL = pListURL + "&amount=" + priceFrom;
        }
        if (priceTo != null) {
            try {
                pListURL += "&currency=" + URLEncoder.encode(priceTo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String content = null;

		try {
			HttpHelper.Response<String> sRet = HttpHelper.RequestPost(pListURL);
			if (sRet.httpOK()) { // Call war erfolgreich
				content = sRet.getContent();
			} else {
				tRet.comStatus = false;
				return tRet;
			}
		} catch (Exception e) {
			tRet.comStatus = false;
			return tRet;
		}

		// From here on, HTTP worked, so comStatus is true and any JSON problem shows only as
		// status false.
		tRet.comStatus = true;
		tRet.result.status = false;
		try {
			JSONArray jsonArray = new JSONArray(content);
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			// The verify word is read before the status check, so it is available even when the
			// server refuses the purchase.
			if (jsonObj.has(P4PConsts.get.VERIFY_WORD)) {
				tRet.result.verify = jsonObj.getString(P4PConsts.get.VERIFY_WORD);
			}

			// Accepts both "1" and boolean forms: the string "1" sets true and optBoolean keeps
			// that default, while a JSON true turns optString into "true", fails the first test
			// and is then read by optBoolean.
			tRet.result.tryAgain = jsonObj.optString("tryAgain", "").equals("1");
			tRet.result.tryAgain = jsonObj.optBoolean("tryAgain", tRet.result.tryAgain);

			if (jsonObj.getString("status").equalsIgnoreCase("ok")) {
				Calendar calendar = Calendar.getInstance();

				tRet.result.currentDate = DATE_TIME_FORMAT.parse(jsonObj.getString("currentDate"));

				if (jsonObj.has("startDate")) {
                    String startDateString = jsonObj.getString("startDate");
                    tRet.result.startDate = RESTORE_DATE_FORMAT.parse(startDateString);
				} else {
					// Without a startDate the period begins at the server's current time.
					tRet.result.startDate = tRet.result.currentDate; // Return startDate als currentDate
				}

				tRet.result.days = jsonObj.optInt("days", 0);
				// End Datum (endDate) aus startDate und days
				calendar.setTime(tRet.result.startDate);
				// The end date is startDate plus days, with Calendar carrying over months and
				// years, e.g. 30 days after a mid-December start lands in mid-January; with days
				// absent or 0 the end equals the start.
				calendar.add(Calendar.DAY_OF_YEAR, tRet.result.days);
				tRet.result.endDate = calendar.getTime();

				if (jsonObj.has("orderId")) {
					tRet.result.orderId = jsonObj.getString("orderId");
				}

				if (tRet.result.verify == null) {
					tRet.result.verify = "no";
				}

				tRet.result.status = true;

                // Payments are optional here; a parse failure only leaves payments null and does
                // not undo the successful status.
                if (jsonObj.has("payments")) { // Gegebenenfalls alle verfugbaren Payments mitliefern
                    try {
                        tRet.result.payments = parsePayments(jsonObj.getJSONArray("payments"));
                    } catch (Throwable ia) { }
                }
            }
		} catch (Exception je) {
		}
		return tRet;
	}

	/**
	 * Takes product, group and issue ids from the bundle and passes 0 days and a null buy date, so
	 * the request carries days=0 and no date parameter.
	 */
	public static PlatformResult<PaymentsBuyResult> paymentsBuy(PdfBundle pItem, String transactionId, String callUrl, String gpToken, String sOriginalProductId, String priceFrom, String priceTo) {
		return paymentsBuy(pItem.getProductId(), 0, pItem.getPurchaseGroup().getGroupId(), pItem.getPurchaseDocument().getId(), null, transactionId, callUrl, gpToken, sOriginalProductId, priceFrom, priceTo);
	}
}
