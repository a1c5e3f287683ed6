/*
 * Holds typed references to the four child views of the radar_fragment_saved_theme_item_list_item
 * layout and to its RelativeLayout root. Callers either call inflate, which builds the view tree
 * and hands it to bind, or call bind directly on a tree that already exists. bind looks up each id
 * in turn and passes the views to the private constructor. A binding is built only when every
 * lookup succeeds, and its view fields are final, so they are set once and never reassigned.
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
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class RadarFragmentSavedThemeItemListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found under id radar_fragment_saved_theme_item_list_item_date; the other three view fields
   * follow the same field-name-to-id pattern.
   */
  @NonNull
  public final TextView radarFragmentSavedThemeItemListItemDate;

  /**
   * Typed as a plain View, so any widget under the divider id satisfies bind.
   */
  @NonNull
  public final View radarFragmentSavedThemeItemListItemDivider;

  @NonNull
  public final ImageView radarFragmentSavedThemeItemListItemMark;

  @NonNull
  public final TextView radarFragmentSavedThemeItemListItemTitle;

  private RadarFragmentSavedThemeItemListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView radarFragmentSavedThemeItemListItemDate,
      @NonNull View radarFragmentSavedThemeItemListItemDivider,
      @NonNull ImageView radarFragmentSavedThemeItemListItemMark,
      @NonNull TextView radarFragmentSavedThemeItemListItemTitle) {
    this.rootView = rootView;
    this.radarFragmentSavedThemeItemListItemDate = radarFragmentSavedThemeItemListItemDate;
    this.radarFragmentSavedThemeItemListItemDivider = radarFragmentSavedThemeItemListItemDivider;
    this.radarFragmentSavedThemeItemListItemMark = radarFragmentSavedThemeItemListItemMark;
    this.radarFragmentSavedThemeItemListItemTitle = radarFragmentSavedThemeItemListItemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadarFragmentSavedThemeItemListItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is given to the inflater only so the root gets layout params from it; attaching happens
   * separately through addView, so parent must be non-null whenever attachToParent is true.
   */
  @NonNull
  public static RadarFragmentSavedThemeItemListItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.radar_fragment_saved_theme_item_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order: date, divider, mark, title. findViewById searches rootView and its
   * descendants, so the root's own id would also match. If only the mark id is absent, id holds
   * the mark id when the block is left, and the exception names that resource.
   */
  @NonNull
  public static RadarFragmentSavedThemeItemListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.radar_fragment_saved_theme_item_list_item_date;
      TextView radarFragmentSavedThemeItemListItemDate = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItemDate == null) {
        break missingId;
      }

      id = R.id.radar_fragment_saved_theme_item_list_item_divider;
      View radarFragmentSavedThemeItemListItemDivider = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItemDivider == null) {
        break missingId;
      }

      id = R.id.radar_fragment_saved_theme_item_list_item_mark;
      ImageView radarFragmentSavedThemeItemListItemMark = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItemMark == null) {
        break missingId;
      }

      id = R.id.radar_fragment_saved_theme_item_list_item_title;
      TextView radarFragmentSavedThemeItemListItemTitle = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItemTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a RelativeLayout, even if
      // all four views were found.
      return new RadarFragmentSavedThemeItemListItemBinding((RelativeLayout) rootView,
          radarFragmentSavedThemeItemListItemDate, radarFragmentSavedThemeItemListItemDivider,
          radarFragmentSavedThemeItemListItemMark, radarFragmentSavedThemeItemListItemTitle);
    }
    // getResourceName gives "package:type/entry", so for the case above the message ends in
    // ":id/radar_fragment_saved_theme_item_list_item_mark".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
