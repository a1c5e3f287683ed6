/*
 * Binds the supplement_small_item layout, rooted at a RelativeLayout, to seven typed children.
 * These are two FrameLayouts for the cover and download layer, two ImageViews for the cover and
 * download mark, and three TextViews for progress, date and name. inflate creates the layout
 * unattached and optionally adds it to parent before calling bind. bind checks each child in field
 * order and throws with the first missing one's resource name. Its field and ID names match
 * SupplementBigItemBinding, so code can read the same field names from either item binding.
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

public final class SupplementSmallItemBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; bind's cast requires the layout's top element to be a
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout suplementItemCoverFrame;

  @NonNull
  public final ImageView suplementItemCoverImg;

  @NonNull
  public final FrameLayout suplementItemDownloadLayer;

  @NonNull
  public final ImageView suplementItemDownloadMark;

  @NonNull
  public final TextView suplementItemDownloadProgressText;

  @NonNull
  public final TextView suplementItemPdfDateText;

  @NonNull
  public final TextView suplementItemPdfNameText;

  /**
   * Only bind calls this, once all seven children have been found non-null.
   */
  private SupplementSmallItemBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout suplementItemCoverFrame, @NonNull ImageView suplementItemCoverImg,
      @NonNull FrameLayout suplementItemDownloadLayer,
      @NonNull ImageView suplementItemDownloadMark,
      @NonNull TextView suplementItemDownloadProgressText,
      @NonNull TextView suplementItemPdfDateText, @NonNull TextView suplementItemPdfNameText) {
    this.rootView = rootView;
    this.suplementItemCoverFrame = suplementItemCoverFrame;
    this.suplementItemCoverImg = suplementItemCoverImg;
    this.suplementItemDownloadLayer = suplementItemDownloadLayer;
    this.suplementItemDownloadMark = suplementItemDownloadMark;
    this.suplementItemDownloadProgressText = suplementItemDownloadProgressText;
    this.suplementItemPdfDateText = suplementItemPdfDateText;
    this.suplementItemPdfNameText = suplementItemPdfNameText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SupplementSmallItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so layout params on the item's root are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupplementSmallItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the item's root and not parent; the optional attach
    // follows separately.
    View root = inflater.inflate(R.layout.supplement_small_item, parent, false);
    // With attachToParent true, a null parent would fail here, so callers must pass one.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree holding these IDs, since findViewById searches rootView and everything
   * below it.
   */
  @NonNull
  public static SupplementSmallItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // Each lookup first stores its ID in id, so a null result leaves id naming the missing view;
      // if only suplementItemPdfNameText is absent, id ends as R.id.suplementItemPdfNameText.
      id = R.id.suplementItemCoverFrame;
      FrameLayout suplementItemCoverFrame = rootView.findViewById(id);
      if (suplementItemCoverFrame == null) {
        break missingId;
      }

      id = R.id.suplementItemCoverImg;
      ImageView suplementItemCoverImg = rootView.findViewById(id);
      if (suplementItemCoverImg == null) {
        break missingId;
      }

      id = R.id.suplementItemDownloadLayer;
      FrameLayout suplementItemDownloadLayer = rootView.findViewById(id);
      if (suplementItemDownloadLayer == null) {
        break missingId;
      }

      id = R.id.suplementItemDownloadMark;
      ImageView suplementItemDownloadMark = rootView.findViewById(id);
      if (suplementItemDownloadMark == null) {
        break missingId;
      }

      id = R.id.suplementItemDownloadProgressText;
      TextView suplementItemDownloadProgressText = rootView.findViewById(id);
      if (suplementItemDownloadProgressText == null) {
        break missingId;
      }

      id = R.id.suplementItemPdfDateText;
      TextView suplementItemPdfDateText = rootView.findViewById(id);
      if (suplementItemPdfDateText == null) {
        break missingId;
      }

      id = R.id.suplementItemPdfNameText;
      TextView suplementItemPdfNameText = rootView.findViewById(id);
      if (suplementItemPdfNameText == null) {
        break missingId;
      }

      // Reached only if all seven lookups succeeded; the cast throws ClassCastException when the
      // root is not a RelativeLayout.
      return new SupplementSmallItemBinding((RelativeLayout) rootView, suplementItemCoverFrame,
          suplementItemCoverImg, suplementItemDownloadLayer, suplementItemDownloadMark,
          suplementItemDownloadProgressText, suplementItemPdfDateText, suplementItemPdfNameText);
    }
    // Converts the numeric ID into its resource name so the NullPointerException message names the
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
