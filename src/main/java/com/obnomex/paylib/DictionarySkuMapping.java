package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * SkuMapping using a dictionary between app internal skus and
 * marketplace skus.
 */
public class DictionarySkuMapping implements SkuMapping {
    /**
     * Both maps are kept in step by the constructor. A store sku shared by two app skus maps back
     * to whichever key was iterated last.
     */
    protected Map<String, String> mToStoreMapping = new HashMap<>();
    protected Map<String, String> mToPlatformMapping = new HashMap<>();

    /**
     * Dictionary is a Json String represented as Key/Value pairs, where the
     * key is the sku in the app, and the value is the sku on the marketplace.
     * Values are converted to lower case.
     */
    public DictionarySkuMapping(String dictionaryJsonStr) throws Exception {
        JSONObject jobj = new JSONObject(dictionaryJsonStr);
        Iterator<String> keys = jobj.keys();
        while (keys.hasNext()) {
            String appSku = keys.next();
            // getString throws on a missing key, so a malformed dictionary makes the whole
            // constructor fail.
            String storeSku = jobj.getString(appSku).toLowerCase();

            mToStoreMapping.put(appSku, storeSku);
            mToPlatformMapping.put(storeSku,appSku);
        }
    }

    @Override
    public String mapToPlatformSku(String storeSku) {
        String p = mToPlatformMapping.get(storeSku);
        if (p == null) {
            // Unmapped store skus are passed through unchanged.
            return storeSku;
        } else {
            return p;
        }
    }

    @Override
    public String mapToStoreSku(String appSku) {
        String s = mToStoreMapping.get(appSku);
        if (s == null) {
            // Unmapped app skus are lowercased so that they match the lowercased store side. For
            // example "Abo.M1" becomes "abo.m1".
            return appSku.toLowerCase();
        } else {
            return s;
        }
    }
}
