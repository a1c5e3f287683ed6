/*
 * Binds the pdf_page_thumb_item layout, a RelativeLayout holding six required child views, to one
 * holder object. inflate creates the tree and bind resolves each child by id in declaration order,
 * throwing at the first absent one with its resource name. All six are required, so a returned
 * binding never holds null. Each call creates a new holder, so a caller that inflates many items
 * gets one binding per item tree.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Fixed after construction: every field is a final reference into the bound item tree.
 */
public final class PdfPageThumbItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView pdfOThumbBookmark;

  @NonNull
  public final FrameLayout pdfOThumbCurrMarkLayout;

  @NonNull
  public final ImageView pdfOThumbDoublePageImage;

  @NonNull
  public final TextView pdfOThumbPageNoTextView;

  @NonNull
  public final TextView pdfOThumbRessortTextView;

  @NonNull
  public final ImageView pdfOThumbSinglePageImage;

  /**
   * Only bind calls this, and only after all six lookups have succeeded.
   */
  private PdfPageThumbItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView pdfOThumbBookmark, @NonNull FrameLayout pdfOThumbCurrMarkLayout,
      @NonNull ImageView pdfOThumbDoublePageImage, @NonNull TextView pdfOThumbPageNoTextView,
      @NonNull TextView pdfOThumbRessortTextView, @NonNull ImageView pdfOThumbSinglePageImage) {
    this.rootView = rootView;
    this.pdfOThumbBookmark = pdfOThumbBookmark;
    this.pdfOThumbCurrMarkLayout = pdfOThumbCurrMarkLayout;
    this.pdfOThumbDoublePageImage = pdfOThumbDoublePageImage;
    this.pdfOThumbPageNoTextView = pdfOThumbPageNoTextView;
    this.pdfOThumbRessortTextView = pdfOThumbRessortTextView;
    this.pdfOThumbSinglePageImage = pdfOThumbSinglePageImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfPageThumbItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets attachToRoot false, so root is the item view and parent only lends
   * its layout params. Attaching then depends on attachToParent, which requires a non-null parent.
   */
  @NonNull
  public static PdfPageThumbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_page_thumb_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfPageThumbItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // Lookups run in the order listed and stop at the first miss. If the bookmark image and the
    // mark layout are found but the double-page image is not, id holds
    // R.id.pdfOThumbDoublePageImage and the last three ids are never searched.
    missingId: {
      id = R.id.pdfOThumbBookmark;
      ImageView pdfOThumbBookmark = rootView.findViewById(id);
      if (pdfOThumbBookmark == null) {
        break missingId;
      }

      id = R.id.pdfOThumbCurrMarkLayout;
      FrameLayout pdfOThumbCurrMarkLayout = rootView.findViewById(id);
      if (pdfOThumbCurrMarkLayout == null) {
        break missingId;
      }

      id = R.id.pdfOThumbDoublePageImage;
      ImageView pdfOThumbDoublePageImage = rootView.findViewById(id);
      if (pdfOThumbDoublePageImage == null) {
        break missingId;
      }

      id = R.id.pdfOThumbPageNoTextView;
      TextView pdfOThumbPageNoTextView = rootView.findViewById(id);
      if (pdfOThumbPageNoTextView == null) {
        break missingId;
      }

      id = R.id.pdfOThumbRessortTextView;
      TextView pdfOThumbRessortTextView = rootView.findViewById(id);
      if (pdfOThumbRessortTextView == null) {
        break missingId;
      }

      id = R.id.pdfOThumbSinglePageImage;
      ImageView pdfOThumbSinglePageImage = rootView.findViewById(id);
      if (pdfOThumbSinglePageImage == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the item root is not a RelativeLayout.
      return new PdfPageThumbItemBinding((RelativeLayout) rootView, pdfOThumbBookmark,
          pdfOThumbCurrMarkLayout, pdfOThumbDoublePageImage, pdfOThumbPageNoTextView,
          pdfOThumbRessortTextView, pdfOThumbSinglePageImage);
    }
    // The message carries the resource name rather than the raw number, so the missing view is
    // readable in a stack trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
