/*
 * Holds typed references to the views of a dialog layout: two EditText fields, a confirm
 * FrameLayout with its label, close and dismiss controls, an info text and a progress FrameLayout
 * with its ProgressBar. inflate builds R.layout.themen_monitor_new_theme_dialog_fragment and
 * passes its root to bind, which looks up each child by id in field order. Eleven lookups are
 * required and stop at the first missing id. themenMonitorButtonsContainer is the one lookup
 * allowed to come back null. Callers read the public final fields after construction, and nothing
 * in the binding changes later.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class ThemenMonitorNewThemeDialogFragmentBinding implements ViewBinding {
  /**
   * Kept as a plain View because bind casts nothing, so any root view type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout loginEditContainer;

  @NonNull
  public final FrameLayout loginFragmentHeader;

  /**
   * The only field that can be null, because bind stores whatever findViewById returns for it;
   * callers must check it before use.
   */
  @Nullable
  public final LinearLayout themenMonitorButtonsContainer;

  @NonNull
  public final TextView themenMonitorDismissButton;

  @NonNull
  public final ImageView themenMonitorNewThemeDialogFragmentCloseBtn;

  @NonNull
  public final TextView themenMonitorNewThemeDialogFragmentInfoText;

  @NonNull
  public final FrameLayout themenMonitorNewThemeDialogFragmentLoginConfirmButton;

  @NonNull
  public final TextView themenMonitorNewThemeDialogFragmentLoginConfirmButtonText;

  @NonNull
  public final EditText themenMonitorNewThemeDialogFragmentLoginEditText;

  @NonNull
  public final EditText themenMonitorNewThemeDialogFragmentPasswordEditText;

  @NonNull
  public final FrameLayout themenMonitorNewThemeDialogFragmentProgress;

  @NonNull
  public final ProgressBar themenMonitorNewThemeDialogFragmentProgressBar;

  private ThemenMonitorNewThemeDialogFragmentBinding(@NonNull View rootView,
      @NonNull LinearLayout loginEditContainer, @NonNull FrameLayout loginFragmentHeader,
      @Nullable LinearLayout themenMonitorButtonsContainer,
      @NonNull TextView themenMonitorDismissButton,
      @NonNull ImageView themenMonitorNewThemeDialogFragmentCloseBtn,
      @NonNull TextView themenMonitorNewThemeDialogFragmentInfoText,
      @NonNull FrameLayout themenMonitorNewThemeDialogFragmentLoginConfirmButton,
      @NonNull TextView themenMonitorNewThemeDialogFragmentLoginConfirmButtonText,
      @NonNull EditText themenMonitorNewThemeDialogFragmentLoginEditText,
      @NonNull EditText themenMonitorNewThemeDialogFragmentPasswordEditText,
      @NonNull FrameLayout themenMonitorNewThemeDialogFragmentProgress,
      @NonNull ProgressBar themenMonitorNewThemeDialogFragmentProgressBar) {
    this.rootView = rootView;
    this.loginEditContainer = loginEditContainer;
    this.loginFragmentHeader = loginFragmentHeader;
    this.themenMonitorButtonsContainer = themenMonitorButtonsContainer;
    this.themenMonitorDismissButton = themenMonitorDismissButton;
    this.themenMonitorNewThemeDialogFragmentCloseBtn = themenMonitorNewThemeDialogFragmentCloseBtn;
    this.themenMonitorNewThemeDialogFragmentInfoText = themenMonitorNewThemeDialogFragmentInfoText;
    this.themenMonitorNewThemeDialogFragmentLoginConfirmButton = themenMonitorNewThemeDialogFragmentLoginConfirmButton;
    this.themenMonitorNewThemeDialogFragmentLoginConfirmButtonText = themenMonitorNewThemeDialogFragmentLoginConfirmButtonText;
    this.themenMonitorNewThemeDialogFragmentLoginEditText = themenMonitorNewThemeDialogFragmentLoginEditText;
    this.themenMonitorNewThemeDialogFragmentPasswordEditText = themenMonitorNewThemeDialogFragmentPasswordEditText;
    this.themenMonitorNewThemeDialogFragmentProgress = themenMonitorNewThemeDialogFragmentProgress;
    this.themenMonitorNewThemeDialogFragmentProgressBar = themenMonitorNewThemeDialogFragmentProgressBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemenMonitorNewThemeDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Same contract as the other bindings: a null parent is allowed only while attachToParent is
   * false.
   */
  @NonNull
  public static ThemenMonitorNewThemeDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching
    // stays false so the call returns the dialog view, not the parent.
    View root = inflater.inflate(R.layout.themen_monitor_new_theme_dialog_fragment, parent, false);
    // addView is called on parent directly, so attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThemenMonitorNewThemeDialogFragmentBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id for the error message.
    int id;
    // If only themenMonitorDismissButton is absent, the first two lookups pass and the buttons
    // container lookup runs with no check. id is then set to R.id.themenMonitorDismissButton, and
    // the break reports that name.
    missingId: {
      id = R.id.loginEditContainer;
      LinearLayout loginEditContainer = rootView.findViewById(id);
      if (loginEditContainer == null) {
        break missingId;
      }

      id = R.id.loginFragmentHeader;
      FrameLayout loginFragmentHeader = rootView.findViewById(id);
      if (loginFragmentHeader == null) {
        break missingId;
      }

      // No null check here, so the result goes straight to the constructor even when null. id is
      // overwritten at the next step, so this id can never appear in the error message.
      id = R.id.themenMonitorButtonsContainer;
      LinearLayout themenMonitorButtonsContainer = rootView.findViewById(id);

      id = R.id.themenMonitorDismissButton;
      TextView themenMonitorDismissButton = rootView.findViewById(id);
      if (themenMonitorDismissButton == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentCloseBtn;
      ImageView themenMonitorNewThemeDialogFragmentCloseBtn = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentCloseBtn == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentInfoText;
      TextView themenMonitorNewThemeDialogFragmentInfoText = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentInfoText == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton;
      FrameLayout themenMonitorNewThemeDialogFragmentLoginConfirmButton = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentLoginConfirmButton == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButtonText;
      TextView themenMonitorNewThemeDialogFragmentLoginConfirmButtonText = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentLoginConfirmButtonText == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentLoginEditText;
      EditText themenMonitorNewThemeDialogFragmentLoginEditText = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentLoginEditText == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentPasswordEditText;
      EditText themenMonitorNewThemeDialogFragmentPasswordEditText = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentPasswordEditText == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentProgress;
      FrameLayout themenMonitorNewThemeDialogFragmentProgress = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentProgress == null) {
        break missingId;
      }

      id = R.id.themenMonitorNewThemeDialogFragmentProgressBar;
      ProgressBar themenMonitorNewThemeDialogFragmentProgressBar = rootView.findViewById(id);
      if (themenMonitorNewThemeDialogFragmentProgressBar == null) {
        break missingId;
      }

      // Reached only when every checked lookup succeeded; the container argument may still be
      // null.
      return new ThemenMonitorNewThemeDialogFragmentBinding(rootView, loginEditContainer,
          loginFragmentHeader, themenMonitorButtonsContainer, themenMonitorDismissButton,
          themenMonitorNewThemeDialogFragmentCloseBtn, themenMonitorNewThemeDialogFragmentInfoText,
          themenMonitorNewThemeDialogFragmentLoginConfirmButton,
          themenMonitorNewThemeDialogFragmentLoginConfirmButtonText,
          themenMonitorNewThemeDialogFragmentLoginEditText,
          themenMonitorNewThemeDialogFragmentPasswordEditText,
          themenMonitorNewThemeDialogFragmentProgress,
          themenMonitorNewThemeDialogFragmentProgressBar);
    }
    // Runs only after a break, so id still names the lookup that failed and is turned into its
    // readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
