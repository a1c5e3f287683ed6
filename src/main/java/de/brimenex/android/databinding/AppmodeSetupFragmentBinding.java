/*
 * Binds the views of the appmode_setup_fragment layout. bind looks each one up by id under the
 * given root. Missing views marked NonNull abort with a NullPointerException naming that id, while
 * views marked Nullable are simply left null. inflate creates the layout and then goes through
 * bind, so both paths apply the same checks.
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
public final class AppmodeSetupFragmentBinding implements ViewBinding {
  /**
   * The layout root; bind casts the given view to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appmodeBtnNext;

  @NonNull
  public final TextView appmodeBtnPrev;

  /**
   * Null when the bound view tree has no view with this id; bind does not require it.
   */
  @Nullable
  public final TextView appmodeDesc;

  @NonNull
  public final TextView appmodeHeader;

  @Nullable
  public final TextView appmodeHtmlDesc;

  /**
   * Typed as a plain View, so callers must cast it if they need a narrower type.
   */
  @Nullable
  public final View appmodeHtmlEnableBtn;

  @NonNull
  public final ImageView appmodeHtmlImg;

  @Nullable
  public final TextView appmodeHtmlInfo;

  @Nullable
  public final TextView appmodeInfo;

  @NonNull
  public final ImageView appmodeLogo;

  @Nullable
  public final TextView appmodePdfDesc;

  @Nullable
  public final View appmodePdfEnableBtn;

  @NonNull
  public final ImageView appmodePdfImg;

  @Nullable
  public final TextView appmodePdfInfo;

  /**
   * Both separators are optional: a missing one leaves its field null instead of failing bind.
   */
  @Nullable
  public final View appmodeSep1;

  @Nullable
  public final View appmodeSep2;

  @NonNull
  public final SwitchCompat appmodeSwitchLeft;

  @NonNull
  public final SwitchCompat appmodeSwitchRight;

  @NonNull
  public final ImageView closeBtn;

  /**
   * Reached only from bind, after every required view has been found.
   */
  private AppmodeSetupFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView appmodeBtnNext, @NonNull TextView appmodeBtnPrev,
      @Nullable TextView appmodeDesc, @NonNull TextView appmodeHeader,
      @Nullable TextView appmodeHtmlDesc, @Nullable View appmodeHtmlEnableBtn,
      @NonNull ImageView appmodeHtmlImg, @Nullable TextView appmodeHtmlInfo,
      @Nullable TextView appmodeInfo, @NonNull ImageView appmodeLogo,
      @Nullable TextView appmodePdfDesc, @Nullable View appmodePdfEnableBtn,
      @NonNull ImageView appmodePdfImg, @Nullable TextView appmodePdfInfo,
      @Nullable View appmodeSep1, @Nullable View appmodeSep2,
      @NonNull SwitchCompat appmodeSwitchLeft, @NonNull SwitchCompat appmodeSwitchRight,
      @NonNull ImageView closeBtn) {
    this.rootView = rootView;
    this.appmodeBtnNext = appmodeBtnNext;
    this.appmodeBtnPrev = appmodeBtnPrev;
    this.appmodeDesc = appmodeDesc;
    this.appmodeHeader = appmodeHeader;
    this.appmodeHtmlDesc = appmodeHtmlDesc;
    this.appmodeHtmlEnableBtn = appmodeHtmlEnableBtn;
    this.appmodeHtmlImg = appmodeHtmlImg;
    this.appmodeHtmlInfo = appmodeHtmlInfo;
    this.appmodeInfo = appmodeInfo;
    this.appmodeLogo = appmodeLogo;
    this.appmodePdfDesc = appmodePdfDesc;
    this.appmodePdfEnableBtn = appmodePdfEnableBtn;
    this.appmodePdfImg = appmodePdfImg;
    this.appmodePdfInfo = appmodePdfInfo;
    this.appmodeSep1 = appmodeSep1;
    this.appmodeSep2 = appmodeSep2;
    this.appmodeSwitchLeft = appmodeSwitchLeft;
    this.appmodeSwitchRight = appmodeSwitchRight;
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
  public static AppmodeSetupFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with attachToParent false means the new view tree is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppmodeSetupFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false, so the returned root is the layout's own RelativeLayout; it is
    // added to the parent afterwards if asked.
    View root = inflater.inflate(R.layout.appmode_setup_fragment, parent, false);
    if (attachToParent) {
      // parent must not be null here when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are looked up in a fixed order, and the first required one that is missing stops the
   * lookup.
   */
  @NonNull
  public static AppmodeSetupFragmentBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup, so after a break it names the view that was missing.
    int id;
    // A labeled block: break missingId skips the constructor call and falls through to the error
    // that follows the block.
    missingId: {
      id = R.id.appmode_btn_next;
      TextView appmodeBtnNext = rootView.findViewById(R.id.appmode_btn_next);
      if (appmodeBtnNext == null) {
        break missingId;
      }

      id = R.id.appmode_btn_prev;
      TextView appmodeBtnPrev = rootView.findViewById(R.id.appmode_btn_prev);
      if (appmodeBtnPrev == null) {
        break missingId;
      }

      // Optional lookups still update id but never break, so a missing optional view cannot be
      // reported as the missing one.
      id = R.id.appmode_desc;
      TextView appmodeDesc = rootView.findViewById(R.id.appmode_desc);

      id = R.id.appmode_header;
      TextView appmodeHeader = rootView.findViewById(R.id.appmode_header);
      if (appmodeHeader == null) {
        break missingId;
      }

      id = R.id.appmode_html_desc;
      TextView appmodeHtmlDesc = rootView.findViewById(R.id.appmode_html_desc);

      id = R.id.appmodeHtmlEnableBtn;
      View appmodeHtmlEnableBtn = rootView.findViewById(R.id.appmodeHtmlEnableBtn);

      id = R.id.appmode_html_img;
      ImageView appmodeHtmlImg = rootView.findViewById(R.id.appmode_html_img);
      if (appmodeHtmlImg == null) {
        break missingId;
      }

      id = R.id.appmode_html_info;
      TextView appmodeHtmlInfo = rootView.findViewById(R.id.appmode_html_info);

      id = R.id.appmode_info;
      TextView appmodeInfo = rootView.findViewById(R.id.appmode_info);

      id = R.id.appmode_logo;
      ImageView appmodeLogo = rootView.findViewById(R.id.appmode_logo);
      if (appmodeLogo == null) {
        break missingId;
      }

      id = R.id.appmode_pdf_desc;
      TextView appmodePdfDesc = rootView.findViewById(R.id.appmode_pdf_desc);

      id = R.id.appmodePdfEnableBtn;
      View appmodePdfEnableBtn = rootView.findViewById(R.id.appmodePdfEnableBtn);

      id = R.id.appmode_pdf_img;
      ImageView appmodePdfImg = rootView.findViewById(R.id.appmode_pdf_img);
      if (appmodePdfImg == null) {
        break missingId;
      }

      id = R.id.appmode_pdf_info;
      TextView appmodePdfInfo = rootView.findViewById(R.id.appmode_pdf_info);

      id = R.id.appmode_sep1;
      View appmodeSep1 = rootView.findViewById(R.id.appmode_sep1);

      id = R.id.appmode_sep2;
      View appmodeSep2 = rootView.findViewById(R.id.appmode_sep2);

      id = R.id.appmode_switch_left;
      SwitchCompat appmodeSwitchLeft = rootView.findViewById(R.id.appmode_switch_left);
      if (appmodeSwitchLeft == null) {
        break missingId;
      }

      id = R.id.appmode_switch_right;
      SwitchCompat appmodeSwitchRight = rootView.findViewById(R.id.appmode_switch_right);
      if (appmodeSwitchRight == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      ImageView closeBtn = rootView.findViewById(R.id.closeBtn);
      if (closeBtn == null) {
        break missingId;
      }

      // All required locals are non-null at this point; the optional ones may still be null.
      return new AppmodeSetupFragmentBinding((RelativeLayout) rootView, appmodeBtnNext,
          appmodeBtnPrev, appmodeDesc, appmodeHeader, appmodeHtmlDesc, appmodeHtmlEnableBtn,
          appmodeHtmlImg, appmodeHtmlInfo, appmodeInfo, appmodeLogo, appmodePdfDesc,
          appmodePdfEnableBtn, appmodePdfImg, appmodePdfInfo, appmodeSep1, appmodeSep2,
          appmodeSwitchLeft, appmodeSwitchRight, closeBtn);
    }
    // getResourceName gives "package:id/name", so a missing header yields a message ending in
    // ":id/appmode_header".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so callers always get a
    // complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
