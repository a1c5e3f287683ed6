package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.download.zip.ZipDir;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With auto-download on, a push with content-available downloads the region's newest issue
 * when the user has access to it, and nothing without access.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {

    /**
     * Two issues of group 1101 on consecutive days. NEWEST is the one a push should fetch, and
     * OLDER must stay untouched.
     */
    private static final int NEWEST = ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), true);
    private static final int OLDER = ContentServer.documentId(1101, LocalDate.of(2024, 5, 2), true);

    /**
     * Returns "" when no notification is posted, so the equals checks inside the waits never meet
     * null.
     */
    private static String notificationText() {
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void contentAvailablePushDownloadsTheNewestIssueOnlyWithAccess() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        // The push fetches the selected region's newest issue, so a region must be selected first.
        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));

        // auto-download on, over the phone's mobile network too (its screen, through the settings' entry)
        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_settings).performClick();
        AppHost.runUntil(() -> activity.findViewById(R.id.settMainAutoDownloadBtn) != null, 2000);
        activity.findViewById(R.id.settMainAutoDownloadBtn).performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof AutoDownloadSettingsFragment, 2000));
        View settings = activity.getCurrentFullscreenFragment().requireView();
        settings.findViewById(R.id.autoDownloadMainSwitch).performClick();
        settings.findViewById(R.id.autoDownloadAllowMobileNetworkSwitch).performClick();
        settings.findViewById(R.id.closeBtn).performClick();

        PdfDocument newest = App.get().getState().getPdfPlaces().findDocumentById(NEWEST);
        ZipDir issue = App.get().getZipDirForDoc(newest);
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        Bundle data = new Bundle();
        // The "apps" entry with content-available set makes this push a download trigger, as the
        // class comment describes.
        data.putString("from", "4711");
        data.putString("message", "Die neue Ausgabe ist da");
        data.putString("apps", "{\"content-available\":1}");
        RemoteMessage push = new RemoteMessage(data);

        service.onMessageReceived(push);
        // Without access, the attempt ends in a failure notification for the 03.05.2024 issue.
        assertTrue("done without access", AppHost.runUntil(() ->
                notificationText().equals("Die Ausgabe vom 03.05.2024 konnte nicht heruntergeladen werden."), 20000));
        assertEquals(ZipDir.STATUS_NONE, issue.getStatus());
        // The issue's zip was never requested from the content server.
        for (String request : AppHost.standIns().content.requestLog())
            assertTrue(request, !request.contains("/" + NEWEST + ".zip "));

        // -1 in place of a document id, unlike the single-issue grants, gives a 30-day
        // subscription of group 1101 from 2024-05-01, which takes in 2024-05-03.
        AppHost.standIns().content.grantPayment(App.get().p4pInstanceParams().getUDID(),
                "de.brimenex.abo.monat", 30, 1101, -1, "2024-05-01", 30);
        // The app learns of the grant only through this restore.
        new P4PRestoreTask(null, null).execute();
        assertTrue(AppHost.runUntil(() -> App.get().abo().hasDocAccess(newest), 10000));

        // The same push again, now with access.
        service.onMessageReceived(push);
        assertTrue("downloaded with access", AppHost.runUntil(() -> issue.getStatus() == ZipDir.STATUS_READY
                && notificationText().equals("Die Ausgabe vom 03.05.2024 ist bereit."), 20000));
        // Only the newest issue is fetched; the older one stays undownloaded.
        assertEquals(ZipDir.STATUS_NONE, App.get().getZipDirForDoc(
                App.get().getState().getPdfPlaces().findDocumentById(OLDER)).getStatus());
    }
}
