package de.brimenex.android.cmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import com.lorrefen.gdpr_cmplibrary.GDPRConsentLib;
import com.obnomex.analytics.TrackingManager;
import de.brimenex.android.AppHost;
import de.brimenex.android.GA;
import de.brimenex.android.MainActivity;
import de.brimenex.android.RHPApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consent: the consent the user gives (or gave before) switches the P4P tracking, Firebase
 * (GA) and C1 tracking through the app's CMP callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class CMPTest {

    private static final String VENDOR_TRACKING = "5f0dd11cbd0dd26150ff1df5";

    /** A fresh process: no CMP state (a static singleton) or Firebase client from earlier tests. */
    @Before
    public void freshProcess() throws Exception {
        java.lang.reflect.Field instance = CMP.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GA.setEnabled(false);
    }

    @Test
    public void firstStartAsksThenThePrivacySettingsSwitchTrackingFirebaseAndC1OnAndOff() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // The consent screen comes once the app id (the consent's auth id) is known.
        assertTrue(AppHost.runUntil(() -> CMP.get().isConsentDisplayed(), 60_000));
        View content = activity.findViewById(android.R.id.content);
        content.findViewWithTag("rejectAll").performClick();
        AppHost.runUntil(() -> false, 200);

        assertFalse(CMP.get().isConsentDisplayed());
        assertNull(content.findViewWithTag("rejectAll"));
        assertTrue(CMP.get().canHideSplashScreen());
        assertTrue(TrackingManager.get().trackingIsOFF());
        assertNull(firebase());
        assertFalse(CMP.get().hasVendorConsent(CMP.VENDOR_C1));

        // Settings' privacy entry opens the privacy manager; accepting all turns everything on.
        CMP.get().showConsentView();
        assertTrue(AppHost.runUntil(() -> CMP.get().isConsentDisplayed(), 5_000));
        content.findViewWithTag("acceptAll").performClick();
        AppHost.runUntil(() -> false, 200);

        assertTrue(TrackingManager.get().trackingIsON());
        assertNotNull(firebase());
        assertTrue(CMP.get().hasVendorConsent(CMP.VENDOR_C1));

        // And withdrawn again there.
        CMP.get().showConsentView();
        assertTrue(AppHost.runUntil(() -> CMP.get().isConsentDisplayed(), 5_000));
        content.findViewWithTag("rejectAll").performClick();
        AppHost.runUntil(() -> false, 200);
        assertTrue(TrackingManager.get().trackingIsOFF());
        assertNull(firebase());
    }

    @Test
    public void aStoredConsentIsAppliedAtStartVendorByVendor() throws Exception {
        // Consent given in an earlier session: Firebase granted, the P4P tracking vendor refused,
        // C1 not decided.
        RHPApp app = RHPApp.get();
        app.getSharedPreferences(RHPApp.PREF_CONSENT, Context.MODE_PRIVATE).edit()
                .putString("consentAppId", "auth-1").commit();
        app.getSharedPreferences(GDPRConsentLib.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("consent.1115.5390.auth-1", "{\"vendors\":{\"" + VENDOR_TRACKING + "\":false,\""
                        + CMP.VENDOR_FIREBASE + "\":true},\"updatedAt\":1}").commit();

        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> CMP.get().canHideSplashScreen(), 10_000));

        assertFalse(CMP.get().isConsentDisplayed());
        assertTrue(TrackingManager.get().trackingIsOFF());
        assertNotNull(firebase());
        assertFalse(CMP.get().hasVendorConsent(CMP.VENDOR_C1));
    }

    /** GA's Firebase Analytics client: created with consent, dropped without. */
    private static Object firebase() throws Exception {
        java.lang.reflect.Field f = GA.class.getDeclaredField("analytics");
        f.setAccessible(true);
        return f.get(null);
    }
}
