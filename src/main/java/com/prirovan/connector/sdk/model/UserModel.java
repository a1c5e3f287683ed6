package com.prirovan.connector.sdk.model;

import android.content.Context;

/**
 * Persisted state of the current user and device: tracking id, user id, JSON web token, the
 * global and service session and the login and service tickets. The values live in the
 * {@link UserAccount} preferences under the keys below.
 */
public class UserModel {

    /**
     * These strings are the stored keys; renaming one leaves values already stored on devices
     * unreadable under the new name.
     */
    public static final String KEY_TRACKING_ID = "tracking_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_JWT = "jwt";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_SESSION_SERVICE_ID = "session_service_id";
    public static final String KEY_LOGIN_TICKET = "login_ticket";
    public static final String KEY_SERVICE_TICKET = "service_ticket";

    /**
     * All reads and writes go through this store; the model keeps no copy of its own.
     */
    private final Account<String, String> account;

    public UserModel(Context context) {
        this.account = new UserAccount(context);
    }

    /**
     * Removes the given properties.
     */
    public void delete(String... keys) {
        // Removes only the keys named; every key not passed stays stored.
        account.delete(keys);
    }

    /**
     * Removes every property but the tracking id, so the device stays known after a logout.
     */
    public void deleteExceptTrackingId() {
        account.deleteExcept(KEY_TRACKING_ID);
    }

    public String getJwt() {
        return account.getData(KEY_JWT);
    }

    public void setLoginTicket(String loginTicket) {
        account.putData(KEY_LOGIN_TICKET, loginTicket);
    }

    public void setServiceTicket(String serviceTicket) {
        account.putData(KEY_SERVICE_TICKET, serviceTicket);
    }

    public void setSessionId(String sessionId) {
        account.putData(KEY_SESSION_ID, sessionId);
    }

    public String getSessionServiceId() {
        return account.getData(KEY_SESSION_SERVICE_ID);
    }

    public void setSessionServiceId(String sessionServiceId) {
        account.putData(KEY_SESSION_SERVICE_ID, sessionServiceId);
    }

    public String getTrackingId() {
        return account.getData(KEY_TRACKING_ID);
    }

    public void setTrackingId(String trackingId) {
        account.putData(KEY_TRACKING_ID, trackingId);
    }

    public String getUserId() {
        return account.getData(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        account.putData(KEY_USER_ID, userId);
    }

    @Override
    public String toString() {
        return account.toString();
    }
}
