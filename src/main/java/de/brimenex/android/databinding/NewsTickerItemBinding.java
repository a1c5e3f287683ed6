/*
 * Binds R.layout.news_ticker_item, a RelativeLayout with two required TextViews, to typed fields;
 * inflate builds the tree, and bind checks both ids in order and throws for the first one absent.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class NewsTickerItemBinding implements ViewBinding {
  /**
   * Root stored as RelativeLayout, so bind casts the passed view and getRoot returns it typed.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView newsTickerItemDate;

  @NonNull
  public final TextView newsTickerItemTitle;

  private NewsTickerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView newsTickerItemDate, @NonNull TextView newsTickerItemTitle) {
    this.rootView = rootView;
    this.newsTickerItemDate = newsTickerItemDate;
    this.newsTickerItemTitle = newsTickerItemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsTickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and adds the root by hand only when attachToParent is true,
   * which requires a non-null parent.
   */
  @NonNull
  public static NewsTickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.news_ticker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsTickerItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      // Date is checked before title, so if both are absent the message names newsTickerItemDate.
      id = R.id.newsTickerItemDate;
      TextView newsTickerItemDate = rootView.findViewById(R.id.newsTickerItemDate);
      if (newsTickerItemDate == null) {
        break missingId;
      }

      id = R.id.newsTickerItemTitle;
      TextView newsTickerItemTitle = rootView.findViewById(R.id.newsTickerItemTitle);
      if (newsTickerItemTitle == null) {
        break missingId;
      }

      // The cast needs the root to be a RelativeLayout; any other type throws ClassCastException
      // after both lookups have succeeded.
      return new NewsTickerItemBinding((RelativeLayout) rootView, newsTickerItemDate,
          newsTickerItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
