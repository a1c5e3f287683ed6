/*
 * Base Firebase messaging service whose token and message callbacks do nothing until a subclass
 * overrides them, plus a static helper that parses an action JSON object out of a Bundle.
 */
package com.obnomex.push;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG 					= "FirebaseMessagingSrv";

    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Parses the string extra stored under "acction" as JSON; any failure, such as a null bundle,
     * a missing key or invalid JSON, is caught and yields null.
     */
    public static JSONObject getActionJSONObject(final Bundle extras) {
        JSONObject json = null;
        try {
            String actionStr = extras.getString("acction");
            json = new JSONObject(actionStr);
        } catch (Throwable th) {
        }
        return json;
    }

}
