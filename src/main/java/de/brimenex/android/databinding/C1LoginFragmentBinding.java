/*
 * Binds the c1_login_fragment layout: a RelativeLayout root with a close ImageView, a FrameLayout,
 * a ProgressBar and a CMPWebView from the app's cmp package. It looks up the same ids in the same
 * order as C1LoginFragmentBakPopupBinding and differs only in the root type and the web view
 * class. inflate leads to bind, which requires all four children and throws a NullPointerException
 * naming the first id it cannot find.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;
import de.brimenex.android.cmp.CMPWebView;

public final class C1LoginFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final FrameLayout loginProgress;

  @NonNull
  public final ProgressBar progressBar1;

  /**
   * Typed as CMPWebView, so the view under R.id.webView in this layout must be of that class, or
   * bind fails with a ClassCastException at the lookup.
   */
  @NonNull
  public final CMPWebView webView;

  private C1LoginFragmentBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull FrameLayout loginProgress, @NonNull ProgressBar progressBar1,
      @NonNull CMPWebView webView) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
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
  public static C1LoginFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static C1LoginFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so the root itself comes back. A non-null parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.c1_login_fragment, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, which requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static C1LoginFragmentBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing required view can be named in the error.
    int id;
    // When a lookup returns null, control breaks out of this block with id still set to that
    // lookup's id, so the error below reports the right view.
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
      CMPWebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // Reached only after all four views were found. The cast needs a RelativeLayout root.
      return new C1LoginFragmentBinding((RelativeLayout) rootView, closeBtn, loginProgress,
          progressBar1, webView);
    }
    // Converts the missing id into its resource name, so the message names the view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
