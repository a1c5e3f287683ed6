/*
 * Binds the eight views of the globalsearch_fragment layout under a RelativeLayout root: a phrase
 * EditText, several text views, a progress bar, a result list and a LinearLayout. Callers get an
 * instance from one of the two inflate methods, which inflate the layout and then call bind, or by
 * calling bind directly on an inflated root. bind finds each view by id in field order, and the
 * private constructor stores the found views, so no field of a finished binding is null. Any
 * layout change that drops or retypes one of these ids makes bind throw instead of returning.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class GlobalsearchFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Both back buttons are required: bind fails unless the layout contains each of them, whatever
   * state the screen is in.
   */
  @NonNull
  public final TextView backButtonNoResults;

  @NonNull
  public final TextView backButtonWithResults;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final EditText searchFragmentPhraseEdit;

  @NonNull
  public final TextView searchInfoText;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final ListView searchResultList;

  @NonNull
  public final LinearLayout searchTopBar;

  private GlobalsearchFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView backButtonNoResults, @NonNull TextView backButtonWithResults,
      @NonNull TextView searchButton, @NonNull EditText searchFragmentPhraseEdit,
      @NonNull TextView searchInfoText, @NonNull ProgressBar searchProgress,
      @NonNull ListView searchResultList, @NonNull LinearLayout searchTopBar) {
    this.rootView = rootView;
    this.backButtonNoResults = backButtonNoResults;
    this.backButtonWithResults = backButtonWithResults;
    this.searchButton = searchButton;
    this.searchFragmentPhraseEdit = searchFragmentPhraseEdit;
    this.searchInfoText = searchInfoText;
    this.searchProgress = searchProgress;
    this.searchResultList = searchResultList;
    this.searchTopBar = searchTopBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GlobalsearchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GlobalsearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; when attachToParent is true the root is added by
    // hand below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.globalsearch_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GlobalsearchFragmentBinding bind(@NonNull View rootView) {
    // Each required view is looked up in order; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.backButtonNoResults;
      TextView backButtonNoResults = rootView.findViewById(id);
      if (backButtonNoResults == null) {
        break missingId;
      }

      id = R.id.backButtonWithResults;
      TextView backButtonWithResults = rootView.findViewById(id);
      if (backButtonWithResults == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = rootView.findViewById(id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchFragmentPhraseEdit;
      // findViewById is generic, so the EditText type is checked only at this assignment; a
      // different view type at this id throws ClassCastException rather than taking the
      // missing-view path.
      EditText searchFragmentPhraseEdit = rootView.findViewById(id);
      if (searchFragmentPhraseEdit == null) {
        break missingId;
      }

      id = R.id.searchInfoText;
      TextView searchInfoText = rootView.findViewById(id);
      if (searchInfoText == null) {
        break missingId;
      }

      id = R.id.searchProgress;
      ProgressBar searchProgress = rootView.findViewById(id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.searchResultList;
      ListView searchResultList = rootView.findViewById(id);
      if (searchResultList == null) {
        break missingId;
      }

      id = R.id.searchTopBar;
      LinearLayout searchTopBar = rootView.findViewById(id);
      if (searchTopBar == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new GlobalsearchFragmentBinding((RelativeLayout) rootView, backButtonNoResults,
          backButtonWithResults, searchButton, searchFragmentPhraseEdit, searchInfoText,
          searchProgress, searchResultList, searchTopBar);
    }
    // Because id is reassigned before each lookup, it names the view that broke the chain; for
    // example, a layout lacking searchProgress reports that id even though the result list and top
    // bar were never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
