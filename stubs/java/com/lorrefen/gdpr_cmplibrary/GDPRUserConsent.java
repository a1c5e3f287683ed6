/*
 * Stand-in for the consent management library com.lorrefen.gdpr_cmplibrary, which no registry
 * serves: the user's consent as the library hands it to the app. The consent comes from
 * GDPRConsentLib's store on this device.
 */
package com.lorrefen.gdpr_cmplibrary;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The user's consent: a grant per vendor id.
 */
public class GDPRUserConsent {

    /**
     * Grants by vendor id. Vendors the user decided on one by one are entries of the map; when the
     * user accepted or rejected all vendors, that decision answers for every other vendor id.
     */
    public static class VendorGrants extends HashMap<String, VendorGrants.VendorGrant> {

        public static class VendorGrant {
            public final boolean vendorGrant;

            public VendorGrant(boolean vendorGrant) {
                this.vendorGrant = vendorGrant;
            }
        }

        /**
         * The accept-all / reject-all decision, or null when there was none.
         */
        private final Boolean allVendors;

        VendorGrants(Boolean allVendors) {
            this.allVendors = allVendors;
        }

        /**
         * @return the vendor's grant, or null when the user made no decision covering it
         */
        @Override
        public VendorGrant get(Object vendorId) {
            VendorGrant grant = super.get(vendorId);
            if (grant == null && allVendors != null && vendorId != null) {
                grant = new VendorGrant(allVendors);
            }
            return grant;
        }
    }

    public final VendorGrants vendorGrants;

    /**
     * When the consent was given, in milliseconds; 0 for no consent.
     */
    public final long updatedAt;

    GDPRUserConsent(Boolean allVendors, java.util.Map<String, Boolean> vendors, long updatedAt) {
        this.vendorGrants = new VendorGrants(allVendors);
        if (vendors != null) {
            for (java.util.Map.Entry<String, Boolean> e : vendors.entrySet()) {
                vendorGrants.put(e.getKey(), new VendorGrants.VendorGrant(e.getValue()));
            }
        }
        this.updatedAt = updatedAt;
    }

    /**
     * No consent given: no vendor is granted.
     */
    static GDPRUserConsent none() {
        return new GDPRUserConsent(null, null, 0);
    }

    /**
     * Reads the stored form, {"all": true|false|absent, "vendors": {id: bool}, "updatedAt": ms}.
     */
    static GDPRUserConsent fromJSON(JSONObject json) {
        Boolean all = json.has("all") && !json.isNull("all") ? json.optBoolean("all") : null;
        HashMap<String, Boolean> vendors = new HashMap<>();
        JSONObject v = json.optJSONObject("vendors");
        if (v != null) {
            for (Iterator<String> it = v.keys(); it.hasNext(); ) {
                String id = it.next();
                vendors.put(id, v.optBoolean(id));
            }
        }
        return new GDPRUserConsent(all, vendors, json.optLong("updatedAt"));
    }

    JSONObject toJSON() throws org.json.JSONException {
        JSONObject json = new JSONObject();
        if (vendorGrants.allVendors != null) {
            json.put("all", vendorGrants.allVendors.booleanValue());
        }
        JSONObject v = new JSONObject();
        for (java.util.Map.Entry<String, VendorGrants.VendorGrant> e : vendorGrants.entrySet()) {
            v.put(e.getKey(), e.getValue().vendorGrant);
        }
        json.put("vendors", v);
        json.put("updatedAt", updatedAt);
        return json;
    }

    /**
     * @return true when all vendors were accepted, false when all were rejected, null otherwise
     */
    public Boolean getAllVendorsDecision() {
        return vendorGrants.allVendors;
    }
}
