/*
 * Wraps sett_active_abos: a LinearLayout root holding a TextView at backBtn and a ListView at
 * settActiveAbosListView. inflate builds the tree and calls bind, which finds both views in that
 * order and constructs the binding only when both exist. A missing view raises a
 * NullPointerException naming its id.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class SettActiveAbosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView; if the layout put a widget that is not a TextView under backBtn, the
   * assignment in bind would throw ClassCastException.
   */
  @NonNull
  public final TextView backBtn;

  @NonNull
  public final ListView settActiveAbosListView;

  private SettActiveAbosBinding(@NonNull LinearLayout rootView, @NonNull TextView backBtn,
      @NonNull ListView settActiveAbosListView) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.settActiveAbosListView = settActiveAbosListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettActiveAbosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static SettActiveAbosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sett_active_abos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettActiveAbosBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If backBtn is missing, settActiveAbosListView is never searched and the message names
    // backBtn.
    missingId: {
      id = R.id.backBtn;
      TextView backBtn = rootView.findViewById(id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.settActiveAbosListView;
      ListView settActiveAbosListView = rootView.findViewById(id);
      if (settActiveAbosListView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new SettActiveAbosBinding((LinearLayout) rootView, backBtn, settActiveAbosListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
