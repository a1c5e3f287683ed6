/*
 * Binds R.layout.news_ticker_fragment to typed final fields: a RelativeLayout root with seven
 * required children, namely text views, a ListView, progress bars, a nested RelativeLayout and a
 * CMPWebView. inflate delegates to bind. Each lookup in bind records its id before running, and
 * the first missing view ends the labeled block and raises a NullPointerException with that id's
 * resource name. No field is nullable, so callers may use any of them without checks once a
 * binding exists.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;
import de.brimenex.android.cmp.CMPWebView;

public final class NewsTickerFragmentBinding implements ViewBinding {
  /**
   * Root typed as RelativeLayout, so bind casts its argument and getRoot returns it without
   * widening.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView kioskRegionBtn;

  @NonNull
  public final TextView newsTickerBackButton;

  @NonNull
  public final ListView newsTickerItemsListView;

  @NonNull
  public final ProgressBar newsTickerReloadProgress;

  @NonNull
  public final RelativeLayout newsTickerTopButtonsContainer;

  /**
   * Typed as CMPWebView, so the view with this id must be that class or a subclass; findViewById's
   * generic return type turns a mismatch into a ClassCastException at the assignment in bind.
   */
  @NonNull
  public final CMPWebView newsTickerWebView;

  @NonNull
  public final ProgressBar newsTickerWebViewProgress;

  private NewsTickerFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView kioskRegionBtn, @NonNull TextView newsTickerBackButton,
      @NonNull ListView newsTickerItemsListView, @NonNull ProgressBar newsTickerReloadProgress,
      @NonNull RelativeLayout newsTickerTopButtonsContainer, @NonNull CMPWebView newsTickerWebView,
      @NonNull ProgressBar newsTickerWebViewProgress) {
    this.rootView = rootView;
    this.kioskRegionBtn = kioskRegionBtn;
    this.newsTickerBackButton = newsTickerBackButton;
    this.newsTickerItemsListView = newsTickerItemsListView;
    this.newsTickerReloadProgress = newsTickerReloadProgress;
    this.newsTickerTopButtonsContainer = newsTickerTopButtonsContainer;
    this.newsTickerWebView = newsTickerWebView;
    this.newsTickerWebViewProgress = newsTickerWebViewProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsTickerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the root take layout params from it even when attachToParent is false;
   * when it is true, parent must not be null.
   */
  @NonNull
  public static NewsTickerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.news_ticker_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsTickerFragmentBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      // Every lookup here is required, so id is set before each one and always names the view that
      // caused a break.
      id = R.id.kioskRegionBtn;
      TextView kioskRegionBtn = rootView.findViewById(R.id.kioskRegionBtn);
      if (kioskRegionBtn == null) {
        break missingId;
      }

      id = R.id.newsTickerBackButton;
      TextView newsTickerBackButton = rootView.findViewById(R.id.newsTickerBackButton);
      if (newsTickerBackButton == null) {
        break missingId;
      }

      id = R.id.newsTickerItemsListView;
      ListView newsTickerItemsListView = rootView.findViewById(R.id.newsTickerItemsListView);
      if (newsTickerItemsListView == null) {
        break missingId;
      }

      id = R.id.newsTickerReloadProgress;
      ProgressBar newsTickerReloadProgress = rootView.findViewById(R.id.newsTickerReloadProgress);
      if (newsTickerReloadProgress == null) {
        break missingId;
      }

      id = R.id.newsTickerTopButtonsContainer;
      RelativeLayout newsTickerTopButtonsContainer = rootView.findViewById(R.id.newsTickerTopButtonsContainer);
      if (newsTickerTopButtonsContainer == null) {
        break missingId;
      }

      id = R.id.newsTickerWebView;
      CMPWebView newsTickerWebView = rootView.findViewById(R.id.newsTickerWebView);
      if (newsTickerWebView == null) {
        break missingId;
      }

      id = R.id.newsTickerWebViewProgress;
      ProgressBar newsTickerWebViewProgress = rootView.findViewById(R.id.newsTickerWebViewProgress);
      if (newsTickerWebViewProgress == null) {
        break missingId;
      }

      // Reached only after all seven checks pass; the RelativeLayout cast fails with
      // ClassCastException if the root has another type.
      return new NewsTickerFragmentBinding((RelativeLayout) rootView, kioskRegionBtn,
          newsTickerBackButton, newsTickerItemsListView, newsTickerReloadProgress,
          newsTickerTopButtonsContainer, newsTickerWebView, newsTickerWebViewProgress);
    }
    // For example, if only newsTickerWebView is missing, the first five lookups pass, id holds
    // R.id.newsTickerWebView, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
