package de.brimenex.android.c1sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.android.AppHost;
import de.brimenex.android.Consts;
import de.brimenex.android.MainActivity;
import de.brimenex.android.R;
import de.brimenex.android.RHPApp;
import de.brimenex.stubs.C1Server;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The C1 login through C1LoginFragment's page against the C1 stand-in, signed with the client
 * pair StandIns set (the app is created after the stand-ins start, as it reads the setting once).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class C1LoginTest {

    /** Opens the app on its first start, whose onboarding begins with the login page. */
    static MainActivity start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof C1LoginFragment
                && App.get().getState() != null && App.get().getState().getStatusCode() == 1, 30000));
        return activity;
    }

    /**
     * Logs in on the login page shown, else on the one the menu's login button opens: sends the
     * page's form as the WebView would and hands the page's redirect to the fragment's WebView
     * client. Returns the dialog the login ends with, or null when the page did not redirect.
     */
    static AlertDialog logIn(MainActivity activity, String login, String password) throws Exception {
        if (!(activity.getCurrentFullscreenFragment() instanceof C1LoginFragment)) {
            activity.getSettingsFragment().requireView().findViewById(R.id.menu_btn_login).performClick();
            assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof C1LoginFragment
                    && shadowOf(((C1LoginFragment) activity.getCurrentFullscreenFragment()).mWebView).getLastLoadedUrl() != null, 5000));
        }
        C1LoginFragment page = (C1LoginFragment) activity.getCurrentFullscreenFragment();
        ShadowWebView web = shadowOf(page.mWebView);
        HttpURLConnection c = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Referer", web.getLastAdditionalHttpHeaders().get("Referer"));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        c.getOutputStream().write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String redirect = c.getHeaderField("Location");
        c.getInputStream().close();
        if (redirect == null)
            return null;
        ShadowAlertDialog.reset();
        assertTrue(page.mWebViewClient.shouldOverrideUrlLoading(page.mWebView, redirect));
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The menu's login button offers the logout while someone is logged in; confirmed. */
    static void logOut(MainActivity activity) throws Exception {
        ShadowAlertDialog.reset();
        activity.getSettingsFragment().requireView().findViewById(R.id.menu_btn_login).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> !MainActivity.isUserLoggedIn(), 5000));
    }

    @Test
    public void loginThroughThePageGrantsWhatTheServiceGrantsUntilLogout() throws Exception {
        MainActivity activity = start();
        C1Server c1 = AppHost.standIns().c1;
        c1.addUser("leser@example.org", "geheim");
        PdfDocument issue = RHPApp.get().getRegionGroups().get(0).getLatestDoc();

        assertNull(logIn(activity, "leser@example.org", "falsch"));
        assertFalse(MainActivity.isUserLoggedIn());

        AlertDialog done = logIn(activity, "leser@example.org", "geheim");
        assertEquals(activity.getString(R.string.loginSuccessNoAbos), shadowOf(done).getMessage().toString());
        assertTrue(MainActivity.isUserLoggedIn());
        assertFalse(App.get().abo().hasDocAccess(issue));
        logOut(activity);

        c1.grantEntitlement(c1.userIdFor("leser@example.org"), Consts.get.C1_ENTITLEMENT_ACCESS);
        done = logIn(activity, "leser@example.org", "geheim");
        assertEquals(activity.getString(R.string.loginSuccess), shadowOf(done).getMessage().toString());
        assertTrue(App.get().abo().hasDocAccess(issue));

        logOut(activity);
        assertFalse(App.get().abo().hasDocAccess(issue));
    }
}
