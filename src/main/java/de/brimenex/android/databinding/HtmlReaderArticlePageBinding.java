/*
 * Binds the article-page layout, whose FrameLayout root holds one WebView, and gives typed access
 * to both. inflate inflates R.layout.html_reader_article_page and delegates to bind, which looks
 * up the WebView and throws if it is absent.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlReaderArticlePageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final WebView htmlArticlePageWebView;

    private HtmlReaderArticlePageBinding(@NonNull FrameLayout rootView,
            @NonNull WebView htmlArticlePageWebView) {
        this.rootView = rootView;
        this.htmlArticlePageWebView = htmlArticlePageWebView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HtmlReaderArticlePageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HtmlReaderArticlePageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater; the view is added by hand below, so a
        // true value needs a non-null parent.
        View root = inflater.inflate(R.layout.html_reader_article_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HtmlReaderArticlePageBinding bind(@NonNull View rootView) {
        int id = R.id.htmlArticlePageWebView;
        WebView htmlArticlePageWebView = (WebView) rootView.findViewById(id);
        // The WebView is required; without it, the NullPointerException message carries its
        // resource name.
        if (htmlArticlePageWebView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Throws ClassCastException if the root is not a FrameLayout.
        return new HtmlReaderArticlePageBinding((FrameLayout) rootView, htmlArticlePageWebView);
    }
}
