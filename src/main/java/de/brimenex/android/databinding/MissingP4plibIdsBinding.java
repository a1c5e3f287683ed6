/*
 * Inflates R.layout.missing_p4plib_ids, whose root must be a LinearLayout, and exposes five of its
 * child views as plain View fields. All five are required: bind looks them up in a fixed order,
 * stops at the first one absent and throws a NullPointerException naming it. Otherwise it builds
 * the binding through the private constructor.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class MissingP4plibIdsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, so getRoot returns that type directly; bind casts the given root to it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as View rather than a concrete widget type, so any view carrying this id satisfies
   * the lookup without a class check.
   */
  @NonNull
  public final View pdfArticlePageNoTextView;

  @NonNull
  public final View pdfOverlayTopBarTitleTextView;

  @NonNull
  public final View pdfTextSearchResultDoubleThumbImg;

  @NonNull
  public final View pdfTextSearchResultThumbImg;

  @NonNull
  public final View pdfTextSearchResultTitle;

  private MissingP4plibIdsBinding(@NonNull LinearLayout rootView,
      @NonNull View pdfArticlePageNoTextView, @NonNull View pdfOverlayTopBarTitleTextView,
      @NonNull View pdfTextSearchResultDoubleThumbImg, @NonNull View pdfTextSearchResultThumbImg,
      @NonNull View pdfTextSearchResultTitle) {
    this.rootView = rootView;
    this.pdfArticlePageNoTextView = pdfArticlePageNoTextView;
    this.pdfOverlayTopBarTitleTextView = pdfOverlayTopBarTitleTextView;
    this.pdfTextSearchResultDoubleThumbImg = pdfTextSearchResultDoubleThumbImg;
    this.pdfTextSearchResultThumbImg = pdfTextSearchResultThumbImg;
    this.pdfTextSearchResultTitle = pdfTextSearchResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MissingP4plibIdsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, then adds the root to parent only when asked; parent must be non-null in
   * that case because addView is called on it.
   */
  @NonNull
  public static MissingP4plibIdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.missing_p4plib_ids, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MissingP4plibIdsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      // Checked in declaration order, so when several ids are absent the message names the first,
      // with pdfArticlePageNoTextView ahead of the others.
      id = R.id.pdfArticlePageNoTextView;
      View pdfArticlePageNoTextView = rootView.findViewById(R.id.pdfArticlePageNoTextView);
      if (pdfArticlePageNoTextView == null) {
        break missingId;
      }

      id = R.id.pdfOverlayTopBarTitleTextView;
      View pdfOverlayTopBarTitleTextView = rootView.findViewById(R.id.pdfOverlayTopBarTitleTextView);
      if (pdfOverlayTopBarTitleTextView == null) {
        break missingId;
      }

      id = R.id.pdfTextSearchResultDoubleThumbImg;
      View pdfTextSearchResultDoubleThumbImg = rootView.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
      if (pdfTextSearchResultDoubleThumbImg == null) {
        break missingId;
      }

      id = R.id.pdfTextSearchResultThumbImg;
      View pdfTextSearchResultThumbImg = rootView.findViewById(R.id.pdfTextSearchResultThumbImg);
      if (pdfTextSearchResultThumbImg == null) {
        break missingId;
      }

      id = R.id.pdfTextSearchResultTitle;
      View pdfTextSearchResultTitle = rootView.findViewById(R.id.pdfTextSearchResultTitle);
      if (pdfTextSearchResultTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when all five
      // children were found.
      return new MissingP4plibIdsBinding((LinearLayout) rootView, pdfArticlePageNoTextView,
          pdfOverlayTopBarTitleTextView, pdfTextSearchResultDoubleThumbImg, pdfTextSearchResultThumbImg,
          pdfTextSearchResultTitle);
    }
    // id is the last value assigned before the failing break, and resolving it to a name makes the
    // exception readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
