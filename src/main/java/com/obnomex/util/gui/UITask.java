package com.obnomex.util.gui;

import com.obnomex.p4p.P4PActivity;

/**
 * A piece of work for the UI thread of an activity: the activity sets itself
 * ({@link #setActivity}) and then runs or posts the task, which calls {@link #doTask()}.
 */
public abstract class UITask implements Runnable {

    /**
     * Null until setActivity runs; doTask reads it, so set the activity before running or posting
     * the task.
     */
    protected P4PActivity mActivity;

    public void setActivity(P4PActivity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {
        doTask();
    }

    protected abstract void doTask();
}
