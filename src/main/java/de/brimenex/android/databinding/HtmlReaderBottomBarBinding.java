/*
 * Binds the bottom-bar layout, exposing its FrameLayout root and the back TextView inside it.
 * inflate inflates R.layout.html_reader_bottom_bar and passes the new view to bind, which checks
 * for the back button and builds the binding.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlReaderBottomBarBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout bottomBar;

    @NonNull
    public final TextView webViewBackBtn;

    private HtmlReaderBottomBarBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout bottomBar, @NonNull TextView webViewBackBtn) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.webViewBackBtn = webViewBackBtn;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HtmlReaderBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HtmlReaderBottomBarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches; the addView below does, so attachToParent set to true requires
        // a non-null parent.
        View root = inflater.inflate(R.layout.html_reader_bottom_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HtmlReaderBottomBarBinding bind(@NonNull View rootView) {
        // bottomBar is the root itself, cast rather than looked up, so it can never be missing;
        // rootView and bottomBar refer to the same FrameLayout.
        FrameLayout bottomBar = (FrameLayout) rootView;
        // The back button is the only required child; if findViewById returns null, bind throws a
        // NullPointerException naming its resource instead of returning a binding.
        int id = R.id.webViewBackBtn;
        TextView webViewBackBtn = (TextView) rootView.findViewById(id);
        if (webViewBackBtn == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        return new HtmlReaderBottomBarBinding((FrameLayout) rootView, bottomBar, webViewBackBtn);
    }
}
