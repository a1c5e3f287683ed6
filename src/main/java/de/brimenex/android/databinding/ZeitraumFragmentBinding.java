/*
 * Wraps the zeitraum_fragment layout, exposing its root as a plain View together with a
 * LinearLayout container and a ScrollView found by id. inflate hands the new tree to bind, which
 * throws naming the first of the two ids it cannot find.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class ZeitraumFragmentBinding implements ViewBinding {
  /**
   * Typed as View, so bind accepts any root type without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout zeitraumContainer;

  @NonNull
  public final ScrollView zeitraumScrollView;

  private ZeitraumFragmentBinding(@NonNull View rootView, @NonNull LinearLayout zeitraumContainer,
      @NonNull ScrollView zeitraumScrollView) {
    this.rootView = rootView;
    this.zeitraumContainer = zeitraumContainer;
    this.zeitraumScrollView = zeitraumScrollView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ZeitraumFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZeitraumFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout root itself; parent only supplies
    // the layout params.
    View root = inflater.inflate(R.layout.zeitraum_fragment, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZeitraumFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // For example, if the container is found but the scroll view is not, control leaves this block
    // with id equal to R.id.zeitraumScrollView.
    missingId: {
      id = R.id.zeitraumContainer;
      LinearLayout zeitraumContainer = rootView.findViewById(id);
      if (zeitraumContainer == null) {
        break missingId;
      }

      id = R.id.zeitraumScrollView;
      ScrollView zeitraumScrollView = rootView.findViewById(id);
      if (zeitraumScrollView == null) {
        break missingId;
      }

      return new ZeitraumFragmentBinding(rootView, zeitraumContainer, zeitraumScrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
