/*
 * Tracks app sessions by counting started-but-not-stopped activities. Lifecycle callbacks do not
 * change the count directly; they send componentStart and componentStop actions through
 * tracker.mMultiProcessComm, and processAction, registered as a callback there, applies them. The
 * first start with no open session emits session_start. When the count reaches zero, an end task
 * is scheduled after MIN_INACTIVE_TIME_FOR_SESSION_END, and it emits session_end only if nothing
 * restarted in the meantime.
 */
package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessComm.Callback
{
    protected P4PLifeTracker tracker;

    protected int activeCount = 0;
    protected boolean sessionActive = false;
    /**
     * Counts scheduled end tasks not yet run, so only the last one can end the session; e.g. stop
     * (1 pending), start, stop again (2 pending): the first task drops it to 1 and does nothing,
     * the second drops it to 0 and ends the session.
     */
    private int pendingEndTasks = 0;

    SessionTracker(P4PLifeTracker tracker)
    {
        this.tracker = tracker;

        tracker.mInitParams.mApp.registerActivityLifecycleCallbacks(this);
        tracker.mMultiProcessComm.callbacks.add(this);
    }

    protected synchronized void startSession()
    {
        sessionActive = true;
        tracker.trackEvent("session_start");
        tracker.mConfig.refreshFromServer();
    }

    protected Runnable endSessionTask = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // Locks the tracker, not the Runnable, so this check shares the lock that
            // processAction uses.
            synchronized (SessionTracker.this)
            {
                pendingEndTasks--;
                if (pendingEndTasks == 0 && activeCount == 0 && sessionActive)
                {
                    sessionActive = false;
                    tracker.trackEvent("session_end");
                    tracker.mConfig.refreshFromServer();
                    tracker.flushEvents(true);
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    { }

    @Override
    public void onActivityStarted(Activity activity)
    {
        tracker.mMultiProcessComm.sendAction("componentStart", activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity)
    { }

    @Override
    public void onActivityPaused(Activity activity)
    { }

    @Override
    public void onActivityStopped(Activity activity)
    {
        tracker.mMultiProcessComm.sendAction("componentStop", activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    { }

    @Override
    public void onActivityDestroyed(Activity activity)
    { }

    @Override
    public boolean processAction(String actionId, String payload)
    {
        if (actionId.equals("componentStart"))
        {
            synchronized (this)
            {
                // An activity started before a pending end task runs finds sessionActive still
                // true and continues the same session.
                if (activeCount == 0 && !sessionActive)
                    startSession();
                activeCount++;
                tracker.log("SessionTracker.componentStart(" + payload + ") -> ActiveComponentsCount=" + activeCount);
            }
            return true;
        }
        else
        if (actionId.equals("componentStop"))
        {
            synchronized (this)
            {
                activeCount--;
                if (activeCount == 0)
                {
                    pendingEndTasks++;
                    // The delay lets a quick stop-then-start, such as moving between activities,
                    // pass without ending the session.
                    tracker.mExecutor.schedule(endSessionTask, P4PLifeTracker.MIN_INACTIVE_TIME_FOR_SESSION_END, TimeUnit.SECONDS);
                }
                tracker.log("SessionTracker.componentStop(" + payload + ") -> ActiveComponentsCount=" + activeCount);
            }
            return true;
        }
        return false;
    }
}
