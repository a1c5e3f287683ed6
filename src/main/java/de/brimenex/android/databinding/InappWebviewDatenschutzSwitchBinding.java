/*
 * Binds the children of the inapp_webview_datenschutz_switch layout, a RelativeLayout root with a
 * header text, an info text and a SwitchCompat, to typed final fields. Both inflate overloads end
 * in bind, which can also be called on a view that already exists. bind looks up each child by ID
 * and throws if any is absent, so a returned instance has every field set.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class InappWebviewDatenschutzSwitchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView inappWebviewDatenschutzHeader;

  @NonNull
  public final TextView inappWebviewDatenschutzInfo;

  @NonNull
  public final SwitchCompat inappWebviewDatenschutzSwitch;

  private InappWebviewDatenschutzSwitchBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView inappWebviewDatenschutzHeader,
      @NonNull TextView inappWebviewDatenschutzInfo,
      @NonNull SwitchCompat inappWebviewDatenschutzSwitch) {
    this.rootView = rootView;
    this.inappWebviewDatenschutzHeader = inappWebviewDatenschutzHeader;
    this.inappWebviewDatenschutzInfo = inappWebviewDatenschutzInfo;
    this.inappWebviewDatenschutzSwitch = inappWebviewDatenschutzSwitch;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InappWebviewDatenschutzSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappWebviewDatenschutzSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params suited to it. Attaching is left to
    // the check below, which needs a non-null parent whenever attachToParent is true, or addView
    // throws.
    View root = inflater.inflate(R.layout.inapp_webview_datenschutz_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappWebviewDatenschutzSwitchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it holds the first ID not found, in the order
    // header, info, switch.
    missingId: {
      id = R.id.inappWebviewDatenschutzHeader;
      TextView inappWebviewDatenschutzHeader = rootView.findViewById(id);
      if (inappWebviewDatenschutzHeader == null) {
        break missingId;
      }

      id = R.id.inappWebviewDatenschutzInfo;
      TextView inappWebviewDatenschutzInfo = rootView.findViewById(id);
      if (inappWebviewDatenschutzInfo == null) {
        break missingId;
      }

      id = R.id.inappWebviewDatenschutzSwitch;
      SwitchCompat inappWebviewDatenschutzSwitch = rootView.findViewById(id);
      if (inappWebviewDatenschutzSwitch == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout, else ClassCastException.
      return new InappWebviewDatenschutzSwitchBinding((RelativeLayout) rootView,
          inappWebviewDatenschutzHeader, inappWebviewDatenschutzInfo, inappWebviewDatenschutzSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
