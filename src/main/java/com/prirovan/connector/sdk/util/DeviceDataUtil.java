package com.prirovan.connector.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.UserModel;

import java.util.Locale;
import java.util.UUID;

/**
 * Collects the description of this device that device registration and device updates send.
 */
public class DeviceDataUtil {

    private static final String DEVICE_PREFERENCES = "com.prirovan.connector.sdk.device";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceDataUtil() {
    }

    /**
     * @param userModel its tracking id and user id go along when known; may be null
     * @param appId     the app id from the settings when null
     */
    public static DeviceParameterInfo getDeviceParameterInfo(Context context, C1ConnectorSettings connectorSettings, UserModel userModel,
                                                             String serviceId, String appId) {
        return new DeviceParameterInfo(
                serviceId,
                appId != null ? appId : connectorSettings.getAppId(),
                connectorSettings.getStoreId(),
                getDeviceId(context, connectorSettings),
                getDeviceClass(context),
                "android",
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.MANUFACTURER,
                getAppVersion(context),
                Locale.getDefault().toLanguageTag(),
                userModel != null ? userModel.getTrackingId() : null,
                userModel != null ? userModel.getUserId() : null);
    }

    /**
     * The id is fixed on first use and kept: a random UUID when the settings ask for a randomized
     * device id (or the system has no Android id), the Android id otherwise.
     */
    private static synchronized String getDeviceId(Context context, C1ConnectorSettings connectorSettings) {
        SharedPreferences preferences = context.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        if (!connectorSettings.isRandomizeDeviceIdOnFirstLaunch()) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        return deviceId;
    }

    /**
     * "tablet" for large and extra large screens, "phone" otherwise.
     */
    private static String getDeviceClass(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
