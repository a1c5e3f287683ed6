package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.SwitchCompat;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import de.brimenex.android.news.NewsItem;
import de.brimenex.stubs.ContentServer;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Settings "Push" switches subscribe and unsubscribe the push channels at the platform,
 * and a push whose action names a ticker item opens the news ticker at that item.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushSwitchesSubscribeAndUnsubscribeTheChannels() throws Exception {
        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        RHPApp.get().setSelectedRegionPdfGroup(RHPApp.get().getRegionGroups().get(0));
        ContentServer server = AppHost.standIns().content;
        String udid = App.get().p4pInstanceParams().getUDID();
        // This is the full channel set expected with the first region chosen. Both "subscribed"
        // checks compare against this same set.
        Set<String> all = Set.of("100", "101", "1101");
        assertTrue("subscribed by default", AppHost.runUntil(() -> server.subscribedChannels(udid).equals(all), 10000));

        // Settings (drawer) > Einstellungen > Push, main switch off, close
        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_settings).performClick();
        AppHost.runUntil(() -> activity.findViewById(R.id.settMainPushBtn) != null, 2000);
        activity.findViewById(R.id.settMainPushBtn).performClick();
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof PushSettingsFragment, 2000));
        View push = activity.getCurrentFullscreenFragment().requireView();
        assertTrue(((SwitchCompat) push.findViewById(R.id.pushMainSwitch)).isChecked());
        push.findViewById(R.id.pushMainSwitch).performClick();
        push.findViewById(R.id.closeBtn).performClick();
        assertTrue("all unsubscribed", AppHost.runUntil(() -> server.subscribedChannels(udid).isEmpty(), 10000));

        // back to Push (what the settings entry calls), main switch on again
        activity.showPushSettings(false);
        assertTrue(AppHost.runUntil(() -> activity.getCurrentFullscreenFragment() instanceof PushSettingsFragment, 2000));
        View again = activity.getCurrentFullscreenFragment().requireView();
        // The switch reopens in the off state, so the choice made before persists across the
        // screen.
        assertFalse(((SwitchCompat) again.findViewById(R.id.pushMainSwitch)).isChecked());
        again.findViewById(R.id.pushMainSwitch).performClick();
        again.findViewById(R.id.closeBtn).performClick();
        assertTrue("subscribed again", AppHost.runUntil(() -> server.subscribedChannels(udid).equals(all), 10000));
    }

    @Test
    public void pushWithAnExternalIdOpensTheTickerAtThatItem() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        // The activity is paused so the notification's intent arrives later through newIntent and
        // resume, as it would from the background.
        controller.pause();

        // Firebase delivers the push to the app's messaging service; the user taps its notification
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        Bundle data = new Bundle();
        data.putString("from", "4711");
        data.putString("message", "Stadtbibliothek verlängert Öffnungszeiten");
        // The key is spelled "acction" here. Its JSON names the ticker item t1002.
        data.putString("acction", "{\"externalId\":\"t1002\"}");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must result from the one push.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's saved content intent goes to the activity, as a tap on it would
        // deliver it.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();

        assertTrue("ticker", AppHost.runUntil(() -> activity.getCurrentFragment() instanceof NewsTickerFragment, 5000));
        ListView list = activity.getCurrentFragment().requireView().findViewById(R.id.newsTickerItemsListView);
        // The list must hold two items, with only position 1, t1002, activated.
        assertTrue("t1002 (the second item) selected", AppHost.runUntil(() -> list.getChildCount() == 2
                && list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated(), 10000));
        assertEquals("t1002", ((NewsItem) list.getItemAtPosition(1)).getGuid());
    }
}
