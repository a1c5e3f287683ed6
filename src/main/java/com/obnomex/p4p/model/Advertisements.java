package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Advertisements JSON of the country, kept as its source text. P4PCache stores it through
 * getJson().
 */
public class Advertisements implements P4PCache.P4PCacheable {

    private static final int CACHE_VERSION = 1;

    /**
     * Stands for a missing or unreadable advertisements file.
     */
    private static final String EMPTY_JSON = "[]";

    private String json = EMPTY_JSON;

    /**
     * A null text gives an empty instance. Text that is no JSON array or object throws
     * JSONException.
     */
    public static Advertisements fromJSON(String json) throws JSONException {
        Advertisements ads = new Advertisements();
        if (json == null) {
            return ads;
        }
        // Only the first JSON value is parsed, to check its kind; the text is then kept unchanged.
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
            throw new JSONException("advertisements: no JSON array or object");
        }
        ads.json = json;
        return ads;
    }

    public String getJson() {
        return json;
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        // Length and bytes, since writeUTF takes at most 64 KB.
        byte[] bytes = json.getBytes("UTF-8");
        out.writeInt(CACHE_VERSION);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        if (in.readInt() != CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        // The int before the bytes is their count, written by p4pCacheSerialize.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        json = new String(bytes, "UTF-8");
    }
}
