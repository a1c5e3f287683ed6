package com.obnomex.events;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import com.obnomex.p4p.App;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric gives each test a new application, but the event queue is a static singleton that
 * registered itself as broadcast receiver with the first test's application only; events posted
 * with EV.postMultiProcess in later tests of the same JVM would reach nobody. This registers the
 * queue with the current application, as the app's own process start would.
 */
public final class EvQueueHost {

    public static void attachToCurrentApp() {
        EvQueue queue = EvQueue.get();
        // Return if this application already has the queue registered, so repeated calls register
        // it only once.
        for (ShadowApplication.Wrapper w : shadowOf(App.get()).getRegisteredReceivers())
            if (w.getBroadcastReceiver() == queue)
                return;
        // Not exported, so only broadcasts from inside the app reach the queue;
        // EV.postMultiProcess sets the app's package on them.
        App.get().registerReceiver(queue, new IntentFilter(EvQueue.ACTION_EV), Context.RECEIVER_NOT_EXPORTED);
    }
}
