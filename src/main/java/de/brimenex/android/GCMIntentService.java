/*
 * Handles push messages that the base push service does not consume itself. For messages whose
 * action JSON has an "externalId", it triggers an RSS reload and posts its own notification. The
 * notification opens the start activity with all push fields copied as extras. The "sound" field
 * decides whether the notification uses all defaults or lights only. The remaining overrides
 * return fixed resources or pass values through. isApplicationActive reports the static flag set
 * through setAppIsActive.
 */
package de.brimenex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import de.brimenex.android.news.NewsManager;

import java.util.Map;

import org.json.JSONObject;

public class GCMIntentService extends PushService
{
    /**
     * Static so the app can update it without a service instance; isApplicationActive just returns
     * it.
     */
    private static boolean appActive;

    public static void setAppIsActive( boolean active )
    {
        appActive = active;
    }

    @Override
    protected String getDefaultPushMsg()
    {
        return getString( R.string.push_default_msg_new_issue_available );
    }

    @Override
    public boolean processPushAction( Map<String, String> data )
    {
        // The base class gets first chance; only unhandled pushes reach the custom handling below.
        if ( super.processPushAction( data ) )
        {
            return (true);
        }

        // Pushes without an action JSON object are left unhandled.
        JSONObject json = getActionJSONObject( data );
        if ( json == null )
        {
            return (false);
        }

        // Defaults to sound on; a missing or non-numeric "sound" makes parseInt throw, which is
        // swallowed, so only an explicit numeric 0 turns sound off.
        boolean sound = true;
        try
        {
            String soundStr = data.get( "sound" );
            sound = Integer.parseInt( soundStr ) != 0;
        }
        catch ( Throwable e ){}

        String ext_id = json.optString( "externalId", null );

        // Only pushes with an "externalId" are handled here; others return false so they stay
        // unhandled.
        if ( ext_id != null )
        {
            try
            {
                // Failure of the reload must not stop the notification from being posted, hence
                // its own try block.
                NewsManager.get().startReloadRssTask();
            }
            catch ( Throwable e ){}

            try
            {
                String msg = data.get( "message" );
                String appName = getApplicationName( App.get() );
                NotificationManager nm = (NotificationManager) App.get().getSystemService( Context.NOTIFICATION_SERVICE );

                // For example "AppName: text", or only the message when the app name is null.
                String ticker = null != appName ? (appName + ": " + msg) : msg;

                Intent intent = getStartupActivityIntent( App.get(), data );

                Bundle bundle = new Bundle();

                // Every push field is copied as a string extra, so the started activity sees the
                // same data as this handler.
                for ( String key : data.keySet() )
                    bundle.putString( key, data.get( key ) );

                intent.putExtras( bundle );

                intent.putExtra( "extraIsPushOriginatedIntent", true );
                intent.putExtra( "extraNotificationDisplayedTitle", appName );
                intent.putExtra( "extraNotificationDisplayedMessage", msg );

                // The pending intent cannot be altered by code that receives it.
                int flags = PendingIntent.FLAG_IMMUTABLE;

                final PendingIntent pending = PendingIntent.getActivity( App.get(),
                                                                         genNewstickerNotificationId(),
                                                                         intent,
                                                                         flags );

                NotificationCompat.Builder b = new NotificationCompat.Builder( App.get() );

                b.setChannelId( getDefaultAppNotificationChannelId() );

                b.setWhen( System.currentTimeMillis() );
                b.setAutoCancel( true );
                // Sound "0" keeps only the default lights; otherwise sound, vibration and lights
                // all use the defaults.
                if ( !sound )
                {
                    b.setDefaults( Notification.DEFAULT_LIGHTS );
                }
                else
                {
                    b.setDefaults( Notification.DEFAULT_ALL );
                }

                b.setTicker( ticker );
                b.setContentTitle( appName );
                b.setContentText( msg );
                b.setContentIntent( pending );
                b.setSmallIcon( getPushNotificationIcon() );

                Notification n = b.build();
                nm.notify( genNewstickerNotificationId(), n );
            }
            catch ( Throwable t )
            {
                t.printStackTrace();
            }

            // Reported as handled even when building the notification threw, because the exception
            // is caught and only printed.
            return (true);
        }

        return (false);
    }

    @Override
    public int getPushNotificationIcon()
    {
        return (R.drawable.icon_notification);
    }

    @Override public boolean shouldReloadContent( boolean defaultProvidedValue )
    {
        return (defaultProvidedValue);
    }

    protected int genNewstickerNotificationId()
    {
        // Milliseconds shifted right by 10 give a value that changes about every 1.024 s, e.g.
        // 2048 ms gives 2. The mask keeps the value non-negative in the int range.
        return (int) (((System.currentTimeMillis() >> 10) & 0x7FFFFFFFL));
    }

    @Override public int getApplicationIcon()
    {
        return (R.mipmap.ic_launcher);
    }

    @Override public String getApplicationName( Context context )
    {
        return (context.getString( R.string.app_name ));
    }

    @Override public Class<?> getMainActivityClass()
    {
        return App.get().getStartActivityClass();
    }

    @Override public void notifyApplicationAboutPush( String message, Map<String, String> data )
    {
    }

    @Override public boolean isApplicationActive()
    {
        return (appActive);
    }
}
