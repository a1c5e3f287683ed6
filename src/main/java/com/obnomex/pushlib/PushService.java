package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.FLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Firebase message handler that routes pushes to registered listener services, builds the
 * user-visible notification and forwards tokens to PushManager.
 */
public abstract class PushService extends BaseFirebaseMessagingService {

	/**
	 * Intent extra field key for message.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Intent extra field key to determine if the Intent was originated from a push notification
	 */
	public static final String EXTRA_IS_PUSH_ORIGINATED_INTENT = "extraIsPushOriginatedIntent";

	/**
	 * Intent extra field key for the push notification's title
	 */
	public static final String EXTRA_NOTIFICATION_DISPLAYED_TITLE = "extraNotificationDisplayedTitle";
	public static final String EXTRA_NOTIFICATION_DISPLAYED_MESSAGE = "extraNotificationDisplayedMessage";
	
	public static final String ACTION_DEEPLINK = "deeplink";
	
	/**
	 * Projects can choose their own ID for all their notifications using
	 * this field. Make sure this value is unique in your Project!
	 * It should be identical for all notifications.
	 */
	public static int NOTIFICATION_ID = 124;
	
	/**
	 * Making this something other than {@link #NOTIFICATION_ID} will
	 * cause Android to show multiple notifications, if multiple ACTION
	 * notifications are received.
	 * Use different from {@link #NOTIFICATION_ID} if you think you might
	 * receive multiple action notifications too fast.
	 * Must also be unique to your Project.
	 */
	public static int ACTION_PUSH_NOTIFICATION_ID = 123;


	/**
	 * Maps a sender ("from" value) to the service class that should receive that sender's
	 * messages.
	 */
	private static Hashtable<String, Class<?>> gcmListenerServices = new Hashtable<>();
	
	public static void addGcmListenerService(String from, Class<?> service) {
		gcmListenerServices.put(from, service);
	}
	
	public static final String TAG = "PushService";

	private Bitmap cachedIconBitmap;
	/**
	 * Get the icon resource for the Application
	 */
	public abstract int getApplicationIcon();
	
	/**
	 * The icon to be displayed in the status bar for push notifications
	 */
	public abstract int getPushNotificationIcon();
	
	/**
	 * Decodes the icon once per service instance and reuses the bitmap afterwards.
	 */
	protected Bitmap getApplicationIconBitmap() {
		if (cachedIconBitmap == null) {
			cachedIconBitmap = BitmapFactory.decodeResource(App.get().getResources(), getApplicationIcon());
		}
		return cachedIconBitmap;
	}
	
	public static void cancelAllNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the shared ordinary notification is cancelled; action notifications with
		// ACTION_PUSH_NOTIFICATION_ID stay.
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	protected NotificationChannel mChannel;
	protected NotificationChannel mSilentChannel;
	protected NotificationManager mNotificationManager;

	/**
	 * On Android O and newer a channel is required; it is created lazily on first use and reused.
	 * Relies on onCreate() having set mNotificationManager.
	 */
	public String getDefaultAppNotificationChannelId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mChannel != null) {
				return mChannel.getId();
			}
			// Create a default channel
			String name = "General messages";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			mChannel = new NotificationChannel("my_channel_01", name, importance);
			mChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
			// Configure the notification channel.
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			mNotificationManager.createNotificationChannel(mChannel);
			return mChannel.getId();
			
		} else {
			return "miscellaneous";
		}
	}

	/**
	 * Same as the default channel but without sound, vibration or badge; used when the push sets
	 * sound to 0.
	 */
	public String getSilentAppNotificationChannelId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mSilentChannel != null) {
				return mSilentChannel.getId();
			}
			// Create a silent channel
			String name = "Silent messages";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			mSilentChannel = new NotificationChannel("my_channel_02", name, importance);
			mSilentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
			// Configure the notification channel.
			mSilentChannel.enableLights(true);
			mSilentChannel.setSound(null, null);
			mSilentChannel.setShowBadge(false);
			mSilentChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mSilentChannel);
			return mSilentChannel.getId();

		} else {
			return "miscellaneous";
		}
	}

	public abstract Class<?> getMainActivityClass();
	
	public abstract void notifyApplicationAboutPush(String msg, Map<String, String> data);

	public abstract boolean shouldReloadContent(boolean latest);
	
	/**
	 * Return whether the Application that is receiving the push is active in-app 
	 * <br><br> Useful for e.g. disabling the PushNotification if user is on the Product Detail Screen for the Product for which he received a "now available" push notification
	 */
	public abstract boolean isApplicationActive();

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void startService(Context context) {
		try {
			// Token retrieval is asynchronous; on failure nothing is registered and no retry
			// happens here.
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(@NonNull Task<InstanceIdResult> task) {
					if (!task.isSuccessful()) {
						return;
					}

					// Get new Instance ID token
					@Nullable String token = task.getResult().getToken();

					if (PushManager.get() != null) {
						PushManager.get().registerForPushes(token);
					}

					// Called even when PushManager was never initialised, and token may be null.
					App.get().onPushTokenReceived(token);
				}
			});
		} catch (Throwable e) {
			Log.e(TAG, "startServiceFailed!", e);
		}
	}

	public static void stopService(Context context) {
	}

	/**
	 * Returns null when the "acction" entry is missing or is not valid JSON.
	 */
	public static JSONObject getActionJSONObject(Map<String, String> data) {
		try {
			String actionJson = data.get("acction");
			return new JSONObject(actionJson);
		} catch (Throwable e) {
			// no action JSON in the push data
		}
		return null;
	}
	
	public abstract String getApplicationName(Context context);

	protected String getDefaultPushMsg() {
		return null;
	}


	/**
	 *  override this method in subclasses to perform an action when a push is received
	 *  @return true if the action doesn't require displaying the standard notification
	 */
	public boolean processPushAction(Map<String, String> data){
		if(AutoDownloadService.processPush(data))
			return true;
		return false;
	}
	
	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (!C.IS_LIVE_BUILD){
			FLog.log(TAG, "PushService.onMessageReceivedwith: from="+remoteMessage.getFrom()+"\nwith data="+remoteMessage.getData().toString());
		}

		Intent data = null;
		try {
			// For a registered sender, the payload plus "from" is packed into an intent aimed at
			// that service, which is then started with it.
			if(gcmListenerServices.get(remoteMessage.getFrom())!=null) {
				final Bundle extras = new Bundle();
				for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
					extras.putString(entry.getKey(), entry.getValue());
				}
				extras.putString("from", remoteMessage.getFrom());
				data = new Intent();
				data.putExtras(extras);
			}

			if(data!=null){
				data.setAction("com.google.android.c2dm.intent.RECEIVE");
				data.setComponent(new ComponentName(App.get(), gcmListenerServices.get(remoteMessage.getFrom())));
				App.get().startService(data);
			}
        } catch (Throwable e1) {
	        e1.printStackTrace();
        }
		
		
		String alert = remoteMessage.getData().get(EXTRA_MESSAGE);
		
		// A missing or non-numeric "sound" leaves the default 1; only an explicit 0 makes the push
		// silent.
		int sound = 1;//by default always has a sound
		try{
			String strSound = remoteMessage.getData().get("sound");
			sound = Integer.parseInt(strSound);
		}catch(Throwable e){}
		
		String mediaURL = null;
		try {
			mediaURL = remoteMessage.getData().get("media-url");
		} catch (Throwable e) {}
		
		if (alert == null || alert.length()==0)
			alert = getDefaultPushMsg();
		
		// Last fallback: take the alert text from the JSON in the "apps" entry; if that fails
		// alert stays null and no notification is shown.
		if(alert==null){
			String strApp = remoteMessage.getData().get("apps");
			try {
				JSONObject result = new JSONObject(strApp);
				alert = result.optString("alert");
				result.optInt("content-available", 0);
			} catch (Throwable e) {
			}
		}
		
		
		JSONObject actionJSON = getActionJSONObject(remoteMessage.getData());
		
		// Runs before the visibility check, so action handling such as auto-download happens even
		// when no notification is shown.
		boolean isExternalAction = processPushAction(remoteMessage.getData());
		
		// Nothing is shown or forwarded while the app is active or an action has claimed the push.
		if(!(isApplicationActive()) && !isExternalAction){
			if (alert != null) {

				try {
					String applicationName = getApplicationName(App.get());
					String tickerText = alert;
					if (applicationName != null) {
						tickerText = applicationName + ": " + alert;
					}
					Intent intent = getStartupActivityIntent(App.get(), remoteMessage.getData());

					// add data to intent
					for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
						intent.putExtra(entry.getKey(), entry.getValue());
					}

					intent.putExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT, true);
					intent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE, applicationName);
					intent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE, alert);
					
					// Request code -1 is used for every push, so all notifications share this
					// PendingIntent slot.
					PendingIntent contentIntent = PendingIntent.getActivity(App.get(), -1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

					boolean mustPersistNofitication = sound != 0;
					final String channelId = mustPersistNofitication ? getDefaultAppNotificationChannelId() : getSilentAppNotificationChannelId() ;
					
					
					// Action pushes use a separate ID so they do not replace an ordinary push
					// notification, and vice versa.
					final int notificationID = actionJSON == null ? NOTIFICATION_ID : ACTION_PUSH_NOTIFICATION_ID;//action pushes use their own notification id
					
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get(), channelId);
					builder.setWhen(System.currentTimeMillis());
					builder.setAutoCancel(true);
					if(sound==0) {
						builder.setDefaults(Notification.DEFAULT_LIGHTS);
						builder.setSound(null);
					} else {
						builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
					}
					builder.setTicker(tickerText);
					builder.setContentTitle(applicationName);
					builder.setContentText(alert);
					builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
					builder.setContentIntent(contentIntent);
					builder.setSmallIcon(getPushNotificationIcon());
					
					// With a media URL the notification is posted from the Glide callback, so it
					// appears only after the image load completes, fails or the target is cleared.
					if(mediaURL!=null&&mediaURL.length()>0) {
						Glide.with(App.get().getApplicationContext())
								.asBitmap()
								.load(mediaURL)
								.signature(new ObjectKey(mediaURL))
								.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
								.into(new CustomTarget() {
									@Override
									public void onLoadCleared(@Nullable Drawable arg0) {
										Notification note=builder.build();
										mNotificationManager.notify(notificationID, note);
								    }
									@Override
									public void onLoadFailed(@Nullable Drawable errorDrawable) {
										Notification note=builder.build();
										mNotificationManager.notify(notificationID, note);
								    }
									@Override
									public void onResourceReady(@NonNull Object r, @Nullable Transition transition) {
										Bitmap bigPicture = (Bitmap)r;
										// Passing null to bigLargeIcon hides the large icon in the
										// expanded view, so the image is not shown twice.
										builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).bigLargeIcon(null));
										builder.setLargeIcon(bigPicture);
										Notification note=builder.build();
										mNotificationManager.notify(notificationID, note);
								    }
								});
					} else {
						Notification note=builder.build();
						mNotificationManager.notify(notificationID, note);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error showing push notification!", e);
				}
			}
			// Called even when alert is null or showing the notification failed.
			notifyApplicationAboutPush(alert, remoteMessage.getData());
		}
	}
	
	/**
	 * Called when a new push token is issued
	 */
	@Override
	public void onNewToken(String refreshedToken) {
		super.onNewToken(refreshedToken);
		if (PushManager.get() != null) {
			PushManager.get().registerForPushes(refreshedToken);
		}

		// Unlike PushManager.get(), App.get() is used without a null check.
		App.get().onPushTokenReceived(refreshedToken);
	}
	
	public Intent getStartupActivityIntent(Context appContext, Map<String, String> data) {
		Intent intent = new Intent(appContext, getMainActivityClass());
		JSONObject actionJSON = getActionJSONObject(data);
		if (actionJSON != null) {
			// With a "deeplink" entry the main activity is opened as ACTION_VIEW on that URI
			// instead of a plain launch.
			String deeplink = actionJSON.optString(ACTION_DEEPLINK, null);
			if (deeplink != null) {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(deeplink));
			}
		}
		return intent;
	}
	
	
	
	/**
	 * Removes only the markers this service adds, so a handled intent is not treated as
	 * push-originated again; the copied push data extras stay.
	 */
	public static void clearPushOriginatedDateFromIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		intent.removeExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT);
		intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE);
		intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE);
	}
	
	public static boolean isPushOriginatedIntent(Intent intent) {
		if (intent == null) {
			return false;
		}
		return intent.getBooleanExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT, false);
	}

}
