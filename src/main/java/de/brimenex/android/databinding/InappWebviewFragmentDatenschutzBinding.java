/*
 * Binds the children of the inapp_webview_fragment_datenschutz layout to typed final fields: a
 * CMPWebView, a bottom bar, a close button, two error texts, a back text, a progress bar and an
 * optional cmp_container frame. inflate creates the tree and passes its root to bind. bind
 * requires seven of these views and throws on the first missing one, but leaves cmpContainer null
 * when the layout has no such view.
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

public final class InappWebviewFragmentDatenschutzBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout bottomBar;

  @NonNull
  public final ImageView closeBtn;

  /**
   * The only field that can be null, since bind never checks its lookup. Callers must test it
   * before use.
   */
  @Nullable
  public final FrameLayout cmpContainer;

  @NonNull
  public final TextView errorNoNetworkText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final CMPWebView webView;

  @NonNull
  public final TextView webViewBackBtn;

  @NonNull
  public final ProgressBar webViewProgressBar;

  /**
   * Private so that instances are created only by bind.
   */
  private InappWebviewFragmentDatenschutzBinding(@NonNull View rootView,
      @NonNull FrameLayout bottomBar, @NonNull ImageView closeBtn,
      @Nullable FrameLayout cmpContainer, @NonNull TextView errorNoNetworkText,
      @NonNull TextView errorText, @NonNull CMPWebView webView, @NonNull TextView webViewBackBtn,
      @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.closeBtn = closeBtn;
    this.cmpContainer = cmpContainer;
    this.errorNoNetworkText = errorNoNetworkText;
    this.errorText = errorText;
    this.webView = webView;
    this.webViewBackBtn = webViewBackBtn;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InappWebviewFragmentDatenschutzBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappWebviewFragmentDatenschutzBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. The root is added below when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.inapp_webview_fragment_datenschutz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappWebviewFragmentDatenschutzBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in declaration order, and any break exits with id set to the ID that failed.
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

      // No null check: a missing cmp_container simply leaves the field null, and id is overwritten
      // by the next step before any break can report it.
      id = R.id.cmp_container;
      FrameLayout cmpContainer = rootView.findViewById(id);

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

      id = R.id.webView;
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

      // The root is passed uncast as a View, so any root type is accepted.
      return new InappWebviewFragmentDatenschutzBinding(rootView, bottomBar, closeBtn, cmpContainer,
          errorNoNetworkText, errorText, webView, webViewBackBtn, webViewProgressBar);
    }
    // Builds the message from the resource name of the failing ID, so the exception names the
    // missing view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
