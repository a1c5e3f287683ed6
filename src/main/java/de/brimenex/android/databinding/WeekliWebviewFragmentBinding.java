/*
 * Wraps the weekli_webview_fragment layout, giving typed access to its RelativeLayout root and
 * eight children. These are a FrameLayout bottom bar, an ImageView, five TextViews (two of them
 * error texts), a WebView and a progress bar. Both inflate overloads go through bind, which looks
 * up the children in field order and throws on the first one it cannot find, so every field of a
 * built instance is non-null. bind can also be called on a tree inflated elsewhere, as long as its
 * root is a RelativeLayout.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class WeekliWebviewFragmentBinding implements ViewBinding {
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
  public final WebView webView;

  @NonNull
  public final TextView webViewBackBtn;

  @NonNull
  public final ProgressBar webViewProgressBar;

  private WeekliWebviewFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout bottomBar, @NonNull ImageView closeBtn,
      @NonNull TextView errorNoNetworkText, @NonNull TextView errorText,
      @NonNull TextView loadTutorialBtn, @NonNull WebView webView,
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

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeekliWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeekliWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. With attach set to false, it returns the
    // layout root itself, which bind requires.
    View root = inflater.inflate(R.layout.weekli_webview_fragment, parent, false);
    if (attachToParent) {
      // Only valid when parent is non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeekliWebviewFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in this order, so when several views are absent, the earliest one is reported;
    // for example, bottomBar is reported before closeBtn.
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
      WebView webView = rootView.findViewById(id);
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

      // The cast throws ClassCastException unless the root is a RelativeLayout.
      return new WeekliWebviewFragmentBinding((RelativeLayout) rootView, bottomBar, closeBtn,
          errorNoNetworkText, errorText, loadTutorialBtn, webView, webViewBackBtn,
          webViewProgressBar);
    }
    // getResourceName turns the numeric id into a package:id/name string. It throws
    // Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
