/*
 * Gives typed access to the four views of the kiosk_prospekte_item layout, whose root must be a
 * RelativeLayout. inflate builds the layout and passes its root to bind. bind requires all four
 * views, throws on the first one that is absent, and only then constructs the object through the
 * private constructor.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

public final class KioskProspekteItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView kioskItemTitle;

    @NonNull
    public final ImageView kioskProspekteItemCoverImg;

    @NonNull
    public final TextView kioskProspekteItemPdfDateText;

    @NonNull
    public final TextView kioskProspekteItemPdfNameText;

    private KioskProspekteItemBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView kioskItemTitle, @NonNull ImageView kioskProspekteItemCoverImg,
            @NonNull TextView kioskProspekteItemPdfDateText,
            @NonNull TextView kioskProspekteItemPdfNameText) {
        this.rootView = rootView;
        this.kioskItemTitle = kioskItemTitle;
        this.kioskProspekteItemCoverImg = kioskProspekteItemCoverImg;
        this.kioskProspekteItemPdfDateText = kioskProspekteItemPdfDateText;
        this.kioskProspekteItemPdfNameText = kioskProspekteItemPdfNameText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        // Returns the view bind received, not any parent it was later added to.
        return rootView;
    }

    @NonNull
    public static KioskProspekteItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KioskProspekteItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that root stays the item's own view for bind; when
        // attachToParent is true the parent must not be null, or addView throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.kiosk_prospekte_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KioskProspekteItemBinding bind(@NonNull View rootView) {
        int id;
        // Every view here is required, so any null lookup breaks out to the throw with id still
        // set to that view's ID.
        missingId: {
            id = R.id.kioskItemTitle;
            TextView kioskItemTitle = rootView.findViewById(id);
            if (kioskItemTitle == null) {
                break missingId;
            }

            id = R.id.kioskProspekteItemCoverImg;
            ImageView kioskProspekteItemCoverImg = rootView.findViewById(id);
            if (kioskProspekteItemCoverImg == null) {
                break missingId;
            }

            id = R.id.kioskProspekteItemPdfDateText;
            TextView kioskProspekteItemPdfDateText = rootView.findViewById(id);
            if (kioskProspekteItemPdfDateText == null) {
                break missingId;
            }

            id = R.id.kioskProspekteItemPdfNameText;
            TextView kioskProspekteItemPdfNameText = rootView.findViewById(id);
            if (kioskProspekteItemPdfNameText == null) {
                break missingId;
            }

            // Casting requires the item's root to be a RelativeLayout; otherwise this throws
            // ClassCastException.
            return new KioskProspekteItemBinding((RelativeLayout) rootView, kioskItemTitle,
                    kioskProspekteItemCoverImg, kioskProspekteItemPdfDateText,
                    kioskProspekteItemPdfNameText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view fails here at bind time, so the public fields can be treated as non-null
        // on any instance that exists.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
