/*
 * Binds the sett_push layout's back button, checkbox and region text view to typed fields under a
 * LinearLayout root. inflate creates the layout and calls bind. bind looks up the three views in
 * order and returns a binding or throws an exception naming the first missing one.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class SettPushBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backBtn;

    @NonNull
    public final CheckBox pushCheckBox;

    @NonNull
    public final TextView regionNameTextView;

    /**
     * Private. Only bind calls it, with views it has already checked for null.
     */
    private SettPushBinding(@NonNull LinearLayout rootView, @NonNull TextView backBtn,
            @NonNull CheckBox pushCheckBox, @NonNull TextView regionNameTextView) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.pushCheckBox = pushCheckBox;
        this.regionNameTextView = regionNameTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent and leaves attaching the root to the caller.
     */
    @NonNull
    public static SettPushBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent supplies LayoutParams for the root. It must be non-null when attachToParent is true,
     * because addView is then called on it.
     */
    @NonNull
    public static SettPushBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sett_push, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Example: if pushCheckBox is missing, id is R.id.pushCheckBox when the block is left, so
     * regionNameTextView is never looked up and the message names pushCheckBox.
     */
    @NonNull
    public static SettPushBinding bind(@NonNull View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.backBtn;
            TextView backBtn = rootView.findViewById(id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.pushCheckBox;
            CheckBox pushCheckBox = rootView.findViewById(id);
            if (pushCheckBox == null) {
                break missingId;
            }

            id = R.id.regionNameTextView;
            TextView regionNameTextView = rootView.findViewById(id);
            if (regionNameTextView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new SettPushBinding((LinearLayout) rootView, backBtn, pushCheckBox,
                    regionNameTextView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
