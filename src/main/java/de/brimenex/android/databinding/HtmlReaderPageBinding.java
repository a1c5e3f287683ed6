/*
 * Binds a page layout that pairs a WebView with a loading container and a progress bar, all inside
 * a FrameLayout root. inflate inflates R.layout.html_reader_page and passes the view to bind,
 * which requires all three children and fails on the first one it cannot find.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlReaderPageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout htmlPageLoading;

    @NonNull
    public final ProgressBar htmlPageProgressBar;

    @NonNull
    public final WebView htmlPageWebView;

    private HtmlReaderPageBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout htmlPageLoading, @NonNull ProgressBar htmlPageProgressBar,
            @NonNull WebView htmlPageWebView) {
        this.rootView = rootView;
        this.htmlPageLoading = htmlPageLoading;
        this.htmlPageProgressBar = htmlPageProgressBar;
        this.htmlPageWebView = htmlPageWebView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HtmlReaderPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HtmlReaderPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.html_reader_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HtmlReaderPageBinding bind(@NonNull View rootView) {
        int id;
        // A null lookup breaks out of this block to the throw below. Checks run in the order
        // loading view, progress bar, WebView, so if the last two are both missing, only the
        // progress bar is reported.
        missingId: {
            id = R.id.htmlPageLoading;
            FrameLayout htmlPageLoading = (FrameLayout) rootView.findViewById(id);
            if (htmlPageLoading == null) {
                break missingId;
            }
            // The resource ID is htmlPage_ProgressBar while the field drops the underscore, so an
            // error message shows the underscored resource name.
            id = R.id.htmlPage_ProgressBar;
            ProgressBar htmlPageProgressBar = (ProgressBar) rootView.findViewById(id);
            if (htmlPageProgressBar == null) {
                break missingId;
            }
            id = R.id.htmlPageWebView;
            WebView htmlPageWebView = (WebView) rootView.findViewById(id);
            if (htmlPageWebView == null) {
                break missingId;
            }

            return new HtmlReaderPageBinding((FrameLayout) rootView, htmlPageLoading,
                    htmlPageProgressBar, htmlPageWebView);
        }
        // id keeps the value set before the failed lookup, which getResourceName turns into a
        // readable name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
