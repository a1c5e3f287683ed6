/*
 * Decides when to show a rating dialog from user interactions, purchases in the current app
 * version and a postponement time. init must run once first; the other public methods return early
 * until then. It loads persisted state from the "rpspstore" preferences into static fields.
 * onUserInteraction counts interactions in memory and posts RatePopupDialogTask on the UI thread
 * once the count, purchase and time conditions hold. postponeRating moves the allowed time forward
 * by delayMs, while openStore and consumeRatingPrompt mark the current version done until the
 * version code changes.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.util.AppsUtil;

/**
 * The suppression covers the versionCode field read in getAppVersionCode.
 */
@SuppressWarnings("deprecation")
public class RatePopup {
    private static int interactionCount;
    private static int minInteractions = Integer.MAX_VALUE;
    private static int minPurchases;
    private static long timeToAllowMs;
    private static boolean consumedThisVersion = true;

    private static boolean initialized;
    private static boolean purchaseTracked;
    private static int purchaseCount;

    static void openStore(Activity act) {
        try {
            // The store link depends on the App flag. The version is marked consumed only if
            // startActivity did not throw, and all failures are swallowed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppsUtil.getStoreLink(App.get().AMAZON_KINDLE(), act.getPackageName())));
            act.startActivity(intent);
            markVersionConsumed(act);
        } catch (Throwable tt) {}
    }

    /**
     * Init
     * @param act
     * @param minimumInteractions
     * @param minimumTimeToAllow
     */
    public static void init(Activity act, int minimumInteractions, long minimumTimeToAllow) {
        init(act, minimumInteractions, minimumTimeToAllow, 1);
    }
    
    /**
     * @param act
     */
    static void postponeRating( Activity act ) {
        // For example, a delay of 86400000 ms postpones until one day from now; the time is kept
        // in memory and in preferences, so init restores it after a restart.
        timeToAllowMs = System.currentTimeMillis() + delayMs;
        final SharedPreferences sp = act.getSharedPreferences("rpspstore", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong( "timeToAllowMs", timeToAllowMs );
        edit.commit();
    }
    
    /**
     * @param act
     */
    static void consumeRatingPrompt( Activity act ) {
        markVersionConsumed(act);
    }
    
    /**
     * @param act
     */
    private static void markVersionConsumed(Activity act) {
        // The stored code makes init set consumedThisVersion again on later launches of the same
        // version. A new version code reopens prompts with no waiting time, because the stored
        // time is reset to 0.
        consumedThisVersion = true;
        saveInt( act, "consumedVC", getAppVersionCode(act));
        final SharedPreferences sp = act.getSharedPreferences("rpspstore", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong( "timeToAllowMs", 0 );
        edit.commit();
    }
    
    /**
     * @param ctx
     * @param key
     * @param value
     */
    private static void saveInt( Context ctx, String key, int value ) {
        final SharedPreferences sp = ctx.getSharedPreferences("rpspstore", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt( key, value );
        edit.commit();
    }
    
	/**
	 * @param ctx
	 * @return the version code of the app, or 0 if it cannot be read
	 */
	public static int getAppVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Throwable tt) {
			// Any failure, including a missing package, yields 0.
			return 0;
		}
	}
	
    /**
     * @param act
     * @param minimumInteractions
     * @param minimumTimeToAllow
     * @param minimumPurchases
     */
    public static void init(Activity act, int minimumInteractions, long minimumTimeToAllow, int minimumPurchases) {
        // Later calls are ignored, so the first caller's thresholds stay in force for the process.
        if(initialized) return;

        // Clamped to at least 1, so 0 becomes 1.
        minInteractions = minimumInteractions < 1 ? 1 : minimumInteractions;
        delayMs = minimumTimeToAllow;
        minPurchases = minimumPurchases;
        int currentAppVersionCode = getAppVersionCode(act);
        int consumedAppVersionCode = act.getSharedPreferences("rpspstore", 0).getInt("consumedVC", -1);
        int lastPurchaseAppVersionCode = act.getSharedPreferences("rpspstore", 0).getInt("lpvc", -1);
        purchaseCount = act.getSharedPreferences("rpspstore", 0).getInt("pcinvc", 0);

        consumedThisVersion = currentAppVersionCode == consumedAppVersionCode;
        // A minimum of 0 purchases counts as tracked without any purchase.
        purchaseTracked = currentAppVersionCode == lastPurchaseAppVersionCode || minPurchases == 0;

        // A purchase from an older version does not count: the stored count is zeroed, and
        // onUserInteraction stays blocked until onSuccessfulPurchase records one in this version.
        if(!purchaseTracked){
            saveInt( act, "pcinvc",  0);
        }

        timeToAllowMs = act.getSharedPreferences("rpspstore", 0).getLong( "timeToAllowMs", 0 );
        initialized = true;
    }

    /**
     * @param act
     */
    public static void onSuccessfulPurchase( Activity act ) {

        if(!initialized) return;

        saveInt(act, "lpvc", getAppVersionCode(act));
        purchaseTracked = true;
        // Rereads the stored count before adding one, so the zeroing done in init is honoured.
        purchaseCount = act.getSharedPreferences("rpspstore", 0).getInt("pcinvc", 0) + 1;
        saveInt( act, "pcinvc", purchaseCount);
    }

    /**
     * @param act
     */
    public static void onUserInteraction(Activity act) {

        if(!initialized) return;
        // For example, with minPurchases 2 and only one purchase in this version, interactions are
        // not counted yet.
        if(consumedThisVersion || !purchaseTracked || purchaseCount < minPurchases) return;

        interactionCount++;

        Log.i("rate", "onUserInteractionCount=" + interactionCount);

        // Once the count is reached, every further interaction posts the task again while the
        // version is unconsumed and the allowed time has passed.
        if (interactionCount >= minInteractions && System.currentTimeMillis() > timeToAllowMs) {
            act.runOnUiThread(new RatePopupDialogTask(act));
        }
    }

    /**
     * Set by init from minimumTimeToAllow and read by postponeRating.
     */
    static long delayMs;
}
