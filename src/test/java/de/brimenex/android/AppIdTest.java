package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.stubs.ContentServer;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The AppId of a second device, entered in Settings > AppId, registers this device under it
 * and brings that device's purchase here; unregistering gives this device a new AppId of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIdTest {

    @Test
    public void secondDevicesAppIdBringsItsPurchaseAndUnregisterGivesANewOne() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        ContentServer server = AppHost.standIns().content;
        // the second device gets its AppId from the platform and buys an issue
        try (InputStream in = new URL(server.baseUrl() + "/p4p/appid/get?udid=second-device").openStream()) {
            in.readAllBytes();
        }
        // The stub records the AppId it hands out for each UDID, so the request above must come
        // first or this lookup finds nothing.
        String secondAppId = server.appIdOf("second-device");
        PdfDocument doc = App.get().getState().getPdfPlaces()
                .findDocumentById(ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false));
        server.grantPayment("second-device", "de.brimenex.ausgabe.2024_05_03", 1, 1101, doc.getId(), "2024-05-03", 1);
        // The purchase belongs to the second device, so this device has no access to the issue
        // before it registers.
        assertFalse(App.get().abo().hasDocAccess(doc));

        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_settings).performClick();
        activity.findViewById(R.id.settMainAppIdBtn).performClick();
        // The AppId page appears after the click; wait for its field before typing into it.
        AppHost.runUntil(() -> activity.findViewById(R.id.settAppIdEdit) != null, 2000);
        ((EditText) activity.findViewById(R.id.settAppIdEdit)).setText(secondAppId);
        activity.findViewById(R.id.settAppIdRegisterButton).performClick();
        TextView shown = activity.findViewById(R.id.settAppIdCurrAppIdTextView);
        assertTrue("registered", AppHost.runUntil(() -> App.get().abo().hasDocAccess(doc)
                && secondAppId.equals(shown.getText().toString()), 10000));
        // On the platform, registering points this device's UDID at the second device's AppId.
        assertEquals(secondAppId, server.appIdOf(App.get().p4pInstanceParams().getUDID()));

        activity.findViewById(R.id.settAppIdUnregisterButton).performClick();
        // Unregistering happens only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String udid = App.get().p4pInstanceParams().getUDID();
        // Done only when the platform holds an AppId for this UDID that is new and that the page
        // shows too.
        assertTrue("unregistered", AppHost.runUntil(() -> server.appIdOf(udid) != null
                && !secondAppId.equals(server.appIdOf(udid)) && server.appIdOf(udid).equals(shown.getText().toString()), 10000));
        assertNotEquals(secondAppId, shown.getText().toString());
    }
}
