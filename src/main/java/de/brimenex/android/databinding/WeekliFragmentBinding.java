/*
 * Wraps the weekli_fragment layout: a RelativeLayout root holding back, description and region
 * text views, a title text, a RelativeLayout of top buttons and a WebView. inflate always hands
 * the new tree to bind. bind resolves the children by id in field order and throws on the first
 * required one that is missing. The title is the only child allowed to be absent, so its field is
 * the only one that can hold null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class WeekliFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView suppBackButton;

  @NonNull
  public final TextView suppDescriptionText;

  @NonNull
  public final TextView suppRegionBtn;

  /**
   * May be null, so callers must check it before use. bind stores whatever the lookup returned.
   */
  @Nullable
  public final TextView suppTitleText;

  @NonNull
  public final RelativeLayout suppTopButtonsContainer;

  @NonNull
  public final WebView weekliWebView;

  private WeekliFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView suppBackButton, @NonNull TextView suppDescriptionText,
      @NonNull TextView suppRegionBtn, @Nullable TextView suppTitleText,
      @NonNull RelativeLayout suppTopButtonsContainer, @NonNull WebView weekliWebView) {
    this.rootView = rootView;
    this.suppBackButton = suppBackButton;
    this.suppDescriptionText = suppDescriptionText;
    this.suppRegionBtn = suppRegionBtn;
    this.suppTitleText = suppTitleText;
    this.suppTopButtonsContainer = suppTopButtonsContainer;
    this.weekliWebView = weekliWebView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeekliFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeekliFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the step below, so the returned View is the layout root and not parent.
    // Parent only supplies the layout params.
    View root = inflater.inflate(R.layout.weekli_fragment, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeekliFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Reaching the lines after this block means a lookup broke out, with id left at the view that
    // was not found.
    missingId: {
      id = R.id.suppBackButton;
      TextView suppBackButton = rootView.findViewById(id);
      if (suppBackButton == null) {
        break missingId;
      }

      id = R.id.suppDescriptionText;
      TextView suppDescriptionText = rootView.findViewById(id);
      if (suppDescriptionText == null) {
        break missingId;
      }

      id = R.id.suppRegionBtn;
      TextView suppRegionBtn = rootView.findViewById(id);
      if (suppRegionBtn == null) {
        break missingId;
      }

      id = R.id.suppTitleText;
      // There is no null check here, so a missing title does not stop binding. Because id is
      // overwritten on the next line, the title's id can never be the one reported.
      TextView suppTitleText = rootView.findViewById(id);

      id = R.id.suppTopButtonsContainer;
      RelativeLayout suppTopButtonsContainer = rootView.findViewById(id);
      if (suppTopButtonsContainer == null) {
        break missingId;
      }

      id = R.id.weekliWebView;
      WebView weekliWebView = rootView.findViewById(id);
      if (weekliWebView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other type throws
      // ClassCastException.
      return new WeekliFragmentBinding((RelativeLayout) rootView, suppBackButton,
          suppDescriptionText, suppRegionBtn, suppTitleText, suppTopButtonsContainer,
          weekliWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
