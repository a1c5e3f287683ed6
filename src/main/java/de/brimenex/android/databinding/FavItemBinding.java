/*
 * Gives typed access to the eleven child views of the fav_item layout, whose root is a
 * RelativeLayout. inflate creates the tree and forwards its root to bind. bind looks up each child
 * by id, checks it at once and passes all of them to the private constructor. Every view here is
 * required, so a returned instance never holds a null field. The first missing view ends binding
 * with a NullPointerException naming it.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class FavItemBinding implements ViewBinding {
  /**
   * Cast from the view given to bind; any root that is not a RelativeLayout throws
   * ClassCastException in bind after all lookups succeed.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout favContentContainer;

  @NonNull
  public final RelativeLayout favInfoContainer;

  @NonNull
  public final TextView favItemArticleText;

  @NonNull
  public final TextView favItemArticleTitle;

  @NonNull
  public final FrameLayout favItemCoverFrame;

  @NonNull
  public final ImageView favItemCoverImg;

  @NonNull
  public final ImageView favItemDeleteMark;

  @NonNull
  public final TextView favItemPdfDateText;

  @NonNull
  public final TextView favItemPdfNameText;

  @NonNull
  public final ImageView favItemRightArrow;

  @NonNull
  public final TextView favItemSiteText;

  /**
   * Reached only through bind, so every argument has already been checked for null.
   */
  private FavItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout favContentContainer, @NonNull RelativeLayout favInfoContainer,
      @NonNull TextView favItemArticleText, @NonNull TextView favItemArticleTitle,
      @NonNull FrameLayout favItemCoverFrame, @NonNull ImageView favItemCoverImg,
      @NonNull ImageView favItemDeleteMark, @NonNull TextView favItemPdfDateText,
      @NonNull TextView favItemPdfNameText, @NonNull ImageView favItemRightArrow,
      @NonNull TextView favItemSiteText) {
    this.rootView = rootView;
    this.favContentContainer = favContentContainer;
    this.favInfoContainer = favInfoContainer;
    this.favItemArticleText = favItemArticleText;
    this.favItemArticleTitle = favItemArticleTitle;
    this.favItemCoverFrame = favItemCoverFrame;
    this.favItemCoverImg = favItemCoverImg;
    this.favItemDeleteMark = favItemDeleteMark;
    this.favItemPdfDateText = favItemPdfDateText;
    this.favItemPdfNameText = favItemPdfNameText;
    this.favItemRightArrow = favItemRightArrow;
    this.favItemSiteText = favItemSiteText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching; LayoutInflater then ignores the layout parameters
   * declared on the root element.
   */
  @NonNull
  public static FavItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FavItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the item's own root rather than
    // the parent. Passing the parent still gives that root layout parameters matching the parent.
    View root = inflater.inflate(R.layout.fav_item, parent, false);
    // Needs a non-null parent when true, otherwise addView throws NullPointerException. With
    // false, the root is returned detached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FavItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // No view here is optional: each lookup stores its id first and breaks on null. With
      // favItemCoverImg missing, the exception names favItemCoverImg even if later views are
      // missing too.
      id = R.id.favContentContainer;
      RelativeLayout favContentContainer = rootView.findViewById(R.id.favContentContainer);
      if (favContentContainer == null) {
        break missingId;
      }

      id = R.id.favInfoContainer;
      RelativeLayout favInfoContainer = rootView.findViewById(R.id.favInfoContainer);
      if (favInfoContainer == null) {
        break missingId;
      }

      id = R.id.favItemArticleText;
      TextView favItemArticleText = rootView.findViewById(R.id.favItemArticleText);
      if (favItemArticleText == null) {
        break missingId;
      }

      id = R.id.favItemArticleTitle;
      TextView favItemArticleTitle = rootView.findViewById(R.id.favItemArticleTitle);
      if (favItemArticleTitle == null) {
        break missingId;
      }

      id = R.id.favItemCoverFrame;
      FrameLayout favItemCoverFrame = rootView.findViewById(R.id.favItemCoverFrame);
      if (favItemCoverFrame == null) {
        break missingId;
      }

      id = R.id.favItemCoverImg;
      ImageView favItemCoverImg = rootView.findViewById(R.id.favItemCoverImg);
      if (favItemCoverImg == null) {
        break missingId;
      }

      id = R.id.favItemDeleteMark;
      ImageView favItemDeleteMark = rootView.findViewById(R.id.favItemDeleteMark);
      if (favItemDeleteMark == null) {
        break missingId;
      }

      id = R.id.favItemPdfDateText;
      TextView favItemPdfDateText = rootView.findViewById(R.id.favItemPdfDateText);
      if (favItemPdfDateText == null) {
        break missingId;
      }

      id = R.id.favItemPdfNameText;
      TextView favItemPdfNameText = rootView.findViewById(R.id.favItemPdfNameText);
      if (favItemPdfNameText == null) {
        break missingId;
      }

      id = R.id.favItemRightArrow;
      ImageView favItemRightArrow = rootView.findViewById(R.id.favItemRightArrow);
      if (favItemRightArrow == null) {
        break missingId;
      }

      id = R.id.favItemSiteText;
      TextView favItemSiteText = rootView.findViewById(R.id.favItemSiteText);
      if (favItemSiteText == null) {
        break missingId;
      }

      // The cast runs only after all eleven views were found.
      return new FavItemBinding((RelativeLayout) rootView, favContentContainer, favInfoContainer,
          favItemArticleText, favItemArticleTitle, favItemCoverFrame, favItemCoverImg,
          favItemDeleteMark, favItemPdfDateText, favItemPdfNameText, favItemRightArrow,
          favItemSiteText);
    }
    // getResourceName yields the package:type/entry form, so the message ends like
    // ":id/favItemSiteText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
