/*
 * Binds the views of the main_activity layout to typed fields and wraps its two included
 * sub-layouts in their own bindings. inflate builds the layout and passes its root to bind. bind
 * requires the full-screen layer, the bottom bar include, the main and full-screen containers, the
 * splash and the splash logo, and throws on the first of these that is missing. The drawer menu
 * container, the drawer and the top bar include may be absent and then stay null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class MainActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @Nullable
  public final FrameLayout drawerMenuContainer;

  @NonNull
  public final FrameLayout fullScreenLayer;

  /**
   * Holds the incl_bottom_nav_bar view wrapped in its own binding, so callers reach its children
   * through this object instead of the raw view.
   */
  @NonNull
  public final BottomNavBarBinding inclBottomNavBar;

  /**
   * Null when the bound hierarchy has no incl_top_nav_bar view; check before use.
   */
  @Nullable
  public final TopNavBarBinding inclTopNavBar;

  @NonNull
  public final FrameLayout mainContainer;

  @Nullable
  public final DrawerLayout mainDrawer;

  @NonNull
  public final FrameLayout mainFullScreenContainer;

  @NonNull
  public final FrameLayout mainSplash;

  @NonNull
  public final ImageView splashLogo;

  private MainActivityBinding(@NonNull RelativeLayout rootView,
      @Nullable FrameLayout drawerMenuContainer, @NonNull FrameLayout fullScreenLayer,
      @NonNull BottomNavBarBinding inclBottomNavBar, @Nullable TopNavBarBinding inclTopNavBar,
      @NonNull FrameLayout mainContainer, @Nullable DrawerLayout mainDrawer,
      @NonNull FrameLayout mainFullScreenContainer, @NonNull FrameLayout mainSplash,
      @NonNull ImageView splashLogo) {
    this.rootView = rootView;
    this.drawerMenuContainer = drawerMenuContainer;
    this.fullScreenLayer = fullScreenLayer;
    this.inclBottomNavBar = inclBottomNavBar;
    this.inclTopNavBar = inclTopNavBar;
    this.mainContainer = mainContainer;
    this.mainDrawer = mainDrawer;
    this.mainFullScreenContainer = mainFullScreenContainer;
    this.mainSplash = mainSplash;
    this.splashLogo = splashLogo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps root as the layout's top view; when attachToParent is true, parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // Updated before each required lookup; the optional lookups leave it unchanged, which does no
    // harm because they never break out.
    int id;
    missingId: {
      // Optional: only present in some layout variants.
      FrameLayout drawerMenuContainer = rootView.findViewById(R.id.drawer_menu_container);

      id = R.id.fullScreenLayer;
      FrameLayout fullScreenLayer = rootView.findViewById(id);
      if (fullScreenLayer == null) {
        break missingId;
      }

      id = R.id.incl_bottom_nav_bar;
      // Found as a plain View first, so its absence is reported under this ID before the nested
      // bind is attempted.
      View inclBottomNavBar = rootView.findViewById(id);
      if (inclBottomNavBar == null) {
        break missingId;
      }
      BottomNavBarBinding binding_inclBottomNavBar = BottomNavBarBinding.bind(inclBottomNavBar);

      View inclTopNavBar = rootView.findViewById(R.id.incl_top_nav_bar);
      TopNavBarBinding binding_inclTopNavBar;
      // An absent top bar yields a null binding instead of a failure; TopNavBarBinding.bind is
      // called only when the view exists.
      if (inclTopNavBar == null) {
        binding_inclTopNavBar = null;
      } else {
        binding_inclTopNavBar = TopNavBarBinding.bind(inclTopNavBar);
      }

      id = R.id.main_container;
      FrameLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      // Optional: only present in some layout variants.
      DrawerLayout mainDrawer = rootView.findViewById(R.id.main_drawer);

      id = R.id.main_full_screen_container;
      FrameLayout mainFullScreenContainer = rootView.findViewById(id);
      if (mainFullScreenContainer == null) {
        break missingId;
      }

      id = R.id.mainSplash;
      FrameLayout mainSplash = rootView.findViewById(id);
      if (mainSplash == null) {
        break missingId;
      }

      id = R.id.splashLogo;
      ImageView splashLogo = rootView.findViewById(id);
      if (splashLogo == null) {
        break missingId;
      }

      // Optional views go into the constructor as found, possibly null; the cast requires the root
      // to be a RelativeLayout.
      return new MainActivityBinding((RelativeLayout) rootView, drawerMenuContainer, fullScreenLayer,
          binding_inclBottomNavBar, binding_inclTopNavBar, mainContainer, mainDrawer,
          mainFullScreenContainer, mainSplash, splashLogo);
    }
    // Names the first missing required view by resource name, so an absent splash logo is reported
    // with the entry splashLogo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
