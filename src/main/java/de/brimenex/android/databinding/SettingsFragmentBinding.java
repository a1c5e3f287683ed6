/*
 * Binds the settings_fragment layout, whose root is a FrameLayout, to a binding that holds the
 * root and one NavigationViewContainer child. bind looks up only that child. settingsMainLayout is
 * the root view itself rather than a looked-up descendant.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.clouddialog.NavigationViewContainer;

import de.brimenex.android.R;

public final class SettingsFragmentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final NavigationViewContainer settingsMainContainer;

    /**
     * Refers to the same object as rootView, since both come from the root cast in bind.
     */
    @NonNull
    public final FrameLayout settingsMainLayout;

    private SettingsFragmentBinding(@NonNull FrameLayout rootView,
            @NonNull NavigationViewContainer settingsMainContainer,
            @NonNull FrameLayout settingsMainLayout) {
        this.rootView = rootView;
        this.settingsMainContainer = settingsMainContainer;
        this.settingsMainLayout = settingsMainLayout;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Only settingsMainContainer is looked up, so when the error path is reached it always names
     * R.id.settingsMainContainer.
     */
    @NonNull
    public static SettingsFragmentBinding bind(@NonNull View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.settingsMainContainer;
            NavigationViewContainer settingsMainContainer = rootView.findViewById(id);
            if (settingsMainContainer == null) {
                break missingId;
            }

            // No lookup is made here, because the root itself serves as this view and so cannot be
            // missing. The cast throws ClassCastException if the root is not a FrameLayout.
            FrameLayout settingsMainLayout = (FrameLayout) rootView;

            return new SettingsFragmentBinding((FrameLayout) rootView, settingsMainContainer,
                    settingsMainLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
