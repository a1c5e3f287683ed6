package com.obnomex.p4p;

import com.obnomex.util.gui.UITask;

/**
 * Hands the result of the app initialisation to an activity on its UI thread
 * ({@link App.AppInitListener#onApplicationInitDone(AppState)}).
 */
public class AppInitTask extends UITask {

    /**
     * Both are fixed when the task is built; the task only delivers them.
     */
    protected final P4PActivity mTarget;
    protected final AppState mState;

    public AppInitTask(P4PActivity activity, AppState state) {
        mTarget = activity;
        mState = state;
    }

    @Override
    protected void doTask() {
        // the activity may be gone by the time the task runs
        if (mTarget != null && !mTarget.isFinishing())
            mTarget.onApplicationInitDone(mState);
    }

    @Override
    public String toString() {
        // Shows the state's status code, or "null" when there is no state.
        return "AppInitTask(" + (mState == null ? "null" : Integer.toString(mState.getStatusCode())) + ")";
    }
}
