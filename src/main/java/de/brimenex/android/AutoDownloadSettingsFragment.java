/*
 * Shows and applies the background auto-download settings: a main switch that enables the download
 * service and subscribes a push channel, and a second switch that allows downloads over mobile
 * data. onResume reads the channel subscription and the device's network capabilities into the
 * switches, then attaches the listener. onCheckedChanged passes each change to AutoDownloadService
 * and DirectPushManager, and onPause asks DirectPushManager to sync. A boarding flag kept in saved
 * state chooses between next/previous and close buttons and picks the tracked screen names.
 */
package de.brimenex.android;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.NetworkMonitor;

import de.brimenex.android.c1sdk.C1;

import java.util.Set;

public class AutoDownloadSettingsFragment
        extends RHPFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Push channel id whose subscription state serves as the stored on/off value of auto-download,
     * since onResume reads the main switch from it.
     */
    public static final String CHANNEL_AUTO_DOWNLOAD_PUSH = "102";


    protected View mBoardingNextBtn;
    protected View mBoardingPrevBtn;
    protected View mCloseBtn;
    protected TextView mDescription;
    protected SwitchCompat mSwitchAllowMobileNetwork;
    protected SwitchCompat mSwitchMain;

    protected boolean mIsBoarding = false;
    /**
     * True when the device reports mobile network capability. It is refreshed in each onResume and
     * consulted when the main switch is turned on.
     */
    protected boolean mMobileNetworkSwitchEnabled = false;
    protected int mSkipChanges = 0;

    protected Set<NetworkMonitor.NETWORK> mNetworkCapabilities;


    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {

        if (switchButton == mSwitchMain) {
            if (isChecked) {
                // The subscription follows the service's return value. If enabling fails, the
                // channel stays unsubscribed and the next onResume shows the main switch off.
                boolean autoDownloadEnabled = AutoDownloadService.enable();
                DirectPushManager.get().getChannel(CHANNEL_AUTO_DOWNLOAD_PUSH).setSubscribed(autoDownloadEnabled);  //Disable if android prevents to enable AutoDownload
                mSwitchAllowMobileNetwork.setEnabled(mMobileNetworkSwitchEnabled);
            } else {
                AutoDownloadService.disable();
                DirectPushManager.get().getChannel(CHANNEL_AUTO_DOWNLOAD_PUSH).setSubscribed(false);

                // Unchecking the mobile switch fires its own listener, which also turns off mobile
                // downloads in the service if they were on.
                mSwitchAllowMobileNetwork.setEnabled(false);
                mSwitchAllowMobileNetwork.setChecked(false);
            }
        } else if (switchButton == mSwitchAllowMobileNetwork) {
            AutoDownloadService.setAllowMobileNetwork(mSwitchAllowMobileNetwork.isChecked());
        }
    }


    @Override
    public void onClick(View view) {
        if (view == mCloseBtn) {
            getMainActivity().onBackPressed();
        } else if (view == mBoardingPrevBtn) {
            getMainActivity().showAppModeSetupFragment(true);
        } else if (view == mBoardingNextBtn) {
            getMainActivity().showPushSettings(true);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null on first creation, so the value from setBoardingMode is kept
        // in that case.
        if (null != savedInstanceState) {
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.autodownload_settings, container, false);


        mCloseBtn = rootView.findViewById(R.id.closeBtn);

        mBoardingNextBtn = rootView.findViewById(R.id.autoDownload_btn_next);
        mBoardingPrevBtn = rootView.findViewById(R.id.autoDownload_btn_prev);

        mSwitchMain = (SwitchCompat) rootView.findViewById(R.id.autoDownloadMainSwitch);
        mSwitchAllowMobileNetwork = (SwitchCompat) rootView.findViewById(R.id.autoDownloadAllowMobileNetworkSwitch);

        mDescription = (TextView) rootView.findViewById(R.id.autoDownload_info);
        // The help phrase, with its German quotation marks, must appear literally in the string
        // resource for the link to be placed.
        setInfoTextWithClickableHelp(mDescription, R.string.autoDownloadInfo, "\u201eHilfe/Tutorial\u201c");


        if (mIsBoarding) {
            mCloseBtn.setVisibility(View.INVISIBLE);
            mBoardingNextBtn.setVisibility(View.VISIBLE);
            mBoardingPrevBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setOnClickListener(this);
            mBoardingPrevBtn.setOnClickListener(this);
        } else {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setVisibility(View.INVISIBLE);
            mBoardingPrevBtn.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Asks DirectPushManager to sync the subscription changes made while the screen was shown.
        DirectPushManager.get().requestSync();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a capability change while paused is picked up.
        mNetworkCapabilities = NetworkMonitor.get().getDeviceNetworkCapabilities();
        mMobileNetworkSwitchEnabled = mNetworkCapabilities.contains(NetworkMonitor.NETWORK.MOBILE);

        mSwitchMain.setEnabled(true);
        boolean autoDownloadSubscribed = DirectPushManager.get().getChannel(CHANNEL_AUTO_DOWNLOAD_PUSH).isSubscribed();
        mSwitchMain.setChecked(autoDownloadSubscribed);

        // The mobile switch is usable and shows the stored setting only when the device has mobile
        // networking and auto-download is on; otherwise it is shown off and disabled.
        if (mMobileNetworkSwitchEnabled && autoDownloadSubscribed) {
            mSwitchAllowMobileNetwork.setEnabled(true);
            mSwitchAllowMobileNetwork.setChecked(AutoDownloadService.isMobileNetworkAllowed());
        } else {
            mSwitchAllowMobileNetwork.setChecked(false);
            mSwitchAllowMobileNetwork.setEnabled(false);
        }

        // Attached after the state above is set, so the initial setChecked calls on the first
        // resume do not re-enable the service or change the subscription.
        mSwitchMain.setOnCheckedChangeListener(this);
        mSwitchAllowMobileNetwork.setOnCheckedChangeListener(this);

        if (mIsBoarding) {
            GA.trackScreen("OB_BgDownload", getActivity());
            C1.get().trackEvent("OB_BgDownload", C1.C1DocType.Settings, null);
        } else {
            GA.trackScreen("NA_Einstellungen_BgDownload", getActivity());
            C1.get().trackEvent("NA_Einstellungen_BgDownload", C1.C1DocType.Settings, null);
        }

        // The flag is written with commit, so this block runs only until the flag has been stored
        // once.
        if (!App.getPreferences().getBoolean("shared_pref_InitialAutoDownloadTracked", false)) {
            mSwitchMain.isChecked();
            mSwitchAllowMobileNetwork.isChecked();

            App.editPreferences().putBoolean("shared_pref_InitialAutoDownloadTracked", true).commit();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mIsBoarding", mIsBoarding);
    }


    public AutoDownloadSettingsFragment setBoardingMode(boolean isBoarding) {
        mIsBoarding = isBoarding;
        return this;
    }


    /**
     * Makes the first occurrence of help in the string clickable, opening the in-app web view for
     * the FAQ entry. help must occur in the text, because indexOf returns -1 otherwise, which is
     * not a start that setSpan accepts.
     */
    protected void setInfoTextWithClickableHelp(TextView textview, int textResId, String help) {
        String text = getString(textResId);
        SpannableString clickableProposal = new SpannableString(text);

        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                AutoDownloadSettingsFragment.this.getMainActivity().showInappWebView("FaqUrl");
            }


            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling but removes the underline.
                super.updateDrawState(ds);

                ds.setUnderlineText(false);
            }
        };

        int startIdx = text.indexOf(help);
        clickableProposal.setSpan(clickSpan, startIdx, startIdx + help.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textview.setText(clickableProposal);
        // LinkMovementMethod is what lets the span receive taps, and the transparent highlight
        // hides the selection color when the link is pressed.
        textview.setMovementMethod(LinkMovementMethod.getInstance());
        textview.setHighlightColor(Color.TRANSPARENT);
    }
}
