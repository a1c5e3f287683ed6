/*
 * Holds typed references to ten views of the search_list_row layout, among them a ProgressBar, a
 * RelativeLayout container, an ImageView and several TextViews. inflate builds the view tree and
 * hands it to bind. bind searches the tree for each id in field order and builds the binding only
 * if all ten are found. The root is stored as a plain View without a cast, so the layout may use
 * any root type. A missing id causes a NullPointerException naming the first missing resource.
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

public final class SearchListRowBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Typed as a plain View, so any widget under id searchArticleDivider satisfies bind.
   */
  @NonNull
  public final View searchArticleDivider;

  @NonNull
  public final ImageView searchItemRightArrow;

  @NonNull
  public final TextView searchResultArticleDescription;

  /**
   * Because bind assigns the lookup result to a ProgressBar, a different widget class under this
   * id fails with ClassCastException at the lookup rather than with the missing-view
   * NullPointerException.
   */
  @NonNull
  public final ProgressBar searchResultArticleProgressBar;

  @NonNull
  public final TextView searchResultArticleTitle;

  @NonNull
  public final TextView searchResultBuyButton;

  /**
   * Found by id like the other fields, so it can be any RelativeLayout in the tree, including the
   * root if the root carries this id.
   */
  @NonNull
  public final RelativeLayout searchResultInfoContainer;

  @NonNull
  public final TextView searchResultItemPdfDateText;

  @NonNull
  public final TextView searchResultItemPdfNameText;

  @NonNull
  public final TextView searchResultItemSiteText;

  /**
   * Takes eleven arguments whose order must match bind's return statement. Six of them are
   * TextView parameters, some of them adjacent, so swapping two of them compiles without error.
   */
  private SearchListRowBinding(@NonNull View rootView, @NonNull View searchArticleDivider,
      @NonNull ImageView searchItemRightArrow, @NonNull TextView searchResultArticleDescription,
      @NonNull ProgressBar searchResultArticleProgressBar,
      @NonNull TextView searchResultArticleTitle, @NonNull TextView searchResultBuyButton,
      @NonNull RelativeLayout searchResultInfoContainer,
      @NonNull TextView searchResultItemPdfDateText,
      @NonNull TextView searchResultItemPdfNameText, @NonNull TextView searchResultItemSiteText) {
    this.rootView = rootView;
    this.searchArticleDivider = searchArticleDivider;
    this.searchItemRightArrow = searchItemRightArrow;
    this.searchResultArticleDescription = searchResultArticleDescription;
    this.searchResultArticleProgressBar = searchResultArticleProgressBar;
    this.searchResultArticleTitle = searchResultArticleTitle;
    this.searchResultBuyButton = searchResultBuyButton;
    this.searchResultInfoContainer = searchResultInfoContainer;
    this.searchResultItemPdfDateText = searchResultItemPdfDateText;
    this.searchResultItemPdfNameText = searchResultItemPdfNameText;
    this.searchResultItemSiteText = searchResultItemSiteText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a null parent with attachToParent true ends in a NullPointerException from addView;
   * otherwise parent only supplies layout params for the root.
   */
  @NonNull
  public static SearchListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchListRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each failed check leaves id on the id just tried. For example, with searchResultBuyButton
    // absent, the five lookups before it succeed, the message names searchResultBuyButton, and the
    // later ids go unchecked.
    missingId: {
      id = R.id.searchArticleDivider;
      View searchArticleDivider = rootView.findViewById(id);
      if (searchArticleDivider == null) {
        break missingId;
      }

      id = R.id.searchItemRightArrow;
      ImageView searchItemRightArrow = rootView.findViewById(id);
      if (searchItemRightArrow == null) {
        break missingId;
      }

      id = R.id.searchResultArticleDescription;
      TextView searchResultArticleDescription = rootView.findViewById(id);
      if (searchResultArticleDescription == null) {
        break missingId;
      }

      id = R.id.searchResultArticleProgressBar;
      ProgressBar searchResultArticleProgressBar = rootView.findViewById(id);
      if (searchResultArticleProgressBar == null) {
        break missingId;
      }

      id = R.id.searchResultArticleTitle;
      TextView searchResultArticleTitle = rootView.findViewById(id);
      if (searchResultArticleTitle == null) {
        break missingId;
      }

      id = R.id.searchResultBuyButton;
      TextView searchResultBuyButton = rootView.findViewById(id);
      if (searchResultBuyButton == null) {
        break missingId;
      }

      id = R.id.searchResultInfoContainer;
      RelativeLayout searchResultInfoContainer = rootView.findViewById(id);
      if (searchResultInfoContainer == null) {
        break missingId;
      }

      id = R.id.searchResultItemPdfDateText;
      TextView searchResultItemPdfDateText = rootView.findViewById(id);
      if (searchResultItemPdfDateText == null) {
        break missingId;
      }

      id = R.id.searchResultItemPdfNameText;
      TextView searchResultItemPdfNameText = rootView.findViewById(id);
      if (searchResultItemPdfNameText == null) {
        break missingId;
      }

      id = R.id.searchResultItemSiteText;
      TextView searchResultItemSiteText = rootView.findViewById(id);
      if (searchResultItemSiteText == null) {
        break missingId;
      }

      // rootView is passed uncast, because the root field is typed View.
      return new SearchListRowBinding(rootView, searchArticleDivider, searchItemRightArrow,
          searchResultArticleDescription, searchResultArticleProgressBar, searchResultArticleTitle,
          searchResultBuyButton, searchResultInfoContainer, searchResultItemPdfDateText,
          searchResultItemPdfNameText, searchResultItemSiteText);
    }
    // For an id unknown to these resources, getResourceName throws Resources.NotFoundException
    // before the NullPointerException is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
