package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obnomex.p4p.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgListener;
import com.obnomex.p4p.inappmsg.InappMsgService;
import de.brimenex.stubs.ContentServer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J27: on a start after the onboarding, the in-app message of the content folder
 * (inappmsg.json) shows and is confirmed to the platform, once: the platform sends it no more.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {

    @Test
    public void messageShowsAndIsConfirmedOnce() throws Exception {
        // onboarding done at an earlier start: a region chosen, the onboarding finished
        App.editPreferences().putString("selectedRegionCode", "NEU").putBoolean("boardingDone", true).commit();
        MainActivity activity = AppHost.launch().get();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof InappWebViewDialogFragment, 30000));
        InappWebViewDialogFragment shown = (InappWebViewDialogFragment) activity.getCurrentFullscreenFragment();
        assertTrue(shadowOf(shown.webView).getLastLoadDataWithBaseURL().data.contains("Willkommen beim Neustadter Anzeiger!"));

        ContentServer server = AppHost.standIns().content;
        assertTrue(AppHost.runUntil(() -> confirmations(server) == 1, 10000));
        AtomicReference<List<InappMessage>> next = new AtomicReference<>();
        InappMsgService.get().loadNewMessage(new InappMsgListener() {
            public void onInappMsgRecived(List<InappMessage> messages, boolean success) {
                next.set(messages);
            }

            public void onInappMsgConfirmed(InappMessage message, boolean success) {
            }
        }, false);
        assertTrue(AppHost.runUntil(() -> next.get() != null, 10000));
        assertTrue(next.get().isEmpty());
        assertEquals(1, confirmations(server));
    }

    private static long confirmations(ContentServer server) {
        return server.recordedReports().stream().filter(r -> "inappmsg-confirm".equals(r.get("kind"))).count();
    }
}
