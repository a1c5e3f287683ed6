/*
 * Binds one search-result row: a LinearLayout root holding a title TextView and a text TextView.
 * inflate inflates R.layout.html_search_result_item and passes the view to bind, which requires
 * both TextViews and otherwise throws, naming the first one that is absent.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class HtmlSearchResultItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView htmlSearchResultText;

    @NonNull
    public final TextView htmlSearchResultTitle;

    private HtmlSearchResultItemBinding(@NonNull LinearLayout rootView,
            @NonNull TextView htmlSearchResultText, @NonNull TextView htmlSearchResultTitle) {
        this.rootView = rootView;
        this.htmlSearchResultText = htmlSearchResultText;
        this.htmlSearchResultTitle = htmlSearchResultTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HtmlSearchResultItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HtmlSearchResultItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent passed here is used only during inflation; attaching happens through addView
        // below, which requires parent to be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.html_search_result_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HtmlSearchResultItemBinding bind(@NonNull View rootView) {
        int id;
        // The text view is checked before the title, so if both are missing, the exception names
        // htmlSearchResultText.
        missingId: {
            id = R.id.htmlSearchResultText;
            TextView htmlSearchResultText = (TextView) rootView.findViewById(id);
            if (htmlSearchResultText == null) {
                break missingId;
            }
            id = R.id.htmlSearchResultTitle;
            TextView htmlSearchResultTitle = (TextView) rootView.findViewById(id);
            if (htmlSearchResultTitle == null) {
                break missingId;
            }

            // Throws ClassCastException if the row root is not a LinearLayout.
            return new HtmlSearchResultItemBinding((LinearLayout) rootView, htmlSearchResultText,
                    htmlSearchResultTitle);
        }
        // Reached only by a break, with id set to the ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
