package com.obnomex.events;

/**
 * Receives the events of the app's event bus ({@link EV}) on the UI thread.
 */
public interface EvReceiver {

    /**
     * Called on the UI thread for each event this receiver was registered for.
     *
     * @param eventName name the event was posted under
     * @param data      payload of the event: the posted object, an Object[] when several values
     *                  were posted, the String sent with {@link EV#postMultiProcess}, or null
     * @return true to stay registered, false to be dropped from this event's receivers
     */
    boolean uiEvent(String eventName, Object data);
}
