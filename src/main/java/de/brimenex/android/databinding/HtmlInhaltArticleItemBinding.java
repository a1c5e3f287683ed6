/*
 * Binds the headline and kicker text views of the html_inhalt_article_item layout under a
 * LinearLayout root. The two inflate methods inflate the layout and hand the root to bind, which
 * resolves both views by id and builds the binding, so a returned instance always has both text
 * views set.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlInhaltArticleItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView htmlInhaltArticleHeadline;

  @NonNull
  public final TextView htmlInhaltArticleKicker;

  private HtmlInhaltArticleItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView htmlInhaltArticleHeadline, @NonNull TextView htmlInhaltArticleKicker) {
    this.rootView = rootView;
    this.htmlInhaltArticleHeadline = htmlInhaltArticleHeadline;
    this.htmlInhaltArticleKicker = htmlInhaltArticleKicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlInhaltArticleItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the item root carries no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlInhaltArticleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; it happens by hand below when attachToParent is
    // true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.html_inhalt_article_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlInhaltArticleItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in order; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.htmlInhaltArticleHeadline;
      TextView htmlInhaltArticleHeadline = rootView.findViewById(id);
      if (htmlInhaltArticleHeadline == null) {
        break missingId;
      }

      id = R.id.htmlInhaltArticleKicker;
      TextView htmlInhaltArticleKicker = rootView.findViewById(id);
      if (htmlInhaltArticleKicker == null) {
        break missingId;
      }

      // The cast requires the item root to be a LinearLayout; a different root type throws
      // ClassCastException.
      return new HtmlInhaltArticleItemBinding((LinearLayout) rootView, htmlInhaltArticleHeadline,
          htmlInhaltArticleKicker);
    }
    // If only the kicker is missing, id was last set to htmlInhaltArticleKicker, so that resource
    // name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
