/*
 * Binds the sett_redeem_coupon layout's back button, code edit field, send button and edit
 * container to typed fields under a LinearLayout root. inflate creates the layout and passes it to
 * bind. bind checks the four required views in order and either builds the binding or throws an
 * exception naming the first missing id.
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

public final class SettRedeemCouponBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backBtn;

    @NonNull
    public final EditText couponRedeemAboCodeEdit;

    @NonNull
    public final TextView couponRedeemSendButton;

    @NonNull
    public final RelativeLayout editTextContainer;

    /**
     * Private. bind calls it only after all four lookups have returned views.
     */
    private SettRedeemCouponBinding(@NonNull LinearLayout rootView, @NonNull TextView backBtn,
            @NonNull EditText couponRedeemAboCodeEdit, @NonNull TextView couponRedeemSendButton,
            @NonNull RelativeLayout editTextContainer) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.couponRedeemAboCodeEdit = couponRedeemAboCodeEdit;
        this.couponRedeemSendButton = couponRedeemSendButton;
        this.editTextContainer = editTextContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root is unattached and has no LayoutParams from a
     * container.
     */
    @NonNull
    public static SettRedeemCouponBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against parent for LayoutParams but attaches by hand, so the inflated root is
     * returned either way. parent must not be null when attachToParent is true.
     */
    @NonNull
    public static SettRedeemCouponBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sett_redeem_coupon, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order: backBtn, couponRedeemAboCodeEdit, couponRedeemSendButton,
     * editTextContainer. Example: if only editTextContainer is missing, the first three lookups
     * succeed and the block is left with id equal to R.id.editTextContainer.
     */
    @NonNull
    public static SettRedeemCouponBinding bind(@NonNull View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.backBtn;
            TextView backBtn = rootView.findViewById(id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.couponRedeemAboCodeEdit;
            EditText couponRedeemAboCodeEdit = rootView.findViewById(id);
            if (couponRedeemAboCodeEdit == null) {
                break missingId;
            }

            id = R.id.couponRedeemSendButton;
            TextView couponRedeemSendButton = rootView.findViewById(id);
            if (couponRedeemSendButton == null) {
                break missingId;
            }

            id = R.id.editTextContainer;
            RelativeLayout editTextContainer = rootView.findViewById(id);
            if (editTextContainer == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root and throws ClassCastException otherwise.
            return new SettRedeemCouponBinding((LinearLayout) rootView, backBtn,
                    couponRedeemAboCodeEdit, couponRedeemSendButton, editTextContainer);
        }
        // The numeric id is turned into its resource name, which the exception then reports.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
