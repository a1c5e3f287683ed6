/*
 * Shows push settings: a master switch and two channel switches that stay consistent with each
 * other and are mirrored to DirectPushManager channel subscriptions, plus a separate switch whose
 * state is loaded and saved through P4PLife callbacks. onResume restores the switch states from
 * the subscriptions before attaching listeners, and onPause asks DirectPushManager to sync the
 * changes. In boarding mode, previous and next buttons replace the close button and move through
 * the setup screens; the mode survives recreation through the saved instance state.
 */
package de.brimenex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.gui.ProgressDialogProvider;

import de.brimenex.android.c1sdk.C1;

/**
 *
 * Push settings menu item:
 *
 */
public class PushSettingsFragment extends RHPFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, P4PLife.SwitchesStateListener, ProgressDialogProvider
{
    public static final String TAG = PushSettingsFragment.class.getSimpleName();
    //direct push channel switches
    protected SwitchCompat mSwitchMain;
    protected SwitchCompat mSwitchNewIssue;
    protected SwitchCompat mSwitchNews;
    protected SwitchCompat mSwitchP4PLife; //P4P Neuigkeiten Switch

    protected View mCloseBtn;
    //onboarding nav buttons
    protected View mBoardingPrevBtn;
    protected View mBoardingNextBtn;
    protected boolean mIsBoarding = false;
    /**
     * Each positive count makes onCheckedChanged swallow one callback before any cascade, tracking
     * or subscription change happens.
     */
    protected int mSkipChanges = 0;
    /**
     * Assigned in onCreateView, so the progress methods below need the view to exist.
     */
    private View progressView;

    /**
     * Channel ids passed to DirectPushManager.getChannel; the region channel instead uses the
     * selected region group id written in decimal.
     */
    public static final String CHANNEL_NEW_ISSUE = "100"; //neue ausgabe
    public static final String CHANNEL_NEWS = "101"; //neuigkeiten

    /**
     * Null until the first p4pLifeSwitchesStateUpdate, so toggles of that switch before then are
     * ignored.
     */
    private P4PLife.SwitchesState switchesState;


    @Override
    public void showBlockingProgressDialog() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockingProgressDialog() {
        progressView.setVisibility(View.GONE);
    }

    // the Regional region PDF Place
    public static void enableChannelRegionPdfPlace(boolean yes)
    {
        int regionID = RHPApp.get().getSelectedRegionPdfGroupId();
        if(regionID ==0) return;
        DirectPushManager.get().getChannel(""+regionID).setSubscribed(yes);
    }

    // set onboarding flag
    public PushSettingsFragment setBoardingMode(boolean yes)
    {
        mIsBoarding = yes;
        return this;
    }

    //listener
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(mSkipChanges>0)
        {
            mSkipChanges--;
            return;
        }

        if(buttonView == mSwitchMain)
        {
            // Turning the master off unchecks both children, and each child's own callback then
            // unsubscribes its channel.
            if(!isChecked)
            {
                mSwitchNewIssue.setChecked(false);
                mSwitchNews.setChecked(false);
            }
            else
            {
                // Turning the master on with both children off checks both, which subscribes them;
                // if one child is already on, the selection is left as is.
                if(!(mSwitchNewIssue.isChecked() || mSwitchNews.isChecked()))
                {
                    mSwitchNewIssue.setChecked(true);
                    mSwitchNews.setChecked(true);
                }
            }
            //google tracking
            GA.trackEvent(isChecked? "push_benachrichtigung_on" : "push_benachrichtigung_off"	,null);
        }
        else if(buttonView == mSwitchNewIssue)
        {
            // The master follows the children: on if either child is on, off once both are off.
            if(!isChecked && !mSwitchNews.isChecked())
                mSwitchMain.setChecked(false);
            if(isChecked)
                mSwitchMain.setChecked(true);
            //google tracking
            GA.trackEvent(isChecked? "push_neue_ausgabe_on" : "push_neue_ausgabe_off",null);
            DirectPushManager.get().getChannel(CHANNEL_NEW_ISSUE).setSubscribed(isChecked);
        }
        else if(buttonView == mSwitchNews)
        {
            if(!isChecked && !mSwitchNewIssue.isChecked())
                mSwitchMain.setChecked(false);
            if(isChecked)
                mSwitchMain.setChecked(true);
            //google tracking
            GA.trackEvent(isChecked? "push_eilmeldungen_on" : "push_eilmeldungen_off",null);
            DirectPushManager.get().getChannel(CHANNEL_NEWS).setSubscribed(isChecked);
            // The news switch also drives the regional channel, so both subscriptions change
            // together.
            enableChannelRegionPdfPlace(isChecked);
        }
    }


/////////////////////////////////////////////////////////////////////////////////
    //navigation clicks

    public void onClick(View v)
    {
        if(v == mCloseBtn)
        {
            getMainActivity().onBackPressed();
        }

        else if(v == mBoardingPrevBtn)
        {
            getMainActivity().showAppModeSetupFragment(true);
        }
        else if(v == mBoardingNextBtn)
        {
            // Next opens the tutorial and then marks boarding as done.
            getMainActivity().showTutorialFragment(true);
            RHPApp.get().setBoardingDone(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the flag written in onSaveInstanceState, because a recreated fragment starts
        // with the field's default of false.
        if(savedInstanceState!=null)
        {
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.push_settings, container, false);
        mCloseBtn = view.findViewById(R.id.closeBtn);
        mBoardingNextBtn = view.findViewById(R.id.push_btn_next);
        mBoardingPrevBtn = view.findViewById(R.id.push_btn_prev);
        mSwitchMain = (SwitchCompat) view.findViewById(R.id.pushMainSwitch);
        mSwitchNewIssue = (SwitchCompat) view.findViewById(R.id.pushNewIssueSwitch);
        mSwitchNews = (SwitchCompat) view.findViewById(R.id.pushRegionNewsSwitch);
        mSwitchP4PLife = (SwitchCompat) view.findViewById(R.id.p4pLifeSwitch);
        progressView = view.findViewById(R.id.pushFragmentProgress);

        // onboarding shows prev/next instead of the close button
        if(mIsBoarding)
        {
            // Only the visible buttons get this fragment as click listener; the hidden ones
            // receive no listener.
            mCloseBtn.setVisibility(View.INVISIBLE);
            mBoardingNextBtn.setVisibility(View.VISIBLE);
            mBoardingPrevBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setOnClickListener(this);
            mBoardingPrevBtn.setOnClickListener(this);
        }
        else
        {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setVisibility(View.INVISIBLE);
            mBoardingPrevBtn.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Switch changes update channel subscriptions immediately, and requestSync sends them once
     * when the screen is left.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // sync channels
         DirectPushManager.get().requestSync();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Passes this fragment for both arguments; it implements SwitchesStateListener and
        // ProgressDialogProvider, and the result arrives in p4pLifeSwitchesStateUpdate.
        P4PLife.get().getSwitchesState(this, this);
        mSwitchMain.setEnabled(true);
        mSwitchNewIssue.setEnabled(true);
        mSwitchNews.setEnabled(true);

        // restore saved switches ON/OFF state
        boolean newIssueOn = DirectPushManager.get().getChannel(CHANNEL_NEW_ISSUE).isSubscribed();
        boolean newsOn = DirectPushManager.get().getChannel(CHANNEL_NEWS).isSubscribed();

        // States are set before the listeners are attached, so restoring them on a fresh view does
        // not run onCheckedChanged, tracking or subscription changes.
        mSwitchNewIssue.setChecked(newIssueOn);
        mSwitchNews.setChecked(newsOn);

        // check main switch
        mSwitchMain.setChecked(newIssueOn || newsOn);

        //register callback switch
        mSwitchMain.setOnCheckedChangeListener(this);
        mSwitchNewIssue.setOnCheckedChangeListener(this);
        mSwitchNews.setOnCheckedChangeListener(this);
        // c1 tracking
        if(mIsBoarding)
        {
            GA.trackScreen("OB_Push", getActivity());
            /*C1 Tracking: View "Onboarding Push"}{id:OB_Push}{file:<C1-Onboarding-ID>}{group:notification}{fn:push}*/
            C1.get().trackEvent("OB_Push", C1.C1DocType.Settings, null);
        }
        else
        {
            GA.trackScreen("NA_Einstellungen_Push", getActivity());
            /*C1 Tracking: View "Settings Push"}{id:NA_Einstellungen_Push}{file:<C1-Einstellungen-ID>}{group:notification}{fn:push}*/
            C1.get().trackEvent("NA_Einstellungen_Push", C1.C1DocType.Settings, null);
        }

        //initial google analytics set initial state
        if(!App.getPreferences().getBoolean("shared_pref_InitialPushTracked", false))
        {
            // Reports the current states once per installation; the flag in App preferences stops
            // this block on later resumes.
            GA.trackEvent(mSwitchMain.isChecked()? "push_benachrichtigung_on" : "push_benachrichtigung_off",	null);
            GA.trackEvent(mSwitchNewIssue.isChecked()? "push_neue_ausgabe_on" : "push_neue_ausgabe_off",	null);
            GA.trackEvent(mSwitchNews.isChecked()? "push_eilmeldungen_on" : "push_eilmeldungen_off",	null);
            App.editPreferences().putBoolean("shared_pref_InitialPushTracked", true).commit();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mIsBoarding", mIsBoarding);
    }

    @Override
    public void p4pLifeSwitchesStateUpdate(P4PLife.SwitchesState switchesState) {
        // Kept so p4pLifeSwitchListener has a state object to update and save.
        this.switchesState = switchesState;

        //update UI:
        mSwitchP4PLife.setOnCheckedChangeListener(null);
        // The listener is detached while the state is set, so this programmatic update does not
        // save back; a state of 1 means checked and any other value unchecked.
        mSwitchP4PLife.setChecked(switchesState.getState_INAPP()==1);
        mSwitchP4PLife.setOnCheckedChangeListener(p4pLifeSwitchListener);

        if(!switchesState.statusOk()) { // wenn status nicht okay
            getMainActivity().showMsgOkDialog(0, R.string.popPushSettingFailedOnConnection, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // bei netzwerk Fehler -1
                            if(switchesState.getState_INAPP()==-1){
                                // After the message is dismissed, a state of -1 disables the
                                // switch and any other value enables it.
                                mSwitchP4PLife.setEnabled(false);
                            }else{
                                mSwitchP4PLife.setEnabled(true);
                            }
                        }
                    }
            );

        } else {
            mSwitchP4PLife.setEnabled(true);
        }

    }


    private CompoundButton.OnCheckedChangeListener p4pLifeSwitchListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Toggles before the first state update are ignored, so saveState is never called
            // without a loaded state.
            if(switchesState!=null)
            {
                // save the new state
                switchesState.setState_INAPP(isChecked).saveState(PushSettingsFragment.this, PushSettingsFragment.this);
                //google tracking
                GA.trackEvent(isChecked ? "push_neuigkeiten_on" : "push_neuigkeiten_off", null);
            }
        }
    };
}
