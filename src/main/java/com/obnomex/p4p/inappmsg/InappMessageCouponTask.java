/*
 * Redeems the coupon named in a coupon message and turns the message into a local HTML page.
 * couponCode is read from the message params and redeemed through Platform, and the results are
 * handed to the app. A page template is then downloaded from the URL in the message text. Its
 * placeholder tags are filled from the subscriptions and single issues that carry the coupon's
 * product id, and the page is saved as the message's index.html. onPostExecute then asks the
 * current activity to show new messages.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4plib.R;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

public class InappMessageCouponTask extends P4PAsyncTask<InappMessage, Object, Boolean> {
	
	public static final String TAG_COUPON_SINGLE_ISSUES = "{{COUPON_SINGLE_ISSUES}}";
	public static final String TAG_COUPON_SINGLE_ISSUE = "{{COUPON_SINGLE_ISSUE}}";
	public static final String TAG_COUPON_PDF_PLACES = "{{COUPON_PDF_PLACES}}";
	public static final String TAG_COUPON_PDF_PLACE = "{{COUPON_PDF_PLACE}}";
	public static final String TAG_COUPON_DAYS = "{{COUPON_DAYS}}";
	public static final String TAG_COUPON_ABO_START_DATE = "{{COUPON_ABO_START_DATE}}";
	public static final String TAG_COUPON_ABO_END_DATE = "{{COUPON_ABO_END_DATE}}";

	/**
	 * Always returns false, so callers can return it directly. confirm is false only when the
	 * redeem call could not reach the platform, which leaves the message unconfirmed.
	 */
	protected boolean error(InappMessage mess, boolean confirm) {
		if(mess != null && confirm)
			InappMsgService.get().confirmMessage(null, mess);
		return false;
	}
	
	@Override
	protected Boolean doInBackground(InappMessage... params) {

		InappMessage mess = null;
		FileOutputStream fOut = null;

		try {
			mess = params[0];

			String couponCode = mess.getStrParam("couponCode", null);
			if (couponCode == null) {
				return error(mess,true);
			}
			
			Platform.PlatformResult result = Platform.couponRedeem(couponCode);
			if (!result.comStatus) {
				return error(mess,false);
			}
			
			// A missing or empty redeem result is treated as a failure, and the message is
			// confirmed.
			if(result.result == null || ((Vector )result.result).isEmpty())
				return error(mess,true);
			
			App.get().processCouponResult((Vector<Platform.CouponRedeemResult>) result.result);

			// Load page content
			SimpleDateFormat sdf = new SimpleDateFormat(
					App.get().getString(R.string.couponInappMsgDateFormat));
			String firstPdfPlaceFormat = App.get().getString(
					R.string.couponInappMsgFirstPdfPlaceFormat);
			String pdfPlaceFormat = App.get().getString(
					R.string.couponInappMsgPdfPlaceFormat);
			String firstSingleIssueFormat = App
					.get()
					.getString(R.string.couponInappMsgFirstSingleIssueFormat);
			String singleIssueFormat = App.get().getString(
					R.string.couponInappMsgSingleIssueFormat);
			HttpHelper.Response<String> response = HttpHelper.RequestGet(mess
					.getMessgeText());
			if (!response.commStatusOk()) {
				return error(mess,true);
			}

			// Process content
			PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();
			StringBuilder singleIssues = new StringBuilder();
			StringBuilder pdfPlaces2 = new StringBuilder();
			String days = null;
			String abo_start = null;
			String abo_end = null;
			String page_pdf = null;
			String page_issue = null;
			Iterator<AboModel.Item> iter = App.get().abo().getAllAbos()
					.iterator();
			// Only items whose product id is the coupon prefix plus this code count. The first
			// subscription item supplies the days, the start and end dates, and the single-place
			// text, and every subscription adds a line to the places list. Document items work the
			// same way for the single-issue text and the issue list.
			while (iter.hasNext()) {
				AboModel.Item item = iter.next();
				if (item.getProductId().equals(C.get.COUPON_PRODUCT_PREFFIX + couponCode)) {
					if (item instanceof AboModel.AboItem) {
						AboModel.AboItem aboItem = (AboModel.AboItem) item;
						PdfGroup group = pdfPlaces.findGroupById(aboItem.getGroupId());
						if (page_pdf == null) {
							// Days is the product period as text, so a period of 30 becomes "30";
							// missing dates become empty strings.
							days = Integer.toString(aboItem.getProdPeriod());
							abo_start = aboItem.getStartDate() == null ? "" : sdf
									.format(aboItem.getStartDate());
							abo_end = aboItem.getEndDate() == null ? "" : sdf
									.format(aboItem.getEndDate());
							page_pdf = String.format(firstPdfPlaceFormat,
									group.getName(), days, abo_start, abo_end);
						}
						pdfPlaces2.append(String.format(pdfPlaceFormat,
								group.getName()));
					} else if (item instanceof AboModel.DocItem) {
						AboModel.DocItem docItem = (AboModel.DocItem) item;
						PdfDocument doc = pdfPlaces
								.findDocumentById(docItem.getIssueId());
						if (page_issue == null)
							page_issue = String.format(firstSingleIssueFormat,
									doc.getName(),
									sdf.format(doc.getReleaseDateFull()));
						singleIssues.append(String.format(singleIssueFormat,
								doc.getName(),
								sdf.format(doc.getReleaseDateFull())));
					}
				}
			}
			String page = response.getContent();
			// Each tag falls back to an empty string, so a coupon with no matching items still
			// yields a page without raw placeholders.
			if (days != null)
				page = page.replace(TAG_COUPON_DAYS, days);
			else
				page = page.replace(TAG_COUPON_DAYS, "");
			if (abo_start == null)
				page = page.replace(TAG_COUPON_ABO_START_DATE, "");
			else
				page = page.replace(TAG_COUPON_ABO_START_DATE, abo_start);
			if (abo_end == null)
				page = page.replace(TAG_COUPON_ABO_END_DATE, "");
			else
				page = page.replace(TAG_COUPON_ABO_END_DATE, abo_end);
			if (page_pdf == null)
				page = page.replace(TAG_COUPON_PDF_PLACE, "");
			else
				page = page.replace(TAG_COUPON_PDF_PLACE, page_pdf);
			if (page_issue == null)
				page = page.replace(TAG_COUPON_SINGLE_ISSUE, "");
			else
				page = page.replace(TAG_COUPON_SINGLE_ISSUE, page_issue);
			// The singular and plural tags cannot collide: {{COUPON_SINGLE_ISSUE}} does not occur
			// inside {{COUPON_SINGLE_ISSUES}}, because the plural has an S before its closing
			// braces.
			page = page
					.replace(TAG_COUPON_SINGLE_ISSUES, singleIssues.toString())
					.replace(TAG_COUPON_PDF_PLACES, pdfPlaces2.toString());

			// Write the page into a file
			File dir = mess.getDownloadedHtmlMsgDir();
			if (!dir.isDirectory())
				dir.mkdirs();
			// Uses the same name as InappMessage.DOWNLOADED_HTML_FILENAME, so
			// getDownloadedHtmlMsgFileUrl finds this page.
			File file = new File(dir, "index.html");
			if (!file.exists())
				file.createNewFile();

			fOut = new FileOutputStream(file);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fOut,
					"utf-8"));

			pw.print(page);

			pw.flush();
			pw.close();

			// The type is switched only after the page is written, so from here on the message is
			// handled as an HTML message.
			mess.setType(InappMessage.TYPE_HTML);
		} catch (Throwable t) {
			return error(mess,true);
		} finally {
			try {
				fOut.close();
			} catch (Throwable t) {

			}

		}

		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean status) {
		if(status) {
			try {
				// Runs on the main thread only after success; a failure to reach the current
				// activity is ignored.
				App.get().getCurrActivity().layoutShowNewInappMessages(null);
			} catch (Throwable t) {

			}
		}
	}
}
