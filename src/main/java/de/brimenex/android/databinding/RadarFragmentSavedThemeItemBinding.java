/*
 * Binds the radar_fragment_saved_theme_item layout, which nests five subtrees that are each
 * wrapped in their own RadarFragmentSavedThemeItemListItemBinding. bind finds each nested root by
 * id and binds it straight away, then looks up the container, the title, keyword and empty-info
 * texts and the selection mark. One container, radar_saved_theme_container, is optional and may be
 * null; every other view is required, and a missing one throws a NullPointerException naming its
 * id. Unlike the other two bindings, the root is kept as a plain View with no cast, so any root
 * class works.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Fields are final and set once by the private constructor that bind calls.
 */
public final class RadarFragmentSavedThemeItemBinding implements ViewBinding {
  /**
   * Stored without a cast, so getRoot returns View and callers needing a specific layout class
   * must cast it themselves.
   */
  @NonNull
  private final View rootView;

  /**
   * Each of the five nested bindings wraps the subtree found at its numbered id, and the field
   * number follows that id number.
   */
  @NonNull
  public final RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem1;

  @NonNull
  public final RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem2;

  @NonNull
  public final RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem3;

  @NonNull
  public final RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem4;

  @NonNull
  public final RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem5;

  @NonNull
  public final LinearLayout radarFragmentSavedThemeItemListItemContainer;

  /**
   * Required and looked up by R.id.radarSavedThameContainer; this is a different id from the one
   * behind the nullable radarSavedThemeContainer below, so the two fields must not be swapped.
   */
  @NonNull
  public final RelativeLayout radarSavedThameContainer;

  /**
   * The only field that can be null; callers must check it before use.
   */
  @Nullable
  public final RelativeLayout radarSavedThemeContainer;

  @NonNull
  public final TextView radarSavedThemeEmptyInfo;

  @NonNull
  public final TextView radarSavedThemeKeyWords;

  @NonNull
  public final TextView radarSavedThemeTitle;

  @NonNull
  public final ImageView radarSelectMark;

  private RadarFragmentSavedThemeItemBinding(@NonNull View rootView,
      @NonNull RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem1,
      @NonNull RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem2,
      @NonNull RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem3,
      @NonNull RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem4,
      @NonNull RadarFragmentSavedThemeItemListItemBinding radarFragmentSavedThemeItemListItem5,
      @NonNull LinearLayout radarFragmentSavedThemeItemListItemContainer,
      @NonNull RelativeLayout radarSavedThameContainer,
      @Nullable RelativeLayout radarSavedThemeContainer, @NonNull TextView radarSavedThemeEmptyInfo,
      @NonNull TextView radarSavedThemeKeyWords, @NonNull TextView radarSavedThemeTitle,
      @NonNull ImageView radarSelectMark) {
    this.rootView = rootView;
    this.radarFragmentSavedThemeItemListItem1 = radarFragmentSavedThemeItemListItem1;
    this.radarFragmentSavedThemeItemListItem2 = radarFragmentSavedThemeItemListItem2;
    this.radarFragmentSavedThemeItemListItem3 = radarFragmentSavedThemeItemListItem3;
    this.radarFragmentSavedThemeItemListItem4 = radarFragmentSavedThemeItemListItem4;
    this.radarFragmentSavedThemeItemListItem5 = radarFragmentSavedThemeItemListItem5;
    this.radarFragmentSavedThemeItemListItemContainer = radarFragmentSavedThemeItemListItemContainer;
    this.radarSavedThameContainer = radarSavedThameContainer;
    this.radarSavedThemeContainer = radarSavedThemeContainer;
    this.radarSavedThemeEmptyInfo = radarSavedThemeEmptyInfo;
    this.radarSavedThemeKeyWords = radarSavedThemeKeyWords;
    this.radarSavedThemeTitle = radarSavedThemeTitle;
    this.radarSelectMark = radarSelectMark;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RadarFragmentSavedThemeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadarFragmentSavedThemeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams; attaching is done separately so the inflater returns
    // the layout root.
    View root = inflater.inflate(R.layout.radar_fragment_saved_theme_item, parent, false);
    // With attachToParent false the caller must add getRoot() to a container itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadarFragmentSavedThemeItemBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be reported by name.
    int id;
    // The first null among the required lookups breaks out to the throw while id still holds that
    // id.
    missingId: {
      id = R.id.radar_fragment_saved_theme_item_list_item_1;
      // Fetched as plain View because only the nested binding needs the concrete type.
      View radarFragmentSavedThemeItemListItem1 = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItem1 == null) {
        break missingId;
      }
      // The nested bind runs before the next lookup, and nothing here catches what it throws, so a
      // failure inside a nested subtree propagates from this call and the outer lookups stop.
      RadarFragmentSavedThemeItemListItemBinding binding_radarFragmentSavedThemeItemListItem1 = RadarFragmentSavedThemeItemListItemBinding.bind(radarFragmentSavedThemeItemListItem1);

      id = R.id.radar_fragment_saved_theme_item_list_item_2;
      View radarFragmentSavedThemeItemListItem2 = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItem2 == null) {
        break missingId;
      }
      RadarFragmentSavedThemeItemListItemBinding binding_radarFragmentSavedThemeItemListItem2 = RadarFragmentSavedThemeItemListItemBinding.bind(radarFragmentSavedThemeItemListItem2);

      id = R.id.radar_fragment_saved_theme_item_list_item_3;
      View radarFragmentSavedThemeItemListItem3 = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItem3 == null) {
        break missingId;
      }
      RadarFragmentSavedThemeItemListItemBinding binding_radarFragmentSavedThemeItemListItem3 = RadarFragmentSavedThemeItemListItemBinding.bind(radarFragmentSavedThemeItemListItem3);

      id = R.id.radar_fragment_saved_theme_item_list_item_4;
      View radarFragmentSavedThemeItemListItem4 = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItem4 == null) {
        break missingId;
      }
      RadarFragmentSavedThemeItemListItemBinding binding_radarFragmentSavedThemeItemListItem4 = RadarFragmentSavedThemeItemListItemBinding.bind(radarFragmentSavedThemeItemListItem4);

      id = R.id.radar_fragment_saved_theme_item_list_item_5;
      View radarFragmentSavedThemeItemListItem5 = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItem5 == null) {
        break missingId;
      }
      RadarFragmentSavedThemeItemListItemBinding binding_radarFragmentSavedThemeItemListItem5 = RadarFragmentSavedThemeItemListItemBinding.bind(radarFragmentSavedThemeItemListItem5);

      // Typed as LinearLayout; a different view class at this id fails with ClassCastException
      // rather than the missing-view error.
      id = R.id.radar_fragment_saved_theme_item_list_item_container;
      LinearLayout radarFragmentSavedThemeItemListItemContainer = rootView.findViewById(id);
      if (radarFragmentSavedThemeItemListItemContainer == null) {
        break missingId;
      }

      id = R.id.radarSavedThameContainer;
      RelativeLayout radarSavedThameContainer = rootView.findViewById(id);
      if (radarSavedThameContainer == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant.
      RelativeLayout radarSavedThemeContainer = rootView.findViewById(R.id.radar_saved_theme_container);

      // The optional lookup above never sets id and never breaks out, so a null there can neither
      // reach the throw nor change which name it reports.
      id = R.id.radar_saved_theme_empty_info;
      TextView radarSavedThemeEmptyInfo = rootView.findViewById(id);
      if (radarSavedThemeEmptyInfo == null) {
        break missingId;
      }

      id = R.id.radar_saved_theme_key_words;
      TextView radarSavedThemeKeyWords = rootView.findViewById(id);
      if (radarSavedThemeKeyWords == null) {
        break missingId;
      }

      id = R.id.radar_saved_theme_title;
      TextView radarSavedThemeTitle = rootView.findViewById(id);
      if (radarSavedThemeTitle == null) {
        break missingId;
      }

      id = R.id.radarSelectMark;
      ImageView radarSelectMark = rootView.findViewById(id);
      if (radarSelectMark == null) {
        break missingId;
      }

      // The root is passed through unchanged, and the optional container is passed as found, which
      // may be null.
      return new RadarFragmentSavedThemeItemBinding(rootView, binding_radarFragmentSavedThemeItemListItem1, binding_radarFragmentSavedThemeItemListItem2, binding_radarFragmentSavedThemeItemListItem3, binding_radarFragmentSavedThemeItemListItem4, binding_radarFragmentSavedThemeItemListItem5, radarFragmentSavedThemeItemListItemContainer, radarSavedThameContainer, radarSavedThemeContainer, radarSavedThemeEmptyInfo, radarSavedThemeKeyWords, radarSavedThemeTitle, radarSelectMark);
    }
    // Gives the full resource name of the first required id that was not found, for example
    // radar_saved_theme_title if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
