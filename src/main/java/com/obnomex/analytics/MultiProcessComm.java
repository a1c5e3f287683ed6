package com.obnomex.analytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries tracker actions from every process of the app to the tracker of the main process.
 * In the main process an action goes straight to the callbacks; in another process it is sent as
 * a broadcast limited to the app's package, which the main process receives.
 */
public class MultiProcessComm extends BroadcastReceiver {

    public static final String EXTRA_NAME = "p4pLifeActionName";
    public static final String EXTRA_DATA = "p4pLifeActionData";

    /**
     * Handles an action; the first callback that returns true takes it.
     */
    public interface Callback {
        boolean processAction(String name, String data);
    }

    /** The tracker itself. */
    public final List<Callback> mListeners = new CopyOnWriteArrayList<Callback>();
    /** Further parts of the tracker (sessions, ...). */
    public final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();

    protected final Application mApp;
    protected final boolean mIsMainProcess;
    protected final String mAction;

    public MultiProcessComm(P4PLifeTracker tracker) {
        mApp = tracker.mInitParams.mApp;
        mIsMainProcess = tracker.mInitParams.mIsMainProcess;
        mAction = mApp.getPackageName() + ".P4PLIFE_MULTI_PROCESS_ACTION";

        if (mIsMainProcess) {
            IntentFilter filter = new IntentFilter(mAction);
            if (Build.VERSION.SDK_INT >= 33)
                mApp.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                mApp.registerReceiver(this, filter, mApp.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Hands the action to the tracker of the main process.
     */
    public void sendAction(final String name, final String data) {
        if (mIsMainProcess) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dispatch(name, data);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(name, data);
                    }
                });
            }
        } else {
            Intent intent = new Intent(mAction);
            intent.setPackage(mApp.getPackageName());
            intent.putExtra(EXTRA_NAME, name);
            intent.putExtra(EXTRA_DATA, data);
            mApp.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra(EXTRA_NAME);
        if (name != null)
            dispatch(name, intent.getStringExtra(EXTRA_DATA));
    }

    protected boolean dispatch(String name, String data) {
        for (Callback cb : mListeners)
            if (cb.processAction(name, data))
                return true;
        for (Callback cb : callbacks)
            if (cb.processAction(name, data))
                return true;
        return false;
    }
}
