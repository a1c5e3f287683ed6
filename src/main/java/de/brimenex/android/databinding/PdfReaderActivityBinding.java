/*
 * Binds the pdf_reader_activity layout by combining its own lookups with the bindings of three
 * included layouts. bind finds each included root by id and passes it to that layout's bind, so a
 * failure can come from either level. A missing include reports this layout's id; a view missing
 * inside an include reports that child's id. The resulting object exposes the full-screen
 * container, the view pager and the three child bindings, all of them required.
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

public final class PdfReaderActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout pdfFullScreenContainer;

  /**
   * This is a nested binding, not a view; its getRoot() is the included FrameLayout.
   */
  @NonNull
  public final PdfCutOptionsBinding pdfReaderCutModeOverlay;

  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar;

  /**
   * Produced by PdfReaderActivityOverlayBinding.bind on the view with id
   * pdfReaderOverlayViewContainer.
   */
  @NonNull
  public final PdfReaderActivityOverlayBinding pdfReaderOverlayViewContainer;

  @NonNull
  public final FixedViewPager pdfViewPager;

  private PdfReaderActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout pdfFullScreenContainer,
      @NonNull PdfCutOptionsBinding pdfReaderCutModeOverlay,
      @NonNull PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar,
      @NonNull PdfReaderActivityOverlayBinding pdfReaderOverlayViewContainer,
      @NonNull FixedViewPager pdfViewPager) {
    this.rootView = rootView;
    this.pdfFullScreenContainer = pdfFullScreenContainer;
    this.pdfReaderCutModeOverlay = pdfReaderCutModeOverlay;
    this.pdfReaderInclPPDBar = pdfReaderInclPPDBar;
    this.pdfReaderOverlayViewContainer = pdfReaderOverlayViewContainer;
    this.pdfViewPager = pdfViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so root is the layout itself. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.pdf_reader_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // id holds the last id searched at this level. The nested bind calls keep their own id, so
    // their failures throw from inside them and never reach the message below.
    missingId: {
      id = R.id.pdf_full_screen_container;
      FrameLayout pdfFullScreenContainer = rootView.findViewById(id);
      if (pdfFullScreenContainer == null) {
        break missingId;
      }

      id = R.id.pdfReaderCutModeOverlay;
      View pdfReaderCutModeOverlay = rootView.findViewById(id);
      if (pdfReaderCutModeOverlay == null) {
        break missingId;
      }
      // Binding the include here fails fast. If the included view lacks pdfCutFinalOptsScroll, for
      // example, PdfCutOptionsBinding.bind throws before pdfReaderInclPPDBar is searched.
      PdfCutOptionsBinding pdfReaderCutModeOverlayBinding = PdfCutOptionsBinding.bind(pdfReaderCutModeOverlay);

      id = R.id.pdfReaderInclPPDBar;
      View pdfReaderInclPPDBar = rootView.findViewById(id);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }
      PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBarBinding = PdfReaderPpdBarLayoutBinding.bind(pdfReaderInclPPDBar);

      id = R.id.pdfReaderOverlayViewContainer;
      View pdfReaderOverlayViewContainer = rootView.findViewById(id);
      if (pdfReaderOverlayViewContainer == null) {
        break missingId;
      }
      PdfReaderActivityOverlayBinding pdfReaderOverlayViewContainerBinding = PdfReaderActivityOverlayBinding.bind(pdfReaderOverlayViewContainer);

      // The pager is looked up last, after all three includes are bound, so a missing pager is
      // reported only when the includes are complete.
      id = R.id.pdfViewPager;
      FixedViewPager pdfViewPager = rootView.findViewById(id);
      if (pdfViewPager == null) {
        break missingId;
      }

      // The cast to RelativeLayout runs only here, after all lookups, so a wrong root type shows
      // up as ClassCastException only after every child has been found.
      return new PdfReaderActivityBinding((RelativeLayout) rootView, pdfFullScreenContainer,
          pdfReaderCutModeOverlayBinding, pdfReaderInclPPDBarBinding,
          pdfReaderOverlayViewContainerBinding, pdfViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
