package com.obnomex.p4p.cloud;

import org.json.JSONObject;

/**
 * A key/value pair of the cloud store. A value changed or deleted locally needs a sync until the
 * server has taken it; values that come from the server are in sync. A deleted value stays in
 * the store, marked deleted, until its deletion has reached the server.
 */
public class CloudKV {

    protected CloudManager mCM;
    protected final String mKey;
    protected final String mVal;
    protected volatile boolean mSync;
    protected volatile boolean mDeleted = false;

    /**
     * A value set locally (not yet in sync).
     */
    public CloudKV(CloudManager cm, String key, String val) {
        this(cm, key, val, false);
    }

    public CloudKV(CloudManager cm, String key, String val, boolean sync) {
        mCM = cm;
        mKey = key;
        // A null value is kept as "", so val() never returns null.
        mVal = val == null ? "" : val;
        mSync = sync;
    }

    public String key() {
        return mKey;
    }

    public String val() {
        return mVal;
    }

    /**
     * @return the value as a number, or def when it is none
     */
    public long valAsLong(long def) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. An empty or non-numeric value
            // gives def.
            return Long.parseLong(mVal.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Marks the value deleted; the deletion is sent with the next sync.
     */
    public void delete() {
        // The value itself is kept and only marked. It stays in the store until the deletion
        // reaches the server.
        mDeleted = true;
        mSync = false;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isSync() {
        return mSync;
    }

    public void setSync(boolean sync) {
        mSync = sync;
    }

    public boolean needsSync() {
        return !mSync;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject o = new JSONObject();
            o.put("key", mKey);
            o.put("val", mVal);
            o.put("sync", mSync);
            o.put("deleted", mDeleted);
            return o;
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /**
     * @return the value written by {@link #toJSONObject()}, or null for null or an incomplete object
     */
    public static CloudKV fromJSON(JSONObject o) {
        if (o == null || !o.has("key"))
            return null;
        // Unlike CloudFile, the manager is fixed to the current one at load time. A missing sync
        // flag reads as false, so the value is sent again.
        CloudKV kv = new CloudKV(CloudManager.get(), o.optString("key"), o.optString("val", ""), o.optBoolean("sync", false));
        if (o.optBoolean("deleted", false)) {
            kv.mDeleted = true;
        }
        return kv;
    }

    @Override
    public String toString() {
        return "CloudKV{" + mKey + "=" + mVal + (mDeleted ? ", deleted" : "") + (mSync ? "" : ", unsynced") + "}";
    }
}
