/*
 * Chooses the issue zip file and PDF size that a document uses on this device. Both getters first
 * look in the document's issue-zips JSON, taking its "phone" section on non-tablets when present
 * and "default" otherwise. Within that section they take the entry named by the stored custom
 * package type, or else its "default" entry. If that finds nothing, they fall back to the
 * document's phone or tablet field, then to its default field.
 */
package com.obnomex.p4p.model;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class DeviceSpecificPdfDocumentZipPackagePolicy implements PdfDocument.PdfDocumentZipPackagePolicy {

    public static final String CUSTOM_PACKAGE_TYPE_PREF_KEY = "custom_package_type_key";

    public DeviceSpecificPdfDocumentZipPackagePolicy() {
    }

    @Nullable
    private JSONObject getZipPackageObject(JSONObject zipTypePackages, String customPackageType) {
        JSONObject zipPackage = null;
        try {
            JSONObject devicePackages = null;
            if (isSmartphone() && zipTypePackages.has("phone")) {
                devicePackages = zipTypePackages.getJSONObject("phone");
            } else {
                devicePackages = zipTypePackages.getJSONObject("default");
            }
            if (devicePackages == null) {
                return null;
            }
            if (devicePackages.has(customPackageType)) {
                zipPackage = devicePackages.getJSONObject(customPackageType);
            } else {
                zipPackage = devicePackages.getJSONObject("default");
            }
        } catch (Exception e) {
        }
        return zipPackage;
    }

    public static void setCustomPackageType(String customPackageType) {
        // apply() writes the preference asynchronously, and each getter reads it again through
        // getCustomPackageType.
        App.editPreferences().putString(CUSTOM_PACKAGE_TYPE_PREF_KEY, customPackageType).apply();
    }

    @Nullable
    public String getCustomPackageType(PdfDocument doc) {
        return App.getPreferences().getString(CUSTOM_PACKAGE_TYPE_PREF_KEY, null);
    }

    @Override
    public String getIssueZip(PdfDocument doc) {
        JSONObject zipTypePackages = doc.getIssueZips();
        String out = null;
        if (zipTypePackages != null) {
            JSONObject zipPackage = getZipPackageObject(zipTypePackages, getCustomPackageType(doc));
            if (zipPackage != null) {
                // A package entry without "file" yields null here, which sends control on to the
                // device-specific fields.
                out = zipPackage.optString("file", null);
            }
        }

        if (out == null) {
            if (isSmartphone() && doc.getIssueZipPhone() != null) {
                out = doc.getIssueZipPhone();
            } else if (!isSmartphone() && doc.getIssueZipTablet() != null) {
                out = doc.getIssueZipTablet();
            }
        }
        if (out == null) {
            out = doc.getIssueZipDefault();
        }
        return out;
    }

    @Override
    public int getPdfSize(PdfDocument doc) {
        JSONObject zipTypePackages = doc.getIssueZips();
        // -1 means not found. A size of 0 from the package entry is kept because only -1 triggers
        // the fallbacks, while the phone and tablet sizes are used only when above 0.
        int out = -1;
        {
            if (zipTypePackages != null) {
                JSONObject zipPackage = getZipPackageObject(zipTypePackages, getCustomPackageType(doc));
                if (zipPackage != null) {
                    out = zipPackage.optInt("size", -1);
                }
            }
        }
        if (out == -1) {
            if (isSmartphone() && doc.getPdfSizePhone() > 0) {
                out = doc.getPdfSizePhone();
            } else if (!isSmartphone() && doc.getPdfSizeTablet() > 0) {
                out = doc.getPdfSizeTablet();
            }
        }
        if (out == -1) {
            out = doc.getPdfSizeDefault();
        }
        return out;
    }

    public boolean isSmartphone() {
        return !App.get().ANDROID_TABLET();
    }
}
