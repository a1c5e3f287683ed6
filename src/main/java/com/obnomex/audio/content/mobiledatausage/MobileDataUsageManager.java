/*
 * Decides whether to show a hint about mobile data use, keeping its state in the private
 * preferences file "prefs". The hint is due only when it is enabled, at least 24 hours have passed
 * since the recorded last display, and the active network is mobile. Callers mark each display
 * with setMobileDataUsageHintShown so that the next check waits a day.
 */
package com.obnomex.audio.content.mobiledatausage;

import android.content.Context;
import android.net.ConnectivityManager;

public class MobileDataUsageManager {
	protected Context mContext;

	public MobileDataUsageManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Enables or disables the mobile data usage hint.
	 * Stored in the shared prefs named "prefs".
	 * */
	public void setMobileDataUsageHintEnabled(boolean enabled) {
		mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("prefs_mobile_data_usage_hint_enabled", enabled).apply();
	}

	public void setMobileDataUsageHintShown() {
		// Stores the current wall-clock time. Without this call the stored time stays at its
		// default of 0, so every check on a mobile connection passes the 24-hour test.
		mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("prefs_mobile_data_usage_hint_last_visible_date", System.currentTimeMillis()).apply();
	}
	
	public boolean isMobileConnection() {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
		return connectivityManager!=null 
				&& connectivityManager.getActiveNetworkInfo()!= null 
				&& connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
	}
	
	public boolean shouldShowMobileDataUsageFragment() {
		final boolean isFeatureEnabled = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("prefs_mobile_data_usage_hint_enabled", true);
		final long lastFragmentShownInMillis = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("prefs_mobile_data_usage_hint_last_visible_date", 0); //default value so it is viewed at least once
		final long elapsedTimeSinceLastDisplayInMillis = System.currentTimeMillis() - lastFragmentShownInMillis;
		// For example, a hint shown 10 hours ago gives 36,000,000 ms, which is below 86,400,000,
		// so the hint is suppressed.
		final boolean maximalOneShowAFulldayIsReached = (elapsedTimeSinceLastDisplayInMillis < TWENTY_FOUR_HOURS_IN_MS);
		final boolean forceCellular = isMobileConnection();
		final boolean shouldShowMobileDataUsageNotice = isFeatureEnabled && !maximalOneShowAFulldayIsReached && forceCellular;
		return shouldShowMobileDataUsageNotice;
	}
	
	public static final long TWENTY_FOUR_HOURS_IN_MS =  24 * 60 * 60 * 1000;
}
