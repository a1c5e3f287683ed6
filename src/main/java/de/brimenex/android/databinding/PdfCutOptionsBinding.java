/*
 * Binds the views of the pdf_cut_options layout, whose root FrameLayout doubles as the options
 * container. inflate creates the view tree and hands it to bind, which checks four required
 * children in order and throws, naming the first one that is absent. PdfReaderActivityBinding also
 * calls bind directly on an included view, so any view given here must be a FrameLayout holding
 * those four ids.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class PdfCutOptionsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView pdfCutFinalCloseBtn;

  @NonNull
  public final TextView pdfCutFinalCopyShareBtn;

  /**
   * Same object as rootView: bind assigns the cast root here, not the result of a child lookup.
   */
  @NonNull
  public final FrameLayout pdfCutFinalOptsContainer;

  @NonNull
  public final HorizontalScrollView pdfCutFinalOptsScroll;

  @NonNull
  public final TextView pdfCutFinalToBookmarksBtn;

  private PdfCutOptionsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView pdfCutFinalCloseBtn, @NonNull TextView pdfCutFinalCopyShareBtn,
      @NonNull FrameLayout pdfCutFinalOptsContainer,
      @NonNull HorizontalScrollView pdfCutFinalOptsScroll,
      @NonNull TextView pdfCutFinalToBookmarksBtn) {
    this.rootView = rootView;
    this.pdfCutFinalCloseBtn = pdfCutFinalCloseBtn;
    this.pdfCutFinalCopyShareBtn = pdfCutFinalCopyShareBtn;
    this.pdfCutFinalOptsContainer = pdfCutFinalOptsContainer;
    this.pdfCutFinalOptsScroll = pdfCutFinalOptsScroll;
    this.pdfCutFinalToBookmarksBtn = pdfCutFinalToBookmarksBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfCutOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfCutOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root and parent only supplies
    // layout params. attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.pdf_cut_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfCutOptionsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    // id names the last required view searched for, so a break leaves it set to the one that was
    // missing. For example, a missing scroll view leaves id at R.id.pdfCutFinalOptsScroll.
    missingId: {
      id = R.id.pdfCutFinalCloseBtn;
      TextView pdfCutFinalCloseBtn = rootView.findViewById(id);
      if (pdfCutFinalCloseBtn == null) {
        break missingId;
      }

      id = R.id.pdfCutFinalCopyShareBtn;
      TextView pdfCutFinalCopyShareBtn = rootView.findViewById(id);
      if (pdfCutFinalCopyShareBtn == null) {
        break missingId;
      }

      // No lookup and no check here. The cast throws ClassCastException if the root is not a
      // FrameLayout, and id keeps the value from the previous lookup.
      FrameLayout pdfCutFinalOptsContainer = (FrameLayout) rootView;

      id = R.id.pdfCutFinalOptsScroll;
      HorizontalScrollView pdfCutFinalOptsScroll = rootView.findViewById(id);
      if (pdfCutFinalOptsScroll == null) {
        break missingId;
      }

      id = R.id.pdfCutFinalToBookmarksBtn;
      TextView pdfCutFinalToBookmarksBtn = rootView.findViewById(id);
      if (pdfCutFinalToBookmarksBtn == null) {
        break missingId;
      }

      return new PdfCutOptionsBinding((FrameLayout) rootView, pdfCutFinalCloseBtn,
          pdfCutFinalCopyShareBtn, pdfCutFinalOptsContainer, pdfCutFinalOptsScroll,
          pdfCutFinalToBookmarksBtn);
    }
    // Resolves the id to its resource name, so the message names the view instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
