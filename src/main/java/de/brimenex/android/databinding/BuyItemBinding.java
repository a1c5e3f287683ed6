/*
 * Binds the buy_item layout, whose root is a single TextView that is also the only exposed view.
 * inflate builds the view and passes it to bind, which only checks for null and casts.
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

public final class BuyItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView buyItemBtn;

  private BuyItemBinding(@NonNull TextView rootView, @NonNull TextView buyItemBtn) {
    this.rootView = rootView;
    this.buyItemBtn = buyItemBtn;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.buy_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyItemBinding bind(@NonNull View rootView) {
    // No findViewById runs here that would fail on a null root, so the null check is explicit and
    // the message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the button, so rootView and buyItemBtn refer to the same object. A root
    // that is not a TextView fails with a ClassCastException.
    TextView view = (TextView) rootView;
    return new BuyItemBinding((TextView) rootView, view);
  }
}
