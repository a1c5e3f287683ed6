/*
 * Binds a bar of eight controls inside a RelativeLayout root: six TextViews and two ImageViews.
 * inflate builds R.layout.top_nav_bar and passes its root to bind. bind resolves each control by
 * its snake_case id into a camelCase field and throws a NullPointerException naming the first id
 * it cannot find. The root is cast to RelativeLayout only after all eight lookups pass.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class TopNavBarBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout so getRoot can return it without a cast at the call site.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView topNavBtnDownloads;

  @NonNull
  public final TextView topNavBtnFavoriten;

  @NonNull
  public final TextView topNavBtnKiosk;

  @NonNull
  public final TextView topNavBtnLogin;

  @NonNull
  public final ImageView topNavBtnSearch;

  @NonNull
  public final ImageView topNavBtnSettings;

  @NonNull
  public final TextView topNavBtnThemenagent;

  @NonNull
  public final TextView topNavBtnTitelpage;

  private TopNavBarBinding(@NonNull RelativeLayout rootView, @NonNull TextView topNavBtnDownloads,
      @NonNull TextView topNavBtnFavoriten, @NonNull TextView topNavBtnKiosk,
      @NonNull TextView topNavBtnLogin, @NonNull ImageView topNavBtnSearch,
      @NonNull ImageView topNavBtnSettings, @NonNull TextView topNavBtnThemenagent,
      @NonNull TextView topNavBtnTitelpage) {
    this.rootView = rootView;
    this.topNavBtnDownloads = topNavBtnDownloads;
    this.topNavBtnFavoriten = topNavBtnFavoriten;
    this.topNavBtnKiosk = topNavBtnKiosk;
    this.topNavBtnLogin = topNavBtnLogin;
    this.topNavBtnSearch = topNavBtnSearch;
    this.topNavBtnSettings = topNavBtnSettings;
    this.topNavBtnThemenagent = topNavBtnThemenagent;
    this.topNavBtnTitelpage = topNavBtnTitelpage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopNavBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * addView is called on parent directly, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static TopNavBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching stays false so the call returns the bar's root rather than the parent.
    View root = inflater.inflate(R.layout.top_nav_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopNavBarBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The resource ids are snake_case, such as top_nav_btn_downloads, while the fields are
      // camelCase. Renaming an id in the layout means changing the R.id reference here as well.
      id = R.id.top_nav_btn_downloads;
      TextView topNavBtnDownloads = rootView.findViewById(id);
      if (topNavBtnDownloads == null) {
        break missingId;
      }

      id = R.id.top_nav_btn_favoriten;
      TextView topNavBtnFavoriten = rootView.findViewById(id);
      if (topNavBtnFavoriten == null) {
        break missingId;
      }

      id = R.id.top_nav_btn_kiosk;
      TextView topNavBtnKiosk = rootView.findViewById(id);
      if (topNavBtnKiosk == null) {
        break missingId;
      }

      id = R.id.top_nav_btn_login;
      TextView topNavBtnLogin = rootView.findViewById(id);
      if (topNavBtnLogin == null) {
        break missingId;
      }

      // Search and settings are looked up as ImageView and the rest as TextView. The view at each
      // id must match that type, or the assignment throws ClassCastException.
      id = R.id.top_nav_btn_search;
      ImageView topNavBtnSearch = rootView.findViewById(id);
      if (topNavBtnSearch == null) {
        break missingId;
      }

      id = R.id.top_nav_btn_settings;
      ImageView topNavBtnSettings = rootView.findViewById(id);
      if (topNavBtnSettings == null) {
        break missingId;
      }

      id = R.id.top_nav_btn_themenagent;
      TextView topNavBtnThemenagent = rootView.findViewById(id);
      if (topNavBtnThemenagent == null) {
        break missingId;
      }

      id = R.id.top_nav_btn_titelpage;
      TextView topNavBtnTitelpage = rootView.findViewById(id);
      if (topNavBtnTitelpage == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, only after every child
      // lookup has passed.
      return new TopNavBarBinding((RelativeLayout) rootView, topNavBtnDownloads, topNavBtnFavoriten,
          topNavBtnKiosk, topNavBtnLogin, topNavBtnSearch, topNavBtnSettings, topNavBtnThemenagent,
          topNavBtnTitelpage);
    }
    // Runs only after a break, so id still names the first control that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
