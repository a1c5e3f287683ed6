/*
 * Keeps, in a private SharedPreferences file, the purchases assigned to a user and the purchases
 * registered under a tracking ID. Each set of PurchaseIdentity values is stored as a Moshi JSON
 * string, next to the user or tracking ID it belongs to. Asking for a set with an ID other than
 * the stored one resets that set to empty and stores the new ID, so sets never carry over between
 * users or tracking IDs. Unassigned purchases are the current purchases whose identity is missing
 * from the assigned set.
 */
package com.prirovan.connector.sdk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PurchasePreferences {

    private final SharedPreferences sharedPref;

    PurchasePreferences(Context context) {
        this.sharedPref = context.getSharedPreferences(PurchaseController.PURCHASE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new Moshi instance and adapter on each call. The same adapter type reads and writes
     * every stored set.
     */
    private JsonAdapter<Set<PurchaseIdentity>> getPurchaseIdentitySetJsonAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        return moshi.adapter(Types.newParameterizedType(Set.class, PurchaseIdentity.class));
    }

    private List<Purchase> getUnknownPurchases(Map<String, Purchase> currentPurchaseMap, Set<PurchaseIdentity> storedPurchaseIdSet) {
        List<Purchase> unknownPurchases = new ArrayList<>();
        for (Purchase purchase: currentPurchaseMap.values()) {
            PurchaseIdentity pi = new PurchaseIdentity(purchase);
            // Relies on PurchaseIdentity equality, so a purchase counts as known when an equal
            // identity built from it is stored.
            if (!storedPurchaseIdSet.contains(pi)) {
                unknownPurchases.add(purchase);
            }
        }
        return unknownPurchases;
    }

    private <T> T loadJsonPreference(String key, JsonAdapter<T> adapter, T defaultValue) {
        String json = sharedPref.getString(key, "");
        // If json is empty or parsing fails, it just returns the default value.
        if (TextUtils.isEmpty(json)) {
            return defaultValue;
        }
        try {
            return adapter.fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @SuppressLint("ApplySharedPref")
    private void store(String key, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is persisted when store returns, and the lint
        // warning for this is suppressed.
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    void clearStoredUserId() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID);
        editor.commit();
    }

    void deletePrecedingAssignments(String productId) {
        // Rewrites the assigned set without any identity for productId, so purchases of that
        // product count as unassigned again.
        Set<PurchaseIdentity> set = loadPurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES);
        Set<PurchaseIdentity> updatedSet = new HashSet<>();
        for (PurchaseIdentity pi : set) {
            if (!pi.getProductId().equals(productId)) {
                updatedSet.add(pi);
            }
        }
        savePurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES, updatedSet);
    }

    Set<PurchaseIdentity> getAssignedPurchaseIds(String userId) {
        Set<PurchaseIdentity> set;
        // If stored ID is the same, return the assigned set. Otherwise empty.
        if (!sharedPref.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "").equals(userId)) {
            // Example: with stored ID "a", a request for "b" saves an empty assigned set, stores
            // "b" and returns the empty set.
            set = new HashSet<>();
            savePurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES, set);
            store(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, userId);
        } else {
            set = loadPurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES);
        }

        return set;
    }

    Set<PurchaseIdentity> getRegisteredPurchaseIds(String externalTrackingId) {
        Set<PurchaseIdentity> set;

        // Same reset rule as getAssignedPurchaseIds, applied to the registered set and the
        // tracking ID.
        if (!sharedPref.getString(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, "").equals(externalTrackingId)) {
            set = new HashSet<>();
            savePurchaseIdentitySet(PurchaseController.REGISTERED_PURCHASES, set);
            store(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, externalTrackingId);
        } else {
            set = loadPurchaseIdentitySet(PurchaseController.REGISTERED_PURCHASES);
        }

        return set;
    }

    String getStoredUserId() {
        return sharedPref.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "");
    }

    List<Purchase> getUnassignedPurchases(Map<String, Purchase> currentPurchaseMap, String userId) {
        // Can reset the assigned set when userId differs from the stored one, and then every
        // current purchase is unassigned.
        return getUnknownPurchases(currentPurchaseMap, getAssignedPurchaseIds(userId));
    }

    Set<PurchaseIdentity> loadPurchaseIdentitySet(String key) {
        return loadJsonPreference(key, getPurchaseIdentitySetJsonAdapter(), new HashSet<PurchaseIdentity>());
    }

    void savePurchaseIdentitySet(String key, Set<PurchaseIdentity> purchaseIdSet) {
        // Overwrites whatever set was stored under the key.
        String jsonSet = getPurchaseIdentitySetJsonAdapter().toJson(purchaseIdSet);
        store(key, jsonSet);
    }

}
