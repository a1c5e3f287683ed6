/*
 * Tracks the device's connectivity and broadcasts changes as an EV event carrying a NETWORK value.
 * init stores the application context and creates the single instance, whose constructor registers
 * it for connectivity broadcasts; get returns that instance and is null until init has run.
 * toNetworkType maps ConnectivityManager info to the NETWORK enum. The active and download checks
 * pass that value, together with the raw info, to a replaceable NetworkPolicy. The overloads that
 * take a Runnable post it to the main thread when their check fails.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

import java.util.HashSet;
import java.util.Set;

public class NetworkMonitor extends BroadcastReceiver {

    public static final String EV_NETWORK_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";
    private static final String LOG = "NetworkMonitor";

    /**
     * Decides, from the mapped type and the raw NetworkInfo, which is null when no network is
     * active, whether the network counts as usable and whether it suits downloads.
     */
    public interface NetworkPolicy {
        boolean networkActive(NETWORK activeNetwork, NetworkInfo networkInfo);

        boolean networkProperFordownload(NETWORK activeNetwork, NetworkInfo networkInfo);
    }

    public enum NETWORK {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    /**
     * Set once by init from the given context's application context; later init calls keep the
     * first value.
     */
    private static Context appContext;

    private static NetworkMonitor instance;

    public static NetworkMonitor get() {
        return instance;
    }

    /**
     * appContext has to be set before the instance is created, because the constructor registers
     * the receiver on it; repeated calls change nothing.
     */
    public static void init(Context appContext) {
        if (NetworkMonitor.appContext == null) {
            NetworkMonitor.appContext = appContext.getApplicationContext();
        }

        if (instance == null) {
            instance = new NetworkMonitor();
        }
    }

    public static String networkToString(NETWORK network) {
        switch (network) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            case OTHER:
            default:
                return "OTHER";
        }
    }

    /**
     * Default policy: both checks pass for any connected type, so only NONE fails them.
     */
    class DefaultNetworkPolicy implements NetworkPolicy {
        @Override
        public boolean networkActive(NETWORK activeNetwork, NetworkInfo networkInfo) {
            return (activeNetwork != NetworkMonitor.NETWORK.NONE);
        }

        @Override
        public boolean networkProperFordownload(NETWORK activeNetwork, NetworkInfo networkInfo) {
            return (activeNetwork != NetworkMonitor.NETWORK.NONE);
        }
    }

    protected NetworkPolicy mPolicy;

    protected NetworkMonitor() {
        // Registers for connectivity broadcasts as soon as the object exists; onReceive then turns
        // them into events.
        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mPolicy = new DefaultNetworkPolicy();
    }

    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void fireNetworkStatusUpdate() {
        EV.post(EV_NETWORK_STATUS_UPDATE, getActiveNetwork());
    }

    /**
     * Gives NONE when there is no active network or it is not connected.
     */
    public NETWORK getActiveNetwork() {
        return toNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }

    /**
     * Collects every kind of network the device currently knows of, not only the active one; a
     * null or empty network array returns an empty set without the telephony check.
     */
    public Set<NETWORK> getDeviceNetworkCapabilities() {
        ConnectivityManager connecManager = getConnectivityManager();
        Set<NETWORK> result = new HashSet<>();
        Network[] networks = connecManager.getAllNetworks();
        NetworkInfo networkInfo;
        if (networks != null && networks.length != 0) {
            for (int i = 0; i < networks.length; i++) {
                networkInfo = connecManager.getNetworkInfo(networks[i]);
                switch(networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        result.add(NETWORK.MOBILE);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        result.add(NETWORK.WIFI);
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        result.add(NETWORK.BLUETOOTH);
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        result.add(NETWORK.ETHERNET);
                        break;
                    default:
                        result.add(NETWORK.OTHER);
                }
            }
            if (!result.contains(NETWORK.MOBILE)) {
                // Telephony was not listed as an active data provider; still count the device as mobile-capable
                // when it has GSM or CDMA phone capabilities.
                try {
                    // Any failure here, such as a missing telephony service, is swallowed and the
                    // set is returned without MOBILE.
                    TelephonyManager telephonyManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
                    int phoneType = telephonyManager.getPhoneType();
                    if (TelephonyManager.PHONE_TYPE_CDMA == phoneType || TelephonyManager.PHONE_TYPE_GSM == phoneType) {
                        result.add(NETWORK.MOBILE);
                    }
                }catch (Throwable t) {

                }
            }
        }

        return result;
    }

    /**
     * Types are tested in the order ethernet, wifi, bluetooth, mobile; any other connected type is
     * OTHER, and null or unconnected info is NONE.
     */
    private NETWORK toNetworkType(NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORK.ETHERNET;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK.WIFI;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NETWORK.BLUETOOTH;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK.MOBILE;
            }

            return NETWORK.OTHER;
        }

        return NETWORK.NONE;
    }

    public void setPolicy(NetworkPolicy policy) {
        // Passing null restores the default policy rather than leaving the field null.
        mPolicy = (policy == null) ? new DefaultNetworkPolicy() : policy;
    }

    public boolean isNetworkActive() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        boolean result = mPolicy.networkActive(toNetworkType(info), info);
        return result;
    }

    /**
     * errorRunner is posted to the main looper, so it runs later on the UI thread even when called
     * from a worker thread, while the result is returned at once; failures while posting are
     * ignored.
     */
    public boolean isNetworkActive(Runnable errorRunner) {
        boolean res = isNetworkActive();
        if (!res && errorRunner != null) {
            try {
                new Handler(Looper.getMainLooper()).post(errorRunner);
            } catch (Throwable t) {

            }
        }
        return res;
    }

    public boolean isNetworkProperForDownload() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        boolean result = mPolicy.networkProperFordownload(toNetworkType(info), info);
        return result;
    }

    /**
     * Same flow as isNetworkActive(Runnable), but using the policy's download check.
     */
    public boolean isNetworkProperForDownload(Runnable errorRunner) {
        boolean res = isNetworkProperForDownload();
        if (!res && errorRunner != null) {
            try {
                new Handler(Looper.getMainLooper()).post(errorRunner);
            } catch (Throwable t) {

            }
        }
        return res;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only connectivity broadcasts are handled; any other action is logged and ignored.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                FLog.log(LOG, "Invalid broadcast received: " + intent.getAction());
                return;
            }

            NetworkInfo n = getConnectivityManager().getActiveNetworkInfo();
            // An active but not connected network is only reported when the broadcast says there is no connectivity
            if (n != null && !n.isConnected()) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    return;
                }
            }

            // Reads the active network again instead of using broadcast extras, so the event
            // carries the current state.
            NETWORK n1 = getActiveNetwork();
            FLog.log(LOG, "NETWORK_STATUS_UPDATE: " + networkToString(n1));

            EV.post(EV_NETWORK_STATUS_UPDATE, n1);
        } catch (Throwable t) {
            // Any failure is logged, so no exception escapes the receiver.
            FLog.log(LOG, "Error handling nm broadcast", t);
        }
    }
}
