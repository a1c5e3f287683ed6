/*
 * Wraps the bottom_nav_bar layout's root FrameLayout and the eight views looked up inside it, so
 * callers can use fields instead of repeated findViewById calls. A caller either inflates the
 * layout through one of the inflate overloads, which both end in bind, or passes an already
 * inflated view straight to bind. bind looks up each id once and does not check the result, so any
 * view the layout lacks stays null in its field. The fields are final, so they hold the views
 * found at bind time.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class BottomNavBarBinding implements ViewBinding {
  /**
   * Kept private and returned only by getRoot. It is typed as FrameLayout because bind casts the
   * passed root to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every view field is nullable because bind stores whatever findViewById returns. Check a field
   * before using it, since it is null when the layout has no view with that id.
   */
  @Nullable
  public final RelativeLayout bottomNavBurgerMenu;

  @Nullable
  public final ImageView bottomNavBurgerMenuImg;

  @Nullable
  public final TextView bottomNavCard;

  @Nullable
  public final TextView bottomNavCurrscreenText;

  @Nullable
  public final TextView bottomNavFreizeit;

  @Nullable
  public final TextView bottomNavPfalzticker;

  @Nullable
  public final TextView bottomNavProspekte;

  @Nullable
  public final TextView bottomNavSonderthemen;

  private BottomNavBarBinding(@NonNull FrameLayout rootView,
      @Nullable RelativeLayout bottomNavBurgerMenu, @Nullable ImageView bottomNavBurgerMenuImg,
      @Nullable TextView bottomNavCard, @Nullable TextView bottomNavCurrscreenText,
      @Nullable TextView bottomNavFreizeit, @Nullable TextView bottomNavPfalzticker,
      @Nullable TextView bottomNavProspekte, @Nullable TextView bottomNavSonderthemen) {
    this.rootView = rootView;
    this.bottomNavBurgerMenu = bottomNavBurgerMenu;
    this.bottomNavBurgerMenuImg = bottomNavBurgerMenuImg;
    this.bottomNavCard = bottomNavCard;
    this.bottomNavCurrscreenText = bottomNavCurrscreenText;
    this.bottomNavFreizeit = bottomNavFreizeit;
    this.bottomNavPfalzticker = bottomNavPfalzticker;
    this.bottomNavProspekte = bottomNavProspekte;
    this.bottomNavSonderthemen = bottomNavSonderthemen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomNavBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomNavBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false, so the call returns the layout's own root rather than the
    // parent. A non-null parent still supplies the root's layout params, and attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.bottom_nav_bar, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomNavBarBinding bind(@NonNull View rootView) {
    // Every view of this layout is optional, so missing ones are kept as null.
    RelativeLayout bottomNavBurgerMenu = rootView.findViewById(R.id.bottom_nav_burger_menu);

    ImageView bottomNavBurgerMenuImg = rootView.findViewById(R.id.bottom_nav_burger_menu_img);

    TextView bottomNavCard = rootView.findViewById(R.id.bottom_nav_card);

    TextView bottomNavCurrscreenText = rootView.findViewById(R.id.bottom_nav_currscreen_text);

    TextView bottomNavFreizeit = rootView.findViewById(R.id.bottom_nav_freizeit);

    TextView bottomNavPfalzticker = rootView.findViewById(R.id.bottom_nav_pfalzticker);

    TextView bottomNavProspekte = rootView.findViewById(R.id.bottom_nav_prospekte);

    TextView bottomNavSonderthemen = rootView.findViewById(R.id.bottom_nav_sonderthemen);

    // The cast needs the layout's top view to be a FrameLayout; any other root type ends in a
    // ClassCastException here.
    return new BottomNavBarBinding((FrameLayout) rootView, bottomNavBurgerMenu,
        bottomNavBurgerMenuImg, bottomNavCard, bottomNavCurrscreenText, bottomNavFreizeit,
        bottomNavPfalzticker, bottomNavProspekte, bottomNavSonderthemen);
  }
}
