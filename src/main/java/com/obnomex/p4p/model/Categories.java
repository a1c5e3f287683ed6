/*
 * Holds every group category plus the subset flagged as main, built from a JSON array or from the
 * P4P cache stream. Both loaders put each main category into both lists as the same object, and
 * the lookups scan the full list in order.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Categories implements P4PCache.P4PCacheable {

    private List<GroupCategory> allCategories;
    private List<GroupCategory> mainCategories;

    public Categories() {
        allCategories = new ArrayList<>();
        mainCategories = new ArrayList<>();
    }

    /**
     * Reads the categories from json string
     *
     * @throws JSONException
     */
    public static Categories fromJSON(String categoriesJSON) throws JSONException {
        Categories out = new Categories();
        JSONArray categoriesJsonArray = new JSONArray(categoriesJSON);
        for (int i = 0; i < categoriesJsonArray.length(); ++i) {
            // A malformed string or a non-object element throws JSONException, so no partly filled
            // Categories is returned.
            GroupCategory category = GroupCategory.fromJSON(categoriesJsonArray.getJSONObject(i));
            out.allCategories.add(category);
            if (category.isMainCategory()) {
                out.mainCategories.add(category);
            }
        }
        return out;
    }

    /**
     * Return null if given id is not found.
     */
    public GroupCategory findCategoryById(int categoryId) {
        for (GroupCategory cat : allCategories)
            if (cat.getCategoryId() == categoryId)
                return cat;
        return null;
    }

    /**
     * Return null if given name is not found.
     */
    public GroupCategory findCategoryByName(String name) {
        try {
            // Any exception during the scan, such as a category whose name is null, is swallowed
            // and gives null, the same result as no match.
            for (GroupCategory cat : allCategories)
                if (cat.getName().equals(name))
                    return cat;
            return null;
        } catch (Throwable e) {
        }
        return null;
    }

    public List<GroupCategory> getCategories() {
        return allCategories;
    }

    public List<GroupCategory> getMainCategories() {
        return mainCategories;
    }

    private static final int CACHE_VERSION = 1;

    @Override
    public void p4pCacheDeserialize(DataInput _in) throws Throwable {
        int ver = _in.readInt();
        // A stream written with another CACHE_VERSION is rejected with the shared exception, so
        // data in an older layout is never read.
        if (ver != CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        int cnt = _in.readInt();
        // Entries are appended to the current lists rather than replacing them. The main subset is
        // rebuilt from isMainCategory because only the full list is written.
        for (int i = 0; i < cnt; i++) {
            GroupCategory cat = new GroupCategory();
            cat.p4pCacheDeserialize(_in);
            this.allCategories.add(cat);
            if (cat.isMainCategory())
                this.mainCategories.add(cat);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput _out) throws Throwable {
        // Layout is the version int, the count int, then each category in list order, which is the
        // sequence p4pCacheDeserialize reads.
        _out.writeInt(CACHE_VERSION);
        int cnt = this.allCategories.size();
        _out.writeInt(cnt);
        for (int i = 0; i < cnt; i++) {
            this.allCategories.get(i).p4pCacheSerialize(_out);
        }
    }
}
