/*
 * Binds the html_reader_activity layout: a FrameLayout container and a FixedViewPager as plain
 * views, plus three included sub-layouts exposed through their own binding classes. bind looks up
 * each child by id in order, and for an included child it passes the found view straight to that
 * layout's bind, so each nested binding is built before the next lookup runs. The finished object
 * holds the RelativeLayout root and these five members, none of them null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.util.gui.FixedViewPager;

import de.brimenex.android.R;

public final class HtmlReaderActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout htmlReaderFullScreenContainer;

  /**
   * Held as a binding rather than a View, so views inside the include are reached through it, and
   * its root through its getRoot.
   */
  @NonNull
  public final HtmlReaderInhaltBinding htmlReaderInhaltContainer;

  @NonNull
  public final HtmlReaderActivityOverlayBinding htmlReaderOverlayViewContainer;

  @NonNull
  public final FixedViewPager htmlViewPager;

  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderOverlayInclPPDBar;

  private HtmlReaderActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout htmlReaderFullScreenContainer,
      @NonNull HtmlReaderInhaltBinding htmlReaderInhaltContainer,
      @NonNull HtmlReaderActivityOverlayBinding htmlReaderOverlayViewContainer,
      @NonNull FixedViewPager htmlViewPager,
      @NonNull PdfReaderPpdBarLayoutBinding pdfReaderOverlayInclPPDBar) {
    this.rootView = rootView;
    this.htmlReaderFullScreenContainer = htmlReaderFullScreenContainer;
    this.htmlReaderInhaltContainer = htmlReaderInhaltContainer;
    this.htmlReaderOverlayViewContainer = htmlReaderOverlayViewContainer;
    this.htmlViewPager = htmlViewPager;
    this.pdfReaderOverlayInclPPDBar = pdfReaderOverlayInclPPDBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true the root is added by hand below,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderActivityBinding bind(@NonNull View rootView) {
    // Each required view is looked up in order; the first missing one breaks out and is reported.
    int id;
    missingId: {
      // This lookup uses the id html_reader_full_screen_container, which differs in spelling from
      // the field name; the id here must keep matching the layout.
      id = R.id.html_reader_full_screen_container;
      FrameLayout htmlReaderFullScreenContainer = rootView.findViewById(id);
      if (htmlReaderFullScreenContainer == null) {
        break missingId;
      }

      id = R.id.htmlReaderInhaltContainer;
      View htmlReaderInhaltContainer = rootView.findViewById(id);
      if (htmlReaderInhaltContainer == null) {
        break missingId;
      }
      // The nested bind runs right after the null check, so anything it throws surfaces before the
      // remaining lookups; the message below only ever names an id looked up directly in this
      // method.
      HtmlReaderInhaltBinding binding_htmlReaderInhaltContainer = HtmlReaderInhaltBinding.bind(htmlReaderInhaltContainer);

      id = R.id.htmlReaderOverlayViewContainer;
      View htmlReaderOverlayViewContainer = rootView.findViewById(id);
      if (htmlReaderOverlayViewContainer == null) {
        break missingId;
      }
      HtmlReaderActivityOverlayBinding binding_htmlReaderOverlayViewContainer = HtmlReaderActivityOverlayBinding.bind(htmlReaderOverlayViewContainer);

      id = R.id.htmlViewPager;
      FixedViewPager htmlViewPager = rootView.findViewById(id);
      if (htmlViewPager == null) {
        break missingId;
      }

      id = R.id.pdfReaderOverlayInclPPDBar;
      // Found as a plain View, because its concrete type is left to
      // PdfReaderPpdBarLayoutBinding.bind.
      View pdfReaderOverlayInclPPDBar = rootView.findViewById(id);
      if (pdfReaderOverlayInclPPDBar == null) {
        break missingId;
      }
      PdfReaderPpdBarLayoutBinding binding_pdfReaderOverlayInclPPDBar = PdfReaderPpdBarLayoutBinding.bind(pdfReaderOverlayInclPPDBar);

      // The cast requires the activity layout root to be a RelativeLayout.
      return new HtmlReaderActivityBinding((RelativeLayout) rootView, htmlReaderFullScreenContainer,
          binding_htmlReaderInhaltContainer, binding_htmlReaderOverlayViewContainer, htmlViewPager,
          binding_pdfReaderOverlayInclPPDBar);
    }
    // For example, if htmlViewPager is absent, id was set to R.id.htmlViewPager just before the
    // break, so that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
