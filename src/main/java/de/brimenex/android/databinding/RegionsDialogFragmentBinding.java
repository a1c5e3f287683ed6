/*
 * Wraps regions_dialog_fragment, holding an ImageView at closeBtn and a ListView at regionList.
 * inflate builds the tree and bind looks up each id, throwing on the first one that is missing.
 * The root is stored as a plain View with no cast, so any root type is accepted.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class RegionsDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final ListView regionList;

  private RegionsDialogFragmentBinding(@NonNull View rootView, @NonNull ImageView closeBtn,
      @NonNull ListView regionList) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.regionList = regionList;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the exact view passed to bind, typed as View.
    return rootView;
  }

  @NonNull
  public static RegionsDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static RegionsDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.regions_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegionsDialogFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // closeBtn is checked before regionList, so a layout missing both reports closeBtn.
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.regionList;
      ListView regionList = rootView.findViewById(id);
      if (regionList == null) {
        break missingId;
      }

      return new RegionsDialogFragmentBinding(rootView, closeBtn, regionList);
    }
    // If the id is unknown to the root's resources, getResourceName throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
