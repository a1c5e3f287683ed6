/*
 * Gives typed access to the views of the kiosk_fragment layout. Both inflate overloads inflate
 * that layout and pass its root to bind. bind looks up each view by ID beneath that root and
 * throws on the first required one that is absent; otherwise it hands every reference to the
 * private constructor. The resulting object stores only these references and shares no other
 * state, and the views stay part of the hierarchy they were found in.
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
import androidx.viewpager2.widget.ViewPager2;

import de.brimenex.android.R;

public final class KioskFragmentBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout kioskMainControlContainer;

    @NonNull
    public final FrameLayout kioskMainCoverView;

    @NonNull
    public final TextView kioskMainDateBtn;

    @NonNull
    public final ImageView kioskMainLeftButton;

    @NonNull
    public final RelativeLayout kioskMainNavigationContainer;

    /**
     * Null whenever the bound hierarchy has no view with this ID, because bind looks it up without
     * a presence check; test it before use.
     */
    @Nullable
    public final View kioskMainNavigationShadow;

    @NonNull
    public final ImageView kioskMainRightButton;

    @NonNull
    public final ViewPager2 kioskMainViewPager;

    @NonNull
    public final TextView kioskRegionBtn;

    @NonNull
    public final TextView mainDocTitle2;

    /**
     * Private, so every instance comes from bind after each required view has been found.
     */
    private KioskFragmentBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout kioskMainControlContainer,
            @NonNull FrameLayout kioskMainCoverView, @NonNull TextView kioskMainDateBtn,
            @NonNull ImageView kioskMainLeftButton,
            @NonNull RelativeLayout kioskMainNavigationContainer,
            @Nullable View kioskMainNavigationShadow, @NonNull ImageView kioskMainRightButton,
            @NonNull ViewPager2 kioskMainViewPager, @NonNull TextView kioskRegionBtn,
            @NonNull TextView mainDocTitle2) {
        this.rootView = rootView;
        this.kioskMainControlContainer = kioskMainControlContainer;
        this.kioskMainCoverView = kioskMainCoverView;
        this.kioskMainDateBtn = kioskMainDateBtn;
        this.kioskMainLeftButton = kioskMainLeftButton;
        this.kioskMainNavigationContainer = kioskMainNavigationContainer;
        this.kioskMainNavigationShadow = kioskMainNavigationShadow;
        this.kioskMainRightButton = kioskMainRightButton;
        this.kioskMainViewPager = kioskMainViewPager;
        this.kioskRegionBtn = kioskRegionBtn;
        this.mainDocTitle2 = mainDocTitle2;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KioskFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's own layout attributes are not turned into layout parameters,
        // and the view is left unattached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KioskFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false and attaches by hand, so root is always the layout's
        // own top view, which bind expects; attachToParent true needs a non-null parent or addView
        // throws NullPointerException.
        View root = inflater.inflate(R.layout.kiosk_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KioskFragmentBinding bind(@NonNull View rootView) {
        // Records the ID being looked up, so after a break the code below knows which view was
        // missing.
        int id;
        // Each failed required lookup jumps past the return to the throw; because views are
        // checked in this order, only the first absent one is reported.
        missingId: {
            id = R.id.kioskMainControlContainer;
            RelativeLayout kioskMainControlContainer = rootView.findViewById(id);
            if (kioskMainControlContainer == null) {
                break missingId;
            }

            id = R.id.kioskMainCoverView;
            FrameLayout kioskMainCoverView = rootView.findViewById(id);
            if (kioskMainCoverView == null) {
                break missingId;
            }

            id = R.id.kioskMainDateBtn;
            TextView kioskMainDateBtn = rootView.findViewById(id);
            if (kioskMainDateBtn == null) {
                break missingId;
            }

            id = R.id.kioskMainLeftButton;
            ImageView kioskMainLeftButton = rootView.findViewById(id);
            if (kioskMainLeftButton == null) {
                break missingId;
            }

            id = R.id.kioskMainNavigationContainer;
            RelativeLayout kioskMainNavigationContainer = rootView.findViewById(id);
            if (kioskMainNavigationContainer == null) {
                break missingId;
            }

            // Sets no id and checks nothing, so an absent shadow leaves its field null instead of
            // failing the bind.
            View kioskMainNavigationShadow = rootView.findViewById(R.id.kioskMainNavigationShadow);

            id = R.id.kioskMainRightButton;
            ImageView kioskMainRightButton = rootView.findViewById(id);
            if (kioskMainRightButton == null) {
                break missingId;
            }

            id = R.id.kioskMainViewPager;
            ViewPager2 kioskMainViewPager = rootView.findViewById(id);
            if (kioskMainViewPager == null) {
                break missingId;
            }

            id = R.id.kioskRegionBtn;
            TextView kioskRegionBtn = rootView.findViewById(id);
            if (kioskRegionBtn == null) {
                break missingId;
            }

            id = R.id.mainDocTitle2;
            TextView mainDocTitle2 = rootView.findViewById(id);
            if (mainDocTitle2 == null) {
                break missingId;
            }

            // The cast requires the bound root to be a RelativeLayout; any other root type throws
            // ClassCastException here, not the missing-view error.
            return new KioskFragmentBinding((RelativeLayout) rootView, kioskMainControlContainer,
                    kioskMainCoverView, kioskMainDateBtn, kioskMainLeftButton,
                    kioskMainNavigationContainer, kioskMainNavigationShadow, kioskMainRightButton,
                    kioskMainViewPager, kioskRegionBtn, mainDocTitle2);
        }
        // Maps the numeric ID back to its full package:type/entry resource name, so a missing date
        // button is reported with the entry kioskMainDateBtn rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
