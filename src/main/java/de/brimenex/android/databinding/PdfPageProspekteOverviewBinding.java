/*
 * Binds the pdf_page_prospekte_overview layout, a ConstraintLayout root holding one WebView, to a
 * typed holder. inflate produces the tree and bind fetches the WebView, throwing with its resource
 * name when it is absent, so a returned binding always has both fields set.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class PdfPageProspekteOverviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView prospekteOverviewWebView;

  private PdfPageProspekteOverviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView prospekteOverviewWebView) {
    this.rootView = rootView;
    this.prospekteOverviewWebView = prospekteOverviewWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfPageProspekteOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater and then adding the view manually keeps root as the inflated
   * layout. attachToParent true requires a non-null parent.
   */
  @NonNull
  public static PdfPageProspekteOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_page_prospekte_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfPageProspekteOverviewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below.
    int id;
    missingId: {
      // This is the only required view, so any failure of this block reports
      // prospekte_overview_web_view.
      id = R.id.prospekte_overview_web_view;
      WebView prospekteOverviewWebView = rootView.findViewById(id);
      if (prospekteOverviewWebView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, and it runs only
      // after the WebView has been found.
      return new PdfPageProspekteOverviewBinding((ConstraintLayout) rootView,
          prospekteOverviewWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
