package com.obnomex.p4p;

import com.obnomex.events.EvReceiver;

/**
 * Event receiver that takes the app state carried by an event as the app's current state: any
 * event whose data is an {@link AppState} replaces the state of {@link App}.
 */
public class AppStateSetterOnEvent implements EvReceiver {

    public AppStateSetterOnEvent() {
    }

    @Override
    public boolean uiEvent(String eventName, Object data) {
        // Events with any other data leave the state unchanged.
        if (data instanceof AppState && App.get() != null)
            App.get().setAppState((AppState) data);
        // Always true, so the receiver stays registered for later events.
        return true;
    }
}
