/*
 * Binds the buyread_fragment layout: a ConstraintLayout root holding views grouped under
 * buy_issue, free_issue and supplements ids, plus buy options, a title, issue date and region, and
 * back, login and privacy policy buttons. The inflate overloads inflate the layout and pass the
 * root to bind. bind looks up all twenty-six child ids in a fixed order. Every view except the
 * barrier is required, and the first one that is missing stops the bind with a
 * NullPointerException naming that id's resource. Because of this check, a returned binding has
 * non-null references for every field except barrier.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.FitFolderImageView;

import de.brimenex.android.R;

public final class BuyreadFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so only View methods are available without a cast. bind still requires
   * a view with this id to exist.
   */
  @NonNull
  public final View backButton;

  /**
   * The only optional child. bind stores it without a null check, so it is null when the layout
   * has no barrier id, and its absence never raises the missing-view error.
   */
  @Nullable
  public final Barrier barrier;

  @NonNull
  public final FrameLayout blockingProgress;

  @NonNull
  public final TextView buyFragmentTitle;

  @NonNull
  public final LinearLayout buyIssueContainer;

  /**
   * Declared as the uilib FitFolderImageView, so the view under this id must be of that class, or
   * the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final FitFolderImageView buyIssueCover;

  @NonNull
  public final FrameLayout buyIssueCoverContainer;

  @NonNull
  public final ProgressBar buyIssueDownloadProgress;

  @NonNull
  public final FrameLayout buyIssueOverlay;

  @NonNull
  public final TextView buyIssuePreviewButton;

  @NonNull
  public final ProgressBar buyIssuePreviewDownloadProgress;

  @NonNull
  public final TextView buyIssueReadButton;

  @NonNull
  public final TextView buyIssueSize;

  @NonNull
  public final LinearLayout buyOptionsContainer;

  @NonNull
  public final ConstraintLayout freeIssueContainer;

  @NonNull
  public final ImageView freeIssueCover;

  @NonNull
  public final FrameLayout freeIssueCoverContainer;

  @NonNull
  public final ProgressBar freeIssueDownloadProgress;

  @NonNull
  public final TextView freeIssueReadButton;

  @NonNull
  public final TextView freeIssueSize;

  @NonNull
  public final TextView issueDate;

  @NonNull
  public final TextView issueRegionName;

  @NonNull
  public final TextView loginButton;

  @NonNull
  public final TextView privacyPolicyButton;

  @NonNull
  public final LinearLayout supplementsContainer;

  @NonNull
  public final RecyclerView supplementsRecyclerView;

  private BuyreadFragmentBinding(@NonNull ConstraintLayout rootView, @NonNull View backButton,
      @Nullable Barrier barrier, @NonNull FrameLayout blockingProgress,
      @NonNull TextView buyFragmentTitle, @NonNull LinearLayout buyIssueContainer,
      @NonNull FitFolderImageView buyIssueCover, @NonNull FrameLayout buyIssueCoverContainer,
      @NonNull ProgressBar buyIssueDownloadProgress, @NonNull FrameLayout buyIssueOverlay,
      @NonNull TextView buyIssuePreviewButton,
      @NonNull ProgressBar buyIssuePreviewDownloadProgress, @NonNull TextView buyIssueReadButton,
      @NonNull TextView buyIssueSize, @NonNull LinearLayout buyOptionsContainer,
      @NonNull ConstraintLayout freeIssueContainer, @NonNull ImageView freeIssueCover,
      @NonNull FrameLayout freeIssueCoverContainer,
      @NonNull ProgressBar freeIssueDownloadProgress, @NonNull TextView freeIssueReadButton,
      @NonNull TextView freeIssueSize, @NonNull TextView issueDate,
      @NonNull TextView issueRegionName, @NonNull TextView loginButton,
      @NonNull TextView privacyPolicyButton, @NonNull LinearLayout supplementsContainer,
      @NonNull RecyclerView supplementsRecyclerView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.barrier = barrier;
    this.blockingProgress = blockingProgress;
    this.buyFragmentTitle = buyFragmentTitle;
    this.buyIssueContainer = buyIssueContainer;
    this.buyIssueCover = buyIssueCover;
    this.buyIssueCoverContainer = buyIssueCoverContainer;
    this.buyIssueDownloadProgress = buyIssueDownloadProgress;
    this.buyIssueOverlay = buyIssueOverlay;
    this.buyIssuePreviewButton = buyIssuePreviewButton;
    this.buyIssuePreviewDownloadProgress = buyIssuePreviewDownloadProgress;
    this.buyIssueReadButton = buyIssueReadButton;
    this.buyIssueSize = buyIssueSize;
    this.buyOptionsContainer = buyOptionsContainer;
    this.freeIssueContainer = freeIssueContainer;
    this.freeIssueCover = freeIssueCover;
    this.freeIssueCoverContainer = freeIssueCoverContainer;
    this.freeIssueDownloadProgress = freeIssueDownloadProgress;
    this.freeIssueReadButton = freeIssueReadButton;
    this.freeIssueSize = freeIssueSize;
    this.issueDate = issueDate;
    this.issueRegionName = issueRegionName;
    this.loginButton = loginButton;
    this.privacyPolicyButton = privacyPolicyButton;
    this.supplementsContainer = supplementsContainer;
    this.supplementsRecyclerView = supplementsRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyreadFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyreadFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with false, so the layout's own root is returned. A non-null parent only supplies
    // layout params here, and attaching happens below.
    View root = inflater.inflate(R.layout.buyread_fragment, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyreadFragmentBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing required view can be named in the error.
    int id;
    // A labeled block serves as an early exit. Each failed lookup breaks out with id still holding
    // the id of the missing view, and only a full pass reaches the return inside the block. For
    // example, if back_button is found but blocking_progress is not, id equals
    // R.id.blocking_progress when the block exits, and no later ids are looked up.
    missingId: {
      id = R.id.back_button;
      View backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      // id is set even though no check follows. If the barrier is absent, the next lookup
      // overwrites id before any break, so the error never names the barrier.
      id = R.id.barrier;
      Barrier barrier = rootView.findViewById(id);

      id = R.id.blocking_progress;
      FrameLayout blockingProgress = rootView.findViewById(id);
      if (blockingProgress == null) {
        break missingId;
      }

      id = R.id.buy_fragment_title;
      TextView buyFragmentTitle = rootView.findViewById(id);
      if (buyFragmentTitle == null) {
        break missingId;
      }

      id = R.id.buy_issue_container;
      LinearLayout buyIssueContainer = rootView.findViewById(id);
      if (buyIssueContainer == null) {
        break missingId;
      }

      id = R.id.buy_issue_cover;
      // findViewById returns a generic type, so a view of the wrong class under this id fails at
      // this assignment rather than later.
      FitFolderImageView buyIssueCover = rootView.findViewById(id);
      if (buyIssueCover == null) {
        break missingId;
      }

      id = R.id.buy_issue_cover_container;
      FrameLayout buyIssueCoverContainer = rootView.findViewById(id);
      if (buyIssueCoverContainer == null) {
        break missingId;
      }

      id = R.id.buy_issue_download_progress;
      ProgressBar buyIssueDownloadProgress = rootView.findViewById(id);
      if (buyIssueDownloadProgress == null) {
        break missingId;
      }

      id = R.id.buy_issue_overlay;
      FrameLayout buyIssueOverlay = rootView.findViewById(id);
      if (buyIssueOverlay == null) {
        break missingId;
      }

      id = R.id.buy_issue_preview_button;
      TextView buyIssuePreviewButton = rootView.findViewById(id);
      if (buyIssuePreviewButton == null) {
        break missingId;
      }

      id = R.id.buy_issue_preview_download_progress;
      ProgressBar buyIssuePreviewDownloadProgress = rootView.findViewById(id);
      if (buyIssuePreviewDownloadProgress == null) {
        break missingId;
      }

      id = R.id.buy_issue_read_button;
      TextView buyIssueReadButton = rootView.findViewById(id);
      if (buyIssueReadButton == null) {
        break missingId;
      }

      id = R.id.buy_issue_size;
      TextView buyIssueSize = rootView.findViewById(id);
      if (buyIssueSize == null) {
        break missingId;
      }

      id = R.id.buy_options_container;
      LinearLayout buyOptionsContainer = rootView.findViewById(id);
      if (buyOptionsContainer == null) {
        break missingId;
      }

      id = R.id.free_issue_container;
      ConstraintLayout freeIssueContainer = rootView.findViewById(id);
      if (freeIssueContainer == null) {
        break missingId;
      }

      id = R.id.free_issue_cover;
      ImageView freeIssueCover = rootView.findViewById(id);
      if (freeIssueCover == null) {
        break missingId;
      }

      id = R.id.free_issue_cover_container;
      FrameLayout freeIssueCoverContainer = rootView.findViewById(id);
      if (freeIssueCoverContainer == null) {
        break missingId;
      }

      id = R.id.free_issue_download_progress;
      ProgressBar freeIssueDownloadProgress = rootView.findViewById(id);
      if (freeIssueDownloadProgress == null) {
        break missingId;
      }

      id = R.id.free_issue_read_button;
      TextView freeIssueReadButton = rootView.findViewById(id);
      if (freeIssueReadButton == null) {
        break missingId;
      }

      id = R.id.free_issue_size;
      TextView freeIssueSize = rootView.findViewById(id);
      if (freeIssueSize == null) {
        break missingId;
      }

      id = R.id.issue_date;
      TextView issueDate = rootView.findViewById(id);
      if (issueDate == null) {
        break missingId;
      }

      id = R.id.issue_region_name;
      TextView issueRegionName = rootView.findViewById(id);
      if (issueRegionName == null) {
        break missingId;
      }

      id = R.id.login_button;
      TextView loginButton = rootView.findViewById(id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.privacy_policy_button;
      TextView privacyPolicyButton = rootView.findViewById(id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.supplements_container;
      LinearLayout supplementsContainer = rootView.findViewById(id);
      if (supplementsContainer == null) {
        break missingId;
      }

      id = R.id.supplements_recycler_view;
      RecyclerView supplementsRecyclerView = rootView.findViewById(id);
      if (supplementsRecyclerView == null) {
        break missingId;
      }

      // Reached only after every required lookup has succeeded. The cast needs the root to be a
      // ConstraintLayout.
      return new BuyreadFragmentBinding((ConstraintLayout) rootView, backButton, barrier,
          blockingProgress, buyFragmentTitle, buyIssueContainer, buyIssueCover,
          buyIssueCoverContainer, buyIssueDownloadProgress, buyIssueOverlay, buyIssuePreviewButton,
          buyIssuePreviewDownloadProgress, buyIssueReadButton, buyIssueSize, buyOptionsContainer,
          freeIssueContainer, freeIssueCover, freeIssueCoverContainer, freeIssueDownloadProgress,
          freeIssueReadButton, freeIssueSize, issueDate, issueRegionName, loginButton,
          privacyPolicyButton, supplementsContainer, supplementsRecyclerView);
    }
    // Converts the numeric id into its full resource name, in package:type/entry form, so the
    // message tells which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException because the view that is missing backs a field promised as
    // @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
