/*
 * Times how long the app has been in the foreground and, once a stored threshold passes, leads the
 * user through up to three dialogs: a start question, then either a rating prompt or a feedback
 * prompt. onApplicationResume, which init also calls, loads the preferences and thresholds and
 * starts a background thread. That thread adds 5000 ms to a persisted counter every 5 seconds and
 * calls showDueRatingPopup; onApplicationPause stops it. Progress lives in the
 * "spPopRatingManager" preferences as flags for first show, remind, remind after skip, disabled
 * and remote active, so it survives restarts. The button listeners update those flags, zero the
 * counter and either open the next dialog or restart the timer.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4plib.R;

public abstract class P4PPopupRatingManager {

	protected static final boolean DEBUG = true;
	public static final String TAG = "P4PPopupRatingManager";
	public static String P4P_PARAM_DISABLED = "P4PRatingDisable";						// Ratig Popup implementation: disable if set value > 0
	public static String P4P_PARAM_SHOW_THRESHOLD = "P4PRatingShow";					// Ratig Popup implementation: set time in minutes
	public static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "P4PRatingRemind";		// Ratig Popup implementation: set time in minutes
	public static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "P4PRatingSkip";			// Ratig Popup implementation: set time in minutes
	/**
	 * Static, so shared by every instance; onApplicationPause sets it false, and the timer loop
	 * checks it after each sleep and quits once it is false.
	 */
	protected static boolean mAppIsRunning;
	/**
	 * Set true by each show*PopupImpl and false by every button listener; while it is true,
	 * showDueRatingPopup opens nothing, so no second start popup is stacked on a visible one.
	 */
	protected static boolean mIsDialogActive;

	/**
	 * Set by init and returned by get; null until init runs.
	 */
	protected static P4PPopupRatingManager mInstance;
	protected Activity mCtx;

	private SharedPreferences prefs;

	/**
	 * The current timer thread, or null when stopped; startRatingThread replaces it.
	 */
	private Thread ratingThread;

	protected enum RatingPopupType {
		Start,			// initial popup: wanna participate?
		Rating,			// second popup: rate now?
		Cancel			// third popup: sorry to hear. What's wrong
	}

	/**
	 * Thresholds are milliseconds compared with the running counter: 10 * 60 * 1000 = 600000, ten
	 * minutes. onApplicationResume reloads them from preferences with the same default.
	 */
	private int showThresholdTime = 10 * 60 * 1000;
	private int remindThresholdTime = 10 * 60 * 1000;
	private int skipThresholdTime = 10 * 60 * 1000;

	/**
	 * Opens the same preferences file that onApplicationResume reopens, so prefs is non-null from
	 * construction on.
	 */
	public P4PPopupRatingManager(Activity ctx) {
		super();
		mCtx = ctx;
		prefs = mCtx.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Counts the running time in 5 second steps and shows a popup once a threshold is reached.
	 */
	private final Runnable ratingRunnable = new Runnable() {
		public void run() {
			try {
				while (true) {
					// Sleeping first means the counter rises only after a full 5 seconds;
					// interrupt() from stopRatingThread makes this sleep throw
					// InterruptedException, and the catch then ends the thread.
					Thread.sleep(5000);

					// Also stops once setDisabled has turned off the remote switch spRatingActive.
					if (prefs == null || !mAppIsRunning || !prefs.getBoolean("spRatingActive", true)) {
						return;
					}

					// Running time accumulates in preferences, not in memory, so it carries across
					// pauses and restarts until a listener or resetRatingState zeroes it; for
					// example, 120 ticks give 600000 ms.
					long count = prefs.getLong("spTimeRunningStart", 0) + 5000;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("spTimeRunningStart", count);
					editor.commit();
					// Runs on this background thread; if a popup is due, stopRatingThread
					// interrupts this same thread, so the next sleep throws at once and the loop
					// ends.
					showDueRatingPopup(P4PPopupRatingManager.this);
				}
			} catch (Exception ex) {
				String msg = "mRatingRunnable, run() ex:\n" + ex;
			}
		}
	};

	/**
	 * Checks three triggers in order: first show, plain remind, and remind after skip. The first
	 * one whose flag is set and whose threshold the counter exceeds stops the timer and opens the
	 * start popup. All three are skipped when showThresholdTime is 0 or less, as after
	 * setShowThresholdTime("0").
	 */
	static void showDueRatingPopup(P4PPopupRatingManager ratingManagerImpl) {
		boolean needsToShow = ratingManagerImpl.prefs.getBoolean("spNeedToShow", true);
		long startCount = ratingManagerImpl.prefs.getLong("spTimeRunningStart", 0);

		if (ratingManagerImpl.showThresholdTime > 0) {
			// The test is strictly greater, so with the 600000 ms default the earliest hit is
			// 605000 ms, on the 121st tick.
			if (!mIsDialogActive && needsToShow && startCount > ratingManagerImpl.showThresholdTime) {
				ratingManagerImpl.stopRatingThread();
				ratingManagerImpl.showStartPopupImpl();
			} else {
				boolean needsToRemind = ratingManagerImpl.prefs.getBoolean("spNeedToRemind", false);

				if (!mIsDialogActive && needsToRemind && startCount > ratingManagerImpl.remindThresholdTime) {
					ratingManagerImpl.stopRatingThread();
					ratingManagerImpl.showStartPopupImpl();
				} else {
					boolean needsToRemindAfterSkip = ratingManagerImpl.prefs.getBoolean("spNeedToRemindAfterSkip", false);

					if (!mIsDialogActive && needsToRemindAfterSkip && startCount > ratingManagerImpl.skipThresholdTime) {
						ratingManagerImpl.stopRatingThread();
						ratingManagerImpl.showStartPopupImpl();
					}
				}
			}
		}
	}

	/**
	 * Handles both start-popup buttons. The first show is marked done and the counter zeroed
	 * before branching, so later prompts come only through the remind flags; Yes leads to the
	 * rating popup and No to the feedback popup.
	 */
	private final DialogInterface.OnClickListener startDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("spNeedToShow", false);
				editor.putLong("spTimeRunningStart", 0);
				editor.commit();
			}
			// Cleared before the next show*PopupImpl call, which sets it true again.
			mIsDialogActive = false;

			switch (i) {
				case Dialog.BUTTON_POSITIVE:
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);
					showRatingPopupImpl();
					break;

				case Dialog.BUTTON_NEGATIVE:
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);
					showCancelPopupImpl();
					break;

				default:
					break;
			}

			trackEvent(RatingPopupType.Start, i);
		}
	};

	/**
	 * Rating-popup buttons clear both remind flags and the counter first, then may set one flag
	 * again. Rate opens the store and stops the timer; with no flag left set, onApplicationResume
	 * will not restart it until a version change resets the state. No sets remind-after-skip and
	 * Remind sets remind, and each restarts the timer, so the start popup returns after
	 * skipThresholdTime or remindThresholdTime.
	 */
	private final DialogInterface.OnClickListener ratingDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("spNeedToRemind", false);
				editor.putBoolean("spNeedToRemindAfterSkip", false);
				editor.putLong("spTimeRunningStart", 0);
				editor.commit();
			}
			mIsDialogActive = false;

			switch (i) {
				case Dialog.BUTTON_POSITIVE:
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);
					P4PPopupRatingManager.this.launchRateTheApp();
					stopRatingThread();
					break;

				case Dialog.BUTTON_NEGATIVE:

					if (prefs != null) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("spNeedToRemindAfterSkip", true);
						editor.commit();
					}
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);
					startRatingThread();
					break;

				case Dialog.BUTTON_NEUTRAL:

					if (prefs != null) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("spNeedToRemind", true);
						editor.commit();
					}
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);
					startRatingThread();
					break;

				default:
					break;
			}

			trackEvent(RatingPopupType.Rating, i);
		}
	};

	/**
	 * Feedback-popup buttons both set spRatingDisabled, which stops onApplicationResume from
	 * starting the timer until resetRatingState clears it.
	 */
	private final DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {

			mIsDialogActive = false;

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("spRatingDisabled", true);
				editor.commit();
			}

			switch (i) {
				case Dialog.BUTTON_POSITIVE:
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);

					// Feedback runs only when there is an activity; the catch keeps an exception
					// from the subclass from skipping trackEvent.
					if (mCtx != null) {
						try {
							launchMailFeedbackImpl();
						} catch (Exception ex) {
							String msg = "launchMailFeedback(), ex " + ex;
						}
					}
					break;

				case Dialog.BUTTON_NEGATIVE:
					P4PPopupRatingManager.dismissDialog(P4PPopupRatingManager.this, dialogInterface);
					break;

				default:
					break;
			}

			trackEvent(RatingPopupType.Cancel, i);
		}
	};

	/**
	 * Opens the store page of this app (Amazon on Kindle devices, Google Play otherwise).
	 */
	private void launchRateTheApp() {

		// When this flag is true, the store app's own URI scheme is tried first, and the store's
		// web page if starting it throws anything. Otherwise the market URI is tried, and the web
		// page only on ActivityNotFoundException. Other exceptions are caught, so the listener
		// always continues.
		if (App.get().AMAZON_KINDLE()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("amzn://apps/android?p=" + mCtx.getPackageName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mCtx.startActivity(intent);
			} catch (Exception ex) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + mCtx.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mCtx.startActivity(intent);
				} catch (Exception ex2) {
					String msg = "launchRateTheApp(), ex " + ex2;
				}
			}
		} else {
			try {
				Uri uri = Uri.parse("market://details?id=" + mCtx.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NO_HISTORY keeps the store activity out of the history stack, and NEW_DOCUMENT
				// with MULTIPLE_TASK opens it as a separate task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					mCtx.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					mCtx.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + mCtx.getPackageName())));
				}
			} catch (Exception ex) {
				String msg = "launchRateTheApp(), ex " + ex;
			}
		}
	}

	static void dismissDialog(P4PPopupRatingManager ratingManagerImpl, DialogInterface dialogInterface) {

		if (dialogInterface != null) { dialogInterface.dismiss(); }
	}

	public static P4PPopupRatingManager get() {
		return mInstance;
	}

	/**
	 * Restores the first-run state: counter zero, first show pending, and both remind flags and
	 * the disabled flag cleared; spRatingActive is left as it is.
	 */
	private void resetRatingState() {

		if (prefs == null) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("spRatingDisabled", false);
		editor.putLong("spTimeRunningStart", 0);
		editor.putBoolean("spNeedToShow", true);
		editor.putBoolean("spNeedToRemindAfterSkip", false);
		editor.putBoolean("spNeedToRemind", false);
		editor.commit();
	}

	/**
	 * This Method is used to initialise a specific instance of P4PPopupRatingManager
	 * @param activity
	 * @param ratingManagerImpl
	 */
	public static void init(Activity activity, P4PPopupRatingManager ratingManagerImpl) {
		// Replaces the singleton and starts it as if the app had just resumed with this activity.
		mInstance = ratingManagerImpl;

		if (mInstance != null) {
			mInstance.onApplicationResume(activity);
		}
	}

	private void startRatingThread() {
		// The old thread is interrupted before a new one begins, so the counter is not ticked
		// twice per interval by this instance.
		stopRatingThread();
		try {
			ratingThread = new Thread(ratingRunnable);
			ratingThread.start();
		} catch (Exception ex)  {
			String msg = "startRatingThread(), ex:\n" + ex;
		}
	}

	private void stopRatingThread() {

		if (ratingThread == null) { return; }
		try {
			// interrupt only signals; the thread ends when its sleep throws, which may be after
			// this method returns.
			ratingThread.interrupt();
			ratingThread = null;
		} catch (Exception ex)  {
			String msg = "stopRatingThread(), ex:\n" + ex;
		}
	}

	protected Activity getActivity() {
		return mCtx;
	}

	public void onApplicationPause(Activity activity) {
		stopRatingThread();
		mAppIsRunning = false;
	}

	/**
	 * Must run on each resume. It records the activity used for dialogs and the store, reloads the
	 * thresholds, resets the state on a version change and restarts the timer.
	 */
	public void onApplicationResume(Activity activity) {
		mAppIsRunning = true;
		long time = System.currentTimeMillis();
		mCtx = activity;

		// With no activity, mAppIsRunning stays true but no timer is started.
		if (mCtx == null) { return; }
		prefs = mCtx.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);

		if (prefs != null) {
			showThresholdTime = prefs.getInt("spSowTime", 10 * 60 * 1000);
			remindThresholdTime = prefs.getInt("spRemindTime", 10 * 60 * 1000);
			skipThresholdTime = prefs.getInt("spSkipTime", 10 * 60 * 1000);
		}

		// if appVersion has changed, allow showing the popups again
		if (prefs != null) {
			int appVersionCode = prefs.getInt("spAppVersion", -1);
			int currentAppVersionCode = C.get.getAppVersionCode(mCtx);

			// The first run reads the default -1, so any current code above it resets the state;
			// for example, stored 41 and current 42 give a fresh first show with a zero counter.
			if (appVersionCode < currentAppVersionCode) {
				prefs.edit().putInt("spAppVersion", currentAppVersionCode).commit();
				resetRatingState();
			}
		}

		/**
		 Read persisted flag of the rate popup
		 */
		boolean isRatingEnabled = (prefs.getBoolean("spRatingActive", true))
				&& (!prefs.getBoolean("spRatingDisabled", false))
				&& ((prefs.getBoolean("spNeedToShow", true))
				|| (prefs.getBoolean("spNeedToRemind", false))
				|| (prefs.getBoolean("spNeedToRemindAfterSkip", false)) );

		// The timer starts only if the remote switch is on, the feedback path has not disabled
		// rating, and at least one of the three prompt flags is pending.
		if (isRatingEnabled) { startRatingThread(); }
	}

	/**
	 * @param value
	 */
	public void setDisabled(String value) {

		// Values are integer text: "1" turns rating off and resets the stored state, and "0" turns
		// it back on. Null or empty changes nothing, and non-numeric text throws
		// NumberFormatException from parseInt. Enabling starts no thread here; the timer resumes
		// at the next onApplicationResume.
		if (value != null && !value.isEmpty()) {
			boolean disabled = (Integer.parseInt(value) > 0);

			if (prefs != null) {
				prefs.edit().putBoolean("spRatingActive", !disabled).commit();
			}

			if (disabled) { resetRatingState(); }
		}
	}

	/**
	 * @param value
	 */
	public void setRemindThresholdTime(String value) {

		if (value != null && !value.isEmpty()) {
			// Converts minutes to milliseconds, so "30" gives 1800000, and stores the result so
			// onApplicationResume keeps it.
			remindThresholdTime = Integer.parseInt(value) * 60 * 1000;

			if (prefs != null) {
				prefs.edit().putInt("spRemindTime", remindThresholdTime).commit();
			}
		}
	}

	/**
	 * @param value
	 */
	public void setShowThresholdTime(String value) {

		if (value != null && !value.isEmpty()) {
			// "0" or a negative value makes showDueRatingPopup open nothing at all, including
			// reminders.
			showThresholdTime = Integer.parseInt(value) * 60 * 1000;

			if (prefs != null) {
				prefs.edit().putInt("spSowTime", showThresholdTime).commit();
			}
		}
	}

	/**
	 * @param value
	 */
	public void setSkipThresholdTime(String value) {

		if (value != null && !value.isEmpty()) {
			// Used after the No button of the rating popup; for example, "5" gives 300000 ms.
			skipThresholdTime = Integer.parseInt(value) * 60 * 1000;

			if (prefs != null) {
				prefs.edit().putInt("spSkipTime", skipThresholdTime).commit();
			}
		}
	}

	/**
	 * Called from the feedback popup's Yes button only when mCtx is non-null; exceptions it throws
	 * are caught there.
	 */
	protected abstract void launchMailFeedbackImpl();

	/**
	 * Builds the dialog on the UI thread because the timer thread also reaches these methods.
	 * setCancelable(false) means only a button closes it, so a listener always clears
	 * mIsDialogActive.
	 */
	protected void showCancelPopupImpl() {

		if (mCtx == null) { return; }
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder3 = new AlertDialog.Builder(mCtx);
				builder3.setTitle(R.string.ratingDialog3Title);
				builder3.setMessage(R.string.ratingDialog3Msg);
				builder3.setPositiveButton(R.string.ratingDialog3Yes, cancelDialogListener);
				builder3.setNegativeButton(R.string.ratingDialog3No, cancelDialogListener);
				builder3.setCancelable(false);
				builder3.create().show();
			}
		});
		// Set on the calling thread right after posting, before the dialog actually appears.
		mIsDialogActive = true;
	}

	/**
	 * All three buttons share ratingDialogListener, which tells them apart by the button value.
	 */
	protected void showRatingPopupImpl() {

		if (mCtx == null) { return; }
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(mCtx);
				builder2.setTitle(R.string.ratingDialog2Title);
				builder2.setMessage(R.string.ratingDialog2Msg);
				builder2.setPositiveButton(R.string.ratingDialogRateBtnLabel, ratingDialogListener);
				builder2.setNegativeButton(R.string.ratingDialogNoBtnLabel, ratingDialogListener);
				builder2.setNeutralButton(R.string.ratingDialogRemindBtnLabel, ratingDialogListener);
				builder2.setCancelable(false);
				builder2.create().show();
			}
		});
		mIsDialogActive = true;
	}

	/**
	 * Reached from the timer for all three triggers; both buttons go to startDialogListener.
	 */
	protected void showStartPopupImpl() {

		if (mCtx == null) { return; }
		mCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(mCtx);
				builder1.setMessage(R.string.ratingDialog1Title);
				builder1.setPositiveButton(R.string.ratingDialog1Yes, startDialogListener);
				builder1.setNegativeButton(R.string.ratingDialog1No, startDialogListener);
				builder1.setCancelable(false);
				builder1.create().show();
			}
		});
		mIsDialogActive = true;
	}

	/**
	 * @param type
	 * @param which
	 */
	protected void trackEvent(RatingPopupType type, int which) {

	}
}
