package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * A topic monitor folder: a saved search phrase the server watches for new articles. Two folders
 * are equal when id, phrase and active flag match, so an unchanged folder list is recognised.
 */
public class TMGSTopicFolder {

    public static final String K_ID = "id";
    public static final String K_PHRASE = "phrase";
    public static final String K_ACTIVE = "active";

    protected String mGsFolderId;
    /**
     * Kept non-null: a JSON null is skipped, and equals, hashCode and getCleanPhrase call methods
     * on it.
     */
    protected String mPhrase = "";
    /**
     * A folder without an active field counts as active.
     */
    protected boolean mActive = true;

    /**
     * Reads one folder object. A value that is not an object throws before anything is consumed.
     */
    public TMGSTopicFolder(JsonReader json) throws IOException {
        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            // A null value of any field leaves the default in place.
            if (json.peek() == JsonToken.NULL) {
                json.nextNull();
                continue;
            }
            if (name.equals(K_ID)) {
                mGsFolderId = json.nextString();
            } else if (name.equals(K_PHRASE)) {
                mPhrase = json.nextString();
            } else if (name.equals(K_ACTIVE)) {
                if (json.peek() == JsonToken.BOOLEAN) {
                    mActive = json.nextBoolean();
                } else {
                    // "1"/"0" or "true"/"false" as strings
                    String v = json.nextString();
                    // Any other string, e.g. "yes", gives false.
                    mActive = v.equals("1") || v.equalsIgnoreCase("true");
                }
            } else {
                // Unknown fields are skipped, so extra fields from the server do not break
                // parsing.
                json.skipValue();
            }
        }
        json.endObject();
    }

    /**
     * The phrase without surrounding white space and quotes, e.g. "\"Stadtrat\" " gives
     * "Stadtrat".
     */
    public String getCleanPhrase() {
        String p = mPhrase.trim();
        // Repeats for nested quotes, so "\"\"a\"\"" gives "a". A lone quote character stays,
        // because the length must be at least 2.
        while (p.length() >= 2 && p.startsWith("\"") && p.endsWith("\"")) {
            p = p.substring(1, p.length() - 1).trim();
        }
        return p;
    }

    public String getGsFolderId() {
        return mGsFolderId;
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TMGSTopicFolder)) return false;
        TMGSTopicFolder that = (TMGSTopicFolder) o;
        return mActive == that.mActive
                && (mGsFolderId == null ? that.mGsFolderId == null : mGsFolderId.equals(that.mGsFolderId))
                && mPhrase.equals(that.mPhrase);
    }

    @Override
    public int hashCode() {
        int h = mGsFolderId == null ? 0 : mGsFolderId.hashCode();
        h = 31 * h + mPhrase.hashCode();
        return 31 * h + (mActive ? 1 : 0);
    }
}
