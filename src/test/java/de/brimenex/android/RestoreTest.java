package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings "Einkäufe wiederherstellen" opens the issue the platform lists as paid, and no other. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void restoreOpensThePaidIssueOnly() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        // the issue of 2024-05-02, bought once for its PDF and its HTML edition
        int paid = ContentServer.documentId(1101, LocalDate.of(2024, 5, 2), false);
        AppHost.standIns().content.grantPayment(App.get().p4pInstanceParams().getUDID(),
                "de.brimenex.ausgabe.2024_05_02", 1, 1101, paid, "2024-05-02", 1);

        activity.getSettingsFragment().requireView().findViewById(R.id.menu_btn_settings).performClick();
        activity.getSettingsFragment().requireView().findViewById(R.id.settMainRestoreBtn).performClick();
        String done = activity.getString(R.string.abo_restore_comlpeted);
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        for (PdfGroup group : App.get().getState().getPdfPlaces().getGroups())
            for (PdfDocument doc : group.getDocuments())
                assertEquals(doc.getName() + " " + doc.getId(), doc.getId() / 2 == paid / 2, App.get().abo().hasDocAccess(doc));
    }
}
