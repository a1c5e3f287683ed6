package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app offers of an app in a store, sent as {"offers": [{"offer_id": ...}, ...]}. Whether
 * they changed since the last refresh is worked out on the device and is not part of the JSON.
 */
public class C1ConnectorGetInAppOffersResponse {

    private List<C1ConnectorInAppOffer> offers;
    /**
     * transient keeps this flag out of JSON in both directions, so after reading it is false until
     * it is set.
     */
    private transient boolean inAppOffersDidChange;

    public List<C1ConnectorInAppOffer> getOffers() {
        return offers;
    }

    public void setOffers(List<C1ConnectorInAppOffer> offers) {
        this.offers = offers;
    }

    /**
     * Replaces the offers with ones built from the store products, so they carry the store's
     * titles and prices.
     */
    public void overwriteOffers(List<SkuDetails> skuDetailsList) {
        // The old offers are replaced, not merged, so an offer the store did not return
        // disappears.
        List<C1ConnectorInAppOffer> storeOffers = new ArrayList<>();
        // An empty store list leaves no offers. A null list throws here, before the offers change.
        for (SkuDetails skuDetails : skuDetailsList) {
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(skuDetails);
            storeOffers.add(offer);
        }
        // Offers are swapped only after the whole list is built, so the result is never half
        // built.
        offers = storeOffers;
    }

    public boolean getInAppOffersDidChange() {
        return inAppOffersDidChange;
    }

    public void setInAppOffersDidChange(boolean inAppOffersDidChange) {
        this.inAppOffersDidChange = inAppOffersDidChange;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
