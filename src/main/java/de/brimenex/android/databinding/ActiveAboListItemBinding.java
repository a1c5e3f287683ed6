/*
 * Binds a layout whose root is itself a single TextView, so the binding holds no child views.
 * inflate creates the view and hands it to bind, which checks it and wraps it.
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

/**
 * Generated class from viewbinding
 */
public final class ActiveAboListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ActiveAboListItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActiveAboListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActiveAboListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added to the parent afterwards, so bind always gets the
    // layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.active_abo_list_item, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActiveAboListItemBinding bind(@NonNull View rootView) {
    // Checked at runtime as well, because the NonNull annotation alone does not stop a null from
    // being passed.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
      
    // Throws ClassCastException if the given view is not a TextView.
    return new ActiveAboListItemBinding((TextView) rootView);
  }
}
