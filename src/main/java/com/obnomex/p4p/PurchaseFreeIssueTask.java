/*
 * Claims a free single issue of a document through the platform purchase call in the background.
 * On a successful purchase it records tracking, restores the purchase into the subscription store,
 * saves that store, and starts a download if asked. The failed flag is written in doInBackground
 * and read in onPostExecute, where the listener hears about success or failure.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tracking.P4PTracking;

public class PurchaseFreeIssueTask extends P4PAsyncTask<Void, Void, Platform.PlatformResult<Platform.PaymentsBuyResult>> {
	
	/**
	 * Set only when the buy call returns null, reports a communication failure, or anything
	 * throws; a refused purchase or a document without a free product leaves it false, so the
	 * listener can tell these cases apart.
	 */
	boolean failed = false;
	
	PdfDocument document;
	Object callbackTag;
	boolean download;
	FreeIssuePurchaseListener listener;
	
	public PurchaseFreeIssueTask(PdfDocument document, Object callbackTag, boolean download, FreeIssuePurchaseListener listener) {
		
		this.document = document;
		this.callbackTag = callbackTag;
		this.download = download;
		this.listener = listener;
		
	}
	
	@Override
	protected Platform.PlatformResult<Platform.PaymentsBuyResult> doInBackground(Void... params) {
		
		Platform.PlatformResult<Platform.PaymentsBuyResult> result = null;
		
		try {
			
			AboProduct product = document.getSinglePurchaseProduct();

			// Documents without a free single-purchase product skip the call, so result stays null
			// and the listener later gets a failure with failed false.
			if (product != null && product.isFreeIssueProduct()) {
				
				String paymentsBuy = App.get().getState().getMainJSON().getPaymentsBuy();
				
				result = Platform.paymentsBuy(product.getProductId(), 1, document.getGroupId(), 
						document.getId(), document.getReleaseDateFull(), "", paymentsBuy, 
						null, null, null, null);
				
				if (result != null && result.comStatus) {
					
					// A result with comStatus true but status false changes nothing here and is
					// reported as a plain failure.
					if (result.result != null && result.result.status) {
						
						P4PTracking.PurchaseJson purchaseJson = new P4PTracking.PurchaseJson(result.result.orderId);
						App.get().p4pTracking().trackPurchase(product.getProductId(), null, result.result.issueId, result.result.groupId, result.result.startDate, result.result.endDate, purchaseJson);
						App.get().abo().restoreSinglePurchase(document, product, "", null, null);
						App.get().abo().save();
						
						if (download) {
							App.get().downloadDoc(this.document);
						}
						
					}
				}
				else {
					
					failed = true;
					
				}
			}
			
		} 
		catch (Throwable t) {
			
			failed = true;
			
		}
		
		return result;
		
	}
	
	@Override
	protected void onPostExecute(Platform.PlatformResult<Platform.PaymentsBuyResult> result) {
		
		// Success requires a returned result whose status is true; every other path counts as
		// failure.
		if (result != null && result.result != null && result.result.status) {
			
			if (listener != null) {
				listener.onFreeIssuePurchaseSuccess(this.document, this.callbackTag);
			}
			
			App.get().fireDocAccessUpdated();
			
		}
		else {
			
			if (listener != null) {
				listener.onFreeIssuePurchaseFailed(this.document, this.callbackTag, this.failed);
			}
			
		}

	}

}
