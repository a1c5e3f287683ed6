/*
 * Keeps the app's consent state in one shared instance and wraps a consent library that is rebuilt
 * on each request. init stores a listener and two UI callbacks, and buildConsentLib reads them
 * when it builds the library. Each builder call does nothing, or returns false, when the app has
 * no consent app id. When consent arrives, the ready callback switches tracking and analytics on
 * or off from vendor grants, notifies the listener and sets splashReady. The error callback only
 * sets splashReady, so the splash screen never waits forever. setupUrlWithCMPData adds the consent
 * app id to web URLs as the authId query parameter.
 */
package de.brimenex.android.cmp;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.App;
import com.lorrefen.gdpr_cmplibrary.GDPRConsentLib;
import com.lorrefen.gdpr_cmplibrary.GDPRUserConsent;

import de.brimenex.android.GA;
import de.brimenex.android.RHPApp;

public class CMP {

    /**
     * Created on the first get() call and returned by every later one.
     */
    private static CMP instance;

    // listener

    private ConsentManagerViewListener consentViewListener;

    // app states

    private boolean consentDisplayed = false;

    /**
     * Starts false and becomes true only in the consent-ready or error callback, so
     * canHideSplashScreen stays false until one of them has fired.
     */
    private boolean splashReady = false;

    // parameters and vendors

    public static final String PARAM_CMP_AUTH_ID = "authId";

    public static final String VENDOR_C1 = "5e7177ed69966540e4554f03";

    public static final String VENDOR_GOOGLE_ANALYTICS = "5e542b3a4cd8884eb41b5a72";

    public static final String VENDOR_FIREBASE = "5ee9e9b4182da52f42468bb8";

    /**
     * Gives false both when the vendor id has no entry in vendorGrants and when its entry is not
     * granted, so an unknown vendor counts as refused.
     */
    private boolean isVendorGranted(GDPRUserConsent consent, @NonNull String vendorId) {
        GDPRUserConsent.VendorGrants.VendorGrant grantedVendor = consent.vendorGrants.get(vendorId);
        return grantedVendor != null && grantedVendor.vendorGrant;
    }

    /**
     * Returns null when there is no consent app id, and every caller checks for it. The two UI
     * callbacks are read from their fields at this point, so they are whatever init last stored,
     * or null before init.
     */
    private GDPRConsentLib buildConsentLib() {

        if(RHPApp.get().getConsentAppId() == null)
            return null;

        return GDPRConsentLib.newBuilder(1115, "android.brimenex", 5390, "173402", App.get())
                .setAuthId(RHPApp.get().getConsentAppId())
                .setOnConsentUIReady(onConsentUiReadyCallback)
                .setOnConsentUIFinished(onConsentUiFinishedCallback)
                .setOnConsentReady(onConsentReadyCallback)
                .setOnError(onErrorCallback)
                .build();
    }

    /**
     * Every call after the first returns the same object, so the state and callbacks set through
     * it are shared app-wide.
     */
    public static CMP get() {
        if(instance == null) {
            instance = new CMP();
        }

        return instance;
    }

    public boolean canHideSplashScreen() {
        return splashReady;
    }

    /**
     * Reads userConsent from a freshly built library object and is false whenever no consent app
     * id is set.
     */
    public boolean hasVendorConsent(@NonNull String vendorId) {

        GDPRConsentLib consentLib = buildConsentLib();
        return consentLib != null && isVendorGranted(consentLib.userConsent, vendorId);
    }

    private GDPRConsentLib.OnConsentUIReadyCallback onConsentUiReadyCallback;

    private GDPRConsentLib.OnConsentUIFinishedCallback onConsentUiFinishedCallback;

    /**
     * An error still releases the splash screen and leaves tracking settings unchanged.
     */
    private final GDPRConsentLib.OnErrorCallback onErrorCallback = error -> {
        splashReady = true;
    };

    /**
     * Tracking follows the grant of one fixed vendor id, and GA is enabled only if the Firebase
     * vendor is granted. The listener is notified before splashReady flips, so it runs while
     * canHideSplashScreen is still false.
     */
    private final GDPRConsentLib.OnConsentReadyCallback onConsentReadyCallback = consent -> {

        if(isVendorGranted(consent, "5f0dd11cbd0dd26150ff1df5")) {
            TrackingManager.get().enableTracking();
        }
        else {
            TrackingManager.get().disableTracking();
        }

        isVendorGranted(consent, VENDOR_GOOGLE_ANALYTICS);
        GA.setEnabled(isVendorGranted(consent, VENDOR_FIREBASE));

        isVendorGranted(consent, VENDOR_C1);

        if(consentViewListener != null) {
            consentViewListener.onConsentDisplayed();
        }

        splashReady = true;
    };

    /**
     * Call this before loadConsentView or showConsentView, so the built library gets these
     * callbacks instead of nulls.
     */
    public void init(ConsentManagerViewListener consentListener,
                     GDPRConsentLib.OnConsentUIReadyCallback consentUiReadyCallback,
                     GDPRConsentLib.OnConsentUIFinishedCallback consentUiFinishedCallback) {
        this.consentViewListener = consentListener;
        onConsentUiReadyCallback = consentUiReadyCallback;
        onConsentUiFinishedCallback = consentUiFinishedCallback;
    }

    public boolean isConsentDisplayed() {
        return consentDisplayed;
    }

    /**
     * Skipped when there is no app id, or when consentDisplayed was set true through
     * setConsentDisplayed. Nothing in this class sets that flag itself.
     */
    public void loadConsentView() {
        GDPRConsentLib consentLib = buildConsentLib();
        if(consentLib != null && !isConsentDisplayed()) {
            consentLib.run();
        }
    }

    public void setConsentDisplayed(boolean consentDisplayed) {
        this.consentDisplayed = consentDisplayed;
    }

    public String setupUrlWithCMPData(String dataUrl) {
        if (dataUrl != null && RHPApp.get().getConsentAppId() != null) {
            Uri fullUri = Uri.parse(dataUrl);
            if (!fullUri.isOpaque() && fullUri.getHost() != null) {
                if (fullUri.getQuery() != null) {
                    String[] params = fullUri.getQuery().split("&");
                    for (String param : params) {
                        if (param.contains(PARAM_CMP_AUTH_ID)) {
                            return dataUrl;
                        }
                    }
                }
                Uri newUri = fullUri.buildUpon().appendQueryParameter(PARAM_CMP_AUTH_ID, RHPApp.get().getConsentAppId()).build();
                return newUri.toString();
            }
        }
        return dataUrl;
    }

    /**
     * Uses the same guards as loadConsentView, but calls showPm on the library instead of run.
     */
    public void showConsentView() {
        GDPRConsentLib consentLib = buildConsentLib();
        if(consentLib != null && !isConsentDisplayed())
            consentLib.showPm();
    }

    /**
     * onConsentDisplayed is called from the consent-ready callback, only if a listener was passed
     * to init.
     */
    public interface ConsentManagerViewListener {
        /**
         * called once the user's consent is ready
         */
        void onConsentDisplayed();
    }
}
