package com.obnomex.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.obnomex.p4p.App;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EVTest {

    /** Records each event with whether it arrived on the UI thread; stays registered while keep. */
    static class Recorder implements EvReceiver {
        final List<Object> got = new ArrayList<>();
        boolean onUiThread = true;
        boolean keep = true;

        @Override
        public boolean uiEvent(String eventName, Object data) {
            // The &= keeps this false for good once any delivery arrives off the main looper.
            onUiThread &= Looper.myLooper() == Looper.getMainLooper();
            got.add(data);
            // Returning false unregisters this receiver after the current event.
            return keep;
        }
    }

    @Before
    public void freshQueue() {
        // The queue is one per process; in a test JVM each test has a new application, so the
        // queue registered with the previous one is renewed through the app's own factory hook.
        EvQueue.setFactory(new EvQueueFactory());
    }

    @Test
    public void postReachesEachReceiverOnceOnTheUiThreadUntilItDeclines() throws Exception {
        Recorder zipDir = new Recorder();
        Recorder other = new Recorder();
        EV.register("evZipDir.42", zipDir);
        // The same receiver registered twice for one name still gets each event once: 2 events
        // arrive, not 4.
        EV.register("evZipDir.42", zipDir);
        EV.register("evZipDir.43", other);

        // Posting from a worker thread checks the hop to the UI thread.
        Thread worker = new Thread(() -> {
            EV.post("evZipDir.42", "ready");
            // Several data arguments arrive as one Object[]. A single one arrives as itself.
            EV.post("evZipDir.42", 1, "two", 3.0);
        });
        worker.start();
        worker.join();
        // After the join, the events wait on the main looper and none runs until it is idled.
        assertTrue("delivered only through the main looper", zipDir.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, zipDir.got.size());
        assertEquals("ready", zipDir.got.get(0));
        assertArrayEquals(new Object[] {1, "two", 3.0}, (Object[]) zipDir.got.get(1));
        assertTrue(zipDir.onUiThread);
        assertTrue(other.got.isEmpty());

        zipDir.keep = false;
        // "last" is still delivered. The false return unregisters the receiver afterwards, so
        // "dropped" reaches nobody.
        EV.post("evZipDir.42", "last");
        shadowOf(Looper.getMainLooper()).idle();
        EV.post("evZipDir.42", "dropped");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready", zipDir.got.get(1), "last"), zipDir.got);
    }

    @Test
    public void postMultiProcessTravelsAsTheAppsBroadcastToTheReceivers() {
        Recorder player = new Recorder();
        EV.register("evAudioPlayerItemChanged", player);

        EV.postMultiProcess("evAudioPlayerItemChanged", "pdf_42_7");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("pdf_42_7"), player.got);
        assertTrue(player.onUiThread);
        Intent sent = shadowOf(App.get()).getBroadcastIntents().stream()
                .filter(i -> EvQueue.ACTION_EV.equals(i.getAction())).findFirst().orElseThrow();
        // The broadcast is limited to the app's own package.
        assertEquals(App.get().getPackageName(), sent.getPackage());
    }
}
