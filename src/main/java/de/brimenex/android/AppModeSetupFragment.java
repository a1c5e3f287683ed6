/*
 * Lets the user choose between HTML and PDF display mode with a pair of switches, keeping one
 * visible and checked at a time; whether the HTML switch is checked is the selection. onResume
 * copies the app-wide mode from RHPApp into the switches before attaching the change listener.
 * onCheckedChanged and onClick swap the switches and refresh the labels through setupModeUI.
 * applySelectedMode writes the choice back to RHPApp on pause or navigation. A boarding flag, set
 * through setBoardingMode and kept in saved state, decides which buttons are shown and which
 * screen names are tracked.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.model.PdfGroup;

import de.brimenex.android.c1sdk.C1;

import java.util.HashMap;

public class AppModeSetupFragment
        extends RHPFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    protected View mBoardingNextBtn;
    protected View mBoardingPrevBtn;
    protected View mCloseBtn;
    protected View mHtmlEnableBtn;
    protected View mHtmlIcon;
    protected View mPdfEnableBtn;
    protected View mPdfIcon;
    protected TextView mDesc;
    protected TextView mHtmlDesc;
    protected TextView mHtmlHeader;
    protected TextView mInfo;
    protected TextView mPdfDesc;
    protected TextView mPdfHeader;
    protected SwitchCompat mSwitchHtml;
    protected SwitchCompat mSwitchPdf;

    /**
     * Set before the view is built, read in onCreateView and onResume, and restored in onCreate.
     */
    protected boolean mIsBoarding = false;
    /**
     * Set just before the handler checks the other switch itself, so the callback that setChecked
     * fires for that switch returns early instead of swapping back.
     */
    protected boolean mSkipOneChange = false;


    /**
     * Writes to RHPApp only when the selection differs from the stored mode, so leaving the screen
     * unchanged triggers no mode switch.
     */
    public void applySelectedMode() {
        if (isSelectedAppModeHtml() != RHPApp.get().isSelectedAppModeHtml()) {
            RHPApp.get().setAppMode(isSelectedAppModeHtml());
        }
    }


    /**
     * The HTML switch is checked only in HTML mode, so its state alone decides the mode and the
     * PDF switch is not consulted.
     */
    public boolean isSelectedAppModeHtml() {
        return mSwitchHtml.isChecked();
    }


    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
        if (mSkipOneChange) {
            mSkipOneChange = false;
            return;
        }

        PdfGroup currentRegionGroup = RHPApp.get().getSelectedRegionPdfGroup();

        // Worked case: in HTML mode the user turns off the visible HTML switch. This branch sets
        // the skip flag and shows and checks the PDF switch, whose own callback is swallowed. It
        // then hides the HTML switch, and setupModeUI(false) shows PDF styling because the HTML
        // switch is now unchecked.
        if (switchButton == mSwitchHtml) {
            mSkipOneChange = true;
            mSwitchPdf.setVisibility(View.VISIBLE);
            mSwitchPdf.setChecked(true);
            switchButton.setVisibility(View.INVISIBLE);

            // The event is sent only when a region group with a full name exists. Its id is that
            // name with the newly chosen mode appended.
            if (null != currentRegionGroup && null != currentRegionGroup.getFullName()) {
                HashMap<String, String> gaParams = new HashMap<>();
                gaParams.put("group_id", currentRegionGroup.getFullName() + "-PDF");
                GA.trackEvent("join_group", gaParams);
            }
        } else if (switchButton == mSwitchPdf) {
            mSkipOneChange = true;
            mSwitchHtml.setVisibility(View.VISIBLE);
            mSwitchHtml.setChecked(true);
            switchButton.setVisibility(View.INVISIBLE);

            if (null != currentRegionGroup && null != currentRegionGroup.getFullName()) {
                HashMap<String, String> gaParams = new HashMap<>();
                gaParams.put("group_id", currentRegionGroup.getFullName() + "-HTML");
                GA.trackEvent("join_group", gaParams);
            }
        }

        // Refreshes icons and texts from the switch state after either swap.
        setupModeUI(isSelectedAppModeHtml());
    }


    @Override
    public void onClick(View view) {
        // Each navigation action also commits the selection, alongside the commit in onPause.
        if (view == mCloseBtn) {
            getMainActivity().onBackPressed();
            applySelectedMode();
        } else if (view == mBoardingPrevBtn) {
            getMainActivity().showRegionsFragment(true);
            applySelectedMode();
        } else if (view == mBoardingNextBtn) {
            getMainActivity().showPushSettings(true);
            applySelectedMode();
        } else if (view == mHtmlEnableBtn || view == mHtmlIcon) {
            // Tapping the HTML icon or button selects HTML by unchecking the visible PDF switch,
            // which runs the PDF branch of onCheckedChanged. In HTML mode the PDF switch is hidden
            // and the tap changes nothing.
            if (mSwitchPdf.getVisibility() == View.VISIBLE)  //make sure enabled button is SwitchHtml
            {
                mSwitchPdf.setChecked(false);
            }
        } else if (view == mPdfEnableBtn || view == mPdfIcon) {
            if (mSwitchHtml.getVisibility() == View.VISIBLE)  //make sure enabled button is SwitchPdf
            {
                mSwitchHtml.setChecked(false);
            }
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
        View rootView = inflater.inflate(R.layout.appmode_setup_fragment, container, false);


        mCloseBtn = rootView.findViewById(R.id.closeBtn);

        // Phones get one header and description pair that setupModeUI rewrites per mode. Other
        // devices show both descriptions, filled once here, and a separate enable button for each
        // mode.
        if (isSmartphone()) {
            mDesc = (TextView) rootView.findViewById(R.id.appmode_desc);
            mInfo = (TextView) rootView.findViewById(R.id.appmode_info);
        } else
        {
            mHtmlHeader = (TextView) rootView.findViewById(R.id.appmode_html_info);
            mHtmlDesc = (TextView) rootView.findViewById(R.id.appmode_html_desc);
            mHtmlDesc.setText(Html.fromHtml(getString(R.string.appmodeHtmlDesc)), TextView.BufferType.SPANNABLE);

            mPdfHeader = (TextView) rootView.findViewById(R.id.appmode_pdf_info);
            mPdfDesc = (TextView) rootView.findViewById(R.id.appmode_pdf_desc);
            mPdfDesc.setText(Html.fromHtml(getString(R.string.appmodePdfDesc)), TextView.BufferType.SPANNABLE);


            mHtmlEnableBtn = rootView.findViewById(R.id.appmodeHtmlEnableBtn);
            mHtmlEnableBtn.setOnClickListener(this);

            mPdfEnableBtn = rootView.findViewById(R.id.appmodePdfEnableBtn);
            mPdfEnableBtn.setOnClickListener(this);
        }

        mBoardingNextBtn = rootView.findViewById(R.id.appmode_btn_next);
        mBoardingPrevBtn = rootView.findViewById(R.id.appmode_btn_prev);

        mSwitchHtml = (SwitchCompat) rootView.findViewById(R.id.appmode_switch_left);
        mSwitchPdf = (SwitchCompat) rootView.findViewById(R.id.appmode_switch_right);

        mHtmlIcon = rootView.findViewById(R.id.appmode_html_img);
        mHtmlIcon.setOnClickListener(this);

        mPdfIcon = rootView.findViewById(R.id.appmode_pdf_img);
        mPdfIcon.setOnClickListener(this);


        // In boarding mode only next and previous get click listeners; otherwise only the close
        // button does.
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

        // Commits the selection whenever the screen leaves the foreground, including by system
        // back.
        applySelectedMode();
    }


    @Override
    public void onResume() {
        super.onResume();

        //before setOnCheckedChangeListener() to avoid forking calls of onCheckedChanged()
        if (RHPApp.get().isSelectedAppModeHtml()) {
            mSwitchHtml.setChecked(true);
            mSwitchHtml.setVisibility(View.VISIBLE);
            mSwitchPdf.setChecked(false);
            mSwitchPdf.setVisibility(View.INVISIBLE);
        } else {
            mSwitchHtml.setChecked(false);
            mSwitchHtml.setVisibility(View.INVISIBLE);
            mSwitchPdf.setChecked(true);
            mSwitchPdf.setVisibility(View.VISIBLE);
        }

        // Uses the stored mode, which matches the switch states just set.
        setupModeUI(RHPApp.get().isSelectedAppModeHtml());

        mSwitchHtml.setOnCheckedChangeListener(this);
        mSwitchPdf.setOnCheckedChangeListener(this);


        // Screen names differ between the boarding and settings flows and are sent to both GA and
        // C1.
        if (mIsBoarding) {
            GA.trackScreen("OB_Darstellung", getActivity());
            C1.get().trackEvent("OB_Darstellung", C1.C1DocType.Settings, null);
        } else {
            GA.trackScreen("NA_Einstellungen_Darstellung", getActivity());
            C1.get().trackEvent("NA_Einstellungen_Darstellung", C1.C1DocType.Settings, null);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the boarding flag is saved, because the switch state is rebuilt from RHPApp in
        // onResume.
        outState.putBoolean("mIsBoarding", mIsBoarding);
    }


    /**
     * Returns this so the call can be chained after construction, before the fragment is shown.
     */
    public AppModeSetupFragment setBoardingMode(boolean isBoarding) {
        mIsBoarding = isBoarding;
        return this;
    }


    /**
     * The activated state marks one of the two icons. Tablets enable one of the two fixed headers,
     * while other devices swap the single header and the HTML-rendered description text.
     */
    protected void setupModeUI(boolean appModeHtml) {
        mHtmlIcon.setActivated(appModeHtml);
        mPdfIcon.setActivated(!appModeHtml);

        if (isTablet()) {
            mHtmlHeader.setEnabled(appModeHtml);
            mPdfHeader.setEnabled(!appModeHtml);
        } else {
            if (appModeHtml) {
                mInfo.setText(R.string.appmodeHtmlHeader);
                mDesc.setText(Html.fromHtml(getString(R.string.appmodeHtmlDesc)), TextView.BufferType.SPANNABLE);
            } else {
                mInfo.setText(R.string.appmodePdfHeader);
                mDesc.setText(Html.fromHtml(getString(R.string.appmodePdfDesc)), TextView.BufferType.SPANNABLE);
            }
        }
    }
}
