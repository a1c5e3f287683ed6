/*
 * On any broadcast it receives, starts the subclass's media browser service with the action
 * applicationId plus ".mediabrowser.action.CLOSE_PLAYER". Subclasses supply both the service class
 * and the id.
 */
package com.obnomex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.media.BaseMediaBrowserService;

public abstract class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final Intent notificationIntent = new Intent(context, getBrowserServiceClass());
            notificationIntent.setAction(getApplicationId() + ".mediabrowser.action.CLOSE_PLAYER");
            // Any failure to build the intent or start the service is swallowed, so onReceive
            // never throws.
            context.startService(notificationIntent);
        } catch (Throwable ex) {}
    }

    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();
    protected abstract String getApplicationId();

}
