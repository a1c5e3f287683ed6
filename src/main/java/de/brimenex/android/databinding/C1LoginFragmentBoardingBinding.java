/*
 * Binds the c1_login_fragment_boarding layout to typed, non-null references for its RelativeLayout
 * root and four named children. Both inflate overloads build the view tree and hand it to bind.
 * Bind is the only caller of the private constructor, so every instance has passed bind's lookups.
 * The references are final and never reassigned after construction.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;
import de.brimenex.android.cmp.CMPWebView;

public final class C1LoginFragmentBoardingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView loginBtnNext;

  @NonNull
  public final FrameLayout loginProgress;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final CMPWebView webView;

  private C1LoginFragmentBoardingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView loginBtnNext, @NonNull FrameLayout loginProgress,
      @NonNull ProgressBar progressBar1, @NonNull CMPWebView webView) {
    this.rootView = rootView;
    this.loginBtnNext = loginBtnNext;
    this.loginProgress = loginProgress;
    this.progressBar1 = progressBar1;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static C1LoginFragmentBoardingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout parameters from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static C1LoginFragmentBoardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent only supply layout parameters. Attaching is
    // done below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.c1_login_fragment_boarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static C1LoginFragmentBoardingBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.login_btn_next;
      TextView loginBtnNext = rootView.findViewById(id);
      if (loginBtnNext == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      FrameLayout loginProgress = rootView.findViewById(id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = rootView.findViewById(id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.webView;
      CMPWebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a RelativeLayout; any other root type
      // ends in ClassCastException, not the missing-ID error.
      return new C1LoginFragmentBoardingBinding((RelativeLayout) rootView, loginBtnNext,
          loginProgress, progressBar1, webView);
    }
    // Only reached through a break, so id still holds the ID of the lookup that returned null,
    // which getResourceName turns into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
