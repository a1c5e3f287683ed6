/*
 * Wraps the zeitraum_item layout, whose root is itself a TextView with no child lookups, so bind
 * only checks and casts the root.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class ZeitraumItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ZeitraumItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ZeitraumItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZeitraumItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout params, and attaching is done below, so root stays the inflated
    // TextView.
    View root = inflater.inflate(R.layout.zeitraum_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZeitraumItemBinding bind(@NonNull View rootView) {
    // A null root is rejected here with a message naming the argument, rather than failing later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a TextView.
    return new ZeitraumItemBinding((TextView) rootView);
  }
}
