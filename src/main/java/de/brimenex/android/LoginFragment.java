/*
 * Login form as a dialog fragment, in one of two modes chosen by setBoardingMode before the
 * fragment is created. The login button or the keyboard's done action calls extAboLogin, which
 * checks the network and non-empty input and then starts an ExternalAboTask with this fragment as
 * listener. externalAboTaskStarts shows the progress view; externalAboTaskDone hides it and shows
 * a dialog for the result. In boarding mode a successful login moves on through the next button
 * and back closes the activity; otherwise a successful login closes this dialog and the drawer or
 * settings. mIsBoarding is kept across recreation via the saved instance state.
 */
package de.brimenex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ExternalAbo;

import de.brimenex.android.c1sdk.C1;

public class LoginFragment extends RHPDialogFragment implements View.OnClickListener, ExternalAboTask.ExternalAboTaskListener, View.OnTouchListener {

    protected EditText mLoginEdit, mPasswordEdit;
    protected View mLoginBtn, mForgotPasswordBtn, mBoardingNextNextBtn, mCloseBtn, mProgress;
    /**
     * Must be set before onCreate and onCreateView, which read it to pick the style and the
     * layout.
     */
    protected boolean mIsBoarding = false;

    /**
     * Set only in boarding mode; null otherwise, so its uses are wrapped in try blocks.
     */
    protected ScrollView mBoardingScrollView;

    public LoginFragment() {
        super();
    }

    /**
     * Returns false without starting a task when there is no network or either field is empty, and
     * true once the task is started; the result arrives later through externalAboTaskDone.
     * Example: a password of "  " trims to "" with length 0, so the error dialog shows and false
     * is returned.
     */
    public boolean extAboLogin(String username, String password) {
        hideKeyboard(getView());

        if (getMainActivity().noNetwork())
            return false;

        if (username.length() < 1 || password.length() < 1) {
            P4PActivity act = getMainActivity();
            if (act != null)
                act.showMsgOkDialog(0, R.string.loginError, 0, null);
            return false;
        }

        new ExternalAboTask(new RHPExternalAbo(username, password), this).execute((Void) null);

        return true;
    }

    @Override
    public void externalAboTaskDone(final ExternalAbo.EXT_ABO_STATUS result, ExternalAbo extAbo) {

        // The progress view is hidden for every result before the branch for that result runs.
        mProgress.setVisibility(View.INVISIBLE);
        // This cast relies on the task returning the RHPExternalAbo that extAboLogin created.
        RHPExternalAbo rhpExternalAbo = (RHPExternalAbo) extAbo;

        if (result == ExternalAbo.EXT_ABO_STATUS.INVALID) {

            P4PActivity act = getMainActivity();
            if (act != null)
                act.showMsgOkDialog(0, R.string.loginError, 0, null);
            return;

        } else if (result == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {

            P4PActivity act = getMainActivity();
            if (act != null) {
                // Shows the server's message when one was recorded, otherwise a generic network
                // error text.
                if (rhpExternalAbo.getLastCheckErrorMsg() == null)
                    act.showMsgOkDialog(0, R.string.networkErrorTryAgain, 0, null);
                else
                    act.showMsgOkDialog(null, rhpExternalAbo.getLastCheckErrorMsg(), null, null);
            }
            return;

        } else if (result == ExternalAbo.EXT_ABO_STATUS.VALID) {

            // The fields are cleared, and the dialog below cannot be cancelled, so only its OK
            // button continues the flow.
            mLoginEdit.setText("");
            mPasswordEdit.setText("");

            P4PActivity act = getMainActivity();
            if (act != null) {
                AlertDialog dia = act.showMsgOkDialog(0, rhpExternalAbo.hasValidAboAccess() ? R.string.loginSuccess : R.string.loginSuccessNoAbos, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Boarding continues as if the next button was pressed; otherwise this
                        // dialog closes, along with the drawer on phones or the settings dialog on
                        // tablets if it is added.
                        if (mIsBoarding)
                            mBoardingNextNextBtn.performClick();
                        else {

                            dismiss();

                            if(isSmartphone()){
                                getMainActivity().closeDrawerMenu();
                            }else {
                                if(getMainActivity().getSettingsFragment().isAdded())
                                    getMainActivity().getSettingsFragment().dismiss();
                            }
                        }
                    }
                });
                dia.setCancelable(false);
                dia.setCanceledOnTouchOutside(false);
            }

            GA.legacyTrackEvent("Login", (mIsBoarding ? "Onboarding" : "Navigation"), null);
        }

        // Reached only for VALID or a status not handled above; INVALID and FAILED_TO_CHECK have
        // already returned.
        EV.post("evDocAccessUpdated", null);
    }

    @Override
    public void externalAboTaskStarts(ExternalAbo extAbo) {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleBackPressed() {
        // In boarding mode, back closes the whole activity and the event is consumed.
        if (mIsBoarding) {
            getMainActivity().finish();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            if (isTablet()){
                this.dismiss();
            }else{
                getMainActivity().onBackPressed();
            }
            hideKeyboard(mLoginEdit);
        } else if (v == mBoardingNextNextBtn) {
            hideKeyboard(mLoginEdit);
            getMainActivity().showRegionsFragment(true);
        } else if (v == mForgotPasswordBtn) {
            hideKeyboard(mLoginBtn);
            getMainActivity().showInappWebView(RHPApp.get().getPassRecoveryUrl());
        } else if (v == mLoginBtn) {

            // Both values are trimmed, so input made only of spaces counts as empty.
            extAboLogin(mLoginEdit.getText().toString().trim(), mPasswordEdit.getText().toString().trim());

            hideKeyboard(mLoginEdit);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode is restored before it decides the tablet frameless style.
        if (savedInstanceState != null)
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);

        if(isTablet() && !mIsBoarding)
            setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The boarding layout supplies the next button and the scroll view; the close button may
        // be missing, hence the null checks below.
        View v = inf.inflate(mIsBoarding ? R.layout.login_fragment_boarding : R.layout.login_fragment, container, false);

        mLoginEdit = (EditText) v.findViewById(R.id.login_uname_edit);
        mPasswordEdit = (EditText) v.findViewById(R.id.login_pass_edit);

        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the keyboard's done action and IME_NULL (an Enter key event); every
                // editor action is consumed because true is always returned.
                if ( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {

                    extAboLogin(mLoginEdit.getText().toString().trim(), mPasswordEdit.getText().toString().trim());
                }

                return true;
            }
        });

        mLoginBtn = v.findViewById(R.id.login_action);
        mLoginBtn.setOnClickListener(this);

        mForgotPasswordBtn = v.findViewById(R.id.login_forgot_password_action);
        mForgotPasswordBtn.setOnClickListener(this);

        mBoardingNextNextBtn = v.findViewById(R.id.login_btn_next);
        if (mBoardingNextNextBtn != null)
            mBoardingNextNextBtn.setOnClickListener(this);

        mCloseBtn = v.findViewById(R.id.closeBtn);
        if (mCloseBtn != null)
            mCloseBtn.setOnClickListener(this);

        mProgress = v.findViewById(R.id.loginProgress);

        if (mIsBoarding) {
            mBoardingScrollView = (ScrollView) v.findViewById(R.id.login_scroll_view);
            // Only in boarding mode does touching a field schedule the scroll helper.
            mLoginEdit.setOnTouchListener(this);
            mPasswordEdit.setOnTouchListener(this);
        }

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden before the dialog fragment is removed.
        getMainActivity().hideKeyboard(mLoginEdit);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // TRACKING
        if(mIsBoarding){
            GA.trackScreen("OB_Login", getActivity());
            C1.get().trackEvent("OB_Login", C1.C1DocType.Settings, null);
        }else{
            GA.trackScreen("NA_Login", getActivity());
            C1.get().trackEvent("NA_Login", C1.C1DocType.Settings, null);
        }

        // mBoardingScrollView is only set in boarding mode
        try {
            // Runs after 500 ms; outside boarding mode the null scroll view throws, and the
            // exception is ignored.
            mBoardingScrollView.postDelayed(new LoginScrollToForgotListener(this), 500);
        }catch (Throwable t){

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsBoarding", mIsBoarding);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == mLoginEdit || view == mPasswordEdit) {
            try {
                mBoardingScrollView.postDelayed(new LoginScrollToForgotListener(this), 500);
            }catch (Throwable t){

            }
        }
        // Returning false lets the touch still reach the EditText, so focus and cursor handling
        // carry on.
        return false;
    }

    /**
     * Returns this so the call can be chained when creating the fragment; it has to happen before
     * onCreate to take effect.
     */
    public LoginFragment setBoardingMode(boolean boardingMode) {
        mIsBoarding = boardingMode;
        return this;
    }
}
