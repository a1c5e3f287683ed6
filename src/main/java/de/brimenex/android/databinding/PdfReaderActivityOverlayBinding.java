/*
 * Wraps an inflated overlay layout rooted in a RelativeLayout and exposes its child views as final
 * fields, so each view is found by id once instead of on every use. Both inflate overloads inflate
 * the layout resource and hand the root to bind. bind looks up each view in field order and checks
 * the required ones. It binds the nested progress bar through PdfReaderPpdBarLayoutBinding, then
 * passes every reference to the private constructor. The object holds only these references, so it
 * stays valid for as long as the inflated view tree it was built from.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.HorizontalListView;

import de.brimenex.android.R;

/**
 * Instances come only from bind, because the constructor is private; getRoot returns the same view
 * that was passed to bind, narrowed to RelativeLayout.
 */
public final class PdfReaderActivityOverlayBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and reached through getRoot as the ViewBinding contract
   * requires.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView pdfBackToKioskButton;

  @NonNull
  public final FrameLayout pdfBookmarkSetCloud;

  @NonNull
  public final FrameLayout pdfBookmarkUnsetCloud;

  @NonNull
  public final LinearLayout pdfCutOptionsCloud;

  @NonNull
  public final ImageView pdfFreeCutBtn;

  @NonNull
  public final ImageButton pdfOverlayBookmarkBtn;

  @NonNull
  public final ImageButton pdfOverlayCutOptionBtn;

  @NonNull
  public final FrameLayout pdfOverlayOuterLayout;

  @NonNull
  public final ImageView pdfOverlayPlaylistBtn;

  /**
   * Declared as plain View, so code that needs a more specific widget API must cast it; bind
   * checks only that some view with this id exists.
   */
  @NonNull
  public final View pdfOverlayPrintOptionBtn;

  @NonNull
  public final ImageButton pdfOverlaySearchOptionBtn;

  @NonNull
  public final FrameLayout pdfOverlaySearchOuterLayout;

  @NonNull
  public final ImageView pdfOverlayShareBtn;

  @NonNull
  public final ImageButton pdfOverlayThumbGridBtn;

  @NonNull
  public final HorizontalListView pdfOverlayThumbsListView;

  @NonNull
  public final LinearLayout pdfOverlayToolbarLayout;

  /**
   * May be null: bind looks it up without a required check, so a layout without this id still
   * binds and callers must test it before use.
   */
  @Nullable
  public final RelativeLayout pdfOverlayTopBarContainer;

  /**
   * Also typed as plain View, like pdfOverlayPrintOptionBtn and pdfSearchHeaderSeparator.
   */
  @NonNull
  public final View pdfOverlayTopBarLayout;

  /**
   * A nested binding, not a view; its getRoot is the view found under the include id
   * pdfReaderOverlayInclPPDBar, and its own fields reach the progress bar and text inside it.
   */
  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderOverlayInclPPDBar;

  @NonNull
  public final ImageView pdfRectCutBtn;

  @NonNull
  public final LinearLayout pdfSearchCloud;

  @NonNull
  public final EditText pdfSearchEditText;

  @NonNull
  public final View pdfSearchHeaderSeparator;

  @NonNull
  public final TextView pdfSearchHitCountText;

  @NonNull
  public final ListView pdfSearchListView;

  @NonNull
  public final TextView pdfSetBookmarkBtn;

  @NonNull
  public final FrameLayout pdfShareOptionsCloud;

  @NonNull
  public final TextView pdfSharePageByEmailBtn;

  @NonNull
  public final TextView pdfThumbsToggleBtn;

  /**
   * Nullable for the same reason as pdfOverlayTopBarContainer; bind leaves it null when the layout
   * has no view with this id.
   */
  @Nullable
  public final ImageView pdfToolbarButton;

  @NonNull
  public final TextView pdfUnsetBookmarkBtn;

  private PdfReaderActivityOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView pdfBackToKioskButton, @NonNull FrameLayout pdfBookmarkSetCloud,
      @NonNull FrameLayout pdfBookmarkUnsetCloud, @NonNull LinearLayout pdfCutOptionsCloud,
      @NonNull ImageView pdfFreeCutBtn, @NonNull ImageButton pdfOverlayBookmarkBtn,
      @NonNull ImageButton pdfOverlayCutOptionBtn, @NonNull FrameLayout pdfOverlayOuterLayout,
      @NonNull ImageView pdfOverlayPlaylistBtn, @NonNull View pdfOverlayPrintOptionBtn,
      @NonNull ImageButton pdfOverlaySearchOptionBtn,
      @NonNull FrameLayout pdfOverlaySearchOuterLayout, @NonNull ImageView pdfOverlayShareBtn,
      @NonNull ImageButton pdfOverlayThumbGridBtn,
      @NonNull HorizontalListView pdfOverlayThumbsListView,
      @NonNull LinearLayout pdfOverlayToolbarLayout,
      @Nullable RelativeLayout pdfOverlayTopBarContainer, @NonNull View pdfOverlayTopBarLayout,
      @NonNull PdfReaderPpdBarLayoutBinding pdfReaderOverlayInclPPDBar,
      @NonNull ImageView pdfRectCutBtn, @NonNull LinearLayout pdfSearchCloud,
      @NonNull EditText pdfSearchEditText, @NonNull View pdfSearchHeaderSeparator,
      @NonNull TextView pdfSearchHitCountText, @NonNull ListView pdfSearchListView,
      @NonNull TextView pdfSetBookmarkBtn, @NonNull FrameLayout pdfShareOptionsCloud,
      @NonNull TextView pdfSharePageByEmailBtn, @NonNull TextView pdfThumbsToggleBtn,
      @Nullable ImageView pdfToolbarButton, @NonNull TextView pdfUnsetBookmarkBtn) {
    this.rootView = rootView;
    this.pdfBackToKioskButton = pdfBackToKioskButton;
    this.pdfBookmarkSetCloud = pdfBookmarkSetCloud;
    this.pdfBookmarkUnsetCloud = pdfBookmarkUnsetCloud;
    this.pdfCutOptionsCloud = pdfCutOptionsCloud;
    this.pdfFreeCutBtn = pdfFreeCutBtn;
    this.pdfOverlayBookmarkBtn = pdfOverlayBookmarkBtn;
    this.pdfOverlayCutOptionBtn = pdfOverlayCutOptionBtn;
    this.pdfOverlayOuterLayout = pdfOverlayOuterLayout;
    this.pdfOverlayPlaylistBtn = pdfOverlayPlaylistBtn;
    this.pdfOverlayPrintOptionBtn = pdfOverlayPrintOptionBtn;
    this.pdfOverlaySearchOptionBtn = pdfOverlaySearchOptionBtn;
    this.pdfOverlaySearchOuterLayout = pdfOverlaySearchOuterLayout;
    this.pdfOverlayShareBtn = pdfOverlayShareBtn;
    this.pdfOverlayThumbGridBtn = pdfOverlayThumbGridBtn;
    this.pdfOverlayThumbsListView = pdfOverlayThumbsListView;
    this.pdfOverlayToolbarLayout = pdfOverlayToolbarLayout;
    this.pdfOverlayTopBarContainer = pdfOverlayTopBarContainer;
    this.pdfOverlayTopBarLayout = pdfOverlayTopBarLayout;
    this.pdfReaderOverlayInclPPDBar = pdfReaderOverlayInclPPDBar;
    this.pdfRectCutBtn = pdfRectCutBtn;
    this.pdfSearchCloud = pdfSearchCloud;
    this.pdfSearchEditText = pdfSearchEditText;
    this.pdfSearchHeaderSeparator = pdfSearchHeaderSeparator;
    this.pdfSearchHitCountText = pdfSearchHitCountText;
    this.pdfSearchListView = pdfSearchListView;
    this.pdfSetBookmarkBtn = pdfSetBookmarkBtn;
    this.pdfShareOptionsCloud = pdfShareOptionsCloud;
    this.pdfSharePageByEmailBtn = pdfSharePageByEmailBtn;
    this.pdfThumbsToggleBtn = pdfThumbsToggleBtn;
    this.pdfToolbarButton = pdfToolbarButton;
    this.pdfUnsetBookmarkBtn = pdfUnsetBookmarkBtn;
  }

  /**
   * Returns the root itself, typed as RelativeLayout; after the one-argument inflate it is still
   * detached and must be added to a window or parent by the caller.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * detached.
   */
  @NonNull
  public static PdfReaderActivityOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent may only be true when parent is non-null, because the method then calls
   * parent.addView on it.
   */
  @NonNull
  public static PdfReaderActivityOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from the parent without adding it; with attach set to true, inflate would return the parent
    // instead of the inflated root.
    View root = inflater.inflate(R.layout.pdf_reader_activity_overlay, parent, false);
    // The attach is done here by hand, so the view handed to bind is always the inflated layout
    // root.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing required view throws here even though the root may
    // already sit inside parent.
    return bind(root);
  }

  /**
   * Works on any view tree, including one inflated elsewhere; findViewById matches rootView itself
   * or any of its descendants.
   */
  @NonNull
  public static PdfReaderActivityOverlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.pdfBackToKioskButton;
      TextView pdfBackToKioskButton = rootView.findViewById(id);
      if (pdfBackToKioskButton == null) {
        break missingId;
      }

      id = R.id.pdfBookmarkSetCloud;
      FrameLayout pdfBookmarkSetCloud = rootView.findViewById(id);
      if (pdfBookmarkSetCloud == null) {
        break missingId;
      }

      id = R.id.pdfBookmarkUnsetCloud;
      FrameLayout pdfBookmarkUnsetCloud = rootView.findViewById(id);
      if (pdfBookmarkUnsetCloud == null) {
        break missingId;
      }

      id = R.id.pdfCutOptionsCloud;
      LinearLayout pdfCutOptionsCloud = rootView.findViewById(id);
      if (pdfCutOptionsCloud == null) {
        break missingId;
      }

      id = R.id.pdfFreeCutBtn;
      ImageView pdfFreeCutBtn = rootView.findViewById(id);
      if (pdfFreeCutBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayBookmarkBtn;
      ImageButton pdfOverlayBookmarkBtn = rootView.findViewById(id);
      if (pdfOverlayBookmarkBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayCutOptionBtn;
      ImageButton pdfOverlayCutOptionBtn = rootView.findViewById(id);
      if (pdfOverlayCutOptionBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayOuterLayout;
      FrameLayout pdfOverlayOuterLayout = rootView.findViewById(id);
      if (pdfOverlayOuterLayout == null) {
        break missingId;
      }

      id = R.id.pdfOverlayPlaylistBtn;
      ImageView pdfOverlayPlaylistBtn = rootView.findViewById(id);
      if (pdfOverlayPlaylistBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayPrintOptionBtn;
      View pdfOverlayPrintOptionBtn = rootView.findViewById(id);
      if (pdfOverlayPrintOptionBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlaySearchOptionBtn;
      ImageButton pdfOverlaySearchOptionBtn = rootView.findViewById(id);
      if (pdfOverlaySearchOptionBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlaySearchOuterLayout;
      FrameLayout pdfOverlaySearchOuterLayout = rootView.findViewById(id);
      if (pdfOverlaySearchOuterLayout == null) {
        break missingId;
      }

      id = R.id.pdfOverlayShareBtn;
      ImageView pdfOverlayShareBtn = rootView.findViewById(id);
      if (pdfOverlayShareBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayThumbGridBtn;
      ImageButton pdfOverlayThumbGridBtn = rootView.findViewById(id);
      if (pdfOverlayThumbGridBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayThumbsListView;
      HorizontalListView pdfOverlayThumbsListView = rootView.findViewById(id);
      if (pdfOverlayThumbsListView == null) {
        break missingId;
      }

      id = R.id.pdfOverlayToolbarLayout;
      LinearLayout pdfOverlayToolbarLayout = rootView.findViewById(id);
      if (pdfOverlayToolbarLayout == null) {
        break missingId;
      }

      // Optional lookup: id is not updated and a null result does not break, so null flows into
      // the constructor and id keeps the last required id.
      RelativeLayout pdfOverlayTopBarContainer = rootView.findViewById(R.id.pdfOverlayTopBarContainer);

      id = R.id.pdfOverlayTopBarLayout;
      View pdfOverlayTopBarLayout = rootView.findViewById(id);
      if (pdfOverlayTopBarLayout == null) {
        break missingId;
      }

      id = R.id.pdfReaderOverlayInclPPDBar;
      // Finds the root of the included layout by the include's id; the included layout's own child
      // views are resolved by the nested bind below.
      View pdfReaderOverlayInclPPDBar = rootView.findViewById(id);
      if (pdfReaderOverlayInclPPDBar == null) {
        break missingId;
      }
      // The nested bind throws its own NullPointerException if the included layout lacks a
      // required child, and that exception leaves this method unchanged.
      PdfReaderPpdBarLayoutBinding binding_pdfReaderOverlayInclPPDBar = PdfReaderPpdBarLayoutBinding.bind(pdfReaderOverlayInclPPDBar);

      id = R.id.pdfRectCutBtn;
      ImageView pdfRectCutBtn = rootView.findViewById(id);
      if (pdfRectCutBtn == null) {
        break missingId;
      }

      id = R.id.pdfSearchCloud;
      LinearLayout pdfSearchCloud = rootView.findViewById(id);
      if (pdfSearchCloud == null) {
        break missingId;
      }

      id = R.id.pdfSearchEditText;
      EditText pdfSearchEditText = rootView.findViewById(id);
      if (pdfSearchEditText == null) {
        break missingId;
      }

      id = R.id.pdfSearchHeaderSeparator;
      View pdfSearchHeaderSeparator = rootView.findViewById(id);
      if (pdfSearchHeaderSeparator == null) {
        break missingId;
      }

      id = R.id.pdfSearchHitCountText;
      TextView pdfSearchHitCountText = rootView.findViewById(id);
      if (pdfSearchHitCountText == null) {
        break missingId;
      }

      id = R.id.pdfSearchListView;
      ListView pdfSearchListView = rootView.findViewById(id);
      if (pdfSearchListView == null) {
        break missingId;
      }

      id = R.id.pdfSetBookmarkBtn;
      TextView pdfSetBookmarkBtn = rootView.findViewById(id);
      if (pdfSetBookmarkBtn == null) {
        break missingId;
      }

      id = R.id.pdfShareOptionsCloud;
      FrameLayout pdfShareOptionsCloud = rootView.findViewById(id);
      if (pdfShareOptionsCloud == null) {
        break missingId;
      }

      id = R.id.pdfSharePageByEmailBtn;
      TextView pdfSharePageByEmailBtn = rootView.findViewById(id);
      if (pdfSharePageByEmailBtn == null) {
        break missingId;
      }

      id = R.id.pdfThumbsToggleBtn;
      TextView pdfThumbsToggleBtn = rootView.findViewById(id);
      if (pdfThumbsToggleBtn == null) {
        break missingId;
      }

      // Optional like pdfOverlayTopBarContainer: missing is allowed and gives a null field.
      ImageView pdfToolbarButton = rootView.findViewById(R.id.pdfToolbarButton);

      id = R.id.pdfUnsetBookmarkBtn;
      TextView pdfUnsetBookmarkBtn = rootView.findViewById(id);
      if (pdfUnsetBookmarkBtn == null) {
        break missingId;
      }

      // Reached only when every required lookup returned non-null; the cast throws
      // ClassCastException if rootView is not a RelativeLayout.
      return new PdfReaderActivityOverlayBinding((RelativeLayout) rootView,
          pdfBackToKioskButton, pdfBookmarkSetCloud, pdfBookmarkUnsetCloud, pdfCutOptionsCloud,
          pdfFreeCutBtn, pdfOverlayBookmarkBtn, pdfOverlayCutOptionBtn, pdfOverlayOuterLayout,
          pdfOverlayPlaylistBtn, pdfOverlayPrintOptionBtn, pdfOverlaySearchOptionBtn,
          pdfOverlaySearchOuterLayout, pdfOverlayShareBtn, pdfOverlayThumbGridBtn,
          pdfOverlayThumbsListView, pdfOverlayToolbarLayout, pdfOverlayTopBarContainer,
          pdfOverlayTopBarLayout, binding_pdfReaderOverlayInclPPDBar, pdfRectCutBtn, pdfSearchCloud,
          pdfSearchEditText, pdfSearchHeaderSeparator, pdfSearchHitCountText, pdfSearchListView,
          pdfSetBookmarkBtn, pdfShareOptionsCloud, pdfSharePageByEmailBtn, pdfThumbsToggleBtn,
          pdfToolbarButton, pdfUnsetBookmarkBtn);
    }
    // Control reaches this point only through a break, with id holding the first missing required
    // id. For example, if every view up to pdfRectCutBtn exists but pdfSearchCloud does not, id
    // equals R.id.pdfSearchCloud, and getResourceName gives a full name in the form
    // package:id/pdfSearchCloud for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
