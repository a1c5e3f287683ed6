/*
 * Runs an in-app rating prompt that is driven by accumulated foreground time. onApplicationResume
 * loads thresholds and state flags from a SharedPreferences file and starts a background thread
 * that adds 5000 ms to a stored counter every five seconds; onApplicationPause stops that thread.
 * When the counter passes the threshold for a pending step, the start dialog appears, and its
 * answer leads to a rating dialog or a cancel dialog. Each button click rewrites the persisted
 * flags, resets the counter and may restart the timer. The single enum instance holds the
 * activity, fragment manager and preferences that every step shares, so onApplicationResume or a
 * show*Popup method must run before any dialog can appear.
 */
package de.brimenex.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import de.brimenex.android.views.Dialogs;

/**
 * Single-constant enum used as a process-wide singleton; callers reach all state through INSTANCE.
 */
public enum PopupRatingManager
{
    INSTANCE;


    // p4p switches
    public final static String P4P_PARAM_SHOW_THRESHOLD = "RHPRatingP1"; // time running: show first popup
    public final static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "RHPRatingP2"; // time running dialog 2(remind): show popup2
    public final static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "RHPRatingP3"; // time running dialog 2(nein): show popup3


    /**
     * Feedback values start as empty strings, and the setters below reject null, so
     * sendFeedbackMail can format them without null checks.
     */
    private String feedbackMailAddress = "";
    private String feedbackAppId = "";
    private String feedbackDeviceId = "";
    private String feedbackAppVersion = "";
    private String feedbackAndroidOSVersion = "";
    private String feedbackAndroidHardwareName = "";
    private String feedbackAppName = "";
    private String feedbackC1Id = "";

    /**
     * Assigned by onApplicationResume and null before that; the timer loop and the dialog
     * listeners check it before reading or writing.
     */
    private SharedPreferences prefs;
    /**
     * Current timer thread; startTimer and onApplicationResume replace it, and stopTimer
     * interrupts and clears it.
     */
    private Thread thread;
    private AppCompatActivity activity;
    private FragmentManager fragmentManager;
    /**
     * Thresholds are milliseconds of counted foreground time; the default is 10*60*1000 = 600000
     * ms, and every resume overwrites them from preferences.
     */
    private static int showThresholdTime = 10*60*1000;//10 min mills
    private static int remindThresholdTime = 10*60*1000;
    private static int skipThresholdTime = 10*60*1000;
    /**
     * Set just after a dialog is posted and cleared by each dialog listener on click; while it is
     * true, showPopupIfDue opens nothing.
     */
    private static boolean dialogShowing = false;
    private static boolean appResumed = false;

    public static final String TAG = PopupRatingManager.class.getSimpleName();

    /**
     * Interrupting the thread ends its sleep with an InterruptedException, which run() catches to
     * exit; clearing appResumed also makes the loop return at its next check.
     */
    public void onApplicationPause(AppCompatActivity activity)
    {
        stopTimer();
        appResumed = false;
    }

    /**
     * A null activity still sets appResumed and clears the stored activity, but it returns before
     * any state is loaded or the timer starts.
     */
    public void onApplicationResume(AppCompatActivity activity)
    {
        appResumed = true;
        long timeAtResume = System.currentTimeMillis();

        this.activity = activity;

        if(activity==null) return;

        fragmentManager = this.activity.getSupportFragmentManager();
        // This file keeps the counter, the flags, the thresholds and the mail address across
        // restarts; the defaults passed to getInt match the field defaults.
        prefs = this.activity.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);

        /////////////////////////////////////////////////////////////////////
        if(prefs!=null){
            showThresholdTime = prefs.getInt("spSowTime", 10*60*1000);
            remindThresholdTime = prefs.getInt("spRemindTime", 10*60*1000);
            skipThresholdTime = prefs.getInt("spSkipTime", 10*60*1000);
            feedbackMailAddress = prefs.getString("spFeedbackMailAddress", "");
        }

        if(prefs!=null)
        {
            // re init on version change
            int lastAppVersion = prefs.getInt("spAppVersion", -1);
            // A stored marker below 232, including the -1 default on first run, resets the flow:
            // counter to zero, first popup pending, reminders off and rating enabled. The marker
            // is written first, so the reset does not repeat while 232 stays stored.
            if(lastAppVersion<232)
            {
                prefs.edit().putInt("spAppVersion", 232).commit();
                if(prefs!=null)
                {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("spRatingDisabled", false);
                    edit.putLong("spTimeRunningStart", 0);
                    edit.putBoolean("spNeedToShow", true);
                    edit.putBoolean("spNeedToRemindAfterSkip", false); // the pop 3
                    edit.putBoolean("spNeedToRemind", false);
                    edit.commit();
                }
            }
        }


        // These local defaults match the preference defaults and stay in effect only when prefs is
        // null.
        boolean ratingDisabled = false;
        boolean needToShow = true;
        boolean needToRemind = false;
        boolean needToRemindAfterSkip = false;





        if(prefs!=null)
        {
            ratingDisabled = prefs.getBoolean("spRatingDisabled", false);
            needToShow = prefs.getBoolean("spNeedToShow", true);
            needToRemind = prefs.getBoolean("spNeedToRemind", false);
            needToRemindAfterSkip = prefs.getBoolean("spNeedToRemindAfterSkip", false);



        }

        // start the timer only while some popup is still pending
        boolean otherDialogRunning = !ratingDisabled && (needToShow || needToRemind || needToRemindAfterSkip);
        // Example: after the cancel dialog, spRatingDisabled is true and no thread starts; after a
        // remind choice, spNeedToRemind is true and counting continues from the stored counter.
        if(otherDialogRunning) {
            // Interrupts any previous thread first, so a repeated resume does not leave two loops
            // each adding 5000 ms per tick.
            stopTimer();

            try
            {
                thread = new Thread(timerRunnable);
                thread.start();
            } catch (Exception e) { }
        }
    }

    /**
     * Null or empty input leaves the address unchanged. The value is written to preferences only
     * once prefs exists, and each resume reloads the address from preferences, so call this after
     * onApplicationResume for the value to persist.
     */
    public void setFeedbackMailAddress(String value)
    {
        if(value == null || value.isEmpty()) return;
        feedbackMailAddress = value;

        if(prefs == null) return;
        prefs.edit().putString("spFeedbackMailAddress", feedbackMailAddress).commit();
    }
    /**
     * The input is minutes, so "15" becomes 15*60*1000 = 900000 ms; parseInt throws
     * NumberFormatException for null, empty or non-numeric text.
     */
    public void setShowThresholdTime(String value)
    {
        showThresholdTime = Integer.parseInt(value)*60*1000;
        if(prefs!=null)prefs.edit().putInt("spSowTime", showThresholdTime).commit();
    }

    /**
     * Null or empty input copies the current show threshold in memory only; nothing is written, so
     * the next resume reloads the stored or default remind time.
     */
    public void setRemindThresholdTime(String value)
    {
        if(value ==null || value.isEmpty()) {
            remindThresholdTime = showThresholdTime;
            return;
        }
        remindThresholdTime = Integer.parseInt(value)*60*1000;
        if(prefs==null) return;
        prefs.edit().putInt("spRemindTime", remindThresholdTime).commit();
    }

    /**
     * Same fallback as the remind threshold: null or empty input copies the show threshold without
     * persisting it.
     */
    public void setSkipThresholdTime(String value)
    {
        if(value ==null || value.isEmpty()){
            skipThresholdTime = showThresholdTime;
            return;
        }

        skipThresholdTime = Integer.parseInt(value)*60*1000;
        if(prefs==null) return;
        prefs.edit().putInt("spSkipTime", skipThresholdTime).commit();
    }



    /**
     * These setters keep the previous value on null; the values are read only when the feedback
     * mail body is built.
     */
    public void setFeedbackAppID(String value)
    {
        if(value==null) return;
        feedbackAppId = value;
    }

    public void setFeedbackDeviceID(String value)
    {
        if(value==null) return;
        feedbackDeviceId = value;
    }


    public void setFeedbackAppVersion(String value)
    {
        if(value==null) return;
        feedbackAppVersion = value;
    }
    public void setFeedbackAndroidOSVersion(String value)
    {
        if(value==null) return;
        feedbackAndroidOSVersion = value;
    }

    public void setFeedbackAndroidHardwareName(String value)
    {
        if(value==null) return;
        feedbackAndroidHardwareName = value;
    }

    public void setFeedbackAppName(String value)
    {
        if(value==null) return;
        feedbackAppName = value;
    }

    public void setFeedbackC1Id(String value)
    {
        if(value==null) return;
        feedbackC1Id = value;
    }



    /**
     * Keeps the counter in preferences rather than in memory, so foreground time accumulates
     * across pauses and restarts. Any exception, including the InterruptedException raised when
     * stopTimer interrupts the sleep, ends the thread.
     */
    private final Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                while(true)
                {
                    Thread.sleep(5000);

                    // Returns at the first tick after a pause or before prefs exists, so time
                    // spent in the background is not counted.
                    if(prefs==null || appResumed == false) return;

                    long timeRunning = prefs.getLong("spTimeRunningStart", 0);

                    // Example: with the default 600000 ms threshold, 120 ticks give exactly
                    // 600000, which is not greater, so the popup fires on tick 121 at 605000 ms.
                    timeRunning = timeRunning+5000; // inc 5000 every 5 sec
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("spTimeRunningStart", timeRunning);
                    edit.commit();

                    showPopupIfDue(PopupRatingManager.this);
                }
            } catch (Exception e)
            {
            }
        }
    };


    /**
     * Tests the steps in a fixed order: first popup, then remind, then skip. The first match stops
     * the timer and opens the start dialog, so all three cases show the same dialog. Example: with
     * spNeedToShow false, spNeedToRemind true, a counter of 605000 and a remind threshold of
     * 600000, the second branch fires. This runs on the timer thread, so stopTimer interrupts the
     * calling thread itself, and the loop's next sleep throws and ends it.
     */
    static void showPopupIfDue(PopupRatingManager ratingManager){
        boolean needToShow = ratingManager.prefs.getBoolean("spNeedToShow", true);
        long timeRunning = ratingManager.prefs.getLong("spTimeRunningStart", 0);

            if(dialogShowing==false && needToShow && timeRunning>showThresholdTime)
            {

                ratingManager.stopTimer();
                ratingManager.showStartDialog();
            }
            else
            {
                boolean needToRemind = ratingManager.prefs.getBoolean("spNeedToRemind", false);
                if(dialogShowing==false && needToRemind && timeRunning>remindThresholdTime){
                    ratingManager.stopTimer();
                    ratingManager.showStartDialog();
                }
                else{
                    boolean needToRemindAfterSkip = ratingManager.prefs.getBoolean("spNeedToRemindAfterSkip", false);
                    if(dialogShowing==false && needToRemindAfterSkip && timeRunning>skipThresholdTime){
                        ratingManager.stopTimer();
                        ratingManager.showStartDialog();
                    }
                }
            }
    }

    /**
     * Interrupting only signals the thread, which exits at its next sleep or appResumed check;
     * clearing the field lets a later start create a fresh thread.
     */
    private void stopTimer()
    {
        if(thread==null) return;
        try
        {
            thread.interrupt();
            thread = null;
        } catch (Exception e2)
        {
        }
    }

    /**
     * Builds the dialog on the UI thread because the timer thread also calls this method.
     * dialogShowing is set right after posting, before the dialog is actually shown, so further
     * timer checks are blocked at once. Does nothing if no activity or fragment manager is bound.
     */
    private void showStartDialog(){
        if (activity != null && fragmentManager != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Resources res = activity.getResources();
                    Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.getInstance(startDialogListener);
                    dialog.setMessage(res.getString(R.string.ratingDialog1Title));
                    dialog.setPositiveBtnName(res.getString(R.string.ratingDialogYes));
                    dialog.setNegativeBtnName(res.getString(R.string.ratingDialogNO));
                    dialog.setIsCancelable(false);

                    dialog.show(fragmentManager, "startDialog");
                }
            });
            dialogShowing = true;
        }
    }

    /**
     * Offers three buttons; ratingDialogListener maps positive to opening the store, neutral to a
     * later reminder and negative to the after-skip reminder.
     */
    private void showRatingDialog(){
        if (activity != null && fragmentManager != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Resources res = activity.getResources();
                    Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.getInstance(ratingDialogListener);
                    dialog.setTitle(res.getString(R.string.ratingDialog2Title));
                    dialog.setMessage(res.getString(R.string.ratingDialog2Msg));
                    dialog.setPositiveBtnName(res.getString(R.string.ratingDialogRateBtnLabel));
                    dialog.setNeutralBtnName(res.getString(R.string.ratingDialogRemindBtnLabel));
                    dialog.setNegativeBtnName(res.getString(R.string.ratingDialogNoBtnLabel));
                    dialog.setIsCancelable(false);
                    dialog.show(fragmentManager, "ratingDialog");
                }
            });
            dialogShowing = true;
        }
    }

    /**
     * Reached from the negative button of the start dialog; either answer here disables rating.
     */
    private void showCancelDialog(){
        if (activity != null && fragmentManager != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Resources res = activity.getResources();
                    Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.getInstance(cancelDialogListener);
                    dialog.setTitle(res.getString(R.string.ratingDialog3Title));
                    dialog.setMessage(res.getString(R.string.ratingDialog3Msg));
                    dialog.setPositiveBtnName(res.getString(R.string.ratingDialog3ConfirmBtn));
                    dialog.setNegativeBtnName(res.getString(R.string.ratingDialog3CancelBtn));
                    dialog.setIsCancelable(false);
                    dialog.show(fragmentManager, "cancelDialog");
                }
            });

            dialogShowing = true;
        }
    }

    /**
     * Null-safe dismissal shared by all listeners.
     */
    static void dismissDialog(PopupRatingManager ratingManager, DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Tries the market: URI first; if no app handles it, ActivityNotFoundException falls back to
     * the web store page for the same package name. Any other exception, such as a null activity,
     * is swallowed. The flags open the store in its own task and keep it out of history.
     */
    static void openPlayStore(PopupRatingManager ratingManager) {
        try {
            Uri uri = Uri.parse("market://details?id=" + ratingManager.activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                ratingManager.activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                ratingManager.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + ratingManager.activity.getPackageName())));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called after a remind or skip choice, once the listener has reset the counter to 0. Example:
     * a 5-minute threshold of 300000 ms makes the next prompt due after 61 ticks, at 305000 ms.
     */
    static void startTimer(PopupRatingManager ratingManager) {
        ratingManager.stopTimer();

        try
        {
            ratingManager.thread = new Thread(ratingManager.timerRunnable);
            ratingManager.thread.start();
        } catch (Exception e2) { }
    }

    /**
     * Needs a bound activity; any failure in sendFeedbackMail, such as ActivityNotFoundException
     * when no mail app exists, is swallowed.
     */
    static void sendFeedbackIfAttached(PopupRatingManager ratingManager) {

        if(ratingManager.activity != null) {
            try
            {
                ratingManager.sendFeedbackMail();
            } catch (Exception e){}
        }
    }

    /**
     * Either button clears spNeedToShow and resets the counter before branching, so the first
     * popup is not due again; positive leads to the rating dialog and negative to the cancel
     * dialog. No timer is restarted here.
     */
    private final DialogInterface.OnClickListener startDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if(prefs!=null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("spNeedToShow", false);
                edit.putLong("spTimeRunningStart", 0);
                edit.commit();
            }

            dialogShowing = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(PopupRatingManager.this,dialog);
                    showRatingDialog();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismissDialog(PopupRatingManager.this,dialog);
                    showCancelDialog();
                    break;
            }
        }
    };

    /**
     * Every button first clears both reminder flags and resets the counter. Negative then sets the
     * after-skip flag and neutral sets the remind flag, and each restarts the timer. Positive
     * opens the store with no reminder pending, so once the first popup has been answered, later
     * resumes start no thread.
     */
    private final DialogInterface.OnClickListener ratingDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if(prefs!=null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("spNeedToRemind", false);
                edit.putBoolean("spNeedToRemindAfterSkip", false);
                edit.putLong("spTimeRunningStart", 0);
                edit.commit();
            }

            dialogShowing = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(PopupRatingManager.this,dialog);
                    openPlayStore(PopupRatingManager.this);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if(prefs!=null)
                    {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("spNeedToRemindAfterSkip", true);
                        edit.commit();
                    }
                    dismissDialog(PopupRatingManager.this,dialog);
                    startTimer(PopupRatingManager.this);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:

                    if(prefs!=null)
                    {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("spNeedToRemind", true);
                        edit.commit();
                    }
                    dismissDialog(PopupRatingManager.this,dialog);
                    startTimer(PopupRatingManager.this);
                    break;
            }
        }
    };

    /**
     * Either button sets spRatingDisabled, which only the version reset in onApplicationResume
     * clears again; positive also starts the feedback mail.
     */
    private final DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialogShowing = false;
            if(prefs!=null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("spRatingDisabled", true);
                edit.commit();
            }

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(PopupRatingManager.this,dialog);
                    sendFeedbackIfAttached(PopupRatingManager.this);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismissDialog(PopupRatingManager.this,dialog);
                    break;
            }
        }
    };

    /**
     * Requires a bound activity; the caller catches anything thrown here.
     */
    private void sendFeedbackMail() {

        // get the mail body
        String template = this.activity.getResources().getText(R.string.feedbackRatingMailBodyTemplate).toString();
        // Fills the template's placeholders in this fixed order: app version, OS version, hardware
        // name, device id, app name, app id, feedbackC1Id. The template must expect them in the
        // same order.
        String body = String.format(template, feedbackAppVersion, feedbackAndroidOSVersion, feedbackAndroidHardwareName, feedbackDeviceId, feedbackAppName, feedbackAppId, feedbackC1Id);

        // create the intent
        final Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
        // recipient comes from EXTRA_EMAIL.
        intentEmail.setData(Uri.parse("mailto:"));
        intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{ feedbackMailAddress });
        intentEmail.putExtra(Intent.EXTRA_SUBJECT, this.activity.getResources().getText(R.string.feedbackMailSubject));
        // Html.fromHtml parses markup in the formatted body, and toString drops the styling, so
        // plain text goes into EXTRA_TEXT.
        final CharSequence text = Html.fromHtml(body);
        intentEmail.putExtra(Intent.EXTRA_TEXT, text.toString());

        // launch the intent
        activity.startActivity(intentEmail);
    }

    /**
     * The show*Popup methods bypass the timer and bind the activity and fragment manager, but not
     * prefs, so clicks made before the first onApplicationResume skip every preference write.
     */
    public void showStartPopup(AppCompatActivity activity) {
        if(activity==null) return;
        this.activity = activity;
        fragmentManager = this.activity.getSupportFragmentManager();

        showStartDialog();
    }

    public void showRatingPopup(AppCompatActivity activity) {
        if(activity==null) return;
        this.activity = activity;
        fragmentManager = this.activity.getSupportFragmentManager();

        showRatingDialog();
    }

    public void showCancelPopup(AppCompatActivity activity) {
        if(activity==null) return;
        this.activity = activity;
        fragmentManager = this.activity.getSupportFragmentManager();

        showCancelDialog();
    }
}
