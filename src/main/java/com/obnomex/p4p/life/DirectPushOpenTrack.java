/*
 * A queued request that tells the server the user opened a direct push notification identified by
 * a track id. canExecute gathers the API base url, application id and udid, and allows execution
 * only when the network is up and the app state exists and is not restored. execute posts those
 * three values to the confirm path. Both return true at once when tracking is off, so P4PLife's
 * queue treats the request as done without any network call. Equality and hash code depend only on
 * the track id.
 */
package com.obnomex.p4p.life;

import android.text.TextUtils;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectPushOpenTrack extends P4PLifeRequest {
    public static final String PARAM_UDID = "udid";
    public static final String PARAM_APPLICATION_ID = "applicationId";
    public static final String PARAM_TRACK_ID = "trackId";
    public static final String TACK_URL_PATH = "/msg/pushmsg/confirm";

    protected String mApiUrl;
    protected String mApplicationId;
    protected String mUdid;
    protected String mTrackId;

    public DirectPushOpenTrack(String trackId) {
        mTrackId = trackId;
    }

    @Override
    public boolean canExecute() {
        if (TrackingManager.get().trackingIsOFF()) {
            return true;
        }

        // These fields are filled here and read by execute, so canExecute must run first; any
        // exception, such as missing app state, yields false, and QueueFlush then requeues the
        // request.
        try {
            mApiUrl = P4PLife.get().getApiBaseUrl();
            mApplicationId = App.get().getState().getMainJSON().getAppId();
            mUdid = Settings.get().getUDID();

            AppState state = App.get().getState();
            return (Settings.hasNetwork() && state != null &&
                    !state.isRestoredState() &&
                    !TextUtils.isEmpty(mApiUrl) &&
                    !TextUtils.isEmpty(mApplicationId) &&
                    !TextUtils.isEmpty(mUdid));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;

        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison keeps subclasses from ever matching.
        if (o == null || DirectPushOpenTrack.class != o.getClass()) return false;

        DirectPushOpenTrack that = (DirectPushOpenTrack) o;

        return mTrackId != null ?
                mTrackId.equals(that.mTrackId) : that.mTrackId == null;

    }

    @Override
    public boolean execute() {
        if (TrackingManager.get().trackingIsOFF()) {
            return true;
        }

        try {
            HashMap<String, String> postparams = new HashMap<>();
            postparams.put(PARAM_APPLICATION_ID, mApplicationId);
            postparams.put(PARAM_UDID, mUdid);
            postparams.put(PARAM_TRACK_ID, mTrackId);

            HttpHelper.Response<String> response = HttpHelper.RequestPost(mApiUrl + TACK_URL_PATH, postparams);
            // Only an OK or ERROR status, in any letter case, counts as done; a failed HTTP reply,
            // another status or unparseable content falls through to false, so RequestRunner may
            // retry it.
            if (response.httpOK()) {
                JSONArray respone_array = new JSONArray(response.getContent());
                JSONObject response_obj = respone_array.getJSONObject(0);
                String status = response_obj.getString("status");

                if (status.equalsIgnoreCase("OK")) {
                    return true;
                } else if (status.equalsIgnoreCase("ERROR")) {
                    // an error status also counts as done, so the request is not retried
                    return true;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mTrackId != null ? mTrackId.hashCode() : 0;
    }
}
