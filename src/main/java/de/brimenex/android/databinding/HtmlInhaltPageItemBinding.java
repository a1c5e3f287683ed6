/*
 * Binds the single title text view of the html_inhalt_page_item layout under a FrameLayout root;
 * both inflate methods finish through bind, which finds the title by id.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlInhaltPageItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView htmlInhaltPageTitle;

  private HtmlInhaltPageItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView htmlInhaltPageTitle) {
    this.rootView = rootView;
    this.htmlInhaltPageTitle = htmlInhaltPageTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlInhaltPageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlInhaltPageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below rather than by the inflater, and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.html_inhalt_page_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlInhaltPageItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in order; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.htmlInhaltPageTitle;
      TextView htmlInhaltPageTitle = rootView.findViewById(id);
      if (htmlInhaltPageTitle == null) {
        break missingId;
      }

      // The cast requires the item root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new HtmlInhaltPageItemBinding((FrameLayout) rootView, htmlInhaltPageTitle);
    }
    // With one lookup, the only id that can reach this message is htmlInhaltPageTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
