/*
 * Binds the sett_appid layout's views to typed fields: a back button, an edit field with its
 * RelativeLayout container, a text view and four button text views. inflate creates the layout and
 * delegates to bind. bind checks the eight required views in order and either builds the binding
 * or throws an exception naming the first missing id. The binding holds only final references and
 * changes none of the views.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Every field is non-null after construction, since bind creates a binding only after all lookups
 * succeed.
 */
public final class SettAppidBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backBtn;

    @NonNull
    public final RelativeLayout editTextContainer;

    @NonNull
    public final TextView settAppIdCurrAppIdTextView;

    @NonNull
    public final EditText settAppIdEdit;

    @NonNull
    public final TextView settAppIdRegisterButton;

    @NonNull
    public final TextView settAppIdSendByMailButton;

    @NonNull
    public final TextView settAppIdUnregisterAllButton;

    @NonNull
    public final TextView settAppIdUnregisterButton;

    /**
     * Private. Its only caller is bind, which has already checked every argument for null.
     */
    private SettAppidBinding(@NonNull LinearLayout rootView, @NonNull TextView backBtn,
            @NonNull RelativeLayout editTextContainer, @NonNull TextView settAppIdCurrAppIdTextView,
            @NonNull EditText settAppIdEdit, @NonNull TextView settAppIdRegisterButton,
            @NonNull TextView settAppIdSendByMailButton,
            @NonNull TextView settAppIdUnregisterAllButton,
            @NonNull TextView settAppIdUnregisterButton) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.editTextContainer = editTextContainer;
        this.settAppIdCurrAppIdTextView = settAppIdCurrAppIdTextView;
        this.settAppIdEdit = settAppIdEdit;
        this.settAppIdRegisterButton = settAppIdRegisterButton;
        this.settAppIdSendByMailButton = settAppIdSendByMailButton;
        this.settAppIdUnregisterAllButton = settAppIdUnregisterAllButton;
        this.settAppIdUnregisterButton = settAppIdUnregisterButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the root is neither attached to a container nor given LayoutParams
     * generated by one.
     */
    @NonNull
    public static SettAppidBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against parent to get matching LayoutParams but attaches by hand, so the return
     * value is always the inflated root. parent may be null only when attachToParent is false.
     */
    @NonNull
    public static SettAppidBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sett_appid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order, starting with backBtn, so when several views are missing only
     * the first one is reported. For example, if settAppIdEdit and settAppIdRegisterButton are
     * both absent, the block is left with id equal to R.id.settAppIdEdit, and the register button
     * is never looked up.
     */
    @NonNull
    public static SettAppidBinding bind(@NonNull View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.backBtn;
            TextView backBtn = rootView.findViewById(id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.editTextContainer;
            RelativeLayout editTextContainer = rootView.findViewById(id);
            if (editTextContainer == null) {
                break missingId;
            }

            id = R.id.settAppIdCurrAppIdTextView;
            TextView settAppIdCurrAppIdTextView = rootView.findViewById(id);
            if (settAppIdCurrAppIdTextView == null) {
                break missingId;
            }

            id = R.id.settAppIdEdit;
            EditText settAppIdEdit = rootView.findViewById(id);
            if (settAppIdEdit == null) {
                break missingId;
            }

            id = R.id.settAppIdRegisterButton;
            TextView settAppIdRegisterButton = rootView.findViewById(id);
            if (settAppIdRegisterButton == null) {
                break missingId;
            }

            id = R.id.settAppIdSendByMailButton;
            TextView settAppIdSendByMailButton = rootView.findViewById(id);
            if (settAppIdSendByMailButton == null) {
                break missingId;
            }

            id = R.id.settAppIdUnregisterAllButton;
            TextView settAppIdUnregisterAllButton = rootView.findViewById(id);
            if (settAppIdUnregisterAllButton == null) {
                break missingId;
            }

            id = R.id.settAppIdUnregisterButton;
            TextView settAppIdUnregisterButton = rootView.findViewById(id);
            if (settAppIdUnregisterButton == null) {
                break missingId;
            }

            // The cast requires the root to be a LinearLayout. Any other root type throws
            // ClassCastException here, after every child was found.
            return new SettAppidBinding((LinearLayout) rootView, backBtn, editTextContainer,
                    settAppIdCurrAppIdTextView, settAppIdEdit, settAppIdRegisterButton,
                    settAppIdSendByMailButton, settAppIdUnregisterAllButton,
                    settAppIdUnregisterButton);
        }
        // Converts the failed id into its full resource name for the message. An id that cannot be
        // resolved makes this call throw Resources.NotFoundException instead of the
        // NullPointerException below.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
