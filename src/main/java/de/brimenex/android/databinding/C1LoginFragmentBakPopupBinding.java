/*
 * Binds the c1_login_fragment_bak_popup layout: a LinearLayout root with a close ImageView, a
 * FrameLayout, a ProgressBar and a platform WebView. inflate builds the tree and passes it to
 * bind. bind looks up the four ids in order and stops at the first one that is missing, throwing a
 * NullPointerException with that view's resource name. All four children are required, so a
 * successful bind returns a binding with no null fields.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class C1LoginFragmentBakPopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final FrameLayout loginProgress;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final WebView webView;

  private C1LoginFragmentBakPopupBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeBtn, @NonNull FrameLayout loginProgress,
      @NonNull ProgressBar progressBar1, @NonNull WebView webView) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.loginProgress = loginProgress;
    this.progressBar1 = progressBar1;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static C1LoginFragmentBakPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static C1LoginFragmentBakPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so the layout's root is returned. A non-null parent only lends
    // its layout params.
    View root = inflater.inflate(R.layout.c1_login_fragment_bak_popup, parent, false);
    if (attachToParent) {
      // Attaching requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static C1LoginFragmentBakPopupBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing required view can be named in the error.
    int id;
    // Uses the same early exit: id keeps the last id looked up, so a break leaves it pointing at
    // the view that is missing.
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(id);
      if (closeBtn == null) {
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
      // R.id.webView is shared with c1_login_fragment, where bind expects a CMPWebView instead.
      // Each binding therefore depends on its own layout's view class under this id.
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root. The other login layout's binding casts to
      // RelativeLayout instead.
      return new C1LoginFragmentBakPopupBinding((LinearLayout) rootView, closeBtn, loginProgress,
          progressBar1, webView);
    }
    // Resolves the id that caused the break into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
