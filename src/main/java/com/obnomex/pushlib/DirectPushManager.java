/*
 * Keeps this device's push-channel subscriptions in step with a push server. The wanted state of
 * each channel is stored in shared preferences, and the server's state is held in PushChannel
 * objects built from the server's channel list. init creates the singleton, starts the push
 * service, switches push on and triggers a sync. Sync and bulk-subscribe work runs in background
 * tasks that fetch the list, replace the in-memory channels through applyChannelResponse and call
 * the bulk subscribe endpoint. Each task then posts EV_PUSH_CHANNELS_UPDATE with the current list.
 * The raw list response is cached, so channels can be rebuilt before any network call.
 */
package com.obnomex.pushlib;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as an event receiver so that init can register it for "evPushStateUpdated", which drives
 * the retry logic in uiEvent.
 */
public class DirectPushManager implements EvReceiver {

    public static final boolean DBG = false;

    public static final String TAG = "DirectPushManager";

    /**
     * Stays null until init runs, so get() returns null before that.
     */
    protected static DirectPushManager singleton;

    /**
     * The channel id is appended to this prefix; the stored boolean is the locally wanted
     * subscription, which may differ from what the server reports.
     */
    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    /**
     * DirectPushManagerLegacy uses the same store name and keys, so both classes read and write
     * the same entries.
     */
    public static final String PREF_STORE = "prefStoreDirectPushManager";
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";

    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    protected String baseUrl;

    /**
     * The list and the map are replaced together in applyChannelResponse while holding this
     * instance's monitor.
     */
    protected List<PushChannel> mCurrChannels;
    protected Map<String, PushChannel> mCurrChannelsById;

    /**
     * Decremented once for each scheduled re-enable and never reset, so one instance retries at
     * most five times.
     */
    protected int pushEnableTrialsLeft = 5;

    protected DirectPushManager(String baseUrl) {
        // String.replace removes every occurrence of "/mobile", not only a trailing one. init
        // strips the new URL the same way before comparing it with this field.
        this.baseUrl = baseUrl.replace("/mobile", "");
    }

    public static DirectPushManager get() {
        return singleton;
    }

    /**
     * Loads the list lazily from the cached response, where a missing cache reads as "[]". A parse
     * failure is swallowed, which leaves the field null so that it falls through to an empty list.
     * Synchronized on the same monitor as applyChannelResponse.
     */
    public synchronized List<PushChannel> getCurrChannelList() {
        try {
            if (mCurrChannels == null) {
                mCurrChannels = parsePushChannelList(getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]"));
                // The map starts empty here; it gets entries only from applyChannelResponse or
                // requestSubcribeToChannel.
                mCurrChannelsById = new HashMap<>();
            }
        } catch (Throwable t) {
        }
        if (mCurrChannels == null) {
            mCurrChannels = new ArrayList<PushChannel>();
            mCurrChannelsById = new HashMap<>();
        }
        return mCurrChannels;
    }

    /**
     * Searches the list linearly. An unknown id gets a fresh id-only channel that is not added to
     * the list, though its constructor still seeds a preference entry for it.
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
            // A new instance is created only when there is none yet or the stripped server URL
            // changed. Otherwise a sync is forced only when no channel list has been cached.
            if (singleton == null || !singleton.baseUrl.equals(serverBaseUrl.replace("/mobile", ""))) {
                DirectPushManager.singleton = new DirectPushManager(serverBaseUrl);
                initRequired = true;
                // Registration happens only for a newly created instance, so an instance that is
                // kept is not registered twice.
                EV.register("evPushStateUpdated", DirectPushManager.singleton);
            } else if (!getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE)) {
                initRequired = true;
            }
            PushService.startService(App.get());//ensure push service is running
            // If enabling push later reports false, uiEvent schedules further attempts.
            if (!PushManager.get().getCurrentPushState()) {
                PushManager.get().setPushState(true);
            }
            if (initRequired) {
                singleton.requestSync();
            }
        } catch (Throwable t) {
        }
        // Always returns true; any failure inside, including a missing main JSON, is swallowed.
        return true;
    }

    /**
     * For example, with appid X, udid D and lang "en", this yields baseUrl +
     * "/directpush/puchannel?appid=X&udid=D&lang=en". A null lang drops the lang parameter.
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
        sb.append(
            baseUrl +
            "/directpush/puchannel?appid=" +
            appIdCanonical +
            "&udid=" +
            deviceid);
        // The same endpoint serves listing, subscribing and bulk subscribing; only the opcode and
        // channel parameters differ.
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
     * channelIds is a comma-separated list such as "a,c", as built by the two tasks.
     */
    protected String getBulkSubscribeUrl(String appIdCanonical, String deviceid, String channelIds) {
        String url =
            baseUrl +
            "/directpush/puchannel?appid=" +
            appIdCanonical +
            "&udid=" +
            deviceid +
            "&opcode=bulksubscribe" +
            "&channel=" + channelIds;
        return url;
    }

    /**
     * Expects a JSON array of objects. A missing "id" or "name" throws and aborts the whole parse,
     * while "subscribed" defaults to false. Each PushChannel constructed here seeds its preference
     * entry if none exists.
     */
    protected List<PushChannel> parsePushChannelList(String str) throws Exception {
        ArrayList<PushChannel> result = new ArrayList<>();
        JSONArray json = new JSONArray(str);
        for (int i = 0; i < json.length(); i++) {
            // Each element is turned into its string form and parsed again as an object.
            JSONObject channelJson = new JSONObject(json.getString(i));
            PushChannel pc =
                new PushChannel(
                    channelJson.getString("id"),
                    channelJson.getString("name"),
                    channelJson.optBoolean("subscribed", false)
                );

            result.add(pc);
        }
        return result;
    }

    /**
     * Stores the wanted state in preferences and then runs a full sync. The sync sends every
     * locally subscribed channel to the server in one bulk request, not just this one.
     */
    public void requestSubcribeToChannel(String channel, boolean subscribe) {
        PushChannel ch = mCurrChannelsById.get(channel);
        if (ch == null) {
            ch = new PushChannel(channel);
            mCurrChannels.add(ch);
            mCurrChannelsById.put(channel, ch);
        }
        ch.setSubscribed(subscribe);
        //...and also directly send the sync to server
        requestSync();
    }

    /**
     * After the server accepts the list, BulkSubscribeTask overwrites every local preference with
     * the server's state.
     */
    public void requestExclusiveSubcribeToChannels(String... channels) {
        new BulkSubscribeTask(channels).executeOnP4PExecutor();
    }

    /**
     * Returns the list as it stands now, before the background sync finishes. Returns null when
     * the app has no state yet or when starting the task fails.
     */
    public List<PushChannel> requestSync() {
        try {
            if (App.get().getState() == null) {
                return null;
            }
            SyncChannelsTask syncTask = new SyncChannelsTask();
            syncTask.executeOnP4PExecutor();
            return getCurrChannelList();
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean uiEvent(String action, Object obj) {
        if (action.equals("evPushStateUpdated")) {
            // The cast requires obj to be a Boolean for this action. Only a false report, meaning
            // push is off, schedules a retry.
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
                // Returning true tells the event source that this receiver handled the event.
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the receiver before starting the task so that it receives the
     * EV_PUSH_CHANNELS_UPDATE posted when the task finishes.
     */
    public List<PushChannel> requestSync(EvReceiver receiver) {
        if (receiver != null) {
            EV.register(EV_PUSH_CHANNELS_UPDATE, receiver);
        }
        return requestSync();
    }

    public class PushChannel {

        /**
         * True only for channels made from an id alone, which have no server name.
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
         * Channels made from an id alone are treated as subscribed on the server. Through
         * savePrefEntryIfNeeded they therefore become locally subscribed unless an entry already
         * exists.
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
         * Reads the locally wanted state from preferences; a missing entry counts as unsubscribed.
         */
        public synchronized boolean isSubscribed() {
            return getPrefs().getBoolean(getPrefId(), false);
        }

        public String getName() {
            return name;
        }

        public boolean isSynced() {
            return isSubscribedOnServer() == isSubscribed();
        }

        public void setSubscribed(boolean subscribed) {
            // commit writes to preferences synchronously, so isSubscribed sees the new value
            // immediately.
            getPrefsEditor().putBoolean(getPrefId(), subscribed).commit();
        }

        /**
         * Writes the server state only when no entry exists yet, so a user's earlier choice
         * survives later server responses.
         */
        public void savePrefEntryIfNeeded() {
            if (!getPrefs().contains(getPrefId())) {
                getPrefsEditor().putBoolean(getPrefId(), subscribedOnServer).commit();
            }
        }

    }

    class BulkSubscribeTask extends P4PSimpleAsyncTask {

        protected String channelIds;

        /**
         * Joins the ids with commas and skips null or empty ones, except the last id, which is
         * appended without that check. For example, ["a", "", "b"] becomes "a,b", and no ids at
         * all gives "".
         */
        public BulkSubscribeTask(String... channelIds) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < channelIds.length - 1; i++) {
                if (channelIds[i] != null && channelIds[i].length() > 0) {
                    sb.append(channelIds[i]).append(',');
                }
            }
            if (channelIds.length > 0) {
                sb.append(channelIds[channelIds.length - 1]);
            }
            this.channelIds = sb.toString();
        }

        @Override
        protected Boolean doInBackground() {
            try {
                String appIdCanonical = C.get.getApplicationId();
                String deviceid = Settings.get().getUDID();
                String lang = App.get().getTextsLanguage();
                String bulkSubscribeUrl = getBulkSubscribeUrl(appIdCanonical, deviceid, channelIds);
                HttpHelper.Response<String> res = HttpHelper.RequestGet(bulkSubscribeUrl);
                // The channel list is fetched only after the server accepts the bulk request.
                // Success requires both requests to return HTTP OK.
                if (res.httpOK()) {
                    HttpHelper.Response<String> rsp = HttpHelper.RequestGet(getAllChannelsListWithSubscriptionStatusUrl(
                        appIdCanonical, deviceid, lang
                    ));
                    if (rsp.httpOK()) {
                        applyChannelResponse(DirectPushManager.this, rsp.getContent());
                        // Makes the local wanted state match what the server now reports, which
                        // discards earlier local choices.
                        for (PushChannel channel : getCurrChannelList()) {
                            channel.setSubscribed(channel.isSubscribedOnServer());
                        }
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
            super.onPostExecute(result);
            // Posts the update whether or not the task succeeded, so listeners always get a
            // callback with the current list.
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }

    class SyncChannelsTask extends P4PSimpleAsyncTask {

        @Override
        protected Boolean doInBackground() {
            String appIdCanonical = C.get.getApplicationId();
            String deviceid = Settings.get().getUDID();
            String lang = App.get().getTextsLanguage();
            String url = getAllChannelsListWithSubscriptionStatusUrl(appIdCanonical, deviceid, lang);
            StringBuilder channelList = new StringBuilder();
            try {
                HttpHelper.Response<String> res = HttpHelper.RequestGet(url);
                // If fetching the list fails, the sync still continues with the previously cached
                // channels.
                if (res.httpOK()) {
                    String rspStr = res.getContent();
                    applyChannelResponse(DirectPushManager.this, rspStr);
                }
                List<PushChannel> channels = getCurrChannelList();

                // For example, if channels a and c are wanted and b is not, the builder holds
                // "a,c," and then loses its trailing comma to become "a,c".
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i).isSubscribed()) {
                        channelList.append(channels.get(i).getId())
                            .append(',');
                    }
                }
                if (channelList.length() > 0) {
                    channelList.deleteCharAt(channelList.length() - 1);
                }
                String channelListStr = channelList.toString();
                //and now try to sync list on server
                String bulkSubscribeUrl = getBulkSubscribeUrl(appIdCanonical, deviceid, channelListStr);
                res = HttpHelper.RequestGet(bulkSubscribeUrl);
                if (res.httpOK()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }

    /**
     * Locks the same monitor as the synchronized getCurrChannelList so that readers never see the
     * list and the map from different responses.
     */
    static void applyChannelResponse(DirectPushManager directPushManager, String rspStr) {
        synchronized (directPushManager) {
            try {
                directPushManager.mCurrChannels = directPushManager.parsePushChannelList(rspStr);
                directPushManager.mCurrChannelsById = new HashMap<>();
                for (PushChannel c : directPushManager.mCurrChannels) {
                    c.savePrefEntryIfNeeded();
                    // If a response lists an id twice, the later channel replaces the earlier one
                    // in the map, but both stay in the list.
                    directPushManager.mCurrChannelsById.put(c.getId(), c);
                }
                // Runs only after a successful parse. A bad response leaves the previous list, map
                // and cached response untouched.
                getPrefsEditor().putString(PREF_LAST_CHANNELS_RESPONSE, rspStr).commit();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Sets a default only when the channel has no entry yet, so it never overrides a stored
     * choice.
     */
    public static void setDafaultSubscribeStatus(String channelId, boolean subscribed) {
        String prefId = PREF_CHANNEL_PREFFIX + channelId;
        if (!getPrefs().contains(prefId)) {
            getPrefsEditor().putBoolean(prefId, subscribed).commit();
        }
    }

    public static boolean getChannelSubscribeStatusSaved(String channelId) {
        return getPrefs().getBoolean(PREF_CHANNEL_PREFFIX + channelId, false);
    }

    private static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    private static SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return App.get().getSharedPreferences(PREF_STORE, 0);
    }
}
