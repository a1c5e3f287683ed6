/*
 * Binds the title page layout, whose FrameLayout root holds a WebView, a DynamicImageView, a
 * ScrollView, a FrameLayout, and two RelativeLayout progress containers, each paired with a
 * ProgressBar. inflate builds R.layout.titlepage_fragment and hands its root to bind. bind
 * resolves all eight children by id in field order and throws a NullPointerException naming the
 * first one that is missing. The root is cast to FrameLayout only after every lookup succeeds.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;
import de.brimenex.android.views.DynamicImageView;

public final class TitlepageFragmentBinding implements ViewBinding {
  /**
   * Typed as FrameLayout so getRoot can return it without a cast at the call site.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout titlePageHtmlProgressContainer;

  @NonNull
  public final ProgressBar titlePageHtmlProgressbar;

  @NonNull
  public final FrameLayout titlePageHtmlView;

  @NonNull
  public final RelativeLayout titlePageImageProgressContainer;

  @NonNull
  public final ProgressBar titlePageImageProgressbar;

  @NonNull
  public final DynamicImageView titlePageImageView;

  @NonNull
  public final ScrollView titlePageThumbView;

  @NonNull
  public final WebView titlePageWebView;

  private TitlepageFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout titlePageHtmlProgressContainer,
      @NonNull ProgressBar titlePageHtmlProgressbar, @NonNull FrameLayout titlePageHtmlView,
      @NonNull RelativeLayout titlePageImageProgressContainer,
      @NonNull ProgressBar titlePageImageProgressbar, @NonNull DynamicImageView titlePageImageView,
      @NonNull ScrollView titlePageThumbView, @NonNull WebView titlePageWebView) {
    this.rootView = rootView;
    this.titlePageHtmlProgressContainer = titlePageHtmlProgressContainer;
    this.titlePageHtmlProgressbar = titlePageHtmlProgressbar;
    this.titlePageHtmlView = titlePageHtmlView;
    this.titlePageImageProgressContainer = titlePageImageProgressContainer;
    this.titlePageImageProgressbar = titlePageImageProgressbar;
    this.titlePageImageView = titlePageImageView;
    this.titlePageThumbView = titlePageThumbView;
    this.titlePageWebView = titlePageWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitlepageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only while attachToParent is false, since addView is called on it
   * directly.
   */
  @NonNull
  public static TitlepageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching stays false so the inflater returns the FrameLayout root itself; the parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.titlepage_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitlepageFragmentBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.titlePageHtmlProgressContainer;
      RelativeLayout titlePageHtmlProgressContainer = rootView.findViewById(id);
      if (titlePageHtmlProgressContainer == null) {
        break missingId;
      }

      id = R.id.titlePageHtmlProgressbar;
      ProgressBar titlePageHtmlProgressbar = rootView.findViewById(id);
      if (titlePageHtmlProgressbar == null) {
        break missingId;
      }

      id = R.id.titlePageHtmlView;
      FrameLayout titlePageHtmlView = rootView.findViewById(id);
      if (titlePageHtmlView == null) {
        break missingId;
      }

      id = R.id.titlePageImageProgressContainer;
      RelativeLayout titlePageImageProgressContainer = rootView.findViewById(id);
      if (titlePageImageProgressContainer == null) {
        break missingId;
      }

      id = R.id.titlePageImageProgressbar;
      ProgressBar titlePageImageProgressbar = rootView.findViewById(id);
      if (titlePageImageProgressbar == null) {
        break missingId;
      }

      id = R.id.titlePageImageView;
      // findViewById is generic, so assigning to DynamicImageView casts the result. The view at
      // this id must be that class or a subclass, or this line throws ClassCastException.
      DynamicImageView titlePageImageView = rootView.findViewById(id);
      if (titlePageImageView == null) {
        break missingId;
      }

      id = R.id.titlePageThumbView;
      ScrollView titlePageThumbView = rootView.findViewById(id);
      if (titlePageThumbView == null) {
        break missingId;
      }

      id = R.id.titlePageWebView;
      WebView titlePageWebView = rootView.findViewById(id);
      if (titlePageWebView == null) {
        break missingId;
      }

      // The cast comes last, so a missing child is reported before a wrong root type. A root that
      // is not a FrameLayout throws ClassCastException here.
      return new TitlepageFragmentBinding((FrameLayout) rootView, titlePageHtmlProgressContainer,
          titlePageHtmlProgressbar, titlePageHtmlView, titlePageImageProgressContainer,
          titlePageImageProgressbar, titlePageImageView, titlePageThumbView, titlePageWebView);
    }
    // Runs only after a break, so id still names the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
