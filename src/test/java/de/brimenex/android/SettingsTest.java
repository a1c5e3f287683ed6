package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.obnomex.p4p.App;
import de.brimenex.stubs.ContentServer;
import de.brimenex.stubs.StandIns;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings (drawer > Einstellungen): the AppId shown is the one the platform gave the
 * device; an empty AppId is refused before any request, and Impressum, Datenschutz, FAQ and
 * the tutorial show the content folder's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    /** Taps the button and waits until the page shown holds the content folder's file. */
    private void assertShowsPage(int button, String file) throws Exception {
        String page = new String(Files.readAllBytes(new File(StandIns.sampleContentDir(), "info/" + file).toPath()),
                StandardCharsets.UTF_8);
        activity.findViewById(button).performClick();
        assertTrue(file, AppHost.runUntil(() -> {
            View shown = activity.getCurrentFullscreenFragment() == null ? null : activity.getCurrentFullscreenFragment().getView();
            WebView web = shown == null ? null : shown.findViewById(R.id.webView);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
                    && page.equals(shadowOf(web).getLastLoadDataWithBaseURL().data);
        }, 10000));
    }

    @Test
    public void settingsShowTheAppIdAndTheInfoPages() throws Exception {
        activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        ContentServer server = AppHost.standIns().content;
        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_settings).performClick();
        AppHost.runUntil(() -> activity.findViewById(R.id.settMainAppIdBtn) != null, 2000);

        activity.findViewById(R.id.settMainAppIdBtn).performClick();
        AppHost.runUntil(() -> activity.findViewById(R.id.settAppIdCurrAppIdTextView) != null, 2000);
        String appId = server.appIdOf(App.get().p4pInstanceParams().getUDID());
        assertEquals(appId, ((TextView) activity.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());
        activity.findViewById(R.id.settAppIdRegisterButton).performClick();
        AppHost.runUntil(() -> false, 500);
        assertEquals("Die eingegebene AppId ist zu kurz.", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (String request : server.requestLog())
            assertFalse(request, request.contains("/p4p/appid/register"));

        assertShowsPage(R.id.settMainImpressumBtn, "impressum.html");
        activity.onBackPressed();
        assertShowsPage(R.id.settMainDatenschutzBtn, "privacy.html");
        activity.onBackPressed();
        assertShowsPage(R.id.settMainHelpBtn, "faq.html");
        assertShowsPage(R.id.loadTutorialBtn, "tutorial.html");
    }
}
