/*
 * Binds the frag_card layout to typed fields. inflate builds the tree and passes its root to bind.
 * bind looks up the children by their snake_case ids and stores them in camelCase fields, checking
 * the required ones in order. It throws a NullPointerException with the name of the first one that
 * is missing. cardDealsBottomSpace and cardSeparator are fetched without a check and may be null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class FragCardBinding implements ViewBinding {
  /**
   * bind stores the given view without a cast, so no root type is rejected and getRoot returns it
   * as a plain View.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView cardBackBtn;

  @NonNull
  public final ImageView cardBarcode;

  /**
   * May be null: bind checks neither this Space nor cardSeparator below.
   */
  @Nullable
  public final Space cardDealsBottomSpace;

  @NonNull
  public final TextView cardDealsBtn;

  @NonNull
  public final ImageView cardIcon;

  @NonNull
  public final TextView cardNumberLabel;

  @NonNull
  public final TextView cardOverviewBtn;

  @Nullable
  public final View cardSeparator;

  @NonNull
  public final TextView cardUserInfoLabel;

  private FragCardBinding(@NonNull View rootView, @NonNull TextView cardBackBtn,
      @NonNull ImageView cardBarcode, @Nullable Space cardDealsBottomSpace,
      @NonNull TextView cardDealsBtn, @NonNull ImageView cardIcon,
      @NonNull TextView cardNumberLabel, @NonNull TextView cardOverviewBtn,
      @Nullable View cardSeparator, @NonNull TextView cardUserInfoLabel) {
    this.rootView = rootView;
    this.cardBackBtn = cardBackBtn;
    this.cardBarcode = cardBarcode;
    this.cardDealsBottomSpace = cardDealsBottomSpace;
    this.cardDealsBtn = cardDealsBtn;
    this.cardIcon = cardIcon;
    this.cardNumberLabel = cardNumberLabel;
    this.cardOverviewBtn = cardOverviewBtn;
    this.cardSeparator = cardSeparator;
    this.cardUserInfoLabel = cardUserInfoLabel;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only shapes the root's layout parameters. attachToRoot stays false so the
    // inflater returns the card's root, which is attached by hand below when asked.
    View root = inflater.inflate(R.layout.frag_card, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.card_back_btn;
      TextView cardBackBtn = rootView.findViewById(R.id.card_back_btn);
      if (cardBackBtn == null) {
        break missingId;
      }

      id = R.id.card_barcode;
      ImageView cardBarcode = rootView.findViewById(R.id.card_barcode);
      if (cardBarcode == null) {
        break missingId;
      }

      // Optional lookup with no id update, so a missing space never ends binding.
      Space cardDealsBottomSpace = rootView.findViewById(R.id.card_deals_bottom_space);

      id = R.id.card_deals_btn;
      TextView cardDealsBtn = rootView.findViewById(R.id.card_deals_btn);
      if (cardDealsBtn == null) {
        break missingId;
      }

      id = R.id.card_icon;
      ImageView cardIcon = rootView.findViewById(R.id.card_icon);
      if (cardIcon == null) {
        break missingId;
      }

      id = R.id.card_number_label;
      TextView cardNumberLabel = rootView.findViewById(R.id.card_number_label);
      if (cardNumberLabel == null) {
        break missingId;
      }

      id = R.id.card_overview_btn;
      TextView cardOverviewBtn = rootView.findViewById(R.id.card_overview_btn);
      if (cardOverviewBtn == null) {
        break missingId;
      }

      View cardSeparator = rootView.findViewById(R.id.card_separator);

      id = R.id.card_user_info_label;
      TextView cardUserInfoLabel = rootView.findViewById(R.id.card_user_info_label);
      if (cardUserInfoLabel == null) {
        break missingId;
      }

      // Passes rootView as is; all seven required views are non-null at this point.
      return new FragCardBinding(rootView, cardBackBtn, cardBarcode, cardDealsBottomSpace,
          cardDealsBtn, cardIcon, cardNumberLabel, cardOverviewBtn, cardSeparator, cardUserInfoLabel
          );
    }
    // The message carries the full resource name, such as one ending in ":id/card_barcode".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
