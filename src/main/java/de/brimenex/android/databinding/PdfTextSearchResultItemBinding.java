/*
 * Binds one search result row: a LinearLayout root holding two ImageViews and two TextViews, all
 * required. It is built by inflate for a new row or by bind on an existing row view. The four
 * children are exposed as final fields, so code filling the row reaches them without repeated
 * lookups.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Has no optional fields, so a successful bind guarantees all four views are non-null.
 */
public final class PdfTextSearchResultItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView pdfTextSearchResultDoubleThumbImg;

  @NonNull
  public final TextView pdfTextSearchResultText;

  @NonNull
  public final ImageView pdfTextSearchResultThumbImg;

  @NonNull
  public final TextView pdfTextSearchResultTitle;

  /**
   * Only bind calls this, after all four lookups returned non-null.
   */
  private PdfTextSearchResultItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView pdfTextSearchResultDoubleThumbImg,
      @NonNull TextView pdfTextSearchResultText, @NonNull ImageView pdfTextSearchResultThumbImg,
      @NonNull TextView pdfTextSearchResultTitle) {
    this.rootView = rootView;
    this.pdfTextSearchResultDoubleThumbImg = pdfTextSearchResultDoubleThumbImg;
    this.pdfTextSearchResultText = pdfTextSearchResultText;
    this.pdfTextSearchResultThumbImg = pdfTextSearchResultThumbImg;
    this.pdfTextSearchResultTitle = pdfTextSearchResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfTextSearchResultItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since parent.addView is then called on
   * it.
   */
  @NonNull
  public static PdfTextSearchResultItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the row layout params matching parent while returning
    // the row itself, not parent.
    View root = inflater.inflate(R.layout.pdf_text_search_result_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfTextSearchResultItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in field order, so the first missing view decides the message and later ones are
    // not searched.
    missingId: {
      id = R.id.pdfTextSearchResultDoubleThumbImg;
      ImageView pdfTextSearchResultDoubleThumbImg = rootView.findViewById(id);
      if (pdfTextSearchResultDoubleThumbImg == null) {
        break missingId;
      }

      id = R.id.pdfTextSearchResultText;
      TextView pdfTextSearchResultText = rootView.findViewById(id);
      if (pdfTextSearchResultText == null) {
        break missingId;
      }

      id = R.id.pdfTextSearchResultThumbImg;
      ImageView pdfTextSearchResultThumbImg = rootView.findViewById(id);
      if (pdfTextSearchResultThumbImg == null) {
        break missingId;
      }

      id = R.id.pdfTextSearchResultTitle;
      TextView pdfTextSearchResultTitle = rootView.findViewById(id);
      if (pdfTextSearchResultTitle == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new PdfTextSearchResultItemBinding((LinearLayout) rootView,
          pdfTextSearchResultDoubleThumbImg, pdfTextSearchResultText, pdfTextSearchResultThumbImg,
          pdfTextSearchResultTitle);
    }
    // If the row has both earlier views but no pdfTextSearchResultThumbImg, the block exits with
    // that id and the exception names it; pdfTextSearchResultTitle is never looked up in that
    // case.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
