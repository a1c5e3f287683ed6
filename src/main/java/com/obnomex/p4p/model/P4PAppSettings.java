/*
 * Wraps the app's settings JSON and answers lookups by platform section, group and key, each
 * returning a caller-supplied default when any level is missing. fromJSON fixes the platform from
 * the App device flags, and the getSetting overloads differ in which sections they fall back to.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class P4PAppSettings {
	public static final String GROUP_DEFAULT = "default";
	public static final String OS_iOS = "iOS";
	public static final String OS_ANDROID = "Android";
	public static final String OS_KINDLE = "Kindle";
	public static final String OS_BLACKBERRY = "BB";
	public static final String OS_ALL = "forAll";
	
	private String platform;
	private JSONObject settings;
	
	public P4PAppSettings(){
		
	}
	
	/**
	 * Returns null instead of throwing when data is not a JSON object, including an empty string.
	 */
	public static P4PAppSettings fromJSON(final String data){
		try {
			final P4PAppSettings result = new P4PAppSettings();
			
			if(App.get().AMAZON_KINDLE()){
				result.platform = OS_KINDLE;
			} else
			if(App.get().BLACKBERRY()){
				result.platform = OS_BLACKBERRY;
			} else {
				result.platform = OS_ANDROID;
			}
			
			
			result.settings = new JSONObject(data);
			return result;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses groupChildId directly as the top-level section, with no platform or default fallbacks.
	 */
	public String getSetting(String groupChildId, String group, String setting, String def){
		JSONObject platformSettingsGroup =  settings.optJSONObject(groupChildId);
		if(platformSettingsGroup == null) return def;
		
		JSONObject s = platformSettingsGroup.optJSONObject(group);
		if(s == null) return def;
		
		return s.optString(setting, def);
	}
	
	/**
	 * Falls back from the platform section to forAll, and from the named group to default: on
	 * Android with only forAll.default.x = 1, getSetting("g", "x", "0") returns 1.
	 */
	public String getSetting(String group, String setting, String def){
		JSONObject platformSettings = settings.optJSONObject(platform);
		if(platformSettings == null) platformSettings = settings.optJSONObject(OS_ALL);
		if(platformSettings == null) return def;
		
		JSONObject defaultGroup = platformSettings.optJSONObject(group);
		if(defaultGroup == null) {
			defaultGroup = platformSettings.optJSONObject(GROUP_DEFAULT);
		}
		
		if(defaultGroup == null) return def;
		
		return defaultGroup.optString(setting, def);
	}
	
	/**
	 * The group argument is read as a key inside the default group of the platform or forAll
	 * section.
	 */
	public String getSetting(String group, String def){
		JSONObject platformDefault = settings.optJSONObject(platform);
		if(platformDefault == null) platformDefault = settings.optJSONObject(OS_ALL);
		
		if(platformDefault == null) return def;
		JSONObject defaultGroup = platformDefault.optJSONObject(GROUP_DEFAULT);
		if(defaultGroup == null) return def;

		return defaultGroup.optString(group, def);
	}
}
