/*
 * A PayLib that takes no payments. Loading item data does nothing and never calls the listener
 * back. Both purchase calls return null, consuming and restoring return false, and shutdown has
 * nothing to release.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;

import java.util.List;
import java.util.Set;

/**
 * PayLib impl doing no payments.
 */

class NoOpPayLib extends PayLib {
   protected NoOpPayLib(Context ctx) {
      super(ctx);
   }

   @Override
   public void loadItemData(PayLibItemDataListener listener, List<String> itemSkus, String itemType) {
      // nothing
   }

   @Override
   public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object payload) {
      // No purchase is started, so the listener receives no result.
      return null;
   }

   @Override
   public String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem item, Object payload) {
      return null;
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
      return false;
   }

   @Override
   public void shutdown() {
      // nothing ...
   }
}
