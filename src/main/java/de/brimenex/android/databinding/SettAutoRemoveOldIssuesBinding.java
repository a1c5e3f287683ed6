/*
 * Binds the sett_auto_remove_old_issues layout to typed fields. These are a back button, a
 * day-settings layout, a day-count text view, minus and plus images and a SwitchCompat. inflate
 * creates the layout and passes it to bind. bind looks up the six required views in order and then
 * builds the binding or throws an exception naming the first missing id. Nothing here reads or
 * changes the values the views show.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class SettAutoRemoveOldIssuesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backBtn;

    /**
     * Typed as plain View, so the layout may use any view class for this id, and bind makes no
     * narrower type check on it.
     */
    @NonNull
    public final View settAutoRemoveOldIssuesDaySettingsLayout;

    @NonNull
    public final TextView settAutoRemoveOldIssuesDays;

    @NonNull
    public final ImageView settAutoRemoveOldIssuesMinus;

    @NonNull
    public final ImageView settAutoRemoveOldIssuesPlus;

    @NonNull
    public final SwitchCompat settAutoRemoveOldIssuesSwitch;

    /**
     * Private. bind is the only caller, and it reaches this point only after all six lookups
     * returned views.
     */
    private SettAutoRemoveOldIssuesBinding(@NonNull LinearLayout rootView,
            @NonNull TextView backBtn,
            @NonNull View settAutoRemoveOldIssuesDaySettingsLayout,
            @NonNull TextView settAutoRemoveOldIssuesDays,
            @NonNull ImageView settAutoRemoveOldIssuesMinus,
            @NonNull ImageView settAutoRemoveOldIssuesPlus,
            @NonNull SwitchCompat settAutoRemoveOldIssuesSwitch) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.settAutoRemoveOldIssuesDaySettingsLayout = settAutoRemoveOldIssuesDaySettingsLayout;
        this.settAutoRemoveOldIssuesDays = settAutoRemoveOldIssuesDays;
        this.settAutoRemoveOldIssuesMinus = settAutoRemoveOldIssuesMinus;
        this.settAutoRemoveOldIssuesPlus = settAutoRemoveOldIssuesPlus;
        this.settAutoRemoveOldIssuesSwitch = settAutoRemoveOldIssuesSwitch;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the caller must attach getRoot() somewhere itself.
     */
    @NonNull
    public static SettAutoRemoveOldIssuesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent supplies the root's LayoutParams, and the manual addView attaches the root only when
     * attachToParent is true. In that case parent must not be null.
     */
    @NonNull
    public static SettAutoRemoveOldIssuesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sett_auto_remove_old_issues, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Example: if backBtn is found but settAutoRemoveOldIssuesDaySettingsLayout is missing, the
     * block is left with id equal to R.id.settAutoRemoveOldIssuesDaySettingsLayout. The four later
     * lookups never run.
     */
    @NonNull
    public static SettAutoRemoveOldIssuesBinding bind(@NonNull View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.backBtn;
            TextView backBtn = rootView.findViewById(id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.settAutoRemoveOldIssuesDaySettingsLayout;
            View settAutoRemoveOldIssuesDaySettingsLayout = rootView.findViewById(id);
            if (settAutoRemoveOldIssuesDaySettingsLayout == null) {
                break missingId;
            }

            id = R.id.settAutoRemoveOldIssuesDays;
            TextView settAutoRemoveOldIssuesDays = rootView.findViewById(id);
            if (settAutoRemoveOldIssuesDays == null) {
                break missingId;
            }

            id = R.id.settAutoRemoveOldIssuesMinus;
            ImageView settAutoRemoveOldIssuesMinus = rootView.findViewById(id);
            if (settAutoRemoveOldIssuesMinus == null) {
                break missingId;
            }

            id = R.id.settAutoRemoveOldIssuesPlus;
            ImageView settAutoRemoveOldIssuesPlus = rootView.findViewById(id);
            if (settAutoRemoveOldIssuesPlus == null) {
                break missingId;
            }

            id = R.id.settAutoRemoveOldIssuesSwitch;
            // findViewById returns whatever type the assignment asks for. If the layout puts a
            // view that is not a SwitchCompat under this id, the assignment throws
            // ClassCastException rather than reaching the null check.
            SwitchCompat settAutoRemoveOldIssuesSwitch = rootView.findViewById(id);
            if (settAutoRemoveOldIssuesSwitch == null) {
                break missingId;
            }

            // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
            return new SettAutoRemoveOldIssuesBinding((LinearLayout) rootView, backBtn,
                    settAutoRemoveOldIssuesDaySettingsLayout, settAutoRemoveOldIssuesDays,
                    settAutoRemoveOldIssuesMinus, settAutoRemoveOldIssuesPlus,
                    settAutoRemoveOldIssuesSwitch);
        }
        // The numeric id is turned into its resource name so the exception message identifies the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
