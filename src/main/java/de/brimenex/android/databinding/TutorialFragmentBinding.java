/*
 * Wraps the tutorial_fragment layout, holding typed references to its FrameLayout root, a close
 * image, next and previous text views, a CMPWebView and a progress bar. Both inflate overloads end
 * in bind, which looks up each child by id in field order and throws on the first one it cannot
 * find. As a result, a built instance never has a null field. Callers can either inflate a fresh
 * tree or bind a tree that already exists.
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

public final class TutorialFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final TextView tutorialBtnNext;

  @NonNull
  public final TextView tutorialBtnPrev;

  @NonNull
  public final CMPWebView tutorialWebView;

  @NonNull
  public final ProgressBar webViewProgressBar;

  private TutorialFragmentBinding(@NonNull FrameLayout rootView, @NonNull ImageView closeBtn,
      @NonNull TextView tutorialBtnNext, @NonNull TextView tutorialBtnPrev,
      @NonNull CMPWebView tutorialWebView, @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.tutorialBtnNext = tutorialBtnNext;
    this.tutorialBtnPrev = tutorialBtnPrev;
    this.tutorialWebView = tutorialWebView;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout's own root rather than parent,
    // which is what bind needs. Parent still supplies the layout params.
    View root = inflater.inflate(R.layout.tutorial_fragment, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block and skips the return. Reaching the code after the
    // block therefore means id holds the view that was not found.
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.tutorial_btn_next;
      TextView tutorialBtnNext = rootView.findViewById(id);
      if (tutorialBtnNext == null) {
        break missingId;
      }

      id = R.id.tutorial_btn_prev;
      TextView tutorialBtnPrev = rootView.findViewById(id);
      if (tutorialBtnPrev == null) {
        break missingId;
      }

      id = R.id.tutorialWebView;
      CMPWebView tutorialWebView = rootView.findViewById(id);
      if (tutorialWebView == null) {
        break missingId;
      }

      id = R.id.webViewProgressBar;
      ProgressBar webViewProgressBar = rootView.findViewById(id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout. Any other root type throws
      // ClassCastException here.
      return new TutorialFragmentBinding((FrameLayout) rootView, closeBtn, tutorialBtnNext,
          tutorialBtnPrev, tutorialWebView, webViewProgressBar);
    }
    // For example, if tutorial_btn_prev is missing, id still holds R.id.tutorial_btn_prev, and the
    // message names that entry in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
