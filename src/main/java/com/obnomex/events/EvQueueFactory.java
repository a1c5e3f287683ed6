package com.obnomex.events;

/**
 * Creates the process's {@link EvQueue}; {@link EvQueue#setFactory} can put another in its place.
 */
public class EvQueueFactory {

    /**
     * Returns a new queue on each call; a subclass can return its own EvQueue type.
     */
    public EvQueue createEvQueueInstance() {
        return new EvQueue();
    }
}
