/*
 * Binds the eight named children of the inapp_webview_fragment layout to typed final fields, among
 * them a CMPWebView, a progress bar, error texts and a close button. inflate builds the view tree
 * and hands its root to bind, and bind can also wrap a tree inflated elsewhere. bind checks every
 * child in a fixed order and throws a NullPointerException naming the first missing ID, so a
 * constructed instance never holds a null field.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;
import de.brimenex.android.cmp.CMPWebView;

public final class InappWebviewFragmentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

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
   * Private: instances come only from bind, after all eight lookups succeed.
   */
  private InappWebviewFragmentBinding(@NonNull View rootView, @NonNull FrameLayout bottomBar,
      @NonNull ImageView closeBtn, @NonNull TextView errorNoNetworkText,
      @NonNull TextView errorText, @NonNull TextView loadTutorialBtn, @NonNull CMPWebView webView,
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
   * The root is kept as a plain View, so bind accepts a layout whose root is any view type.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InappWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root layout params from the parent without adding it.
    // The add happens below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.inapp_webview_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappWebviewFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labelled block: any failed lookup breaks out to the throw below, with id still holding the
    // ID just searched.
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
      // findViewById infers the target type, so if the webView ID belongs to some other view
      // class, this assignment throws ClassCastException instead of yielding null.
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

      return new InappWebviewFragmentBinding(rootView, bottomBar, closeBtn, errorNoNetworkText,
          errorText, loadTutorialBtn, webView, webViewBackBtn, webViewProgressBar);
    }
    // Example: if errorText is absent, id is R.id.errorText and the message ends with its full
    // resource name, in the form package:id/errorText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
