/*
 * Binds the fav_fragment layout to final, typed fields. Callers either inflate the layout through
 * one of the two inflate methods or hand an existing tree to bind. Both paths end in bind, which
 * finds every child by id and tests the required ones one after another. Once all are present, it
 * builds the instance through the private constructor. The first required view that cannot be
 * found ends the call with a NullPointerException carrying its resource name. favCenterView,
 * favTabCtrlBtn and favTabCtrlTabsLayout are never tested and may be null, so code using them must
 * check first.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class FavFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is set from the view passed to bind after a cast to RelativeLayout,
   * which throws ClassCastException for any other root type.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nullable: bind keeps a missing favCenterView as null instead of failing.
   */
  @Nullable
  public final View favCenterView;

  @NonNull
  public final ImageView favDeleteBtn;

  @NonNull
  public final TextView favDeleteCancelBtn;

  @NonNull
  public final TextView favDeleteConfirmBtn;

  @NonNull
  public final TextView favDescriptionText;

  @NonNull
  public final RecyclerView favGrid;

  @NonNull
  public final TextView favTabAll;

  /**
   * Like favTabCtrlTabsLayout below, this view is fetched without a null test, unlike
   * favTabCtrlLayout, which bind requires.
   */
  @Nullable
  public final TextView favTabCtrlBtn;

  @NonNull
  public final LinearLayout favTabCtrlLayout;

  @Nullable
  public final LinearLayout favTabCtrlTabsLayout;

  @NonNull
  public final TextView favTabLeo;

  @NonNull
  public final TextView favTabProspekte;

  @NonNull
  public final TextView favTabBrimenex;

  @NonNull
  public final TextView favTabSonderthemen;

  @NonNull
  public final TextView favZeitraumBtn;

  private FavFragmentBinding(@NonNull RelativeLayout rootView, @Nullable View favCenterView,
      @NonNull ImageView favDeleteBtn, @NonNull TextView favDeleteCancelBtn,
      @NonNull TextView favDeleteConfirmBtn, @NonNull TextView favDescriptionText,
      @NonNull RecyclerView favGrid, @NonNull TextView favTabAll, @Nullable TextView favTabCtrlBtn,
      @NonNull LinearLayout favTabCtrlLayout, @Nullable LinearLayout favTabCtrlTabsLayout,
      @NonNull TextView favTabLeo, @NonNull TextView favTabProspekte,
      @NonNull TextView favTabBrimenex, @NonNull TextView favTabSonderthemen,
      @NonNull TextView favZeitraumBtn) {
    this.rootView = rootView;
    this.favCenterView = favCenterView;
    this.favDeleteBtn = favDeleteBtn;
    this.favDeleteCancelBtn = favDeleteCancelBtn;
    this.favDeleteConfirmBtn = favDeleteConfirmBtn;
    this.favDescriptionText = favDescriptionText;
    this.favGrid = favGrid;
    this.favTabAll = favTabAll;
    this.favTabCtrlBtn = favTabCtrlBtn;
    this.favTabCtrlLayout = favTabCtrlLayout;
    this.favTabCtrlTabsLayout = favTabCtrlTabsLayout;
    this.favTabLeo = favTabLeo;
    this.favTabProspekte = favTabProspekte;
    this.favTabBrimenex = favTabBrimenex;
    this.favTabSonderthemen = favTabSonderthemen;
    this.favZeitraumBtn = favZeitraumBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with a null parent and no attaching; LayoutInflater then drops the layout parameters
   * declared on the root element.
   */
  @NonNull
  public static FavFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FavFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the inflater returns the layout's
    // root rather than the parent. The parent still lets that root get matching layout parameters.
    View root = inflater.inflate(R.layout.fav_fragment, parent, false);
    // When true, parent must not be null, or addView throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FavFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Fetched before id is ever assigned, and a null here does not leave the block, so this view
      // can never be the one named in the exception.
      View favCenterView = rootView.findViewById(R.id.favCenterView);
      // Each required lookup first stores its id, so a break carries the id of the view that just
      // failed. With favGrid missing, id holds R.id.favGrid when the block is left.
      id = R.id.favDeleteBtn;
      ImageView favDeleteBtn = rootView.findViewById(R.id.favDeleteBtn);
      if (favDeleteBtn == null) {
        break missingId;
      }

      id = R.id.favDeleteCancelBtn;
      TextView favDeleteCancelBtn = rootView.findViewById(R.id.favDeleteCancelBtn);
      if (favDeleteCancelBtn == null) {
        break missingId;
      }

      id = R.id.favDeleteConfirmBtn;
      TextView favDeleteConfirmBtn = rootView.findViewById(R.id.favDeleteConfirmBtn);
      if (favDeleteConfirmBtn == null) {
        break missingId;
      }

      id = R.id.favDescriptionText;
      TextView favDescriptionText = rootView.findViewById(R.id.favDescriptionText);
      if (favDescriptionText == null) {
        break missingId;
      }

      id = R.id.favGrid;
      RecyclerView favGrid = rootView.findViewById(R.id.favGrid);
      if (favGrid == null) {
        break missingId;
      }

      id = R.id.favTabAll;
      TextView favTabAll = rootView.findViewById(R.id.favTabAll);
      if (favTabAll == null) {
        break missingId;
      }

      TextView favTabCtrlBtn = rootView.findViewById(R.id.favTabCtrlBtn);

      id = R.id.favTabCtrlLayout;
      LinearLayout favTabCtrlLayout = rootView.findViewById(R.id.favTabCtrlLayout);
      if (favTabCtrlLayout == null) {
        break missingId;
      }

      LinearLayout favTabCtrlTabsLayout = rootView.findViewById(R.id.favTabCtrlTabsLayout);

      id = R.id.favTabLeo;
      TextView favTabLeo = rootView.findViewById(R.id.favTabLeo);
      if (favTabLeo == null) {
        break missingId;
      }

      id = R.id.favTabProspekte;
      TextView favTabProspekte = rootView.findViewById(R.id.favTabProspekte);
      if (favTabProspekte == null) {
        break missingId;
      }

      id = R.id.favTabBrimenex;
      TextView favTabBrimenex = rootView.findViewById(R.id.favTabBrimenex);
      if (favTabBrimenex == null) {
        break missingId;
      }

      id = R.id.favTabSonderthemen;
      TextView favTabSonderthemen = rootView.findViewById(R.id.favTabSonderthemen);
      if (favTabSonderthemen == null) {
        break missingId;
      }

      id = R.id.favZeitraumBtn;
      TextView favZeitraumBtn = rootView.findViewById(R.id.favZeitraumBtn);
      if (favZeitraumBtn == null) {
        break missingId;
      }

      // Only reached with every required view non-null; the RelativeLayout cast is the last thing
      // that can fail.
      return new FavFragmentBinding((RelativeLayout) rootView, favCenterView, favDeleteBtn,
          favDeleteCancelBtn, favDeleteConfirmBtn, favDescriptionText, favGrid, favTabAll,
          favTabCtrlBtn, favTabCtrlLayout, favTabCtrlTabsLayout, favTabLeo, favTabProspekte,
          favTabBrimenex, favTabSonderthemen, favZeitraumBtn);
    }
    // The message uses the full resource name, for example one ending in ":id/favGrid", which
    // identifies the layout id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
