/*
 * Wraps region_list_item: a FrameLayout root with a TextView at regionNameText and an ImageView at
 * regionSelectedMark. inflate creates the tree and passes it to bind. bind finds both views, in
 * that order, and builds the binding only when both exist; otherwise it throws an exception naming
 * the missing id.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class RegionListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView regionNameText;

  @NonNull
  public final ImageView regionSelectedMark;

  private RegionListItemBinding(@NonNull FrameLayout rootView, @NonNull TextView regionNameText,
      @NonNull ImageView regionSelectedMark) {
    this.rootView = rootView;
    this.regionNameText = regionNameText;
    this.regionSelectedMark = regionSelectedMark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegionListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.region_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * When both views are missing, id still holds regionNameText when the block is left, so only
   * that id is named in the exception.
   */
  @NonNull
  public static RegionListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.regionNameText;
      TextView regionNameText = rootView.findViewById(id);
      if (regionNameText == null) {
        break missingId;
      }

      id = R.id.regionSelectedMark;
      ImageView regionSelectedMark = rootView.findViewById(id);
      if (regionSelectedMark == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new RegionListItemBinding((FrameLayout) rootView, regionNameText, regionSelectedMark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
