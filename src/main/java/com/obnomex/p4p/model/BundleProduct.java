/*
 * Describes a purchasable bundle whose subscription covers several PDF groups, built from a JSON
 * object whose pdfPlaces ids are resolved through PdfPlaces.
 */
package com.obnomex.p4p.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleProduct extends AboProduct {

    private Vector<PdfGroup> groups;

    private BundleProduct(String productId, int subsctiptionPeriod, int available) {
        super(null, productId, subsctiptionPeriod);
        mAvailable = available;
    }

    /**
     * Reads productId, subscriptionPeriod and available, and throws JSONException when one is
     * missing. Ids with no matching group are skipped, so groups may be shorter than pdfPlaces.
     */
    public static BundleProduct fromJSON(JSONObject json, PdfPlaces places) throws JSONException {
        BundleProduct result = new BundleProduct(json.getString("productId"), json.getInt("subscriptionPeriod"), json.getInt("available"));

        result.groups = new Vector<>();
        JSONArray ids = json.getJSONArray("pdfPlaces");
        for (int i = 0; i < ids.length(); i++) {
            PdfGroup g = places.findGroupById(ids.getInt(i));
            if (g != null) {
                result.groups.add(g);
            }
        }
        return result;
    }

    /**
     * Linear match on group id; returns false when no groups were resolved.
     */
    public boolean containsGroup(int groupId){
        if(groups != null && groups.size() > 0){
            for(PdfGroup g : groups){
                if(g.getGroupId() == groupId) return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }


}
