package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityUtils {

    /**
     * @return whether the app's manifest declares the given activity class
     */
    public static boolean activityDeclaredInManifest(Context ctx, Class<?> activityClass) {
        if (ctx == null || activityClass == null)
            return false;
        try {
            // Throws NameNotFoundException when the activity is not declared. The returned info is
            // not needed.
            ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
