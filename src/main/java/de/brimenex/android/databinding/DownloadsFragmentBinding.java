/*
 * Gives typed access to the views of the downloads_fragment layout. Both inflate overloads build
 * the view tree and pass its root to bind. bind looks each child up by id and checks the required
 * ones in a fixed order. Only when all are found does it hand them, with the root, to the private
 * constructor. If a required view is absent, bind throws a NullPointerException naming its
 * resource instead of returning a partly filled binding. dlCenterView, dlTabCtrlBtn and
 * dlTabCtrlTabsLayout are looked up without a check and may be null.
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

public final class DownloadsFragmentBinding implements ViewBinding {
  /**
   * Top of the bound tree and the value of getRoot. bind casts the view it receives to
   * RelativeLayout, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * May be null, since bind stores whatever the lookup returns without checking it; test it before
   * use.
   */
  @Nullable
  public final View dlCenterView;

  @NonNull
  public final ImageView dlDeleteBtn;

  @NonNull
  public final TextView dlDeleteCancelBtn;

  @NonNull
  public final TextView dlDeleteConfirmBtn;

  @NonNull
  public final TextView dlDescriptionText;

  @NonNull
  public final RecyclerView dlGrid;

  @NonNull
  public final TextView dlTabAll;

  /**
   * Unchecked like dlCenterView, so this button and dlTabCtrlTabsLayout below may be null even
   * though the surrounding dlTabCtrlLayout is required.
   */
  @Nullable
  public final TextView dlTabCtrlBtn;

  @NonNull
  public final LinearLayout dlTabCtrlLayout;

  @Nullable
  public final LinearLayout dlTabCtrlTabsLayout;

  @NonNull
  public final TextView dlTabLeo;

  @NonNull
  public final TextView dlTabProspekte;

  @NonNull
  public final TextView dlTabBrimenex;

  @NonNull
  public final TextView dlTabSonderthemen;

  @NonNull
  public final TextView dlZeitraumBtn;

  private DownloadsFragmentBinding(@NonNull RelativeLayout rootView, @Nullable View dlCenterView,
      @NonNull ImageView dlDeleteBtn, @NonNull TextView dlDeleteCancelBtn,
      @NonNull TextView dlDeleteConfirmBtn, @NonNull TextView dlDescriptionText,
      @NonNull RecyclerView dlGrid, @NonNull TextView dlTabAll, @Nullable TextView dlTabCtrlBtn,
      @NonNull LinearLayout dlTabCtrlLayout, @Nullable LinearLayout dlTabCtrlTabsLayout,
      @NonNull TextView dlTabLeo, @NonNull TextView dlTabProspekte,
      @NonNull TextView dlTabBrimenex, @NonNull TextView dlTabSonderthemen,
      @NonNull TextView dlZeitraumBtn) {
    this.rootView = rootView;
    this.dlCenterView = dlCenterView;
    this.dlDeleteBtn = dlDeleteBtn;
    this.dlDeleteCancelBtn = dlDeleteCancelBtn;
    this.dlDeleteConfirmBtn = dlDeleteConfirmBtn;
    this.dlDescriptionText = dlDescriptionText;
    this.dlGrid = dlGrid;
    this.dlTabAll = dlTabAll;
    this.dlTabCtrlBtn = dlTabCtrlBtn;
    this.dlTabCtrlLayout = dlTabCtrlLayout;
    this.dlTabCtrlTabsLayout = dlTabCtrlTabsLayout;
    this.dlTabLeo = dlTabLeo;
    this.dlTabProspekte = dlTabProspekte;
    this.dlTabBrimenex = dlTabBrimenex;
    this.dlTabSonderthemen = dlTabSonderthemen;
    this.dlZeitraumBtn = dlZeitraumBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so LayoutInflater ignores the layout parameters declared on the root element
   * and the result is attached nowhere.
   */
  @NonNull
  public static DownloadsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so it can create fitting layout parameters. false
    // stops it from attaching, so it returns the layout's own root rather than the parent, and
    // bind always receives that root.
    View root = inflater.inflate(R.layout.downloads_fragment, parent, false);
    // A true flag needs a non-null parent; with null, the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadsFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      View dlCenterView = rootView.findViewById(R.id.dlCenterView);
      // Checks run in the order of the fields. If dlDeleteBtn and dlGrid were both missing, the
      // exception would name dlDeleteBtn, the first one reached.
      id = R.id.dlDeleteBtn;
      ImageView dlDeleteBtn = rootView.findViewById(R.id.dlDeleteBtn);
      if (dlDeleteBtn == null) {
        break missingId;
      }

      id = R.id.dlDeleteCancelBtn;
      TextView dlDeleteCancelBtn = rootView.findViewById(R.id.dlDeleteCancelBtn);
      if (dlDeleteCancelBtn == null) {
        break missingId;
      }

      id = R.id.dlDeleteConfirmBtn;
      TextView dlDeleteConfirmBtn = rootView.findViewById(R.id.dlDeleteConfirmBtn);
      if (dlDeleteConfirmBtn == null) {
        break missingId;
      }

      id = R.id.dlDescriptionText;
      TextView dlDescriptionText = rootView.findViewById(R.id.dlDescriptionText);
      if (dlDescriptionText == null) {
        break missingId;
      }

      id = R.id.dlGrid;
      RecyclerView dlGrid = rootView.findViewById(R.id.dlGrid);
      if (dlGrid == null) {
        break missingId;
      }

      id = R.id.dlTabAll;
      TextView dlTabAll = rootView.findViewById(R.id.dlTabAll);
      if (dlTabAll == null) {
        break missingId;
      }

      TextView dlTabCtrlBtn = rootView.findViewById(R.id.dlTabCtrlBtn);

      id = R.id.dlTabCtrlLayout;
      LinearLayout dlTabCtrlLayout = rootView.findViewById(R.id.dlTabCtrlLayout);
      if (dlTabCtrlLayout == null) {
        break missingId;
      }

      LinearLayout dlTabCtrlTabsLayout = rootView.findViewById(R.id.dlTabCtrlTabsLayout);

      id = R.id.dlTabLeo;
      TextView dlTabLeo = rootView.findViewById(R.id.dlTabLeo);
      if (dlTabLeo == null) {
        break missingId;
      }

      id = R.id.dlTabProspekte;
      TextView dlTabProspekte = rootView.findViewById(R.id.dlTabProspekte);
      if (dlTabProspekte == null) {
        break missingId;
      }

      id = R.id.dlTabBrimenex;
      TextView dlTabBrimenex = rootView.findViewById(R.id.dlTabBrimenex);
      if (dlTabBrimenex == null) {
        break missingId;
      }

      id = R.id.dlTabSonderthemen;
      TextView dlTabSonderthemen = rootView.findViewById(R.id.dlTabSonderthemen);
      if (dlTabSonderthemen == null) {
        break missingId;
      }

      id = R.id.dlZeitraumBtn;
      TextView dlZeitraumBtn = rootView.findViewById(R.id.dlZeitraumBtn);
      if (dlZeitraumBtn == null) {
        break missingId;
      }

      // Reached only when every check passed. The cast comes after all lookups, so a wrong root
      // type fails only here.
      return new DownloadsFragmentBinding((RelativeLayout) rootView, dlCenterView, dlDeleteBtn,
          dlDeleteCancelBtn, dlDeleteConfirmBtn, dlDescriptionText, dlGrid, dlTabAll, dlTabCtrlBtn,
          dlTabCtrlLayout, dlTabCtrlTabsLayout, dlTabLeo, dlTabProspekte, dlTabBrimenex,
          dlTabSonderthemen, dlZeitraumBtn);
    }
    // getResourceName returns the full package:type/entry form, so a missing grid gives a message
    // ending in ":id/dlGrid".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
