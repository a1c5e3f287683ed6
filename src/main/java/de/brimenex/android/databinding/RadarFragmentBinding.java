/*
 * Holds typed references to the nine named views of the radar_fragment layout: the delete and
 * confirm controls, the description text, the mark-all button and the saved-theme grid with its
 * frame. Both inflate methods inflate the layout and pass the root to bind, which resolves each
 * view by id in a fixed order. Any missing view makes bind throw a NullPointerException naming
 * that id. The root is cast to RelativeLayout, so the layout's top element must be one.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Same shape as the push settings binding: final fields set once by a private constructor that
 * only bind calls.
 */
public final class RadarFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView radarButton;

  /**
   * Typed as RelativeLayout, so the view at this id must be one or bind fails with
   * ClassCastException.
   */
  @NonNull
  public final RelativeLayout radarControlBtnContainer;

  @NonNull
  public final ImageView radarDeleteBtn;

  @NonNull
  public final TextView radarDeleteCancelBtn;

  @NonNull
  public final TextView radarDeleteConfirmBtn;

  @NonNull
  public final TextView radarDescriptionText;

  @NonNull
  public final TextView radarMarkAllButton;

  @NonNull
  public final FrameLayout radarSavedItemsFrameLayout;

  /**
   * The binding attaches no adapter to this grid; whoever uses it must set one before items
   * appear.
   */
  @NonNull
  public final GridView radarSavedThemeList;

  private RadarFragmentBinding(@NonNull RelativeLayout rootView, @NonNull TextView radarButton,
      @NonNull RelativeLayout radarControlBtnContainer, @NonNull ImageView radarDeleteBtn,
      @NonNull TextView radarDeleteCancelBtn, @NonNull TextView radarDeleteConfirmBtn,
      @NonNull TextView radarDescriptionText, @NonNull TextView radarMarkAllButton,
      @NonNull FrameLayout radarSavedItemsFrameLayout, @NonNull GridView radarSavedThemeList) {
    this.rootView = rootView;
    this.radarButton = radarButton;
    this.radarControlBtnContainer = radarControlBtnContainer;
    this.radarDeleteBtn = radarDeleteBtn;
    this.radarDeleteCancelBtn = radarDeleteCancelBtn;
    this.radarDeleteConfirmBtn = radarDeleteConfirmBtn;
    this.radarDescriptionText = radarDescriptionText;
    this.radarMarkAllButton = radarMarkAllButton;
    this.radarSavedItemsFrameLayout = radarSavedItemsFrameLayout;
    this.radarSavedThemeList = radarSavedThemeList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadarFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadarFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here; attaching happens in the next step so the
    // inflater returns the layout root.
    View root = inflater.inflate(R.layout.radar_fragment, parent, false);
    // With attachToParent false the caller adds getRoot() to a container itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadarFragmentBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // Nine lookups; the first null breaks out to the throw with id still holding the failing id.
    missingId: {
      // Ids here mix snake_case and camelCase while fields are camelCase, so use the R.id name
      // when editing the layout.
      id = R.id.radar_button;
      TextView radarButton = rootView.findViewById(id);
      if (radarButton == null) {
        break missingId;
      }

      id = R.id.radarControlBtnContainer;
      RelativeLayout radarControlBtnContainer = rootView.findViewById(id);
      if (radarControlBtnContainer == null) {
        break missingId;
      }

      id = R.id.radarDeleteBtn;
      ImageView radarDeleteBtn = rootView.findViewById(id);
      if (radarDeleteBtn == null) {
        break missingId;
      }

      id = R.id.radarDeleteCancelBtn;
      TextView radarDeleteCancelBtn = rootView.findViewById(id);
      if (radarDeleteCancelBtn == null) {
        break missingId;
      }

      id = R.id.radarDeleteConfirmBtn;
      TextView radarDeleteConfirmBtn = rootView.findViewById(id);
      if (radarDeleteConfirmBtn == null) {
        break missingId;
      }

      id = R.id.radarDescriptionText;
      TextView radarDescriptionText = rootView.findViewById(id);
      if (radarDescriptionText == null) {
        break missingId;
      }

      id = R.id.radar_mark_all_button;
      TextView radarMarkAllButton = rootView.findViewById(id);
      if (radarMarkAllButton == null) {
        break missingId;
      }

      id = R.id.radar_saved_items_frame_layout;
      FrameLayout radarSavedItemsFrameLayout = rootView.findViewById(id);
      if (radarSavedItemsFrameLayout == null) {
        break missingId;
      }

      id = R.id.radar_saved_theme_list;
      GridView radarSavedThemeList = rootView.findViewById(id);
      if (radarSavedThemeList == null) {
        break missingId;
      }

      // The cast happens only after all nine lookups succeed, so a wrong root type surfaces as
      // ClassCastException here.
      return new RadarFragmentBinding((RelativeLayout) rootView, radarButton,
          radarControlBtnContainer, radarDeleteBtn, radarDeleteCancelBtn, radarDeleteConfirmBtn,
          radarDescriptionText, radarMarkAllButton, radarSavedItemsFrameLayout, radarSavedThemeList);
    }
    // The message carries the full resource name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
