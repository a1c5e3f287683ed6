/*
 * Binds the children of the inapp_webview_full_screen_fragment layout to typed final fields. The
 * root is a RelativeLayout holding a CMPWebView, a progress bar, a bottom bar, a close button and
 * four text views. It exposes the same eight fields as InappWebviewFragmentBinding but narrows its
 * root to RelativeLayout. inflate creates the tree and calls bind, which fetches each child by ID
 * and throws naming the first one missing, so a returned instance has no null fields.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;
import de.brimenex.android.cmp.CMPWebView;

public final class InappWebviewFullScreenFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bottomBar;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final TextView errorNoNetworkText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView loadTutorialBtn;

  @NonNull
  public final CMPWebView webView;

  @NonNull
  public final TextView webViewBackBtn;

  @NonNull
  public final ProgressBar webViewProgressBar;

  /**
   * Private: only bind creates instances, once every lookup has succeeded.
   */
  private InappWebviewFullScreenFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout bottomBar, @NonNull ImageView closeBtn,
      @NonNull TextView errorNoNetworkText, @NonNull TextView errorText,
      @NonNull TextView loadTutorialBtn, @NonNull CMPWebView webView,
      @NonNull TextView webViewBackBtn, @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.closeBtn = closeBtn;
    this.errorNoNetworkText = errorNoNetworkText;
    this.errorText = errorText;
    this.loadTutorialBtn = loadTutorialBtn;
    this.webView = webView;
    this.webViewBackBtn = webViewBackBtn;
    this.webViewProgressBar = webViewProgressBar;
  }

  /**
   * Returns RelativeLayout instead of View as a covariant override of the ViewBinding method, so
   * callers need no cast to use RelativeLayout methods.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InappWebviewFullScreenFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappWebviewFullScreenFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the root take layout params from it without being
    // attached. Attaching happens below and then requires a non-null parent.
    View root = inflater.inflate(R.layout.inapp_webview_full_screen_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappWebviewFullScreenFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks to the throw below with id still set to the ID it searched for, so
    // the first missing view in declaration order is reported.
    missingId: {
      id = R.id.bottomBar;
      FrameLayout bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.errorNoNetworkText;
      TextView errorNoNetworkText = rootView.findViewById(id);
      if (errorNoNetworkText == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loadTutorialBtn;
      TextView loadTutorialBtn = rootView.findViewById(id);
      if (loadTutorialBtn == null) {
        break missingId;
      }

      id = R.id.webView;
      // If the webView ID exists but is not a CMPWebView, the inferred cast in findViewById makes
      // this assignment throw ClassCastException.
      CMPWebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewBackBtn;
      TextView webViewBackBtn = rootView.findViewById(id);
      if (webViewBackBtn == null) {
        break missingId;
      }

      id = R.id.webViewProgressBar;
      ProgressBar webViewProgressBar = rootView.findViewById(id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // Casting the root needs the layout's root element to be a RelativeLayout. Otherwise
      // ClassCastException is thrown here, even though all lookups passed.
      return new InappWebviewFullScreenFragmentBinding((RelativeLayout) rootView, bottomBar,
          closeBtn, errorNoNetworkText, errorText, loadTutorialBtn, webView, webViewBackBtn,
          webViewProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
