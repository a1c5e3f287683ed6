package com.obnomex.paylib.amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * PayLib for the Amazon Appstore. The Amazon in-app purchasing SDK is not part of this build, so
 * no store is found: there are no items, every purchase fails and nothing is restored.
 */
public class PayLibAmazon extends PayLib {

    public static final String TAG = "PayLibAmazon";

    public static final String STATUS_STORE_UNAVAILABLE = "STORE_UNAVAILABLE";

    /**
     * testing is not used; the warning is logged at each construction.
     */
    public PayLibAmazon(Context ctx, boolean testing) {
        super(ctx);
        Log.w(TAG, "Amazon in-app purchasing is not available in this build");
    }

    @Override
    public void loadItemData(PayLibItemDataListener listener, List<String> itemSkus, String itemType) {
        // Always an empty list, delivered on the calling thread before the method returns.
        if (listener != null)
            listener.payLibItemDataLoaded(new ArrayList<SkuItem>());
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object payload) {
        // Reported as failed with STORE_UNAVAILABLE before returning. Null tells the caller that
        // no purchase started.
        if (listener != null)
            listener.payLibPurchaseResult(STATUS_STORE_UNAVAILABLE, item, false, payload);
        return null;
    }

    @Override
    public String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem item, Object payload) {
        return purchaseItem(listener, item, payload);
    }

    @Override
    public boolean consumePurchases(List<PurchaseTag> purchases) {
        return false;
    }

    @Override
    public boolean consumePurchases(Set<String> tokens) {
        return false;
    }

    @Override
    public boolean restoreManagedItems(PayLibRestoreListener listener, Object payload) {
        if (listener != null) {
            // The error comes before the finish call with 0 restored, the same order
            // PayLibGooglePlayApi uses.
            listener.onRestoreError();
            listener.payLibRestoreFinished(false, 0);
        }
        return false;
    }

    @Override
    public void shutdown() {
    }
}
