/*
 * Binds the views of R.layout.main_doc_fragment_html to final fields in one pass, so callers use
 * typed references instead of repeated findViewById calls. inflate builds the tree and delegates
 * to bind, which checks the five required ids in order and throws for the first one absent, while
 * kioskItemTitle and mainDocCoverTitle may stay null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.FitFolderImageView;

import de.brimenex.android.R;

public final class MainDocFragmentHtmlBinding implements ViewBinding {
  /**
   * Typed as View, so any root layout works and getRoot returns it without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView kioskBeilageGrid;

  @Nullable
  public final TextView kioskItemTitle;

  @NonNull
  public final RecyclerView kioskProspekteGrid;

  @NonNull
  public final FrameLayout mainDocCoverFrame;

  @NonNull
  public final FitFolderImageView mainDocCoverImg;

  @Nullable
  public final TextView mainDocCoverTitle;

  /**
   * Required here, so bind throws if the tree lacks realCoverSpace, and the field is non-null
   * after construction.
   */
  @NonNull
  public final Space realCoverSpace;

  private MainDocFragmentHtmlBinding(@NonNull View rootView,
      @NonNull RecyclerView kioskBeilageGrid, @Nullable TextView kioskItemTitle,
      @NonNull RecyclerView kioskProspekteGrid, @NonNull FrameLayout mainDocCoverFrame,
      @NonNull FitFolderImageView mainDocCoverImg, @Nullable TextView mainDocCoverTitle,
      @NonNull Space realCoverSpace) {
    this.rootView = rootView;
    this.kioskBeilageGrid = kioskBeilageGrid;
    this.kioskItemTitle = kioskItemTitle;
    this.kioskProspekteGrid = kioskProspekteGrid;
    this.mainDocCoverFrame = mainDocCoverFrame;
    this.mainDocCoverImg = mainDocCoverImg;
    this.mainDocCoverTitle = mainDocCoverTitle;
    this.realCoverSpace = realCoverSpace;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDocFragmentHtmlBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a container: the root gets no parent layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since the root is added with addView after being
   * inflated with attachToRoot false.
   */
  @NonNull
  public static MainDocFragmentHtmlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_doc_fragment_html, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDocFragmentHtmlBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.kioskBeilageGrid;
      RecyclerView kioskBeilageGrid = rootView.findViewById(R.id.kioskBeilageGrid);
      if (kioskBeilageGrid == null) {
        break missingId;
      }

      // Optional, so id is not changed here and a null kioskItemTitle is simply passed on.
      TextView kioskItemTitle = rootView.findViewById(R.id.kioskItemTitle);
      id = R.id.kioskProspekteGrid;
      RecyclerView kioskProspekteGrid = rootView.findViewById(R.id.kioskProspekteGrid);
      if (kioskProspekteGrid == null) {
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

      TextView mainDocCoverTitle = rootView.findViewById(R.id.mainDocCoverTitle);
      // Last required lookup; if it is null, id already names realCoverSpace for the message
      // below.
      id = R.id.realCoverSpace;
      Space realCoverSpace = rootView.findViewById(R.id.realCoverSpace);
      if (realCoverSpace == null) {
        break missingId;
      }

      return new MainDocFragmentHtmlBinding(rootView, kioskBeilageGrid,
          kioskItemTitle, kioskProspekteGrid, mainDocCoverFrame, mainDocCoverImg, mainDocCoverTitle,
          realCoverSpace);
    }
    // Reached only through a break, never after the return, so id always holds a required view's
    // id here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
