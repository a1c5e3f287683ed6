/*
 * Holds typed references to the settings screen's views so callers avoid repeated lookups. inflate
 * builds the settings_main layout, adds it to a parent if asked, then hands the root to bind. bind
 * looks up each of the nineteen TextViews and the LinearLayout by ID. It stops at the first one
 * absent and throws with that ID's resource name; otherwise it passes them all to the private
 * constructor, with the root cast to ScrollView. The root is then reached through getRoot, and
 * each child is a public final field that never changes after construction.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class SettingsMainBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; bind casts the root it receives to ScrollView,
   * so the layout's top element must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView backBtn;

  @NonNull
  public final TextView settLicensesBtn;

  @NonNull
  public final TextView settMainActiveAbosBtn;

  @NonNull
  public final TextView settMainAppIdBtn;

  @NonNull
  public final TextView settMainAppModeBtn;

  @NonNull
  public final TextView settMainAutoDownloadBtn;

  @NonNull
  public final TextView settMainAutoremoveOldIssuesBtn;

  @NonNull
  public final TextView settMainCouponBtn;

  @NonNull
  public final TextView settMainDatenschutzBtn;

  @NonNull
  public final TextView settMainHelloMsgBtn;

  @NonNull
  public final TextView settMainHelpBtn;

  @NonNull
  public final TextView settMainImpressumBtn;

  @NonNull
  public final TextView settMainInappMsgBtn;

  @NonNull
  public final TextView settMainKontaktBtn;

  @NonNull
  public final TextView settMainPushBtn;

  @NonNull
  public final TextView settMainRegionBtn;

  @NonNull
  public final TextView settMainRestoreBtn;

  @NonNull
  public final TextView settMainSdCardBtn;

  @NonNull
  public final TextView settMainUserAccountBtn;

  /**
   * The only bound child that is not a TextView; like every other field here it is required, so
   * bind fails if the layout lacks it.
   */
  @NonNull
  public final LinearLayout settingsMain;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null before this constructor stores them.
   */
  private SettingsMainBinding(@NonNull ScrollView rootView, @NonNull TextView backBtn,
      @NonNull TextView settLicensesBtn, @NonNull TextView settMainActiveAbosBtn,
      @NonNull TextView settMainAppIdBtn, @NonNull TextView settMainAppModeBtn,
      @NonNull TextView settMainAutoDownloadBtn, @NonNull TextView settMainAutoremoveOldIssuesBtn,
      @NonNull TextView settMainCouponBtn, @NonNull TextView settMainDatenschutzBtn,
      @NonNull TextView settMainHelloMsgBtn, @NonNull TextView settMainHelpBtn,
      @NonNull TextView settMainImpressumBtn, @NonNull TextView settMainInappMsgBtn,
      @NonNull TextView settMainKontaktBtn, @NonNull TextView settMainPushBtn,
      @NonNull TextView settMainRegionBtn, @NonNull TextView settMainRestoreBtn,
      @NonNull TextView settMainSdCardBtn, @NonNull TextView settMainUserAccountBtn,
      @NonNull LinearLayout settingsMain) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.settLicensesBtn = settLicensesBtn;
    this.settMainActiveAbosBtn = settMainActiveAbosBtn;
    this.settMainAppIdBtn = settMainAppIdBtn;
    this.settMainAppModeBtn = settMainAppModeBtn;
    this.settMainAutoDownloadBtn = settMainAutoDownloadBtn;
    this.settMainAutoremoveOldIssuesBtn = settMainAutoremoveOldIssuesBtn;
    this.settMainCouponBtn = settMainCouponBtn;
    this.settMainDatenschutzBtn = settMainDatenschutzBtn;
    this.settMainHelloMsgBtn = settMainHelloMsgBtn;
    this.settMainHelpBtn = settMainHelpBtn;
    this.settMainImpressumBtn = settMainImpressumBtn;
    this.settMainInappMsgBtn = settMainInappMsgBtn;
    this.settMainKontaktBtn = settMainKontaktBtn;
    this.settMainPushBtn = settMainPushBtn;
    this.settMainRegionBtn = settMainRegionBtn;
    this.settMainRestoreBtn = settMainRestoreBtn;
    this.settMainSdCardBtn = settMainSdCardBtn;
    this.settMainUserAccountBtn = settMainUserAccountBtn;
    this.settingsMain = settingsMain;
  }

  /**
   * Returns the same ScrollView on every call; this is the view a caller adds to a window or
   * container to show the settings screen.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root's layout params are not resolved against any
    // container and the view is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, even when attachToParent is true, so that inflate returns the
    // layout root rather than the parent; bind needs that root, and parent only supplies layout
    // params here.
    View root = inflater.inflate(R.layout.settings_main, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing required view surfaces here as bind's NullPointerException, and by then the root
    // may already have been added to parent.
    return bind(root);
  }

  /**
   * Works on any already-inflated view tree, not only one built by inflate; findViewById searches
   * rootView itself and all its descendants.
   */
  @NonNull
  public static SettingsMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup, so a null result leaves it naming that view when the
      // break runs; for example, if backBtn is found but settLicensesBtn is not, id ends as
      // R.id.settLicensesBtn.
      id = R.id.backBtn;
      TextView backBtn = rootView.findViewById(id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.settLicensesBtn;
      TextView settLicensesBtn = rootView.findViewById(id);
      if (settLicensesBtn == null) {
        break missingId;
      }

      id = R.id.settMainActiveAbosBtn;
      TextView settMainActiveAbosBtn = rootView.findViewById(id);
      if (settMainActiveAbosBtn == null) {
        break missingId;
      }

      id = R.id.settMainAppIdBtn;
      TextView settMainAppIdBtn = rootView.findViewById(id);
      if (settMainAppIdBtn == null) {
        break missingId;
      }

      id = R.id.settMainAppModeBtn;
      TextView settMainAppModeBtn = rootView.findViewById(id);
      if (settMainAppModeBtn == null) {
        break missingId;
      }

      id = R.id.settMainAutoDownloadBtn;
      TextView settMainAutoDownloadBtn = rootView.findViewById(id);
      if (settMainAutoDownloadBtn == null) {
        break missingId;
      }

      id = R.id.settMainAutoremoveOldIssuesBtn;
      TextView settMainAutoremoveOldIssuesBtn = rootView.findViewById(id);
      if (settMainAutoremoveOldIssuesBtn == null) {
        break missingId;
      }

      id = R.id.settMainCouponBtn;
      TextView settMainCouponBtn = rootView.findViewById(id);
      if (settMainCouponBtn == null) {
        break missingId;
      }

      id = R.id.settMainDatenschutzBtn;
      TextView settMainDatenschutzBtn = rootView.findViewById(id);
      if (settMainDatenschutzBtn == null) {
        break missingId;
      }

      id = R.id.settMainHelloMsgBtn;
      TextView settMainHelloMsgBtn = rootView.findViewById(id);
      if (settMainHelloMsgBtn == null) {
        break missingId;
      }

      id = R.id.settMainHelpBtn;
      TextView settMainHelpBtn = rootView.findViewById(id);
      if (settMainHelpBtn == null) {
        break missingId;
      }

      id = R.id.settMainImpressumBtn;
      TextView settMainImpressumBtn = rootView.findViewById(id);
      if (settMainImpressumBtn == null) {
        break missingId;
      }

      id = R.id.settMainInappMsgBtn;
      TextView settMainInappMsgBtn = rootView.findViewById(id);
      if (settMainInappMsgBtn == null) {
        break missingId;
      }

      id = R.id.settMainKontaktBtn;
      TextView settMainKontaktBtn = rootView.findViewById(id);
      if (settMainKontaktBtn == null) {
        break missingId;
      }

      id = R.id.settMainPushBtn;
      TextView settMainPushBtn = rootView.findViewById(id);
      if (settMainPushBtn == null) {
        break missingId;
      }

      id = R.id.settMainRegionBtn;
      TextView settMainRegionBtn = rootView.findViewById(id);
      if (settMainRegionBtn == null) {
        break missingId;
      }

      id = R.id.settMainRestoreBtn;
      TextView settMainRestoreBtn = rootView.findViewById(id);
      if (settMainRestoreBtn == null) {
        break missingId;
      }

      id = R.id.settMainSdCardBtn;
      TextView settMainSdCardBtn = rootView.findViewById(id);
      if (settMainSdCardBtn == null) {
        break missingId;
      }

      id = R.id.settMainUserAccountBtn;
      TextView settMainUserAccountBtn = rootView.findViewById(id);
      if (settMainUserAccountBtn == null) {
        break missingId;
      }

      id = R.id.settingsMain;
      LinearLayout settingsMain = rootView.findViewById(id);
      if (settingsMain == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned views, so every @NonNull field gets a value;
      // the cast throws ClassCastException if rootView is not a ScrollView.
      return new SettingsMainBinding((ScrollView) rootView, backBtn, settLicensesBtn,
          settMainActiveAbosBtn, settMainAppIdBtn, settMainAppModeBtn, settMainAutoDownloadBtn,
          settMainAutoremoveOldIssuesBtn, settMainCouponBtn, settMainDatenschutzBtn,
          settMainHelloMsgBtn, settMainHelpBtn, settMainImpressumBtn, settMainInappMsgBtn,
          settMainKontaktBtn, settMainPushBtn, settMainRegionBtn, settMainRestoreBtn,
          settMainSdCardBtn, settMainUserAccountBtn, settingsMain);
    }
    // getResourceName turns the numeric ID into its package:type/name form, so the message names
    // the view the layout lacks, such as one ending in id/settLicensesBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning a partial binding means no caller ever holds a binding with a
    // null required field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
