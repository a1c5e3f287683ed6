/*
 * Binds R.layout.pdf_advert_page, a FrameLayout root containing one required WebView, to a typed
 * field; bind throws a NullPointerException with the resource name if pdfReaderAdPageWebView is
 * absent.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class PdfAdvertPageBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, so bind casts its argument and callers of getRoot get that type without
   * a cast of their own.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView pdfReaderAdPageWebView;

  private PdfAdvertPageBinding(@NonNull FrameLayout rootView,
      @NonNull WebView pdfReaderAdPageWebView) {
    this.rootView = rootView;
    this.pdfReaderAdPageWebView = pdfReaderAdPageWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfAdvertPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params even when the root is not attached; if attachToParent is true,
   * parent must be non-null for addView.
   */
  @NonNull
  public static PdfAdvertPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_advert_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfAdvertPageBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.pdfReaderAdPageWebView;
      WebView pdfReaderAdPageWebView = rootView.findViewById(R.id.pdfReaderAdPageWebView);
      if (pdfReaderAdPageWebView == null) {
        break missingId;
      }

      // Only reached when the WebView was found; throws ClassCastException if the root is not a
      // FrameLayout.
      return new PdfAdvertPageBinding((FrameLayout) rootView, pdfReaderAdPageWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
