/*
 * Binds the close button, text views, input fields and progress views of the login_fragment layout
 * to typed fields. inflate builds the layout and hands its root to bind. bind finds the eight
 * required views in turn and throws on the first that is missing; otherwise it wraps them and the
 * root in a new instance. The root is kept as a plain View, so no particular root type is
 * demanded.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class LoginFragmentBinding implements ViewBinding {
    /**
     * Typed as View, so bind stores the root without a cast and getRoot returns it as such.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final ImageView closeBtn;

    @NonNull
    public final TextView loginAction;

    @NonNull
    public final TextView loginForgotPasswordAction;

    @NonNull
    public final TextView loginInfo;

    @NonNull
    public final EditText loginPassEdit;

    @NonNull
    public final FrameLayout loginProgress;

    @NonNull
    public final EditText loginUnameEdit;

    @NonNull
    public final ProgressBar progressBar1;

    /**
     * Private; instances exist only after bind has found all eight views, which is why every field
     * may be marked non-null.
     */
    private LoginFragmentBinding(@NonNull View rootView, @NonNull ImageView closeBtn,
            @NonNull TextView loginAction, @NonNull TextView loginForgotPasswordAction,
            @NonNull TextView loginInfo, @NonNull EditText loginPassEdit,
            @NonNull FrameLayout loginProgress, @NonNull EditText loginUnameEdit,
            @NonNull ProgressBar progressBar1) {
        this.rootView = rootView;
        this.closeBtn = closeBtn;
        this.loginAction = loginAction;
        this.loginForgotPasswordAction = loginForgotPasswordAction;
        this.loginInfo = loginInfo;
        this.loginPassEdit = loginPassEdit;
        this.loginProgress = loginProgress;
        this.loginUnameEdit = loginUnameEdit;
        this.progressBar1 = progressBar1;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LoginFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and no attachment: the caller receives a detached root and must add it to a
        // hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned root is the layout's top view; passing
        // attachToParent true with a null parent makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.login_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginFragmentBinding bind(@NonNull View rootView) {
        int id;
        // Every required lookup sets id first, and a null result breaks here to the throw; the
        // checks run in field order, so only the first missing view is named.
        missingId: {
            id = R.id.closeBtn;
            ImageView closeBtn = rootView.findViewById(id);
            if (closeBtn == null) {
                break missingId;
            }

            id = R.id.login_action;
            TextView loginAction = rootView.findViewById(id);
            if (loginAction == null) {
                break missingId;
            }

            id = R.id.login_forgot_password_action;
            TextView loginForgotPasswordAction = rootView.findViewById(id);
            if (loginForgotPasswordAction == null) {
                break missingId;
            }

            id = R.id.login_info;
            TextView loginInfo = rootView.findViewById(id);
            if (loginInfo == null) {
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

            // Reached only when all eight lookups succeeded; the root is passed on uncast.
            return new LoginFragmentBinding(rootView, closeBtn, loginAction,
                    loginForgotPasswordAction, loginInfo, loginPassEdit, loginProgress,
                    loginUnameEdit, progressBar1);
        }
        // getResourceName gives the full package:type/entry name, so a missing password field is
        // named by its entry login_pass_edit.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
