/*
 * Binds the views of the pdf_article_activity layout to typed fields so callers reach them without
 * repeated lookups. Both inflate methods end in bind, and bind can also be called on an already
 * inflated root. bind searches the fourteen required views in a fixed order and stops at the first
 * one that is absent, throwing with that view's resource name. The five toolbar and top-bar views
 * are looked up without a check and may be null. Every field is final and points into the one view
 * tree that was bound.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.util.gui.FixedViewPager;

import de.brimenex.android.R;

/**
 * Holds only view references. No field changes after construction, so an instance is a snapshot of
 * the tree it was bound to.
 */
public final class PdfArticleActivityBinding implements ViewBinding {
  /**
   * Same object as RelativeLayout1, because bind passes the root view, cast to RelativeLayout, for
   * both parameters.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Not a child lookup: bind assigns the root itself here, so this field and getRoot() return one
   * object.
   */
  @NonNull
  public final RelativeLayout RelativeLayout1;

  @NonNull
  public final TextView pdfArticleBackButton;

  @NonNull
  public final FrameLayout pdfArticleBulletsScroll;

  @NonNull
  public final ImageView pdfArticleFont;

  @NonNull
  public final ImageView pdfArticleFontMax;

  @NonNull
  public final ImageView pdfArticleFontMin;

  @NonNull
  public final LinearLayout pdfArticlePageCtrlContainer;

  /**
   * Nullable because bind stores whatever findViewById returns, without a check. This field,
   * pdfArticleToolbarButton, pdfArticleToolbarEdge, pdfOverlayTopAvMainBarLayout and
   * pdfOverlayTopBarLayout must be null-checked before use.
   */
  @Nullable
  public final RelativeLayout pdfArticleToolbar;

  @Nullable
  public final ImageView pdfArticleToolbarButton;

  @Nullable
  public final View pdfArticleToolbarEdge;

  @NonNull
  public final FixedViewPager pdfArticleViewPager;

  @NonNull
  public final TextView pdfBackToKioskButton;

  @NonNull
  public final ImageView pdfOverlayBookmarkBtn;

  @NonNull
  public final ImageView pdfOverlayPrintOptionBtn;

  @NonNull
  public final ImageView pdfOverlayShareBtn;

  @NonNull
  public final ImageButton pdfOverlaySpeechPauseBtn;

  @NonNull
  public final ImageButton pdfOverlaySpeechPlayBtn;

  @NonNull
  public final LinearLayout pdfOverlayToolbarLayout;

  @Nullable
  public final RelativeLayout pdfOverlayTopAvMainBarLayout;

  @Nullable
  public final RelativeLayout pdfOverlayTopBarLayout;

  /**
   * Private, so instances come only from bind, which has already checked every required view. The
   * parameter order must match the call at the end of bind, since several parameters share a type
   * and a swap would still compile.
   */
  private PdfArticleActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout RelativeLayout1, @NonNull TextView pdfArticleBackButton,
      @NonNull FrameLayout pdfArticleBulletsScroll, @NonNull ImageView pdfArticleFont,
      @NonNull ImageView pdfArticleFontMax, @NonNull ImageView pdfArticleFontMin,
      @NonNull LinearLayout pdfArticlePageCtrlContainer,
      @Nullable RelativeLayout pdfArticleToolbar, @Nullable ImageView pdfArticleToolbarButton,
      @Nullable View pdfArticleToolbarEdge, @NonNull FixedViewPager pdfArticleViewPager,
      @NonNull TextView pdfBackToKioskButton, @NonNull ImageView pdfOverlayBookmarkBtn,
      @NonNull ImageView pdfOverlayPrintOptionBtn, @NonNull ImageView pdfOverlayShareBtn,
      @NonNull ImageButton pdfOverlaySpeechPauseBtn, @NonNull ImageButton pdfOverlaySpeechPlayBtn,
      @NonNull LinearLayout pdfOverlayToolbarLayout,
      @Nullable RelativeLayout pdfOverlayTopAvMainBarLayout,
      @Nullable RelativeLayout pdfOverlayTopBarLayout) {
    this.rootView = rootView;
    this.RelativeLayout1 = RelativeLayout1;
    this.pdfArticleBackButton = pdfArticleBackButton;
    this.pdfArticleBulletsScroll = pdfArticleBulletsScroll;
    this.pdfArticleFont = pdfArticleFont;
    this.pdfArticleFontMax = pdfArticleFontMax;
    this.pdfArticleFontMin = pdfArticleFontMin;
    this.pdfArticlePageCtrlContainer = pdfArticlePageCtrlContainer;
    this.pdfArticleToolbar = pdfArticleToolbar;
    this.pdfArticleToolbarButton = pdfArticleToolbarButton;
    this.pdfArticleToolbarEdge = pdfArticleToolbarEdge;
    this.pdfArticleViewPager = pdfArticleViewPager;
    this.pdfBackToKioskButton = pdfBackToKioskButton;
    this.pdfOverlayBookmarkBtn = pdfOverlayBookmarkBtn;
    this.pdfOverlayPrintOptionBtn = pdfOverlayPrintOptionBtn;
    this.pdfOverlayShareBtn = pdfOverlayShareBtn;
    this.pdfOverlaySpeechPauseBtn = pdfOverlaySpeechPauseBtn;
    this.pdfOverlaySpeechPlayBtn = pdfOverlaySpeechPlayBtn;
    this.pdfOverlayToolbarLayout = pdfOverlayToolbarLayout;
    this.pdfOverlayTopAvMainBarLayout = pdfOverlayTopAvMainBarLayout;
    this.pdfOverlayTopBarLayout = pdfOverlayTopBarLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the root gets no layout params from a container and stays detached.
   */
  @NonNull
  public static PdfArticleActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets attachToRoot false, so it returns the layout root rather than parent.
   * Parent is still passed so that the root's layout params are generated for it.
   */
  @NonNull
  public static PdfArticleActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_article_activity, parent, false);
    // Attaching here rather than in the inflater keeps root pointing at the inflated view. Passing
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing required view throws only after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Builds a new binding on every call; binding the same tree twice gives two objects that share
   * the same view references.
   */
  @NonNull
  public static PdfArticleActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below; optional views may be null.
    int id;
    // id always holds the last required id searched for, so a break from any check leaves the
    // missing view's id for the message after the block. Example: if pdfArticleBackButton and
    // pdfArticleBulletsScroll are found but pdfArticleFont is not, id equals R.id.pdfArticleFont
    // when control leaves the block.
    missingId: {
      // This cast runs before any lookup, so a root of another type fails with ClassCastException
      // rather than with the missing-view message.
      RelativeLayout RelativeLayout1 = (RelativeLayout) rootView;
      id = R.id.pdfArticleBackButton;
      TextView pdfArticleBackButton = rootView.findViewById(id);
      if (pdfArticleBackButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleBulletsScroll;
      FrameLayout pdfArticleBulletsScroll = rootView.findViewById(id);
      if (pdfArticleBulletsScroll == null) {
        break missingId;
      }

      id = R.id.pdfArticleFont;
      ImageView pdfArticleFont = rootView.findViewById(id);
      if (pdfArticleFont == null) {
        break missingId;
      }

      id = R.id.pdfArticleFontMax;
      ImageView pdfArticleFontMax = rootView.findViewById(id);
      if (pdfArticleFontMax == null) {
        break missingId;
      }

      id = R.id.pdfArticleFontMin;
      ImageView pdfArticleFontMin = rootView.findViewById(id);
      if (pdfArticleFontMin == null) {
        break missingId;
      }

      id = R.id.pdfArticlePageCtrlContainer;
      LinearLayout pdfArticlePageCtrlContainer = rootView.findViewById(id);
      if (pdfArticlePageCtrlContainer == null) {
        break missingId;
      }

      // Looked up without a check, and id is not updated. A null result is stored as is and can
      // never appear in the error message.
      RelativeLayout pdfArticleToolbar = rootView.findViewById(R.id.pdfArticleToolbar);

      ImageView pdfArticleToolbarButton = rootView.findViewById(R.id.pdfArticleToolbarButton);

      View pdfArticleToolbarEdge = rootView.findViewById(R.id.pdfArticleToolbarEdge);

      // Checking resumes here; the three unchecked lookups above do not change which id a later
      // failure reports.
      id = R.id.pdfArticleViewPager;
      FixedViewPager pdfArticleViewPager = rootView.findViewById(id);
      if (pdfArticleViewPager == null) {
        break missingId;
      }

      id = R.id.pdfBackToKioskButton;
      TextView pdfBackToKioskButton = rootView.findViewById(id);
      if (pdfBackToKioskButton == null) {
        break missingId;
      }

      id = R.id.pdfOverlayBookmarkBtn;
      ImageView pdfOverlayBookmarkBtn = rootView.findViewById(id);
      if (pdfOverlayBookmarkBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayPrintOptionBtn;
      ImageView pdfOverlayPrintOptionBtn = rootView.findViewById(id);
      if (pdfOverlayPrintOptionBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayShareBtn;
      ImageView pdfOverlayShareBtn = rootView.findViewById(id);
      if (pdfOverlayShareBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlaySpeechPauseBtn;
      ImageButton pdfOverlaySpeechPauseBtn = rootView.findViewById(id);
      if (pdfOverlaySpeechPauseBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlaySpeechPlayBtn;
      ImageButton pdfOverlaySpeechPlayBtn = rootView.findViewById(id);
      if (pdfOverlaySpeechPlayBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayToolbarLayout;
      LinearLayout pdfOverlayToolbarLayout = rootView.findViewById(id);
      if (pdfOverlayToolbarLayout == null) {
        break missingId;
      }

      // Like the toolbar views, these two can be null in the returned binding.
      RelativeLayout pdfOverlayTopAvMainBarLayout = rootView.findViewById(R.id.pdfOverlayTopAvMainBarLayout);

      RelativeLayout pdfOverlayTopBarLayout = rootView.findViewById(R.id.pdfOverlayTopBarLayout);

      // Reached only when every required lookup succeeded; rootView goes in twice, once as the
      // root and once as RelativeLayout1.
      return new PdfArticleActivityBinding((RelativeLayout) rootView, RelativeLayout1,
          pdfArticleBackButton, pdfArticleBulletsScroll, pdfArticleFont, pdfArticleFontMax,
          pdfArticleFontMin, pdfArticlePageCtrlContainer, pdfArticleToolbar, pdfArticleToolbarButton,
          pdfArticleToolbarEdge, pdfArticleViewPager, pdfBackToKioskButton, pdfOverlayBookmarkBtn,
          pdfOverlayPrintOptionBtn, pdfOverlayShareBtn, pdfOverlaySpeechPauseBtn,
          pdfOverlaySpeechPlayBtn, pdfOverlayToolbarLayout, pdfOverlayTopAvMainBarLayout,
          pdfOverlayTopBarLayout);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, for example
    // ending in id/pdfArticleFont. It throws Resources.NotFoundException for an id the resources
    // do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning a binding with null required fields, guarantees that
    // every @NonNull field of a returned binding is set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
