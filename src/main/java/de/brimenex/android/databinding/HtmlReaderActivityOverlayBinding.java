/*
 * Wraps one inflated overlay layout for the HTML reader, holding typed references to its toolbar,
 * font, bookmark, share, print, speech and search views so callers need no lookups of their own.
 * Callers get an instance from inflate, which inflates R.layout.html_reader_activity_overlay and
 * hands the result to bind, or they call bind directly on a view tree inflated elsewhere. bind
 * resolves each child by ID once. It throws a NullPointerException naming the first required view
 * it cannot find, and otherwise passes all references to the private constructor. The fields are
 * final, so a binding keeps pointing at the same views, and each new inflation needs a fresh
 * binding.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlReaderActivityOverlayBinding implements ViewBinding {
    /**
     * The top-level view of the layout, returned by getRoot; bind casts this same view into
     * RelativeLayout1, so the two fields hold one object.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Not looked up by ID: bind casts the root view itself into this field, so it can never be
     * reported as missing.
     */
    @NonNull
    public final RelativeLayout RelativeLayout1;

    @NonNull
    public final TextView htmlArticleBackButton;

    @NonNull
    public final ImageView htmlArticleFont;

    @NonNull
    public final ImageView htmlArticleFontMax;

    @NonNull
    public final ImageView htmlArticleFontMin;

    /**
     * bind looks this up without a null check, so it may be null when the inflated layout has no
     * view with this ID, and callers must check it before use. The same holds for
     * htmlArticleToolbarButton, htmlArticleToolbarEdge, htmlLockInhalt and
     * htmlOverlayTopSearchOptionBtn.
     */
    @Nullable
    public final RelativeLayout htmlArticleToolbar;

    @Nullable
    public final ImageView htmlArticleToolbarButton;

    @Nullable
    public final View htmlArticleToolbarEdge;

    @NonNull
    public final TextView htmlBackToKioskButton;

    @NonNull
    public final TextView htmlInhaltToggleBtn;

    @Nullable
    public final ImageView htmlLockInhalt;

    @NonNull
    public final ImageView htmlOverlayBookmarkBtn;

    @NonNull
    public final ImageView htmlOverlayPlaylistBtn;

    @NonNull
    public final ImageView htmlOverlayPrintOptionBtn;

    @NonNull
    public final ImageView htmlOverlaySearchOptionBtn;

    @NonNull
    public final FrameLayout htmlOverlaySearchOuterLayout;

    @NonNull
    public final ImageView htmlOverlayShareBtn;

    @NonNull
    public final ImageButton htmlOverlaySpeechOptionBtn;

    @NonNull
    public final LinearLayout htmlOverlayToolbarLayout;

    @NonNull
    public final RelativeLayout htmlOverlayTopBarLayout;

    @Nullable
    public final ImageView htmlOverlayTopSearchOptionBtn;

    @NonNull
    public final EditText htmlSearchEditText;

    @NonNull
    public final View htmlSearchHeaderSeparator;

    @NonNull
    public final TextView htmlSearchHitCountText;

    @NonNull
    public final ListView htmlSearchListView;

    @NonNull
    public final LinearLayout htmlSearchView;

    private HtmlReaderActivityOverlayBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout RelativeLayout1, @NonNull TextView htmlArticleBackButton,
            @NonNull ImageView htmlArticleFont, @NonNull ImageView htmlArticleFontMax,
            @NonNull ImageView htmlArticleFontMin, @Nullable RelativeLayout htmlArticleToolbar,
            @Nullable ImageView htmlArticleToolbarButton, @Nullable View htmlArticleToolbarEdge,
            @NonNull TextView htmlBackToKioskButton, @NonNull TextView htmlInhaltToggleBtn,
            @Nullable ImageView htmlLockInhalt, @NonNull ImageView htmlOverlayBookmarkBtn,
            @NonNull ImageView htmlOverlayPlaylistBtn, @NonNull ImageView htmlOverlayPrintOptionBtn,
            @NonNull ImageView htmlOverlaySearchOptionBtn,
            @NonNull FrameLayout htmlOverlaySearchOuterLayout,
            @NonNull ImageView htmlOverlayShareBtn,
            @NonNull ImageButton htmlOverlaySpeechOptionBtn,
            @NonNull LinearLayout htmlOverlayToolbarLayout,
            @NonNull RelativeLayout htmlOverlayTopBarLayout,
            @Nullable ImageView htmlOverlayTopSearchOptionBtn, @NonNull EditText htmlSearchEditText,
            @NonNull View htmlSearchHeaderSeparator, @NonNull TextView htmlSearchHitCountText,
            @NonNull ListView htmlSearchListView, @NonNull LinearLayout htmlSearchView) {
        this.rootView = rootView;
        this.RelativeLayout1 = RelativeLayout1;
        this.htmlArticleBackButton = htmlArticleBackButton;
        this.htmlArticleFont = htmlArticleFont;
        this.htmlArticleFontMax = htmlArticleFontMax;
        this.htmlArticleFontMin = htmlArticleFontMin;
        this.htmlArticleToolbar = htmlArticleToolbar;
        this.htmlArticleToolbarButton = htmlArticleToolbarButton;
        this.htmlArticleToolbarEdge = htmlArticleToolbarEdge;
        this.htmlBackToKioskButton = htmlBackToKioskButton;
        this.htmlInhaltToggleBtn = htmlInhaltToggleBtn;
        this.htmlLockInhalt = htmlLockInhalt;
        this.htmlOverlayBookmarkBtn = htmlOverlayBookmarkBtn;
        this.htmlOverlayPlaylistBtn = htmlOverlayPlaylistBtn;
        this.htmlOverlayPrintOptionBtn = htmlOverlayPrintOptionBtn;
        this.htmlOverlaySearchOptionBtn = htmlOverlaySearchOptionBtn;
        this.htmlOverlaySearchOuterLayout = htmlOverlaySearchOuterLayout;
        this.htmlOverlayShareBtn = htmlOverlayShareBtn;
        this.htmlOverlaySpeechOptionBtn = htmlOverlaySpeechOptionBtn;
        this.htmlOverlayToolbarLayout = htmlOverlayToolbarLayout;
        this.htmlOverlayTopBarLayout = htmlOverlayTopBarLayout;
        this.htmlOverlayTopSearchOptionBtn = htmlOverlayTopSearchOptionBtn;
        this.htmlSearchEditText = htmlSearchEditText;
        this.htmlSearchHeaderSeparator = htmlSearchHeaderSeparator;
        this.htmlSearchHitCountText = htmlSearchHitCountText;
        this.htmlSearchListView = htmlSearchListView;
        this.htmlSearchView = htmlSearchView;
    }

    /**
     * Returns the RelativeLayout the binding was built from, typed more narrowly than the View
     * that the ViewBinding interface declares.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root gets no layout params from a
     * container, and the caller must add getRoot() to a container itself.
     */
    @NonNull
    public static HtmlReaderActivityOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because the view is
     * added through parent.addView.
     */
    @NonNull
    public static HtmlReaderActivityOverlayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent but always false for attaching, so LayoutInflater can use parent to build
        // layout params while the returned view is the layout's own root, not the parent, which is
        // what bind needs.
        View root = inflater.inflate(R.layout.html_reader_activity_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts a view tree already inflated from the overlay layout. The root must be a
     * RelativeLayout, or the cast below throws ClassCastException; each lookup cast likewise
     * throws if a view with that ID has a different type.
     */
    @NonNull
    public static HtmlReaderActivityOverlayBinding bind(@NonNull View rootView) {
        RelativeLayout RelativeLayout1 = (RelativeLayout) rootView;
        // Holds the ID being looked up; it is set before every findViewById so that, after a
        // break, it still names the view that was not found.
        int id;
        // Each required lookup that returns null breaks out of this labelled block, skipping the
        // return and reaching the throw after it. Checks run in field order and stop at the first
        // failure: if htmlArticleBackButton exists but htmlArticleFont does not, id is
        // R.id.htmlArticleFont at the break, and later views are never looked up.
        missingId: {
            id = R.id.htmlArticleBackButton;
            TextView htmlArticleBackButton = (TextView) rootView.findViewById(id);
            if (htmlArticleBackButton == null) {
                break missingId;
            }
            id = R.id.htmlArticleFont;
            ImageView htmlArticleFont = (ImageView) rootView.findViewById(id);
            if (htmlArticleFont == null) {
                break missingId;
            }
            id = R.id.htmlArticleFontMax;
            ImageView htmlArticleFontMax = (ImageView) rootView.findViewById(id);
            if (htmlArticleFontMax == null) {
                break missingId;
            }
            id = R.id.htmlArticleFontMin;
            ImageView htmlArticleFontMin = (ImageView) rootView.findViewById(id);
            if (htmlArticleFontMin == null) {
                break missingId;
            }
            // The article toolbar, its button and its edge are optional: no null check follows, so
            // null is stored and the binding still succeeds without them.
            id = R.id.htmlArticleToolbar;
            RelativeLayout htmlArticleToolbar = (RelativeLayout) rootView.findViewById(id);
            id = R.id.htmlArticleToolbarButton;
            ImageView htmlArticleToolbarButton = (ImageView) rootView.findViewById(id);
            id = R.id.htmlArticleToolbarEdge;
            View htmlArticleToolbarEdge = rootView.findViewById(id);
            id = R.id.htmlBackToKioskButton;
            TextView htmlBackToKioskButton = (TextView) rootView.findViewById(id);
            if (htmlBackToKioskButton == null) {
                break missingId;
            }
            id = R.id.htmlInhaltToggleBtn;
            TextView htmlInhaltToggleBtn = (TextView) rootView.findViewById(id);
            if (htmlInhaltToggleBtn == null) {
                break missingId;
            }
            // Optional like the toolbar views above; a missing lock view yields a null field
            // rather than an exception.
            id = R.id.htmlLockInhalt;
            ImageView htmlLockInhalt = (ImageView) rootView.findViewById(id);
            id = R.id.htmlOverlayBookmarkBtn;
            ImageView htmlOverlayBookmarkBtn = (ImageView) rootView.findViewById(id);
            if (htmlOverlayBookmarkBtn == null) {
                break missingId;
            }
            id = R.id.htmlOverlayPlaylistBtn;
            ImageView htmlOverlayPlaylistBtn = (ImageView) rootView.findViewById(id);
            if (htmlOverlayPlaylistBtn == null) {
                break missingId;
            }
            id = R.id.htmlOverlayPrintOptionBtn;
            ImageView htmlOverlayPrintOptionBtn = (ImageView) rootView.findViewById(id);
            if (htmlOverlayPrintOptionBtn == null) {
                break missingId;
            }
            id = R.id.htmlOverlaySearchOptionBtn;
            ImageView htmlOverlaySearchOptionBtn = (ImageView) rootView.findViewById(id);
            if (htmlOverlaySearchOptionBtn == null) {
                break missingId;
            }
            id = R.id.htmlOverlaySearchOuterLayout;
            FrameLayout htmlOverlaySearchOuterLayout = (FrameLayout) rootView.findViewById(id);
            if (htmlOverlaySearchOuterLayout == null) {
                break missingId;
            }
            id = R.id.htmlOverlayShareBtn;
            ImageView htmlOverlayShareBtn = (ImageView) rootView.findViewById(id);
            if (htmlOverlayShareBtn == null) {
                break missingId;
            }
            id = R.id.htmlOverlaySpeechOptionBtn;
            ImageButton htmlOverlaySpeechOptionBtn = (ImageButton) rootView.findViewById(id);
            if (htmlOverlaySpeechOptionBtn == null) {
                break missingId;
            }
            id = R.id.htmlOverlayToolbarLayout;
            LinearLayout htmlOverlayToolbarLayout = (LinearLayout) rootView.findViewById(id);
            if (htmlOverlayToolbarLayout == null) {
                break missingId;
            }
            id = R.id.htmlOverlayTopBarLayout;
            RelativeLayout htmlOverlayTopBarLayout = (RelativeLayout) rootView.findViewById(id);
            if (htmlOverlayTopBarLayout == null) {
                break missingId;
            }
            // Optional, with no null check; the next lookup overwrites the id assigned here before
            // any break can occur.
            id = R.id.htmlOverlayTopSearchOptionBtn;
            ImageView htmlOverlayTopSearchOptionBtn = (ImageView) rootView.findViewById(id);
            id = R.id.htmlSearchEditText;
            EditText htmlSearchEditText = (EditText) rootView.findViewById(id);
            if (htmlSearchEditText == null) {
                break missingId;
            }
            id = R.id.htmlSearchHeaderSeparator;
            View htmlSearchHeaderSeparator = rootView.findViewById(id);
            if (htmlSearchHeaderSeparator == null) {
                break missingId;
            }
            id = R.id.htmlSearchHitCountText;
            TextView htmlSearchHitCountText = (TextView) rootView.findViewById(id);
            if (htmlSearchHitCountText == null) {
                break missingId;
            }
            id = R.id.htmlSearchListView;
            ListView htmlSearchListView = (ListView) rootView.findViewById(id);
            if (htmlSearchListView == null) {
                break missingId;
            }
            id = R.id.htmlSearchView;
            LinearLayout htmlSearchView = (LinearLayout) rootView.findViewById(id);
            if (htmlSearchView == null) {
                break missingId;
            }

            // Reached only when every required view was found; the root is passed twice, as
            // rootView and as RelativeLayout1.
            return new HtmlReaderActivityOverlayBinding((RelativeLayout) rootView, RelativeLayout1,
                    htmlArticleBackButton, htmlArticleFont, htmlArticleFontMax, htmlArticleFontMin,
                    htmlArticleToolbar, htmlArticleToolbarButton, htmlArticleToolbarEdge,
                    htmlBackToKioskButton, htmlInhaltToggleBtn, htmlLockInhalt,
                    htmlOverlayBookmarkBtn, htmlOverlayPlaylistBtn, htmlOverlayPrintOptionBtn,
                    htmlOverlaySearchOptionBtn, htmlOverlaySearchOuterLayout, htmlOverlayShareBtn,
                    htmlOverlaySpeechOptionBtn, htmlOverlayToolbarLayout, htmlOverlayTopBarLayout,
                    htmlOverlayTopSearchOptionBtn, htmlSearchEditText, htmlSearchHeaderSeparator,
                    htmlSearchHitCountText, htmlSearchListView, htmlSearchView);
        }
        // Reached only through a break. getResourceName turns the numeric ID into its resource
        // name in package:type/entry form, so the message names the missing view in readable text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
