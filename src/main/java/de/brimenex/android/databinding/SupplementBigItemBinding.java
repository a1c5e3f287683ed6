/*
 * Binds the supplement_big_item layout, whose root is a RelativeLayout, to typed fields: a cover
 * frame and image, a download layer and mark, and three text views for download progress, date and
 * name. inflate builds the layout unattached, adds it to parent on request, then calls bind. bind
 * looks up all seven children and throws with the name of the first one missing; otherwise it
 * hands them to the private constructor. It uses the same view IDs as SupplementSmallItemBinding
 * and differs from it only in the layout resource it inflates.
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

public final class SupplementBigItemBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; bind casts the root to RelativeLayout, so the layout's
   * top element must be a RelativeLayout.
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
   * Called only from bind, after each argument has been checked for null.
   */
  private SupplementBigItemBinding(@NonNull RelativeLayout rootView,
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
  public static SupplementBigItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the item is built with no container to resolve its layout
    // params against and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupplementBigItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the item's own root, which bind must receive;
    // attaching, if wanted, happens in the next step.
    View root = inflater.inflate(R.layout.supplement_big_item, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree that contains these IDs; findViewById checks rootView and its
   * descendants.
   */
  @NonNull
  public static SupplementBigItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // id is set before every lookup so a null result leaves it naming the missing view; if the
      // cover frame and image exist but the download layer does not, the block exits with id equal
      // to R.id.suplementItemDownloadLayer.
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

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new SupplementBigItemBinding((RelativeLayout) rootView, suplementItemCoverFrame,
          suplementItemCoverImg, suplementItemDownloadLayer, suplementItemDownloadMark,
          suplementItemDownloadProgressText, suplementItemPdfDateText, suplementItemPdfNameText);
    }
    // Resolves the numeric ID to its full resource name so the exception message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
