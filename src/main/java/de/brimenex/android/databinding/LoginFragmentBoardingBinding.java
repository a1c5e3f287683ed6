/*
 * Binds the eleven views of the login_fragment_boarding layout, rooted in a RelativeLayout, to
 * typed fields. inflate produces the layout and passes its root to bind. bind looks up each view
 * by ID and aborts with an exception naming the first one it cannot find; otherwise it creates the
 * object through the private constructor. Every view is required here, so no field is nullable.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class LoginFragmentBoardingBinding implements ViewBinding {
    /**
     * Cast to RelativeLayout in bind, so getRoot returns that type without further casting by
     * callers.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView loginAction;

    @NonNull
    public final TextView loginBtnNext;

    @NonNull
    public final TextView loginForgotPasswordAction;

    @NonNull
    public final TextView loginHeader;

    @NonNull
    public final TextView loginInfo;

    @NonNull
    public final ImageView loginLogo;

    @NonNull
    public final EditText loginPassEdit;

    @NonNull
    public final FrameLayout loginProgress;

    @NonNull
    public final ScrollView loginScrollView;

    @NonNull
    public final EditText loginUnameEdit;

    @NonNull
    public final ProgressBar progressBar1;

    /**
     * Private, so instances only arise from bind after all eleven lookups have succeeded.
     */
    private LoginFragmentBoardingBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView loginAction, @NonNull TextView loginBtnNext,
            @NonNull TextView loginForgotPasswordAction, @NonNull TextView loginHeader,
            @NonNull TextView loginInfo, @NonNull ImageView loginLogo,
            @NonNull EditText loginPassEdit, @NonNull FrameLayout loginProgress,
            @NonNull ScrollView loginScrollView, @NonNull EditText loginUnameEdit,
            @NonNull ProgressBar progressBar1) {
        this.rootView = rootView;
        this.loginAction = loginAction;
        this.loginBtnNext = loginBtnNext;
        this.loginForgotPasswordAction = loginForgotPasswordAction;
        this.loginHeader = loginHeader;
        this.loginInfo = loginInfo;
        this.loginLogo = loginLogo;
        this.loginPassEdit = loginPassEdit;
        this.loginProgress = loginProgress;
        this.loginScrollView = loginScrollView;
        this.loginUnameEdit = loginUnameEdit;
        this.progressBar1 = progressBar1;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoginFragmentBoardingBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the root is not attached and gets no layout parameters from a parent
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginFragmentBoardingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches directly; attachment is done below with addView so root remains
        // the layout's own top view for bind. attachToParent true needs a non-null parent, or
        // addView throws NullPointerException.
        View root = inflater.inflate(R.layout.login_fragment_boarding, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginFragmentBoardingBinding bind(@NonNull View rootView) {
        // Tracks the ID of the current lookup so the throw after the block can report which view
        // was absent.
        int id;
        // Required lookups break out of this block on null, and the first absent view in this
        // order is reported: if both login_logo and login_header were missing, only login_header
        // would be named, since it is checked first.
        missingId: {
            id = R.id.login_action;
            TextView loginAction = rootView.findViewById(id);
            if (loginAction == null) {
                break missingId;
            }

            id = R.id.login_btn_next;
            TextView loginBtnNext = rootView.findViewById(id);
            if (loginBtnNext == null) {
                break missingId;
            }

            id = R.id.login_forgot_password_action;
            TextView loginForgotPasswordAction = rootView.findViewById(id);
            if (loginForgotPasswordAction == null) {
                break missingId;
            }

            id = R.id.login_header;
            TextView loginHeader = rootView.findViewById(id);
            if (loginHeader == null) {
                break missingId;
            }

            id = R.id.login_info;
            TextView loginInfo = rootView.findViewById(id);
            if (loginInfo == null) {
                break missingId;
            }

            id = R.id.login_logo;
            ImageView loginLogo = rootView.findViewById(id);
            if (loginLogo == null) {
                break missingId;
            }

            id = R.id.login_pass_edit;
            EditText loginPassEdit = rootView.findViewById(id);
            if (loginPassEdit == null) {
                break missingId;
            }

            id = R.id.loginProgress;
            FrameLayout loginProgress = rootView.findViewById(id);
            if (loginProgress == null) {
                break missingId;
            }

            id = R.id.login_scroll_view;
            ScrollView loginScrollView = rootView.findViewById(id);
            if (loginScrollView == null) {
                break missingId;
            }

            id = R.id.login_uname_edit;
            EditText loginUnameEdit = rootView.findViewById(id);
            if (loginUnameEdit == null) {
                break missingId;
            }

            id = R.id.progressBar1;
            ProgressBar progressBar1 = rootView.findViewById(id);
            if (progressBar1 == null) {
                break missingId;
            }

            // Throws ClassCastException if the bound root is not a RelativeLayout, before any
            // instance is created.
            return new LoginFragmentBoardingBinding((RelativeLayout) rootView, loginAction,
                    loginBtnNext, loginForgotPasswordAction, loginHeader, loginInfo, loginLogo,
                    loginPassEdit, loginProgress, loginScrollView, loginUnameEdit, progressBar1);
        }
        // Converts the ID back to its package:type/entry resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is a NullPointerException, so a layout lacking a required view fails here
        // rather than later on field access.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
