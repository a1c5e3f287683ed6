/*
 * Binds a small layout with a RelativeLayout root holding a ProgressBar and a TextView. It uses
 * the same inflate-then-bind path as the overlay binding. The overlay binding calls bind on an
 * included copy of this layout, while inflate creates a standalone copy.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class PdfReaderPpdBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar ppdProgressBar;

  @NonNull
  public final TextView ppdProgressTextView;

  private PdfReaderPpdBarLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar ppdProgressBar, @NonNull TextView ppdProgressTextView) {
    this.rootView = rootView;
    this.ppdProgressBar = ppdProgressBar;
    this.ppdProgressTextView = ppdProgressTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since parent.addView is called on it.
   */
  @NonNull
  public static PdfReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so the returned root is the inflated layout rather than parent; parent
    // still supplies its layout params.
    View root = inflater.inflate(R.layout.pdf_reader_ppd_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on an included view too, provided that view is the RelativeLayout root of this layout.
   */
  @NonNull
  public static PdfReaderPpdBarLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.ppdProgressBar;
      ProgressBar ppdProgressBar = rootView.findViewById(id);
      if (ppdProgressBar == null) {
        break missingId;
      }

      id = R.id.ppdProgressTextView;
      TextView ppdProgressTextView = rootView.findViewById(id);
      if (ppdProgressTextView == null) {
        break missingId;
      }

      // Both children are required; the cast throws ClassCastException if rootView is not a
      // RelativeLayout.
      return new PdfReaderPpdBarLayoutBinding((RelativeLayout) rootView, ppdProgressBar,
          ppdProgressTextView);
    }
    // The progress bar is checked first, so when both children are absent, id still equals
    // R.id.ppdProgressBar and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
