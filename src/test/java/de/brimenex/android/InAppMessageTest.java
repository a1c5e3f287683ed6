package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import com.obnomex.p4p.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgListener;
import com.obnomex.p4p.inappmsg.InappMsgService;
import de.brimenex.android.mvvm.kiosk.KioskFragment;
import de.brimenex.stubs.ContentServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a start after the onboarding, the in-app message of the content folder
 * (inappmsg.json) shows and is confirmed to the platform, once: the platform sends it no more. A
 * message fetched later shows when the app is opened again, and its close button leaves the kiosk.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void messageIsConfirmedOnceAndALaterOneShowsAtTheNextOpening() throws Exception {
        Path content = AppHost.copySampleContent(tmp.getRoot());
        // onboarding done at an earlier start: a region chosen, the onboarding finished
        App.editPreferences().putString("selectedRegionCode", "NEU").putBoolean("boardingDone", true).commit();
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof InappWebViewDialogFragment, 30000));
        InappWebViewDialogFragment shown = (InappWebViewDialogFragment) activity.getCurrentFullscreenFragment();
        assertTrue(shadowOf(shown.webView).getLastLoadDataWithBaseURL().data.contains("Willkommen beim Neustadter Anzeiger!"));

        ContentServer server = AppHost.standIns().content;
        assertTrue(AppHost.runUntil(() -> confirmations(server) == 1, 10000));
        // the device's values in its form are encoded once
        assertEquals(App.get().p4pInstanceParams().getDeviceType(), server.recordedReports().stream()
                .filter(r -> "inappmsg-confirm".equals(r.get("kind"))).findFirst().get().get("device_version"));
        AtomicReference<List<InappMessage>> next = new AtomicReference<>();
        InappMsgService.get().loadNewMessage(listener(next), false);
        assertTrue(AppHost.runUntil(() -> next.get() != null, 10000));
        assertTrue(next.get().isEmpty());
        assertEquals(1, confirmations(server));

        // a second message is fetched while the app runs; the user leaves with Back and opens it again
        Files.write(content.resolve("inappmsg.json"), ("[{\"id\": 2, \"type\": \"PLAIN\", \"format\": \"text\","
                + " \"msg\": \"Neu: der Ticker.\"}]").getBytes(StandardCharsets.UTF_8));
        next.set(null);
        InappMsgService.get().loadNewMessage(listener(next), false);
        assertTrue(AppHost.runUntil(() -> next.get() != null && next.get().size() == 1, 10000));
        shown.requireView().findViewById(R.id.closeBtn).performClick();
        AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() == null, 5000);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(activity::isFinishing, 2000));
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> again.getCurrentFullscreenFragment() instanceof InappWebViewDialogFragment, 10000));
        again.getCurrentFullscreenFragment().requireView().findViewById(R.id.closeBtn).performClick();
        assertTrue(AppHost.runUntil(() -> again.getCurrentFullscreenFragment() == null
                && again.getCurrentFragment() instanceof KioskFragment && again.getCurrentFragment().requireView().isShown(), 5000));

        // the platform's "ok" to a confirmation reaches a listener as success
        AtomicReference<Boolean> confirmed = new AtomicReference<>();
        InappMsgService.get().confirmMessage(new InappMsgListener() {
            public void onInappMsgRecived(List<InappMessage> messages, boolean success) {
            }

            public void onInappMsgConfirmed(InappMessage message, boolean success) {
                confirmed.set(success);
            }
        }, next.get().get(0));
        assertTrue(AppHost.runUntil(() -> confirmed.get() != null, 10000));
        assertTrue(confirmed.get());
    }

    private static InappMsgListener listener(AtomicReference<List<InappMessage>> received) {
        return new InappMsgListener() {
            public void onInappMsgRecived(List<InappMessage> messages, boolean success) {
                if (success) // a fetch that delivers its messages succeeded
                    received.set(messages);
            }

            public void onInappMsgConfirmed(InappMessage message, boolean success) {
            }
        };
    }

    private static long confirmations(ContentServer server) {
        return server.recordedReports().stream().filter(r -> "inappmsg-confirm".equals(r.get("kind"))).count();
    }
}
