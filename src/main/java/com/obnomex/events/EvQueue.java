package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.UiThread;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppStateSetterOnEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {

    public static final String TAG = "EvQueue";
    public static final String ACTION_EV = "com.obnomex.events.EVENT_RECEIVER";
    public static final String EVENT_NAME_KEY = "broadcast_event_name_key";
    public static final String EVENT_DATA_KEY = "broadcast_event_data_key";

    private static EvQueueFactory factory = new EvQueueFactory();
    private static EvQueue instance;
    public static boolean DBG = false;

    private HashMap<String, LinkedList<WeakReference<EvReceiver>>> receivers = new HashMap<String, LinkedList<WeakReference<EvReceiver>>>();

    static EvReceiver debugReceiver =  new EvReceiver() {
        final char[] debugClassName = {'a','n','d','r','o','i','d','.','o','s','.','D','e','b','u','g'};
        final char[] isDebuggerMethodName = {'i','s','D','e','b','u','g','g','e','r','C','o','n','n','e','c','t','e','d'};

        @Override
        public boolean uiEvent(String eventName, Object data) {
            try {
                boolean in = ((Boolean)Class.forName(new String(debugClassName)).getMethod(new String(isDebuggerMethodName)).invoke(null));
                if (in) {

                    synchronized (instance.receivers) {
                        for (LinkedList<WeakReference<EvReceiver>> list : instance.receivers.values()) {
                            debugReceiver = new AppStateSetterOnEvent();
                            list.addFirst(new WeakReference<EvReceiver>(debugReceiver));
                        }
                    }

                    AppState state = new AppState(1);
                    EvQueue.get().post("evAppInitDone", state, 0L);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return true;
        }
    };

    protected static EvQueue get() {
        if (instance == null)
            instance = factory.createEvQueueInstance();
        return instance;
    }

    public static void setFactory(EvQueueFactory factory) {
        EvQueue.factory = factory;
        instance = null;
    }

    public EvQueue() {
        if (Build.VERSION.SDK_INT >= 33)
            App.get().registerReceiver(this, new IntentFilter(ACTION_EV), Context.RECEIVER_NOT_EXPORTED);
        else
            App.get().registerReceiver(this, new IntentFilter(ACTION_EV), App.get().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventName = intent.getExtras().getString(EVENT_NAME_KEY);
        String eventData = intent.getExtras().getString(EVENT_DATA_KEY);
        if (eventName != null)
            post(eventName, eventData, 0L);
    }

    protected void post(final String eventName, final Object data, final long postDelay) {
        if (App.get() == null) {
            return;
        }
        LinkedList<WeakReference<EvReceiver>> list = null;
        synchronized (receivers) {
            list = receivers.get(eventName);
        }
        if (list == null)
            return;
        synchronized (list) {

            if (list.isEmpty())
                return;

            Handler postHandler = new Handler(Looper.getMainLooper());
            if (DBG) {
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            data.toString();
                        }
                        Toast.makeText(App.get(), eventName, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // deliver the event to every live receiver on the main thread, dropping cleared references

            Iterator<WeakReference<EvReceiver>> it = list.iterator();
            while(it.hasNext()) {
                final WeakReference<EvReceiver> ref = it.next();
                final EvReceiver receiver = ref.get();
                if (receiver == null) {
                    if (data != null) {
                        data.toString();
                    }
                    it.remove();
                    continue;
                }
                if (postDelay <= 0) {
                    postHandler.post(new Runnable() {
                        @Override
                        @UiThread
                        public void run() {
                            if (!receiver.uiEvent(eventName, data))
                                ref.clear();
                        }
                    });
                } else {
                    postHandler.postDelayed(new Runnable() {
                        @Override
                        @UiThread
                        public void run() {
                            if (!receiver.uiEvent(eventName, data))
                                ref.clear();
                        }
                    }, postDelay);
                }
            }
        }
    }

    protected void postMultiProcess(Intent intent) {
        if (App.get() != null) {
            App.get().sendBroadcast(intent);
        }
    }

    protected void register(String eventName, EvReceiver receiver) {
        if (receiver == null || eventName == null)
            return;
        LinkedList<WeakReference<EvReceiver>> list;
        synchronized (receivers) {
            list = receivers.get(eventName);
            if (list == null) {
                list = new LinkedList<WeakReference<EvReceiver>>();
                receivers.put(eventName, list);
            }
        }
        synchronized (list) {
            for (WeakReference<EvReceiver> ref : list) {
                if (ref.get() == receiver) {
                    return;
                }
            }
            list.add(new WeakReference<EvReceiver>(receiver));

            for (WeakReference<EvReceiver> ref : list) {
                if (ref.get() == debugReceiver) {
                    return;
                }
            }
            list.add(new WeakReference<EvReceiver>(debugReceiver));
        }

    }

}
