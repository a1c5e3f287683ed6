/*
 * Binds the supplement_fragment layout to typed fields: back and region buttons, a description
 * text, the RecyclerView grid, the top buttons container and an optional title text. inflate
 * creates the layout unattached, adds it to parent when asked, and passes the root to bind. bind
 * throws on the first missing required view. It looks up suppTitleText without a check, so that
 * field may be null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class SupplementFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView suppBackButton;

  @NonNull
  public final TextView suppDescriptionText;

  @NonNull
  public final RecyclerView suppGrid;

  @NonNull
  public final TextView suppRegionBtn;

  @Nullable
  public final TextView suppTitleText;

  @NonNull
  public final RelativeLayout suppTopButtonsContainer;

  /**
   * Called only from bind; every argument except suppTitleText has already been null-checked.
   */
  private SupplementFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView suppBackButton, @NonNull TextView suppDescriptionText,
      @NonNull RecyclerView suppGrid, @NonNull TextView suppRegionBtn,
      @Nullable TextView suppTitleText, @NonNull RelativeLayout suppTopButtonsContainer) {
    this.rootView = rootView;
    this.suppBackButton = suppBackButton;
    this.suppDescriptionText = suppDescriptionText;
    this.suppGrid = suppGrid;
    this.suppRegionBtn = suppRegionBtn;
    this.suppTitleText = suppTitleText;
    this.suppTopButtonsContainer = suppTopButtonsContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SupplementFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupplementFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, which bind casts to
    // RelativeLayout.
    View root = inflater.inflate(R.layout.supplement_fragment, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SupplementFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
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

      id = R.id.suppGrid;
      RecyclerView suppGrid = rootView.findViewById(id);
      if (suppGrid == null) {
        break missingId;
      }

      id = R.id.suppRegionBtn;
      TextView suppRegionBtn = rootView.findViewById(id);
      if (suppRegionBtn == null) {
        break missingId;
      }

      // There is no null check here, so a layout without suppTitleText still binds; id is
      // overwritten by the next step, so an absent title never becomes the reported missing ID.
      id = R.id.suppTitleText;
      TextView suppTitleText = rootView.findViewById(id);

      id = R.id.suppTopButtonsContainer;
      RelativeLayout suppTopButtonsContainer = rootView.findViewById(id);
      if (suppTopButtonsContainer == null) {
        break missingId;
      }

      // Reached only when the five required views were all found; suppTitleText is passed through
      // as found, null or not.
      return new SupplementFragmentBinding((RelativeLayout) rootView, suppBackButton,
          suppDescriptionText, suppGrid, suppRegionBtn, suppTitleText, suppTopButtonsContainer);
    }
    // id names the first missing required view, which is one of the five checked in the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
