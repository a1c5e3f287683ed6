/*
 * Binds the dl_rhpf_item layout, holding final, non-null references to its RelativeLayout root and
 * nine children, with the cover image typed as FitFolderImageView. Callers obtain an instance from
 * one of two inflate overloads, which create the view tree, or from bind on a tree that is already
 * built. Bind locates every child by ID before calling the private constructor. Fields, types and
 * lookup order are the same as in DlRhpfHtmlItemBinding; only the inflated layout differs.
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

import com.obnomex.uilib.FitFolderImageView;

import de.brimenex.android.R;

public final class DlRhpfItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout dlItemCoverFrame;

  @NonNull
  public final FitFolderImageView dlItemCoverImg;

  @NonNull
  public final ImageView dlItemDeleteMark;

  @NonNull
  public final FrameLayout dlItemDownloadLayer;

  @NonNull
  public final ImageView dlItemDownloadMark;

  @NonNull
  public final TextView dlItemDownloadProgressText;

  @NonNull
  public final ImageView dlItemHasMerkMark;

  @NonNull
  public final TextView dlItemPdfDateText;

  @NonNull
  public final TextView dlItemPdfNameText;

  /**
   * No checks happen here; bind has already confirmed each argument is non-null.
   */
  private DlRhpfItemBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout dlItemCoverFrame, @NonNull FitFolderImageView dlItemCoverImg,
      @NonNull ImageView dlItemDeleteMark, @NonNull FrameLayout dlItemDownloadLayer,
      @NonNull ImageView dlItemDownloadMark, @NonNull TextView dlItemDownloadProgressText,
      @NonNull ImageView dlItemHasMerkMark, @NonNull TextView dlItemPdfDateText,
      @NonNull TextView dlItemPdfNameText) {
    this.rootView = rootView;
    this.dlItemCoverFrame = dlItemCoverFrame;
    this.dlItemCoverImg = dlItemCoverImg;
    this.dlItemDeleteMark = dlItemDeleteMark;
    this.dlItemDownloadLayer = dlItemDownloadLayer;
    this.dlItemDownloadMark = dlItemDownloadMark;
    this.dlItemDownloadProgressText = dlItemDownloadProgressText;
    this.dlItemHasMerkMark = dlItemHasMerkMark;
    this.dlItemPdfDateText = dlItemPdfDateText;
    this.dlItemPdfNameText = dlItemPdfNameText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the very view passed to bind, now typed as RelativeLayout.
    return rootView;
  }

  @NonNull
  public static DlRhpfItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the result has no parent and no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DlRhpfItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater hands back the layout's root, not parent, which bind
    // needs. Attaching happens afterwards through addView, so attachToParent true with a null
    // parent throws there.
    View root = inflater.inflate(R.layout.dl_rhpf_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DlRhpfItemBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.dlItemCoverFrame;
      FrameLayout dlItemCoverFrame = rootView.findViewById(id);
      if (dlItemCoverFrame == null) {
        break missingId;
      }

      id = R.id.dlItemCoverImg;
      // The assignment casts the found view to FitFolderImageView; if the layout holds a different
      // view type at this ID, ClassCastException is thrown before the null check.
      FitFolderImageView dlItemCoverImg = rootView.findViewById(id);
      if (dlItemCoverImg == null) {
        break missingId;
      }

      id = R.id.dlItemDeleteMark;
      ImageView dlItemDeleteMark = rootView.findViewById(id);
      if (dlItemDeleteMark == null) {
        break missingId;
      }

      id = R.id.dlItemDownloadLayer;
      FrameLayout dlItemDownloadLayer = rootView.findViewById(id);
      if (dlItemDownloadLayer == null) {
        break missingId;
      }

      id = R.id.dlItemDownloadMark;
      ImageView dlItemDownloadMark = rootView.findViewById(id);
      if (dlItemDownloadMark == null) {
        break missingId;
      }

      id = R.id.dlItemDownloadProgressText;
      TextView dlItemDownloadProgressText = rootView.findViewById(id);
      if (dlItemDownloadProgressText == null) {
        break missingId;
      }

      id = R.id.dlItemHasMerkMark;
      ImageView dlItemHasMerkMark = rootView.findViewById(id);
      if (dlItemHasMerkMark == null) {
        break missingId;
      }

      id = R.id.dlItemPdfDateText;
      TextView dlItemPdfDateText = rootView.findViewById(id);
      if (dlItemPdfDateText == null) {
        break missingId;
      }

      id = R.id.dlItemPdfNameText;
      TextView dlItemPdfNameText = rootView.findViewById(id);
      if (dlItemPdfNameText == null) {
        break missingId;
      }

      // Only reached after all nine lookups succeed; the root cast requires a RelativeLayout at
      // the top of the layout.
      return new DlRhpfItemBinding((RelativeLayout) rootView, dlItemCoverFrame, dlItemCoverImg,
          dlItemDeleteMark, dlItemDownloadLayer, dlItemDownloadMark, dlItemDownloadProgressText,
          dlItemHasMerkMark, dlItemPdfDateText, dlItemPdfNameText);
    }
    // id still holds the ID of the lookup that failed, since each step sets it before calling
    // findViewById. If only dlItemPdfDateText were absent, the message would end with
    // id/dlItemPdfDateText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
