/*
 * Wraps the region_dialog_list_item layout: a FrameLayout root with one TextView looked up by id
 * regionNameText. inflate builds the tree and forwards it to bind, which checks the lookup before
 * constructing the binding.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class RegionDialogListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView regionNameText;

  private RegionDialogListItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView regionNameText) {
    this.rootView = rootView;
    this.regionNameText = regionNameText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegionDialogListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null because addView is called on it; parent is
   * still passed to the inflater so the root gets matching layout params.
   */
  @NonNull
  public static RegionDialogListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.region_dialog_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegionDialogListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // There is only one lookup, so the block is left only when regionNameText is absent.
    missingId: {
      id = R.id.regionNameText;
      TextView regionNameText = rootView.findViewById(id);
      if (regionNameText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new RegionDialogListItemBinding((FrameLayout) rootView, regionNameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
