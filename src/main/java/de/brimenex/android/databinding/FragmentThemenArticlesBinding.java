/*
 * Binds the views of the fragment_themen_articles layout to typed fields under a RelativeLayout
 * root: two text views, a nested RelativeLayout and a list. Both inflate methods end in bind, and
 * bind can also be called on a view that is already inflated. bind resolves each view once by id
 * and passes them to the private constructor, so every field of a finished binding holds a
 * non-null view and getRoot returns the view that was bound.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class FragmentThemenArticlesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView themenArticlesFragmentBackButton;

  @NonNull
  public final RelativeLayout themenArticlesFragmentButtons;

  @NonNull
  public final ListView themenArticlesFragmentList;

  @NonNull
  public final TextView themenArticlesFragmentTitleTextView;

  private FragmentThemenArticlesBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView themenArticlesFragmentBackButton,
      @NonNull RelativeLayout themenArticlesFragmentButtons,
      @NonNull ListView themenArticlesFragmentList,
      @NonNull TextView themenArticlesFragmentTitleTextView) {
    this.rootView = rootView;
    this.themenArticlesFragmentBackButton = themenArticlesFragmentBackButton;
    this.themenArticlesFragmentButtons = themenArticlesFragmentButtons;
    this.themenArticlesFragmentList = themenArticlesFragmentList;
    this.themenArticlesFragmentTitleTextView = themenArticlesFragmentTitleTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThemenArticlesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThemenArticlesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params and bind
    // receives the layout's own root; attaching is done by hand below, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_themen_articles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentThemenArticlesBinding bind(@NonNull View rootView) {
    // Each required view is looked up in order; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.themenArticlesFragmentBackButton;
      TextView themenArticlesFragmentBackButton = rootView.findViewById(id);
      if (themenArticlesFragmentBackButton == null) {
        break missingId;
      }

      id = R.id.themenArticlesFragmentButtons;
      RelativeLayout themenArticlesFragmentButtons = rootView.findViewById(id);
      if (themenArticlesFragmentButtons == null) {
        break missingId;
      }

      id = R.id.themenArticlesFragmentList;
      ListView themenArticlesFragmentList = rootView.findViewById(id);
      if (themenArticlesFragmentList == null) {
        break missingId;
      }

      id = R.id.themenArticlesFragmentTitleTextView;
      TextView themenArticlesFragmentTitleTextView = rootView.findViewById(id);
      if (themenArticlesFragmentTitleTextView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new FragmentThemenArticlesBinding((RelativeLayout) rootView,
          themenArticlesFragmentBackButton, themenArticlesFragmentButtons,
          themenArticlesFragmentList, themenArticlesFragmentTitleTextView);
    }
    // id still holds the last id tried, so the message names the first missing view; for example,
    // if the list is absent the lookups stop at themenArticlesFragmentList and only that name is
    // reported, even if the title is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
