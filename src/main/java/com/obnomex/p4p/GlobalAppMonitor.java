/*
 * Counts this process's started UI components from start and stop broadcasts sent to the package's
 * own action, and fires App's activated and deactivated events. init must run first, in the
 * application's onCreate, because the constructor registers the receiver through the appContext
 * that init sets. The first start fires activation once, and appActive true means activation may
 * still fire. When the count falls to zero, a MonitorThread waits MIN_IDLE_TIME_MILLIS and fires
 * deactivation only if no component has started since.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obnomex.util.AppsUtil;

public class GlobalAppMonitor extends BroadcastReceiver {

    //singleton, broadcast-receiver, per process
    private static final String TAG = GlobalAppMonitor.class.getSimpleName();

    /**
     * Idle delay before deactivation is checked; public and non-final, so callers can change it.
     */
    public static int MIN_IDLE_TIME_MILLIS = 10000;

    private static Context appContext;
    private static GlobalAppMonitor instance;

    private boolean appActive = true;
    private int activeCmpCount = 0;

    /**
     * appContext must already be set by init, otherwise this line throws a NullPointerException.
     */
    protected GlobalAppMonitor() {
        appContext.registerReceiver(this, new IntentFilter(appContext.getPackageName()+".GlobalAppMonitor")); //only allow to receive from this context...
    }

    private static Intent buildIntent(Context ctx){
        Intent i = new Intent(ctx.getPackageName()+".GlobalAppMonitor");
        // The explicit package limits delivery to receivers inside this app.
        i.setPackage(ctx.getPackageName()); //only send/receive to itself..
        return i;
    }

    public static void componentStart(Context ctx){
        Intent i = buildIntent(ctx);
        i.putExtra("componentStart", true);
        ctx.sendBroadcast(i);
    }

    public static void componentStop(Context ctx){
        Intent i = buildIntent(ctx);
        i.putExtra("componentStop", true);
        ctx.sendBroadcast(i);
    }

    //init in app-oncreate so receiver is registered
    public static void init(Context ctx){
        if(appContext==null) appContext = ctx.getApplicationContext();
        if(instance==null) instance = new GlobalAppMonitor();
    }

    /**
     * Returns false before init, and true only while the component count is positive.
     */
    public static boolean isAppActive(){
        if(instance==null) return false;
        return instance.activeCmpCount>0;
    }

    //true if running in the process named after the app package
    public static boolean isInAppProcess(Context ctx){
        return AppsUtil.getRunningProcessInfo(ctx).processName
                .equals(ctx.getPackageName());
    }

    @Override
    public synchronized void onReceive(Context c, Intent i) {
        try {
            if (i.getBooleanExtra("componentStart", false)) {
                // Example: the count goes from 0 to 1 with appActive true, so appActive becomes
                // false and activation fires; a second start takes the count to 2, finds appActive
                // false and fires nothing.
                if(++activeCmpCount>0 && appActive) {
                    appActive = false; //block activation
                    App.get().fireAppActivated();
                }
            } else if(i.getBooleanExtra("componentStop", false)) {
                --activeCmpCount;
            }
        }catch (Throwable t){

        } finally {
            Log.i(TAG, "activeCmpCount: "+activeCmpCount);
            // Runs after every broadcast, so each stop that leaves the count at 0 or below starts
            // its own MonitorThread.
            if(activeCmpCount>0) return;
            //else
            //wait min idle time before firing deactivation
            new MonitorThread().start();
        }
    }

    private class MonitorThread extends Thread {
        @Override
        public void run() {
            try{
                Thread.sleep(MIN_IDLE_TIME_MILLIS);
            }catch (Throwable t){}
            try {
                synchronized (GlobalAppMonitor.this) {
                    // Holds the same lock as onReceive, so the check cannot interleave with count
                    // updates; !appActive limits deactivation to once per activation even when
                    // several threads wake.
                    if(activeCmpCount<=0 && !appActive){
                        appActive = true;
                        App.get().fireAppDeactivated();
                    }
                }
            }catch (Throwable t){}
        }
    }

}
