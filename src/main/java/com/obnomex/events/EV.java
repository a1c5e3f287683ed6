package com.obnomex.events;

import android.content.Intent;

import com.obnomex.p4p.App;

/**
 * The app's event bus. Receivers register for an event name and get every event posted under it
 * on the UI thread ({@link EvReceiver#uiEvent}). Receivers are held weakly, so registering does
 * not keep them alive; registering the same receiver twice for one name has no further effect.
 * <p>
 * {@link #post} delivers within this process. {@link #postMultiProcess} broadcasts the event to
 * the queues of all processes of the app (the sending one included), with a String payload.
 */
public final class EV {

    private EV() {
    }

    /** The queue of this process, or null while there is no application to deliver through. */
    private static EvQueue queue() {
        // Without an application nothing is registered or posted, and the calls do nothing.
        if (App.get() == null)
            return null;
        return EvQueue.get();
    }

    public static void register(String eventName, EvReceiver receiver) {
        EvQueue q = queue();
        if (q != null)
            q.register(eventName, receiver);
    }

    public static void post(String eventName, Object data) {
        EvQueue q = queue();
        if (q != null)
            q.post(eventName, data, 0L);
    }

    /**
     * Posts several values at once; receivers get them as one Object[] in the order given.
     */
    public static void post(String eventName, Object data0, Object data1, Object... more) {
        // A null varargs array counts as no extra values: post(n, a, b, c) gives {a, b, c}.
        int extra = more == null ? 0 : more.length;
        Object[] data = new Object[2 + extra];
        data[0] = data0;
        data[1] = data1;
        if (extra > 0)
            System.arraycopy(more, 0, data, 2, extra);
        // The cast selects the single-value post, so receivers get the array as one value.
        post(eventName, (Object) data);
    }

    public static void postMultiProcess(String eventName, String data) {
        EvQueue q = queue();
        // A null event name is dropped here; the data may be null.
        if (q == null || eventName == null)
            return;
        Intent intent = new Intent(EvQueue.ACTION_EV);
        // Limiting the broadcast to the package keeps it within the app's own processes.
        intent.setPackage(App.get().getPackageName());
        intent.putExtra(EvQueue.EVENT_NAME_KEY, eventName);
        intent.putExtra(EvQueue.EVENT_DATA_KEY, data);
        q.postMultiProcess(intent);
    }
}
