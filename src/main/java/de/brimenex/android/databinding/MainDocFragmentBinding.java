/*
 * Holds direct references to the child views of R.layout.main_doc_fragment, each found once by id.
 * Both inflate methods build the layout and pass its root to bind. bind looks up every child,
 * throws with the resource name of the first required view it cannot find, and otherwise passes
 * all references to the private constructor. Fields marked @Nullable may hold null and are never
 * checked; the others are non-null once bind returns.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.FitFolderImageView;

import de.brimenex.android.R;
import de.brimenex.android.views.InsideHorizontalScrollWebView;

public final class MainDocFragmentBinding implements ViewBinding {
  /**
   * Kept as a plain View, so bind accepts any root type and getRoot needs no cast.
   */
  @NonNull
  private final View rootView;

  @Nullable
  public final TextView beilageTitle;

  @NonNull
  public final RecyclerView kioskBeilageGrid;

  @NonNull
  public final LinearLayout kioskBeilageGridLayout;

  @Nullable
  public final Space kioskBeilageGridsSpace;

  @Nullable
  public final TextView kioskBeilageTitle;

  @Nullable
  public final TextView kioskItemTitle;

  @NonNull
  public final TextView kioskWeekliTitle;

  @NonNull
  public final LinearLayout kioskWeekliWidget;

  @NonNull
  public final InsideHorizontalScrollWebView kioskWeekliWidgetWebView;

  @NonNull
  public final FrameLayout mainDocCoverFrame;

  @NonNull
  public final FitFolderImageView mainDocCoverImg;

  @NonNull
  public final ProgressBar mainDocCoverLoading;

  @Nullable
  public final TextView mainDocCoverTitle;

  @Nullable
  public final Space realCoverSpace;

  private MainDocFragmentBinding(@NonNull View rootView, @Nullable TextView beilageTitle,
      @NonNull RecyclerView kioskBeilageGrid, @NonNull LinearLayout kioskBeilageGridLayout,
      @Nullable Space kioskBeilageGridsSpace, @Nullable TextView kioskBeilageTitle,
      @Nullable TextView kioskItemTitle, @NonNull TextView kioskWeekliTitle,
      @NonNull LinearLayout kioskWeekliWidget,
      @NonNull InsideHorizontalScrollWebView kioskWeekliWidgetWebView,
      @NonNull FrameLayout mainDocCoverFrame, @NonNull FitFolderImageView mainDocCoverImg,
      @NonNull ProgressBar mainDocCoverLoading, @Nullable TextView mainDocCoverTitle,
      @Nullable Space realCoverSpace) {
    this.rootView = rootView;
    this.beilageTitle = beilageTitle;
    this.kioskBeilageGrid = kioskBeilageGrid;
    this.kioskBeilageGridLayout = kioskBeilageGridLayout;
    this.kioskBeilageGridsSpace = kioskBeilageGridsSpace;
    this.kioskBeilageTitle = kioskBeilageTitle;
    this.kioskItemTitle = kioskItemTitle;
    this.kioskWeekliTitle = kioskWeekliTitle;
    this.kioskWeekliWidget = kioskWeekliWidget;
    this.kioskWeekliWidgetWebView = kioskWeekliWidgetWebView;
    this.mainDocCoverFrame = mainDocCoverFrame;
    this.mainDocCoverImg = mainDocCoverImg;
    this.mainDocCoverLoading = mainDocCoverLoading;
    this.mainDocCoverTitle = mainDocCoverTitle;
    this.realCoverSpace = realCoverSpace;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static MainDocFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false and added by hand afterwards, while a
   * non-null parent still supplies layout params for the root; when attachToParent is true, parent
   * must be non-null because addView is called on it.
   */
  @NonNull
  public static MainDocFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_doc_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDocFragmentBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      // beilageTitle is optional, so it is fetched before id gets its first value; id only has to
      // be set ahead of a break that can use it.
      TextView beilageTitle = rootView.findViewById(R.id.beilage_title);
      // id is assigned before each required lookup, so after a break it names the view that
      // failed; for example, if kioskBeilageGrid is found but kioskBeilageGridLayout is not, id
      // holds R.id.kioskBeilageGridLayout when the block is left.
      id = R.id.kioskBeilageGrid;
      RecyclerView kioskBeilageGrid = rootView.findViewById(R.id.kioskBeilageGrid);
      if (kioskBeilageGrid == null) {
        break missingId;
      }

      id = R.id.kioskBeilageGridLayout;
      LinearLayout kioskBeilageGridLayout = rootView.findViewById(R.id.kioskBeilageGridLayout);
      if (kioskBeilageGridLayout == null) {
        break missingId;
      }

      // These three optional views are fetched without touching id, so a null here never triggers
      // the error.
      Space kioskBeilageGridsSpace = rootView.findViewById(R.id.kioskBeilageGridsSpace);
      TextView kioskBeilageTitle = rootView.findViewById(R.id.kioskBeilageTitle);
      TextView kioskItemTitle = rootView.findViewById(R.id.kioskItemTitle);
      id = R.id.kioskWeekliTitle;
      TextView kioskWeekliTitle = rootView.findViewById(R.id.kioskWeekliTitle);
      if (kioskWeekliTitle == null) {
        break missingId;
      }

      id = R.id.kioskWeekliWidget;
      LinearLayout kioskWeekliWidget = rootView.findViewById(R.id.kioskWeekliWidget);
      if (kioskWeekliWidget == null) {
        break missingId;
      }

      id = R.id.kioskWeekliWidgetWebView;
      InsideHorizontalScrollWebView kioskWeekliWidgetWebView = rootView.findViewById(R.id.kioskWeekliWidgetWebView);
      if (kioskWeekliWidgetWebView == null) {
        break missingId;
      }

      id = R.id.mainDocCoverFrame;
      FrameLayout mainDocCoverFrame = rootView.findViewById(R.id.mainDocCoverFrame);
      if (mainDocCoverFrame == null) {
        break missingId;
      }

      id = R.id.mainDocCoverImg;
      FitFolderImageView mainDocCoverImg = rootView.findViewById(R.id.mainDocCoverImg);
      if (mainDocCoverImg == null) {
        break missingId;
      }

      id = R.id.mainDocCoverLoading;
      ProgressBar mainDocCoverLoading = rootView.findViewById(R.id.mainDocCoverLoading);
      if (mainDocCoverLoading == null) {
        break missingId;
      }

      TextView mainDocCoverTitle = rootView.findViewById(R.id.mainDocCoverTitle);
      Space realCoverSpace = rootView.findViewById(R.id.realCoverSpace);

      // Reached only when all eight required lookups succeeded; the optional views are passed on
      // as found, possibly null.
      return new MainDocFragmentBinding(rootView, beilageTitle, kioskBeilageGrid,
          kioskBeilageGridLayout, kioskBeilageGridsSpace, kioskBeilageTitle, kioskItemTitle,
          kioskWeekliTitle, kioskWeekliWidget, kioskWeekliWidgetWebView, mainDocCoverFrame,
          mainDocCoverImg, mainDocCoverLoading, mainDocCoverTitle, realCoverSpace);
    }
    // getResourceName turns the int id into its full package:type/entry name so the message shows
    // which view is absent; a NullPointerException is thrown instead of a partial binding being
    // returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
