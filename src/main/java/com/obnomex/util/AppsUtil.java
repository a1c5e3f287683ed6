/*
 * Static helpers for other installed packages and their store pages. Store links are built by
 * appending a package name to a fixed prefix, and getAppProps wraps a PackageManager lookup in an
 * AppProps that can open the store page or launch the app. getThisAppProps runs the same lookup
 * for this app through App.get(). Other helpers find this process's RunningAppProcessInfo and test
 * an Intent's data URI against a prefix.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obnomex.p4p.App;

import java.util.List;

public class AppsUtil {
	
	public static final String GOOGLE_PLAY_STORE_LINK_PREFFIX = "https://play.google.com/store/apps/details?id=";
	public static final String AMAZON_APPSTORE_LINK_PREFFIX = "http://www.amazon.de/gp/mas/dl/android?p=";

	public static final String getAmazonStoreLink(String pkg) {
		return AMAZON_APPSTORE_LINK_PREFFIX + pkg;
	}

	/**
	 * Any failure of the lookup, such as an unknown package, yields installed false with no launch
	 * intent or version info. An installed package without a launcher entry still gets a null
	 * launch intent, which canLaunch reports.
	 */
	public static final AppProps getAppProps(Context ctx, String pkg) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(pkg,
					PackageManager.GET_ACTIVITIES);
			Intent lauchIntent = pm.getLaunchIntentForPackage(pkg);
			AppProps p = new AppProps(pkg, true, lauchIntent);
			if (info != null) {
				p.setVersionInfo(info.versionName, info.versionCode);
			}
			return p;
		} catch (Throwable t) {
			return new AppProps(pkg, false, null);
		}
	}

	public static final String getGooglePlayStoreLink(String pkg) {
		return GOOGLE_PLAY_STORE_LINK_PREFFIX + pkg;
	}
	
	public static final AppProps getThisAppProps() {
		return AppsUtil.getAppProps(App.get(), App.get().getPackageName());
	}

	/**
	 * Scans the running processes for the entry whose pid matches this process; returns null if
	 * none matches or the lookup throws.
	 */
	public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(Context ctx) {
		try {
			int myPid = android.os.Process.myPid();
			ActivityManager activityManager = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> pids = activityManager
					.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : pids) {
				if (info.pid == myPid) {
					return info;
				}
			}
		} catch (Throwable t) {
		}
		return null;
	}

	public static final String getStoreLink(boolean amazon, String pkg) {

		if (amazon) {
			return getAmazonStoreLink(pkg);
		} else {
			return getGooglePlayStoreLink(pkg);
		}
	}

	public static final boolean isAppInstalled(Context ctx, String pkg) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A prefix test on the whole URI string, so for example "myapp" also matches data starting
	 * with "myapp2:". An intent without data returns false.
	 */
	public static boolean wasApplicationStartedByURLSchame(Intent intent,
			String sheme) {
		Uri data = intent.getData();
		if (data == null) {
			return false;
		}

		return data.toString().startsWith(sheme);
	}

	public static class AppProps {
		private String packageName;
		private boolean installed;
		private Intent launchIntent;
		private String versionName;
		private long versionCode;

		private AppProps(String packageName, boolean installed, Intent launchIntent) {
			this.packageName = packageName;
			this.installed = installed;
			this.launchIntent = launchIntent;
			// -1 and null mark the version info as unknown until setVersionInfo runs.
			this.versionCode = -1;
			this.versionName = null;
		}

		void setVersionInfo(String pName, long pCode) {
			this.versionName = pName;
			this.versionCode = pCode;
		}

		public boolean canLaunch() {
			return launchIntent != null;
		}

		public Intent getLaunchIntent() {
			return launchIntent;
		}

		public long getVerionCode() {
			return versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		/**
		 * Opens the store page in a new task; returns false if building or starting the intent
		 * throws, for example when no activity can handle it.
		 */
		public boolean gotoStore(Activity act, boolean amazon) {
			try {
				String link = AppsUtil.getStoreLink(amazon, packageName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(link));
				act.startActivity(intent);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}

		public boolean isInstalled() {
			return installed;
		}

		/**
		 * Any exception from startActivity is turned into a false result.
		 */
		public boolean startApp(Activity ctx) {
			try {
				ctx.startActivity(launchIntent);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}
	}

}
