/*
 * Holds a sorted list of category names parsed from a JSON array of strings, and stores it in the
 * P4P cache as a version number plus the JSON text.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Arrays;

import org.json.JSONArray;

public class AvCategories implements P4PCache.P4PCacheable{
    private String[] names;
    private JSONArray jsonArray;

    public AvCategories(String jsonString) {
        loadFromJson(jsonString);
    }

    /**
     * Any parse failure leaves names empty. The sort uses the TextUtils comparator, so names may
     * differ from the JSON order, which serialization keeps.
     */
    private void loadFromJson(String jsonString) {
        try {
            jsonArray = new JSONArray(jsonString);
            names = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                names[i] = jsonArray.getString(i);
            }
            Arrays.sort(names, TextUtils.createStringComparator());
        }catch(Throwable t){
            names = new String[0];
        }
    }

    public String[] getNames(){
        return names;
    }

    @Override
    public void p4pCacheDeserialize(DataInput din) throws Throwable {
        // Only version 1 is accepted; anything else throws P4PCache.CACHED_OLD_STRUCTURE_EX.
        if(din.readInt() == 1){
            loadFromJson(din.readUTF());
        }else{
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput dout) throws Throwable {
        dout.writeInt(1);
        // writeUTF throws when the modified UTF-8 form of the text exceeds 65535 bytes.
        dout.writeUTF(jsonArray.toString());
    }

    public AvCategories() {
        names = new String[0];
        jsonArray = new JSONArray();
    }
}
