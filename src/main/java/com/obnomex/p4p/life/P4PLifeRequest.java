package com.obnomex.p4p.life;

/**
 * A request to the P4P-Life API, queued by {@link P4PLife} until it can run. The queue asks
 * {@link #canExecute()} before running it; after a failed {@link #execute()} it is queued again
 * while {@link #hasExecutionTrialsLeft()} allows.
 */
public abstract class P4PLifeRequest {

    /** How often a request is run before it is dropped. */
    public static final int MAX_EXECUTION_TRIALS = 5;

    /**
     * Guarded by the lock of hasExecutionTrialsLeft.
     */
    private int mFailedTrials = 0;

    /**
     * @return true when everything the request needs (network, app state, ids) is there
     */
    public abstract boolean canExecute();

    /**
     * Sends the request (on a background thread).
     *
     * @return true when the request is done and can be dropped, false when it failed
     */
    public abstract boolean execute();

    /**
     * Counts the failed run the caller has just seen.
     *
     * @return true if the request may be run once more
     */
    public synchronized boolean hasExecutionTrialsLeft() {
        // Counts on every call, so call it once per failed run only. The fifth failure gives 5 <
        // 5, false, so a request runs at most MAX_EXECUTION_TRIALS times.
        mFailedTrials++;
        return mFailedTrials < MAX_EXECUTION_TRIALS;
    }
}
