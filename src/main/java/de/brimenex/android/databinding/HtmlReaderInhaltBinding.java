/*
 * Binds the contents layout, which is built around a RecyclerView plus two edge views that may be
 * absent. inflate inflates R.layout.html_reader_inhalt and hands the view to bind, where only the
 * RecyclerView is required; the edge views are stored as found, including null.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlReaderInhaltBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Null when the inflated layout has no view with this ID, since bind does not check it; the
     * same applies to htmlInhaltEdgeLine.
     */
    @Nullable
    public final View htmlInhaltEdge;

    @Nullable
    public final View htmlInhaltEdgeLine;

    @NonNull
    public final RecyclerView htmlInhaltRecyclerView;

    private HtmlReaderInhaltBinding(@NonNull FrameLayout rootView,
            @Nullable View htmlInhaltEdge, @Nullable View htmlInhaltEdgeLine,
            @NonNull RecyclerView htmlInhaltRecyclerView) {
        this.rootView = rootView;
        this.htmlInhaltEdge = htmlInhaltEdge;
        this.htmlInhaltEdgeLine = htmlInhaltEdgeLine;
        this.htmlInhaltRecyclerView = htmlInhaltRecyclerView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HtmlReaderInhaltBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HtmlReaderInhaltBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.html_reader_inhalt, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HtmlReaderInhaltBinding bind(@NonNull View rootView) {
        // Both edge lookups are optional: no null check follows, so a missing edge leaves its
        // field null rather than failing.
        int id = R.id.htmlInhaltEdge;
        View htmlInhaltEdge = rootView.findViewById(id);
        id = R.id.htmlInhaltEdgeLine;
        View htmlInhaltEdgeLine = rootView.findViewById(id);
        id = R.id.htmlInhaltRecyclerView;
        RecyclerView htmlInhaltRecyclerView = (RecyclerView) rootView.findViewById(id);
        // Only a missing RecyclerView aborts the binding; id still holds its ID here, so the
        // message names it.
        if (htmlInhaltRecyclerView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root must be a FrameLayout, or this cast throws ClassCastException.
        return new HtmlReaderInhaltBinding((FrameLayout) rootView, htmlInhaltEdge, htmlInhaltEdgeLine, htmlInhaltRecyclerView);
    }
}
