/*
 * Binds the seven children of the item_supplement layout to typed final fields. The root is a
 * ConstraintLayout with a cover image and its frame, date, title and size texts, a read button
 * text and a download progress bar. Callers inflate it through either inflate overload or call
 * bind on an existing view. Both paths go through bind, which finds each child by ID and throws on
 * the first that is absent, so every field of a returned instance is set.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class ItemSupplementBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView issueCover;

  @NonNull
  public final FrameLayout issueCoverContainer;

  @NonNull
  public final TextView issueDateInfo;

  @NonNull
  public final ProgressBar issueDownloadProgress;

  @NonNull
  public final TextView issueGroupTitle;

  @NonNull
  public final TextView issueReadButton;

  @NonNull
  public final TextView issueSizeText;

  /**
   * Private so that instances come only from bind, with all seven views already found.
   */
  private ItemSupplementBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView issueCover,
      @NonNull FrameLayout issueCoverContainer, @NonNull TextView issueDateInfo,
      @NonNull ProgressBar issueDownloadProgress, @NonNull TextView issueGroupTitle,
      @NonNull TextView issueReadButton, @NonNull TextView issueSizeText) {
    this.rootView = rootView;
    this.issueCover = issueCover;
    this.issueCoverContainer = issueCoverContainer;
    this.issueDateInfo = issueDateInfo;
    this.issueDownloadProgress = issueDownloadProgress;
    this.issueGroupTitle = issueGroupTitle;
    this.issueReadButton = issueReadButton;
    this.issueSizeText = issueSizeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSupplementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSupplementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded: the parent only shapes the root's layout params, and the
    // add below needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.item_supplement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSupplementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before looking up, so a break carries the failing ID. With issue_cover
    // present but issue_cover_container absent, id is R.id.issue_cover_container at the throw.
    missingId: {
      id = R.id.issue_cover;
      ImageView issueCover = rootView.findViewById(id);
      if (issueCover == null) {
        break missingId;
      }

      id = R.id.issue_cover_container;
      FrameLayout issueCoverContainer = rootView.findViewById(id);
      if (issueCoverContainer == null) {
        break missingId;
      }

      id = R.id.issue_date_info;
      TextView issueDateInfo = rootView.findViewById(id);
      if (issueDateInfo == null) {
        break missingId;
      }

      id = R.id.issue_download_progress;
      ProgressBar issueDownloadProgress = rootView.findViewById(id);
      if (issueDownloadProgress == null) {
        break missingId;
      }

      id = R.id.issue_group_title;
      TextView issueGroupTitle = rootView.findViewById(id);
      if (issueGroupTitle == null) {
        break missingId;
      }

      id = R.id.issue_read_button;
      TextView issueReadButton = rootView.findViewById(id);
      if (issueReadButton == null) {
        break missingId;
      }

      id = R.id.issue_size_text;
      TextView issueSizeText = rootView.findViewById(id);
      if (issueSizeText == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the layout root is a ConstraintLayout.
      return new ItemSupplementBinding((ConstraintLayout) rootView, issueCover, issueCoverContainer,
          issueDateInfo, issueDownloadProgress, issueGroupTitle, issueReadButton, issueSizeText);
    }
    // The exception text ends with the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
