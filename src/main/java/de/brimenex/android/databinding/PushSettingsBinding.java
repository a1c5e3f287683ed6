/*
 * Holds typed references to every view in the push_settings layout, so callers can reach its
 * switches, labels, buttons and progress views without repeated lookups. Callers get an instance
 * by inflating the layout through either inflate method, or by passing an already inflated root to
 * bind. Both paths end in bind, which resolves each view by id in a fixed order and hands all of
 * them to the private constructor. If any view is absent, bind throws a NullPointerException
 * naming the first missing id rather than returning a partial binding. The root must be a
 * RelativeLayout because bind casts it.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * All fields are final and set once by the private constructor, so each instance stays tied to the
 * single view tree it was built from.
 */
public final class PushSettingsBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it is the same object bind received, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  /**
   * Every switch below has a header TextView; all but pushMainSwitch also have a description
   * TextView. The binding only holds these views and sets no state on them.
   */
  @NonNull
  public final SwitchCompat p4pLifeSwitch;

  @NonNull
  public final TextView p4pLifeSwitchTextDesc;

  @NonNull
  public final TextView p4pLifeSwitchTextHeader;

  @NonNull
  public final TextView pushBtnNext;

  @NonNull
  public final TextView pushBtnPrev;

  @NonNull
  public final FrameLayout pushFragmentProgress;

  @NonNull
  public final ProgressBar pushFragmentProgressBar;

  @NonNull
  public final TextView pushHeader;

  @NonNull
  public final TextView pushInfo;

  @NonNull
  public final ImageView pushLogo;

  @NonNull
  public final SwitchCompat pushMainSwitch;

  @NonNull
  public final TextView pushMainSwitchTextHeader;

  @NonNull
  public final SwitchCompat pushNewIssueSwitch;

  @NonNull
  public final TextView pushNewIssueSwitchTextDesc;

  @NonNull
  public final TextView pushNewIssueSwitchTextHeader;

  @NonNull
  public final SwitchCompat pushRegionNewsSwitch;

  @NonNull
  public final TextView pushRegionNewsSwitchTextDesc;

  @NonNull
  public final TextView pushRegionNewsSwitchTextHeader;

  /**
   * Typed as plain View, so the layout may use any view class at this id, and callers get only
   * View methods without a cast.
   */
  @NonNull
  public final View pushSeparator;

  private PushSettingsBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull SwitchCompat p4pLifeSwitch, @NonNull TextView p4pLifeSwitchTextDesc,
      @NonNull TextView p4pLifeSwitchTextHeader, @NonNull TextView pushBtnNext,
      @NonNull TextView pushBtnPrev, @NonNull FrameLayout pushFragmentProgress,
      @NonNull ProgressBar pushFragmentProgressBar, @NonNull TextView pushHeader,
      @NonNull TextView pushInfo, @NonNull ImageView pushLogo, @NonNull SwitchCompat pushMainSwitch,
      @NonNull TextView pushMainSwitchTextHeader, @NonNull SwitchCompat pushNewIssueSwitch,
      @NonNull TextView pushNewIssueSwitchTextDesc,
      @NonNull TextView pushNewIssueSwitchTextHeader, @NonNull SwitchCompat pushRegionNewsSwitch,
      @NonNull TextView pushRegionNewsSwitchTextDesc,
      @NonNull TextView pushRegionNewsSwitchTextHeader, @NonNull View pushSeparator) {
    // No null checks are needed here because bind is the only caller and it returns before
    // construction if any lookup comes back null.
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.p4pLifeSwitch = p4pLifeSwitch;
    this.p4pLifeSwitchTextDesc = p4pLifeSwitchTextDesc;
    this.p4pLifeSwitchTextHeader = p4pLifeSwitchTextHeader;
    this.pushBtnNext = pushBtnNext;
    this.pushBtnPrev = pushBtnPrev;
    this.pushFragmentProgress = pushFragmentProgress;
    this.pushFragmentProgressBar = pushFragmentProgressBar;
    this.pushHeader = pushHeader;
    this.pushInfo = pushInfo;
    this.pushLogo = pushLogo;
    this.pushMainSwitch = pushMainSwitch;
    this.pushMainSwitchTextHeader = pushMainSwitchTextHeader;
    this.pushNewIssueSwitch = pushNewIssueSwitch;
    this.pushNewIssueSwitchTextDesc = pushNewIssueSwitchTextDesc;
    this.pushNewIssueSwitchTextHeader = pushNewIssueSwitchTextHeader;
    this.pushRegionNewsSwitch = pushRegionNewsSwitch;
    this.pushRegionNewsSwitchTextDesc = pushRegionNewsSwitchTextDesc;
    this.pushRegionNewsSwitchTextHeader = pushRegionNewsSwitchTextHeader;
    this.pushSeparator = pushSeparator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // On the inflate path this is the freshly inflated layout root, not the parent passed in.
    return rootView;
  }

  @NonNull
  public static PushSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to build layout params from, so the root's
    // layout_ attributes are not applied until a caller adds it to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than the parent, while a
    // non-null parent still supplies suitable LayoutParams for that root.
    View root = inflater.inflate(R.layout.push_settings, parent, false);
    // When attachToParent is false the caller must add getRoot() to a container itself.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads finish here, so inflated and pre-inflated roots pass the same checks.
    return bind(root);
  }

  @NonNull
  public static PushSettingsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // Each null lookup breaks to the throw below while id still holds the id that failed; reaching
    // the return means all 20 lookups succeeded.
    missingId: {
      id = R.id.closeBtn;
      // findViewById also checks the root itself as well as its descendants; a view of another
      // class at this id fails here with ClassCastException, not with the missing-view error.
      ImageView closeBtn = rootView.findViewById(id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.p4pLifeSwitch;
      SwitchCompat p4pLifeSwitch = rootView.findViewById(id);
      if (p4pLifeSwitch == null) {
        break missingId;
      }

      id = R.id.p4pLifeSwitchTextDesc;
      TextView p4pLifeSwitchTextDesc = rootView.findViewById(id);
      if (p4pLifeSwitchTextDesc == null) {
        break missingId;
      }

      id = R.id.p4pLifeSwitchTextHeader;
      TextView p4pLifeSwitchTextHeader = rootView.findViewById(id);
      if (p4pLifeSwitchTextHeader == null) {
        break missingId;
      }

      // Layout ids mix snake_case and camelCase, while field names are always camelCase, so search
      // the layout by the R.id name, not by the field name.
      id = R.id.push_btn_next;
      TextView pushBtnNext = rootView.findViewById(id);
      if (pushBtnNext == null) {
        break missingId;
      }

      id = R.id.push_btn_prev;
      TextView pushBtnPrev = rootView.findViewById(id);
      if (pushBtnPrev == null) {
        break missingId;
      }

      id = R.id.pushFragmentProgress;
      FrameLayout pushFragmentProgress = rootView.findViewById(id);
      if (pushFragmentProgress == null) {
        break missingId;
      }

      id = R.id.pushFragmentProgressBar;
      ProgressBar pushFragmentProgressBar = rootView.findViewById(id);
      if (pushFragmentProgressBar == null) {
        break missingId;
      }

      id = R.id.push_header;
      TextView pushHeader = rootView.findViewById(id);
      if (pushHeader == null) {
        break missingId;
      }

      id = R.id.push_info;
      TextView pushInfo = rootView.findViewById(id);
      if (pushInfo == null) {
        break missingId;
      }

      id = R.id.push_logo;
      ImageView pushLogo = rootView.findViewById(id);
      if (pushLogo == null) {
        break missingId;
      }

      id = R.id.pushMainSwitch;
      SwitchCompat pushMainSwitch = rootView.findViewById(id);
      if (pushMainSwitch == null) {
        break missingId;
      }

      id = R.id.pushMainSwitchTextHeader;
      TextView pushMainSwitchTextHeader = rootView.findViewById(id);
      if (pushMainSwitchTextHeader == null) {
        break missingId;
      }

      id = R.id.pushNewIssueSwitch;
      SwitchCompat pushNewIssueSwitch = rootView.findViewById(id);
      if (pushNewIssueSwitch == null) {
        break missingId;
      }

      id = R.id.pushNewIssueSwitchTextDesc;
      TextView pushNewIssueSwitchTextDesc = rootView.findViewById(id);
      if (pushNewIssueSwitchTextDesc == null) {
        break missingId;
      }

      id = R.id.pushNewIssueSwitchTextHeader;
      TextView pushNewIssueSwitchTextHeader = rootView.findViewById(id);
      if (pushNewIssueSwitchTextHeader == null) {
        break missingId;
      }

      id = R.id.pushRegionNewsSwitch;
      SwitchCompat pushRegionNewsSwitch = rootView.findViewById(id);
      if (pushRegionNewsSwitch == null) {
        break missingId;
      }

      id = R.id.pushRegionNewsSwitchTextDesc;
      TextView pushRegionNewsSwitchTextDesc = rootView.findViewById(id);
      if (pushRegionNewsSwitchTextDesc == null) {
        break missingId;
      }

      id = R.id.pushRegionNewsSwitchTextHeader;
      TextView pushRegionNewsSwitchTextHeader = rootView.findViewById(id);
      if (pushRegionNewsSwitchTextHeader == null) {
        break missingId;
      }

      id = R.id.pushSeparator;
      View pushSeparator = rootView.findViewById(id);
      if (pushSeparator == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeded, so a root that is not a RelativeLayout
      // fails here with ClassCastException.
      return new PushSettingsBinding((RelativeLayout) rootView, closeBtn, p4pLifeSwitch,
          p4pLifeSwitchTextDesc, p4pLifeSwitchTextHeader, pushBtnNext, pushBtnPrev,
          pushFragmentProgress, pushFragmentProgressBar, pushHeader, pushInfo, pushLogo,
          pushMainSwitch, pushMainSwitchTextHeader, pushNewIssueSwitch, pushNewIssueSwitchTextDesc,
          pushNewIssueSwitchTextHeader, pushRegionNewsSwitch, pushRegionNewsSwitchTextDesc,
          pushRegionNewsSwitchTextHeader, pushSeparator);
    }
    // getResourceName gives the full resource name of the failing id; for example, if push_info is
    // absent, id still holds R.id.push_info and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
