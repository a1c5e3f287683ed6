package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.amazon.PayLibAmazon;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * PayLib is a cross platform in app purchase (IAP) library, supporting
 * Google Play and Amazon IAP.
 */
public abstract class PayLib {
   public static final String TAG = "PayLib";
   public static final boolean DBG = false;

   /**
    * Only one implementation is active at a time, and each init method replaces it.
    */
   private static PayLib instance;

   protected Context mCtx;
   protected JSONObject mSubsPriceSuffixDictionary;    // maps Google Play subscription skus to their version suffix
   /**
    * For example, "abo.v12" with this regex gives the base sku "abo".
    */
   protected String mSubsVersionSuffixRegex = "\\.v[0-9]{1,3}\\b";  // matches the version, by default .v followed by up to three digits, if null this matching is skipped
   protected boolean mReplaceDotToCommaInPrice = true;

   public static boolean initAmazon(Context ctx, boolean testing) {
      return initAmazon(ctx, testing, null);
   }

   /**
    * Init PayLib with parameters.
    *
    * @param mapping Mapping between app SKUs and Amazon SKUs.
    * @param testing Init for testing if true.
    * @return Returns true for success.
    */
   public static boolean initAmazon(Context ctx, boolean testing, SkuMapping mapping) {
      // The mapping is set before the instance swap and stays set even if construction fails.
      // Passing null clears any earlier mapping.
      SkuItem.skuMapping = mapping;

      // The old instance is shut down and dropped first, so a failed init leaves get() returning
      // null.
      if (instance != null) {
         instance.shutdown();
         instance = null;
      }

      try {
         instance = new PayLibAmazon(ctx, testing);
         return true;

      } catch (Throwable th) {
         // Any construction failure, including an Error, is reported as false instead of being
         // thrown.
         return false;
      }
   }

   public static boolean initGoogle(Context ctx, String base64PublicKey, boolean testing) {
      return initGoogle(ctx, base64PublicKey, testing, null);
   }

   /**
    * Init PayLib with parameters.
    *
    * @param base64PublicKey The auth key supplied from the Google
    *    Developer Console.
    * @param mapping Mapping between app SKUs and Google Play SKUs.
    * @return Returns true for success.
    */
   public static boolean initGoogle(Context ctx, String base64PublicKey, boolean testing, SkuMapping mapping) {
      SkuItem.skuMapping = mapping;

      if (instance != null) {
         instance.shutdown();
         instance = null;
      }

      try {
         // The testing flag is not used for Google Play.
         instance = new PayLibGooglePlayApi(ctx, base64PublicKey);
         return true;

      } catch (Throwable tr) {
         return false;
      }
   }

   /** Init with Google Play Api v3.
    */
   public static boolean initGoogleApi3(Context ctx, String base64PublicKey, boolean testing) {
      return initGoogleApi3(ctx, base64PublicKey, testing, null);
   }

   /** Init with Google Play Api v3.
    */
   public static boolean initGoogleApi3(Context ctx, String base64PublicKey, boolean testing, SkuMapping mapping) {
      SkuItem.skuMapping = mapping;

      if (instance != null) {
         instance.shutdown();
         instance = null;
      }

      try {
         instance = new PayLibGooglePlayApi(ctx, base64PublicKey);
         return true;

      } catch (Throwable tr) {
         return false;
      }
   }

   /** Init with Google Play Api, using the given sku mapping.
    */
   public static boolean initGoogleApi3Extended(Context ctx, String base64PublicKey, SkuMapping mapping) {
      SkuItem.skuMapping = mapping;

      if (instance != null) {
         instance.shutdown();
         instance = null;
      }

      try {
         instance = new PayLibGooglePlayApi(ctx, base64PublicKey);
         return true;

      } catch (Throwable tr) {
         return false;
      }
   }

   /**
    * Used in apps, where no payments are possible.
    *
    * @return Returns true for success.
    */
   public static boolean initNoPayments(Context ctx) {
      // This method leaves SkuItem.skuMapping as it was.
      if (instance != null) {
         instance.shutdown();
         instance = null;
      }

      try {
         instance = new NoOpPayLib(ctx);
         return true;

      } catch (Throwable tr) {
         return false;
      }
   }

   /**
    * Optional call to set a mapping between platform item ids and the internal item ids (which should be used from the internal application).
    *
    * An example for such a mapping is google-play identifiers, which are always lowercase, compared to item ids used internally.
    *
    * @param skuMappingJsonStr A JSON object with the mapping between the internal sku (the keys) and the platform sku (the values).
    */
   public static void setDictionarySkuMapping(String skuMappingJsonStr) {
      try {
         // A parse failure clears the mapping instead of keeping the previous one.
         SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJsonStr);

      } catch (Throwable tr) {
         Log.e(TAG, "setDictionarySkuMapping failed on skuMappingJsonStr: " + skuMappingJsonStr, tr);
         SkuItem.skuMapping = null;
      }
   }

   public void setReplaceDotToCommaInPrice(boolean flag) {
      mReplaceDotToCommaInPrice = flag;
   }

   /**
    * The optional "suffixesRegEx" key replaces the default regex and is then removed, so that it
    * is not treated as a sku in the suffix lookup. On invalid JSON this returns false. If parsing
    * succeeds but getString then fails, the dictionary is kept without the regex change.
    */
   protected boolean setSubsConfigJson(String config) {
      try {
         mSubsPriceSuffixDictionary = new JSONObject(config);
         if (mSubsPriceSuffixDictionary.has("suffixesRegEx")) {
            mSubsVersionSuffixRegex = mSubsPriceSuffixDictionary.getString("suffixesRegEx");
            mSubsPriceSuffixDictionary.remove("suffixesRegEx");
         }
         return true;
      } catch (Throwable tr) {
         return false;
      }
   }

   /**
    * Returns false here, meaning that price feeding is not supported by default.
    */
   protected boolean feedPricesCsv(String config) {
      return false;
   }

   /**
    * Get the previous initialized IAB implementation.
    *
    * Returns null when no initXXX was called before.
    */
   public static PayLib get() {
      return instance;
   }

   public static SkuMapping getSkuMapping() {
      return SkuItem.skuMapping;
   }

   protected PayLib(Context ctx) {
      mCtx = ctx;
   }

   public synchronized String getCurrentUserId() {
      // Fixed placeholder id, returned when no implementation supplies a real account id.
      return "NULL_ACCOUNT_UID";
   }

   public abstract void loadItemData(PayLibItemDataListener listener, List<String> itemSkus, String itemType);

   public abstract String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object payload);
   public abstract String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem item, Object payload);
   public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) { return false; }

   public abstract boolean consumePurchases(List<PurchaseTag> purchases);
   public abstract boolean consumePurchases(Set<String> tokens);

   public abstract boolean restoreManagedItems(PayLibRestoreListener listener, Object payload);

   public abstract void shutdown();

   public static boolean feedGooglePrices(String subsConfigCsv) {
      if (instance != null) {
         return instance.feedPricesCsv(subsConfigCsv);
      }
      return false;
   }

   public static boolean setGoogleSubsConfig(String subsConfigJson) {
      // A null config is refused before it reaches the parser.
      if (instance != null && subsConfigJson != null) {
         return instance.setSubsConfigJson(subsConfigJson);
      }
      return false;
   }

   protected String getGoogleSubscriptionVersionedSku(String sku) {
      if (mSubsPriceSuffixDictionary != null) {
         // Unknown skus are returned unchanged. For example, {"abo":".v2"} turns "abo" into
         // "abo.v2".
         String suffix = mSubsPriceSuffixDictionary.optString(sku, null);
         if (suffix != null) {
            sku += suffix;
         }
      }
      return sku;
   }

   protected String getGoogleSubscriptionBaseSku(String sku) {
      if (mSubsVersionSuffixRegex != null) {
         // Only the first match is removed.
         sku = sku.replaceFirst(mSubsVersionSuffixRegex, "");
      }
      return sku;
   }

   public boolean isGoogleSubscription(String sku) {
      // A sku counts as a subscription only if it is a key of the configured suffix dictionary.
      return (mSubsPriceSuffixDictionary != null
            && mSubsPriceSuffixDictionary.has(sku));
   }

   /**
    * Prices and item meta info
    */
   public interface PayLibItemDataListener {
      /**
       * Called when the list of items has been loaded.
       */
      void payLibItemDataLoaded(List<SkuItem> items);
   }

   /**
    * Purchase events result to this interface.
    */
   public interface PayLibPurchaseListener {
      void payLibPurchaseResult(String status, SkuItem item, boolean isSubscriptionPeriod, Object payload);
   }

   public interface PayLibCancelListener {
      void payLibCancelResult(String status, String token, String uid);
   }

   public interface PayLibRefundListener {
      void payLibRefundResult(String status, String token, String uid);
   }

   /**
    * Restore events result to this interface.
    */
   public interface PayLibRestoreListener {
      void payLibItemRestored(
              String status,
              String sku,
              Object payload,
              String token,
              String origTransactionId,
              String uid);

      void payLibSubscriptionPeriodRestored(
              String status,
              String sku,
              Object payload,
              String token,
              Date introductoryPriceExpirationDate,
              Date freeTrialPeriodExpirationDate,
              String orderId,
              String uid);

      void payLibRestoreFinished(boolean success, int numRestored);

      void onRestoreError();
   }
}
