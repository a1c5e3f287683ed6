/*
 * Binds the children of the kiosk_beilage_item layout to typed final fields: a RelativeLayout root
 * with a cover image, date and name texts and an optional title. Both inflate overloads end in
 * bind. bind requires the image and both texts and throws on the first one missing, but accepts a
 * layout without kioskItemTitle.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class KioskBeilageItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView kioskBeilageItemCoverImg;

  @NonNull
  public final TextView kioskBeilageItemPdfDateText;

  @NonNull
  public final TextView kioskBeilageItemPdfNameText;

  /**
   * May be null: bind stores its lookup unchecked, so callers must test it before setting text.
   */
  @Nullable
  public final TextView kioskItemTitle;

  private KioskBeilageItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView kioskBeilageItemCoverImg,
      @NonNull TextView kioskBeilageItemPdfDateText,
      @NonNull TextView kioskBeilageItemPdfNameText, @Nullable TextView kioskItemTitle) {
    this.rootView = rootView;
    this.kioskBeilageItemCoverImg = kioskBeilageItemCoverImg;
    this.kioskBeilageItemPdfDateText = kioskBeilageItemPdfDateText;
    this.kioskBeilageItemPdfNameText = kioskBeilageItemPdfNameText;
    this.kioskItemTitle = kioskItemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskBeilageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskBeilageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.kiosk_beilage_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskBeilageItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the first three lookups can break to the throw; id then holds the ID of the first
    // missing one.
    missingId: {
      id = R.id.kioskBeilageItemCoverImg;
      ImageView kioskBeilageItemCoverImg = rootView.findViewById(id);
      if (kioskBeilageItemCoverImg == null) {
        break missingId;
      }

      id = R.id.kioskBeilageItemPdfDateText;
      TextView kioskBeilageItemPdfDateText = rootView.findViewById(id);
      if (kioskBeilageItemPdfDateText == null) {
        break missingId;
      }

      id = R.id.kioskBeilageItemPdfNameText;
      TextView kioskBeilageItemPdfNameText = rootView.findViewById(id);
      if (kioskBeilageItemPdfNameText == null) {
        break missingId;
      }

      // Not checked: as the last lookup it never reaches the error path, and a missing title is
      // passed on as null.
      id = R.id.kioskItemTitle;
      TextView kioskItemTitle = rootView.findViewById(id);

      // The cast requires a RelativeLayout root, else ClassCastException.
      return new KioskBeilageItemBinding((RelativeLayout) rootView, kioskBeilageItemCoverImg,
          kioskBeilageItemPdfDateText, kioskBeilageItemPdfNameText, kioskItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
