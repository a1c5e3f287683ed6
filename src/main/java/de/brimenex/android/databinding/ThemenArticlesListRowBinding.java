/*
 * Wraps the views of one article list row so callers reach them through typed final fields instead
 * of repeated lookups. inflate builds the row from R.layout.themen_articles_list_row and hands its
 * root to bind. bind looks up each of the ten child views by id, in field order, and throws on the
 * first id it cannot find. Once built, a binding never changes, and getRoot returns the same view
 * that was inflated or passed to bind.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class ThemenArticlesListRowBinding implements ViewBinding {
  /**
   * Kept as a plain View because bind never casts the root, so any root view type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView merkItemRightArrow;

  @NonNull
  public final RelativeLayout searchResultInfoContainer;

  @NonNull
  public final TextView themenArticleArticleDescription;

  @NonNull
  public final ProgressBar themenArticleArticleProgressBar;

  @NonNull
  public final TextView themenArticleArticleTitle;

  @NonNull
  public final TextView themenArticleBuyButton;

  @NonNull
  public final TextView themenArticleDate;

  @NonNull
  public final View themenArticleDivider;

  @NonNull
  public final TextView themenArticlePdfNameText;

  @NonNull
  public final TextView themenArticleSiteText;

  private ThemenArticlesListRowBinding(@NonNull View rootView,
      @NonNull ImageView merkItemRightArrow, @NonNull RelativeLayout searchResultInfoContainer,
      @NonNull TextView themenArticleArticleDescription,
      @NonNull ProgressBar themenArticleArticleProgressBar,
      @NonNull TextView themenArticleArticleTitle, @NonNull TextView themenArticleBuyButton,
      @NonNull TextView themenArticleDate, @NonNull View themenArticleDivider,
      @NonNull TextView themenArticlePdfNameText, @NonNull TextView themenArticleSiteText) {
    this.rootView = rootView;
    this.merkItemRightArrow = merkItemRightArrow;
    this.searchResultInfoContainer = searchResultInfoContainer;
    this.themenArticleArticleDescription = themenArticleArticleDescription;
    this.themenArticleArticleProgressBar = themenArticleArticleProgressBar;
    this.themenArticleArticleTitle = themenArticleArticleTitle;
    this.themenArticleBuyButton = themenArticleBuyButton;
    this.themenArticleDate = themenArticleDate;
    this.themenArticleDivider = themenArticleDivider;
    this.themenArticlePdfNameText = themenArticlePdfNameText;
    this.themenArticleSiteText = themenArticleSiteText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes from the XML are not resolved against any
   * container until the row is added somewhere.
   */
  @NonNull
  public static ThemenArticlesListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThemenArticlesListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching
    // stays false here so the call returns the row itself rather than the parent.
    View root = inflater.inflate(R.layout.themen_articles_list_row, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThemenArticlesListRowBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id for the error message.
    int id;
    // For example, if merkItemRightArrow is found but searchResultInfoContainer is not, id holds
    // R.id.searchResultInfoContainer at the break, so that name is reported and the later eight
    // views are never looked up.
    missingId: {
      id = R.id.merkItemRightArrow;
      ImageView merkItemRightArrow = rootView.findViewById(id);
      if (merkItemRightArrow == null) {
        break missingId;
      }

      id = R.id.searchResultInfoContainer;
      RelativeLayout searchResultInfoContainer = rootView.findViewById(id);
      if (searchResultInfoContainer == null) {
        break missingId;
      }

      id = R.id.themenArticleArticleDescription;
      TextView themenArticleArticleDescription = rootView.findViewById(id);
      if (themenArticleArticleDescription == null) {
        break missingId;
      }

      id = R.id.themenArticleArticleProgressBar;
      ProgressBar themenArticleArticleProgressBar = rootView.findViewById(id);
      if (themenArticleArticleProgressBar == null) {
        break missingId;
      }

      id = R.id.themenArticleArticleTitle;
      TextView themenArticleArticleTitle = rootView.findViewById(id);
      if (themenArticleArticleTitle == null) {
        break missingId;
      }

      id = R.id.themenArticleBuyButton;
      TextView themenArticleBuyButton = rootView.findViewById(id);
      if (themenArticleBuyButton == null) {
        break missingId;
      }

      id = R.id.themenArticleDate;
      TextView themenArticleDate = rootView.findViewById(id);
      if (themenArticleDate == null) {
        break missingId;
      }

      id = R.id.themenArticleDivider;
      View themenArticleDivider = rootView.findViewById(id);
      if (themenArticleDivider == null) {
        break missingId;
      }

      id = R.id.themenArticlePdfNameText;
      TextView themenArticlePdfNameText = rootView.findViewById(id);
      if (themenArticlePdfNameText == null) {
        break missingId;
      }

      id = R.id.themenArticleSiteText;
      TextView themenArticleSiteText = rootView.findViewById(id);
      if (themenArticleSiteText == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null, which keeps the @NonNull promise on
      // every field.
      return new ThemenArticlesListRowBinding(rootView, merkItemRightArrow,
          searchResultInfoContainer, themenArticleArticleDescription,
          themenArticleArticleProgressBar, themenArticleArticleTitle, themenArticleBuyButton,
          themenArticleDate, themenArticleDivider, themenArticlePdfNameText, themenArticleSiteText);
    }
    // getResourceName turns the numeric id into its readable package:type/entry name for the
    // message; this runs only after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
