/*
 * Binds the views of the autodownload_settings layout, and every view in it is required. bind
 * looks up each id in a fixed order under the given root. It stops at the first missing view and
 * throws a NullPointerException naming that id; otherwise it builds a binding with every field
 * set. inflate creates the layout unattached, optionally adds it to a parent and then goes through
 * bind.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Generated class from viewbinding
 */
public final class AutodownloadSettingsBinding implements ViewBinding {
  /**
   * The layout root; bind casts the given view to RelativeLayout and throws ClassCastException if
   * it is anything else.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Like every field here, this is never null, because bind fails before construction if the view
   * is missing.
   */
  @NonNull
  public final SwitchCompat autoDownloadAllowMobileNetworkSwitch;

  @NonNull
  public final TextView autoDownloadBtnNext;

  @NonNull
  public final TextView autoDownloadBtnPrev;

  @NonNull
  public final TextView autoDownloadHeader;

  @NonNull
  public final TextView autoDownloadInfo;

  @NonNull
  public final ImageView autoDownloadLogo;

  @NonNull
  public final SwitchCompat autoDownloadMainSwitch;

  @NonNull
  public final TextView autoDownloadMainSwitchTextDesc;

  @NonNull
  public final TextView autoDownloadMainSwitchTextHeader;

  @NonNull
  public final TextView autoDownloadNewIssueSwitchTextDesc;

  @NonNull
  public final TextView autoDownloadNewIssueSwitchTextHeader;

  /**
   * Typed as a plain View, so any widget with this id is accepted.
   */
  @NonNull
  public final View autoDownloadSeparator;

  /**
   * Uses the same id name, closeBtn, as the appmode setup binding, with each layout resolving it
   * in its own tree.
   */
  @NonNull
  public final ImageView closeBtn;

  /**
   * Private, so instances come only from bind, after all fourteen views have been found.
   */
  private AutodownloadSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull SwitchCompat autoDownloadAllowMobileNetworkSwitch,
      @NonNull TextView autoDownloadBtnNext, @NonNull TextView autoDownloadBtnPrev,
      @NonNull TextView autoDownloadHeader, @NonNull TextView autoDownloadInfo,
      @NonNull ImageView autoDownloadLogo, @NonNull SwitchCompat autoDownloadMainSwitch,
      @NonNull TextView autoDownloadMainSwitchTextDesc,
      @NonNull TextView autoDownloadMainSwitchTextHeader,
      @NonNull TextView autoDownloadNewIssueSwitchTextDesc,
      @NonNull TextView autoDownloadNewIssueSwitchTextHeader, @NonNull View autoDownloadSeparator,
      @NonNull ImageView closeBtn) {
    this.rootView = rootView;
    this.autoDownloadAllowMobileNetworkSwitch = autoDownloadAllowMobileNetworkSwitch;
    this.autoDownloadBtnNext = autoDownloadBtnNext;
    this.autoDownloadBtnPrev = autoDownloadBtnPrev;
    this.autoDownloadHeader = autoDownloadHeader;
    this.autoDownloadInfo = autoDownloadInfo;
    this.autoDownloadLogo = autoDownloadLogo;
    this.autoDownloadMainSwitch = autoDownloadMainSwitch;
    this.autoDownloadMainSwitchTextDesc = autoDownloadMainSwitchTextDesc;
    this.autoDownloadMainSwitchTextHeader = autoDownloadMainSwitchTextHeader;
    this.autoDownloadNewIssueSwitchTextDesc = autoDownloadNewIssueSwitchTextDesc;
    this.autoDownloadNewIssueSwitchTextHeader = autoDownloadNewIssueSwitchTextHeader;
    this.autoDownloadSeparator = autoDownloadSeparator;
    this.closeBtn = closeBtn;
  }

  /**
   * Returns the same RelativeLayout that bind received.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutodownloadSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutodownloadSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps root as the layout's own view rather than the parent, so
    // bind searches the right tree.
    View root = inflater.inflate(R.layout.autodownload_settings, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or it throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs thirteen lookups on rootView; the root itself is the fourteenth view stored.
   */
  @NonNull
  public static AutodownloadSettingsBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so when the block is left early it holds the id that failed.
    int id;
    // break missingId leaves this block, skips the return and goes straight to the exception.
    missingId: {
      // For example, if this switch is missing, id still equals this value when the break happens,
      // and the message names autoDownloadAllowMobileNetworkSwitch.
      id = R.id.autoDownloadAllowMobileNetworkSwitch;
      SwitchCompat autoDownloadAllowMobileNetworkSwitch = rootView.findViewById(R.id.autoDownloadAllowMobileNetworkSwitch);
      if (autoDownloadAllowMobileNetworkSwitch == null) {
        break missingId;
      }

      id = R.id.autoDownload_btn_next;
      TextView autoDownloadBtnNext = rootView.findViewById(R.id.autoDownload_btn_next);
      if (autoDownloadBtnNext == null) {
        break missingId;
      }

      id = R.id.autoDownload_btn_prev;
      TextView autoDownloadBtnPrev = rootView.findViewById(R.id.autoDownload_btn_prev);
      if (autoDownloadBtnPrev == null) {
        break missingId;
      }

      id = R.id.autoDownload_header;
      TextView autoDownloadHeader = rootView.findViewById(R.id.autoDownload_header);
      if (autoDownloadHeader == null) {
        break missingId;
      }

      id = R.id.autoDownload_info;
      TextView autoDownloadInfo = rootView.findViewById(R.id.autoDownload_info);
      if (autoDownloadInfo == null) {
        break missingId;
      }

      id = R.id.autoDownload_logo;
      ImageView autoDownloadLogo = rootView.findViewById(R.id.autoDownload_logo);
      if (autoDownloadLogo == null) {
        break missingId;
      }

      id = R.id.autoDownloadMainSwitch;
      SwitchCompat autoDownloadMainSwitch = rootView.findViewById(R.id.autoDownloadMainSwitch);
      if (autoDownloadMainSwitch == null) {
        break missingId;
      }

      id = R.id.autoDownloadMainSwitchTextDesc;
      TextView autoDownloadMainSwitchTextDesc = rootView.findViewById(R.id.autoDownloadMainSwitchTextDesc);
      if (autoDownloadMainSwitchTextDesc == null) {
        break missingId;
      }

      id = R.id.autoDownloadMainSwitchTextHeader;
      TextView autoDownloadMainSwitchTextHeader = rootView.findViewById(R.id.autoDownloadMainSwitchTextHeader);
      if (autoDownloadMainSwitchTextHeader == null) {
        break missingId;
      }

      id = R.id.autoDownloadNewIssueSwitchTextDesc;
      TextView autoDownloadNewIssueSwitchTextDesc = rootView.findViewById(R.id.autoDownloadNewIssueSwitchTextDesc);
      if (autoDownloadNewIssueSwitchTextDesc == null) {
        break missingId;
      }

      id = R.id.autoDownloadNewIssueSwitchTextHeader;
      TextView autoDownloadNewIssueSwitchTextHeader = rootView.findViewById(R.id.autoDownloadNewIssueSwitchTextHeader);
      if (autoDownloadNewIssueSwitchTextHeader == null) {
        break missingId;
      }

      id = R.id.autoDownloadSeparator;
      View autoDownloadSeparator = rootView.findViewById(R.id.autoDownloadSeparator);
      if (autoDownloadSeparator == null) {
        break missingId;
      }

      // The last check; passing it means all earlier views were found too.
      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(R.id.closeBtn);
      if (closeBtn == null) {
        break missingId;
      }

      // Reached only when none of the thirteen lookups returned null.
      return new AutodownloadSettingsBinding((RelativeLayout) rootView,
          autoDownloadAllowMobileNetworkSwitch, autoDownloadBtnNext, autoDownloadBtnPrev,
          autoDownloadHeader, autoDownloadInfo, autoDownloadLogo, autoDownloadMainSwitch,
          autoDownloadMainSwitchTextDesc, autoDownloadMainSwitchTextHeader,
          autoDownloadNewIssueSwitchTextDesc, autoDownloadNewIssueSwitchTextHeader,
          autoDownloadSeparator, closeBtn);
    }
    // getResourceName yields "package:id/name" for the failed id, which is added to the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so a layout that lacks any of these views fails at bind
    // time rather than when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
