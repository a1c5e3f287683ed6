/*
 * Holds typed references to eight child views of regions_fragment and to its RelativeLayout root.
 * inflate builds the tree and passes it to bind, which looks up each id in field order. bind calls
 * the private constructor only once all eight views are found. The first id that is not found is
 * turned into an exception naming that resource, and a partly filled binding is never returned.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class RegionsFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  /**
   * Looked up under id region_btn_next. regionBtnPrev, regionHeader, regionInfo1, regionInfo2 and
   * regionLogo likewise use snake_case ids, while closeBtn and regionList use ids that match their
   * field names.
   */
  @NonNull
  public final TextView regionBtnNext;

  @NonNull
  public final TextView regionBtnPrev;

  @NonNull
  public final TextView regionHeader;

  @NonNull
  public final TextView regionInfo1;

  @NonNull
  public final TextView regionInfo2;

  @NonNull
  public final ListView regionList;

  @NonNull
  public final ImageView regionLogo;

  /**
   * The argument order must match bind's return statement. Five of the arguments are TextViews, so
   * swapping two of them still compiles but assigns the wrong views.
   */
  private RegionsFragmentBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull TextView regionBtnNext, @NonNull TextView regionBtnPrev,
      @NonNull TextView regionHeader, @NonNull TextView regionInfo1, @NonNull TextView regionInfo2,
      @NonNull ListView regionList, @NonNull ImageView regionLogo) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.regionBtnNext = regionBtnNext;
    this.regionBtnPrev = regionBtnPrev;
    this.regionHeader = regionHeader;
    this.regionInfo1 = regionInfo1;
    this.regionInfo2 = regionInfo2;
    this.regionList = regionList;
    this.regionLogo = regionLogo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegionsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params for the root; when attachToParent is true it must be non-null,
   * because addView is called on it.
   */
  @NonNull
  public static RegionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.regions_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegionsFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If, for example, region_info1 and region_logo are both absent, the block is left at
    // region_info1 and the later ids are never searched.
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.region_btn_next;
      TextView regionBtnNext = rootView.findViewById(id);
      if (regionBtnNext == null) {
        break missingId;
      }

      id = R.id.region_btn_prev;
      TextView regionBtnPrev = rootView.findViewById(id);
      if (regionBtnPrev == null) {
        break missingId;
      }

      id = R.id.region_header;
      TextView regionHeader = rootView.findViewById(id);
      if (regionHeader == null) {
        break missingId;
      }

      id = R.id.region_info1;
      TextView regionInfo1 = rootView.findViewById(id);
      if (regionInfo1 == null) {
        break missingId;
      }

      id = R.id.region_info2;
      TextView regionInfo2 = rootView.findViewById(id);
      if (regionInfo2 == null) {
        break missingId;
      }

      id = R.id.regionList;
      ListView regionList = rootView.findViewById(id);
      if (regionList == null) {
        break missingId;
      }

      id = R.id.region_logo;
      ImageView regionLogo = rootView.findViewById(id);
      if (regionLogo == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new RegionsFragmentBinding((RelativeLayout) rootView, closeBtn, regionBtnNext,
          regionBtnPrev, regionHeader, regionInfo1, regionInfo2, regionList, regionLogo);
    }
    // The name comes out as "package:id/entry", for example ending in ":id/region_info1".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
