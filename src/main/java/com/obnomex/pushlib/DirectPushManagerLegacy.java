/*
 * Keeps push-channel subscriptions in step with the push server by sending one subscribe or
 * unsubscribe request per channel. It shares the preference store and keys with DirectPushManager.
 * init creates the singleton and triggers a sync. The sync fetches the channel list and replaces
 * the in-memory channels via applyChannelResponse. It then starts a separate SubscribeChannelTask
 * for each channel whose stored wanted state differs from the server state. When a subscribe
 * request succeeds, the server state on the matching channel object is updated, and
 * EV_PUSH_CHANNELS_UPDATE is posted after every sync.
 */
package com.obnomex.pushlib;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectPushManagerLegacy implements EvReceiver {

    public static final boolean DBG = false;

    public static final String TAG = "DirectPushManagerLegacy";

    /**
     * Stays null until init runs.
     */
    protected static DirectPushManagerLegacy singleton;

    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    public static final String PREF_STORE = "prefStoreDirectPushManager";
    /**
     * Holds the raw JSON of the last successfully parsed channel list; getCurrChannelList falls
     * back to it.
     */
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";

    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    protected String baseUrl;

    protected List<PushChannel> mCurrChannels;

    /**
     * Counts the remaining automatic re-enable attempts for this instance; it is never reset.
     */
    protected int pushEnableTrialsLeft = 5;

    protected DirectPushManagerLegacy(String baseUrl) {
        // Every occurrence of "/mobile" is removed; init compares against the URL stripped the
        // same way.
        this.baseUrl = baseUrl.replace("/mobile", "");
    }

    public static DirectPushManagerLegacy get() {
        return singleton;
    }

    /**
     * Loads the list lazily from the cached response, where a missing cache reads as "[]". If
     * parsing fails, the field stays null and an empty list is used instead.
     */
    public synchronized List<PushChannel> getCurrChannelList() {
        try {
            if (mCurrChannels == null) {
                mCurrChannels = parsePushChannelList(getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]"));
            }
        } catch (Throwable t) {
        }
        if (mCurrChannels == null) {
            mCurrChannels = new ArrayList<PushChannel>();
        }
        return mCurrChannels;
    }

    /**
     * Linear lookup. An unknown id yields a fresh id-only channel that is not stored in the list
     * but does seed a preference entry.
     */
    public PushChannel getChannel(String id) {
        List<PushChannel> list = getCurrChannelList();
        for (int i = 0; i < list.size(); i++) {
            PushChannel c = list.get(i);
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return new PushChannel(id);
    }

    public static boolean init(AppState appState) {
        try {
            String serverBaseUrl = appState.getMainJSON().getPushServerUrl();
            boolean initRequired = false;
            // Creates and registers a new instance only when none exists or the stripped server
            // URL changed. Otherwise a sync is forced only if no list has been cached.
            if (singleton == null || !singleton.baseUrl.equals(serverBaseUrl.replace("/mobile", ""))) {
                DirectPushManagerLegacy.singleton = new DirectPushManagerLegacy(serverBaseUrl);
                initRequired = true;
                EV.register("evPushStateUpdated", DirectPushManagerLegacy.singleton);
            } else if (!getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE)) {
                initRequired = true;
            }
            PushService.startService(App.get());//ensure push service is running
            // If push does not come on, uiEvent schedules up to five further attempts.
            if (!PushManager.get().getCurrentPushState()) {
                PushManager.get().setPushState(true);
            }
            if (initRequired) {
                singleton.requestSync();
            }
        } catch (Throwable t) {
        }
        // Always returns true, even when setup fails.
        return true;
    }

    /**
     * lang is appended only when non-null. For example, appid X and udid D give baseUrl +
     * "/directpush/puchannel?appid=X&udid=D".
     */
    protected String getAllChannelsListWithSubscriptionStatusUrl(String appIdCanonical, String deviceid, String lang) {
        String url =
                baseUrl +
                        "/directpush/puchannel?appid=" +
                        appIdCanonical +
                        "&udid=" +
                        deviceid;
        if (lang != null) {
            url = url + "&lang=" + lang;
        }
        return url;
    }

    protected String getSubscribeUrl(String appIdCanonical, String deviceid, boolean subscribe, String channel) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl +
                "/directpush/puchannel?appid=" +
                appIdCanonical +
                "&udid=" +
                deviceid);
        // The subscribe flag only selects the opcode; the channel id is appended after it.
        if (subscribe) {
            sb.append("&opcode=subscribe");
        } else {
            sb.append("&opcode=unsubscribe");
        }
        sb.append("&channel=" +
                channel);
        return sb.toString();
    }

    /**
     * Parses a JSON array of channel objects where "id" and "name" are required and "subscribed"
     * defaults to false. Constructing each channel seeds its preference entry when none exists.
     */
    protected List<PushChannel> parsePushChannelList(String str) throws Exception {
        ArrayList<PushChannel> result = new ArrayList<>();
        JSONArray json = new JSONArray(str);
        for (int i = 0; i < json.length(); i++) {
            JSONObject channelJson = new JSONObject(json.getString(i));
            PushChannel pc = new PushChannel(
                    channelJson.getString("id"),
                    channelJson.getString("name"),
                    channelJson.optBoolean("subscribed", false)
            );

            result.add(pc);
        }
        return result;
    }

    /**
     * Does not change the stored wanted state. The task's parameters are strings, so the flag
     * travels as "1" or "0" and is decoded in doInBackground.
     */
    public void requestSubcribeToChannel(String channel, boolean subscribe) {
        String appIdCanonical = C.get.getApplicationId();
        String deviceid = Settings.get().getUDID();
        new SubscribeChannelTask().executeOnP4PExecutor(
                appIdCanonical, deviceid, subscribe ? "1" : "0", channel
        );
    }

    /**
     * The URL is built on the calling thread. The cached list is returned at once, before the
     * fetch finishes, and null is returned when the app has no state or setup throws.
     */
    public List<PushChannel> requestSync() {
        try {
            if (App.get().getState() == null) {
                return null;
            }
            String appIdCanonical = C.get.getApplicationId();
            String deviceid = Settings.get().getUDID();
            String lang = App.get().getTextsLanguage();
            String url = getAllChannelsListWithSubscriptionStatusUrl(appIdCanonical, deviceid, lang);
            LegacySyncChannelsTask task = new LegacySyncChannelsTask();
            task.executeOnP4PExecutor(url);
            return getCurrChannelList();
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean uiEvent(String action, Object obj) {
        if (action.equals("evPushStateUpdated")) {
            // obj must be a Boolean here. A retry is scheduled only for a false report while
            // attempts remain, and true is returned only in that case.
            if (!(boolean) obj && pushEnableTrialsLeft > 0) {
                pushEnableTrialsLeft--;
                App.get().getP4PTaskExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        //and request push state set...
                        try {
                            PushManager.get().setPushState(true);
                        } catch (Throwable t) {
                        }
                    }
                }, 5, TimeUnit.MINUTES);
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the receiver before the sync starts so it gets the update event that the task
     * posts when it finishes.
     */
    public List<PushChannel> requestSync(EvReceiver receiver) {
        if (receiver != null) {
            EV.register(EV_PUSH_CHANNELS_UPDATE, receiver);
        }
        return requestSync();
    }

    public class PushChannel {

        /**
         * True for channels built from an id alone. SubscribeChannelTask clears it after a
         * successful request.
         */
        protected boolean local = false;
        protected String id;
        protected String prefId;
        protected String name;
        protected boolean subscribedOnServer;

        public PushChannel(String id, String name, boolean subscribedOnServer) {
            this.id = id;
            this.prefId =
                    PREF_CHANNEL_PREFFIX + id;
            this.name = name;
            this.subscribedOnServer = subscribedOnServer;
            savePrefEntryIfNeeded();
        }

        /**
         * An id-only channel counts as subscribed on the server. Its seeded preference is
         * therefore true unless an entry already exists.
         */
        public PushChannel(String id) {
            this.id = id;
            this.prefId =
                    PREF_CHANNEL_PREFFIX + id;
            this.name = null;
            this.local = true;
            this.subscribedOnServer = true;
            savePrefEntryIfNeeded();
        }

        public String getId() {
            return id;
        }

        protected String getPrefId() {
            return prefId;
        }

        public boolean isSubscribedOnServer() {
            return subscribedOnServer;
        }

        /**
         * A missing preference entry reads as unsubscribed.
         */
        public synchronized boolean isSubscribed() {
            return getPrefs().getBoolean(getPrefId(), false);
        }

        public String getName() {
            return name;
        }

        /**
         * True when the server state and the locally wanted state agree. The legacy sync sends
         * requests only for channels where this is false.
         */
        public boolean isSynced() {
            return isSubscribedOnServer() == isSubscribed();
        }

        public void setSubscribed(boolean subscribed) {
            getPrefsEditor().putBoolean(getPrefId(), subscribed).commit();
        }

        /**
         * Never overwrites an existing entry, so a stored choice outlives later server lists.
         */
        public void savePrefEntryIfNeeded() {
            if (!getPrefs().contains(getPrefId())) {
                getPrefsEditor().putBoolean(getPrefId(), subscribedOnServer).commit();
            }
        }

    }

    /**
     * The parameters are appid, udid, "1" or "0", and the channel id, in that order. subscribing
     * and channelId are set in doInBackground and read again in onPostExecute.
     */
    class SubscribeChannelTask extends P4PAsyncTask<String, Integer, Boolean> {

        protected boolean subscribing;
        protected String channelId;

        @Override
        protected Boolean doInBackground(String... params) {
            String appIdCanonical = params[0];
            String deviceid = params[1];
            subscribing = params[2].equals("1");
            channelId = params[3];

            String subscribeUrl = getSubscribeUrl(appIdCanonical, deviceid, subscribing, channelId);
            try {
                HttpHelper.Response<String> res = HttpHelper.RequestGet(subscribeUrl);
                if (res.httpOK()) {
                    String rspStr = res.getContent();
                    // Success needs HTTP OK and an "errorCode" of "OK" in any letter case. A
                    // missing field throws, and the exception is turned into false.
                    JSONObject json = new JSONObject(rspStr);
                    String errorCode = json.getString("errorCode");
                    if (errorCode.equalsIgnoreCase("OK")) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // getChannel returns either the list entry with this id or a new channel object
                // that is not in the list.
                PushChannel ch = getChannel(channelId);
                if (ch != null) {
                    // Locks the channel while both fields change together.
                    synchronized (ch) {
                        ch.subscribedOnServer = subscribing;
                        ch.local = false;
                    }
                }
            }
        }
    }

    /**
     * Takes the list URL as its only parameter.
     */
    class LegacySyncChannelsTask extends P4PAsyncTask<String/*url*/, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String url = params[0];

            try {
                HttpHelper.Response<String> res = HttpHelper.RequestGet(url);
                if (res.httpOK()) {
                    String rspStr = res.getContent();
                    applyChannelResponse(DirectPushManagerLegacy.this, rspStr);

                    // Reads the list just applied, or the cached one if parsing failed. A separate
                    // subscribe task is started for each channel that is out of step.
                    List<PushChannel> channels = getCurrChannelList();
                    for (int i = 0; i < channels.size(); i++) {
                        PushChannel channel = channels.get(i);
                        if (!channel.isSynced()) {
                            requestSubcribeToChannel(channel.getId(), channel.isSubscribed());
                        }
                    }
                }
                // Returns true even when the list request is not HTTP OK; only an exception gives
                // false.
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Posted for every result, so receivers registered through requestSync always get the
            // current list.
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }

    static void applyChannelResponse(DirectPushManagerLegacy directPushManager, String rspStr) {
        // Uses the same monitor as the synchronized getCurrChannelList.
        synchronized (directPushManager) {
            try {
                directPushManager.mCurrChannels = directPushManager.parsePushChannelList(rspStr);
                for (PushChannel c : directPushManager.mCurrChannels) {
                    c.savePrefEntryIfNeeded();
                }
                // Caches the raw response only after it parsed, so a bad response keeps the
                // previous list and cache.
                getPrefsEditor().putString(PREF_LAST_CHANNELS_RESPONSE, rspStr).commit();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Writes the given default only when the channel has no stored entry.
     */
    public static void setDafaultSubscribeStatus(String channelId, boolean subscribed) {
        String prefId = PREF_CHANNEL_PREFFIX + channelId;
        if (!getPrefs().contains(prefId)) {
            getPrefsEditor().putBoolean(prefId, subscribed).commit();
        }
    }

    private static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    private static SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. This is the same store that DirectPushManager uses.
        return App.get().getSharedPreferences(PREF_STORE, 0);
    }
}
