/*
 * Keeps the push registration token and the server-side push on/off state in encrypted storage,
 * and syncs both with a push server. init creates the single shared instance and loads slot 2 (the
 * token, where an empty string means none) and slot 1 (the state, default true). If the normal
 * load fails, it falls back to data from DataMigration20160914. registerForPushes,
 * getCurrentPushState and setPushState each start a worker thread that sends a GET to the push
 * server URL taken from the app's main JSON. When the reply's errorCode is "OK", they update the
 * fields and save, and the state calls also post an event and call the listener.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends CryptedStorage{
	protected static final String TAG = "GCMPushManager";
	/**
	 * Volatile because worker threads write it while callers read it; holds the last state loaded
	 * or confirmed by the server.
	 */
	private volatile boolean savedPushState;
	/**
	 * if pushToken is null -> registration is unsuccessful,
	 * if pushToken is non-null -> user successfully registered
	 */
	private String pushToken;

	private static PushManager instance;
		
	/**
	 * Returns null until init has run.
	 */
	public static PushManager get() {
		return instance;
	}
	
	/**
	 * Replaces any earlier instance; the result tells whether either storage source could be
	 * loaded.
	 */
	public static boolean init(String filename, byte[] salt) {
		instance = new PushManager(filename, salt);
		return instance.load();
	}
	
	protected PushManager(String filename, byte[] salt) {
		super(filename, salt);
	}
	
	public boolean getCurrentPushState() {
		return getCurrentPushState(null);
	}
	
	public boolean getCurrentPushStateSaved(){
		return savedPushState;
	}
	
	/**
	 * return true if registered successfully
	 */
	public boolean isActive() {
		return pushToken != null;
	}
	
	@Override
	public synchronized boolean load() {
		boolean r = super.load();
		
		// Only consulted when the current encrypted file could not be loaded.
		if(!r)
			r = loadFrom(DataMigration20160914.get().loadOldPushManagerCryptedStorage());
		
		if (r) {
			pushToken = getString(2, null);
			// save writes "" for a null token, so an empty string is read back as no registration.
			if (pushToken != null && pushToken.length() == 0)
				pushToken = null;
			savedPushState = getBool(1, true);

			return true;
		}
		
		return false;
	}

	
	public void registerForPushes(final String token){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// With no push server URL configured, the thread ends silently: no request, no
					// save.
					if (App.get() == null || App.get().getState() == null || App.get().getState().getMainJSON() == null || App.get().getState().getMainJSON().getPushServerUrl() == null || App.get().getState().getMainJSON().getPushServerUrl().length() == 0) {
						return;
					}
					
					String newsstand = "0";
					
					if (C.get.NEWSSTAND) {
						newsstand = "1";
					}
					
					// The token is encoded with the platform default charset overload, while the
					// app id is encoded explicitly as UTF-8.
					String encodedParams = "opcode=register&token=" + URLEncoder.encode(token) + "&appid=" + URLEncoder.encode(C.get.getCompanyAppId(), "utf-8") + "&newsstand=" + newsstand;
					HttpHelper.Response<String> urlHelper = HttpHelper.RequestGet(App.get().getState().getMainJSON().getPushServerUrl()+"?"+encodedParams);
					if(urlHelper.commStatusOk()) {
						String webResult = urlHelper.getContent();
						JSONObject result=new JSONObject(webResult);
						// The token is kept only on an "OK" reply; a bad response, missing
						// errorCode or network failure falls into the empty catch and leaves the
						// old token.
						if(result.getString("errorCode").equalsIgnoreCase("OK")){
							pushToken = token;
							save();
						}
					}					
				} catch(Exception x){
				} 
			}
		}).start();
	}

	@Override
	public synchronized boolean save() {
		try {
			// Null is stored as "" so that load can map it back to null.
			if(pushToken==null)
				setString(2, "");
			else
				setString(2, pushToken);
			setBool(1, savedPushState);
			
			return super.save();
		} catch (Throwable e) {
			// Any storage failure is reported as false rather than thrown.
			return false;
		}
	}

	
	public static interface PushStateListener {
		void pushStateChanged(boolean enabled);
	}
	
	public void setPushState(boolean enabled) {
		setPushState(enabled, null);
	}
		
	public boolean getCurrentPushState(final PushStateListener pushSt){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (App.get() == null || App.get().getState() == null || App.get().getState().getMainJSON() == null || App.get().getState().getMainJSON().getPushServerUrl() == null || App.get().getState().getMainJSON().getPushServerUrl().length() == 0) {
						return;
					}
					
					String newsstand = "0";
					
					if (C.get.NEWSSTAND) {
						newsstand = "1";
					}
					
					String encodedParams = "opcode=getpushstate&"+"appid="+URLEncoder.encode(C.get.getCompanyAppId(), "utf-8") + "&newsstand=" + newsstand;
					HttpHelper.Response<String> urlHelper = HttpHelper.RequestGet(App.get().getState().getMainJSON().getPushServerUrl()+"?"+encodedParams);
					if(urlHelper.commStatusOk()) {
						String webResult = urlHelper.getContent();
						JSONObject result=new JSONObject(webResult);
						if(result.getString("errorCode").equalsIgnoreCase("OK")){
							// Any state value other than "true" (case-insensitive) is treated as
							// off.
							savedPushState = result.getString("state").equalsIgnoreCase("true");
							save();

							EV.post("evPushStateUpdated", savedPushState);

							if(pushSt!=null)
								pushSt.pushStateChanged(savedPushState);
						}
					}
				} catch(Exception x) {
					Log.e(TAG, "getCurrentPushState FAILED", x);
				}
			}
		}).start();
		
		// Returns the previously saved value at once, not this request's result; the fresh value
		// arrives later through the event and listener on the worker thread.
		return savedPushState;
	}
	
	public void setPushState(final boolean enabled, final PushStateListener pushSt){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean success = false;
				try {
					if (App.get() == null || App.get().getState() == null || App.get().getState().getMainJSON() == null || App.get().getState().getMainJSON().getPushServerUrl() == null || App.get().getState().getMainJSON().getPushServerUrl().length() == 0) {
						return;
					}
					
					String newsstand = "0";
					
					if (C.get.NEWSSTAND) {
						newsstand = "1";
					}
					
					String opcode;
					if(enabled)
						opcode="setpushstateon";
					else
						opcode="setpushstateoff";
					String encodedParams = "opcode="+opcode+"&appid="+URLEncoder.encode(C.get.getCompanyAppId(), "utf-8") + "&newsstand=" + newsstand;
					HttpHelper.Response<String> urlHelper = HttpHelper.RequestGet(App.get().getState().getMainJSON().getPushServerUrl()+"?"+encodedParams);
					if(urlHelper.commStatusOk()) {
						String webResult = urlHelper.getContent();
						JSONObject result=new JSONObject(webResult);
						success = result.getString("errorCode").equalsIgnoreCase("OK");
						if(success){
							// The local state changes only after the server confirms it.
							savedPushState = enabled;
							save();

							EV.post("evPushStateSaved", savedPushState);
							
							if(pushSt!=null)
								pushSt.pushStateChanged(savedPushState);
						}
					}
				}
				catch (Exception x) {
				}

				// Posted on a transport failure, a non-OK reply or an exception. It is not posted
				// when the URL check returns early, because that return leaves run before this
				// point.
				if(!success){
					EV.post("evPushStateSaveFailed", savedPushState);
				}
			}
		}).start();
	}
}
