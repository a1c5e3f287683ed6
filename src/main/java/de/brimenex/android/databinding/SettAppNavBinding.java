/*
 * Binds the views of the sett_app_nav layout to typed fields so callers can reach them without
 * doing their own lookups. Either inflate overload builds the layout and passes its root to bind.
 * bind looks up the fourteen required child views one after another. It then either returns a
 * binding that holds all of them or throws an exception naming the first one it could not find.
 * The binding only keeps references fixed at construction and changes no view.
 */
package de.brimenex.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brimenex.android.R;

/**
 * Holds the root ScrollView and the child views that bind found. All fields are final and set once
 * in the private constructor, so one binding always describes one inflated tree.
 */
public final class SettAppNavBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it as the ViewBinding root.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView menuBtnCard;

    @NonNull
    public final TextView menuBtnDonwloads;

    @NonNull
    public final TextView menuBtnFavoriten;

    @NonNull
    public final TextView menuBtnFreizeit;

    @NonNull
    public final TextView menuBtnKiosk;

    @NonNull
    public final TextView menuBtnLogin;

    @NonNull
    public final TextView menuBtnPfalzticker;

    @NonNull
    public final TextView menuBtnProspekte;

    @NonNull
    public final TextView menuBtnSettings;

    @NonNull
    public final TextView menuBtnSonderthemen;

    @NonNull
    public final TextView menuBtnThemenagent;

    @NonNull
    public final TextView menuBtnTitlepage;

    @NonNull
    public final ImageView menuSearchButton;

    @NonNull
    public final EditText menuSearchEdit;

    /**
     * Private, so instances only come from bind, after it has checked each view for null.
     */
    private SettAppNavBinding(@NonNull ScrollView rootView, @NonNull TextView menuBtnCard,
            @NonNull TextView menuBtnDonwloads, @NonNull TextView menuBtnFavoriten,
            @NonNull TextView menuBtnFreizeit, @NonNull TextView menuBtnKiosk,
            @NonNull TextView menuBtnLogin, @NonNull TextView menuBtnPfalzticker,
            @NonNull TextView menuBtnProspekte, @NonNull TextView menuBtnSettings,
            @NonNull TextView menuBtnSonderthemen, @NonNull TextView menuBtnThemenagent,
            @NonNull TextView menuBtnTitlepage, @NonNull ImageView menuSearchButton,
            @NonNull EditText menuSearchEdit) {
        this.rootView = rootView;
        this.menuBtnCard = menuBtnCard;
        this.menuBtnDonwloads = menuBtnDonwloads;
        this.menuBtnFavoriten = menuBtnFavoriten;
        this.menuBtnFreizeit = menuBtnFreizeit;
        this.menuBtnKiosk = menuBtnKiosk;
        this.menuBtnLogin = menuBtnLogin;
        this.menuBtnPfalzticker = menuBtnPfalzticker;
        this.menuBtnProspekte = menuBtnProspekte;
        this.menuBtnSettings = menuBtnSettings;
        this.menuBtnSonderthemen = menuBtnSonderthemen;
        this.menuBtnThemenagent = menuBtnThemenagent;
        this.menuBtnTitlepage = menuBtnTitlepage;
        this.menuSearchButton = menuSearchButton;
        this.menuSearchEdit = menuSearchEdit;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no LayoutParams from a container and is not
     * attached anywhere. The caller must add getRoot() to a view tree itself.
     */
    @NonNull
    public static SettAppNavBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes parent to the inflater but with attachToParent false. The root then gets LayoutParams
     * generated by parent, and the inflater still returns the root itself rather than the parent.
     * The separate addView attaches the root only when asked. When attachToParent is true, parent
     * must not be null, because addView is called on it.
     */
    @NonNull
    public static SettAppNavBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sett_app_nav, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view tree whose root is a ScrollView, whether it was inflated here or
     * elsewhere. findViewById searches rootView and its descendants. Each step sets id before its
     * lookup, so a break leaves id on the view that failed. Example: if menu_btn_card is found but
     * menu_btn_donwloads is not, the second check breaks out with id equal to
     * R.id.menu_btn_donwloads, and the exception names that resource.
     */
    @NonNull
    public static SettAppNavBinding bind(@NonNull View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        // The labeled block lets any failed lookup jump straight to the shared error code below
        // it. The normal path leaves only through the return.
        missingId: {
            id = R.id.menu_btn_card;
            TextView menuBtnCard = rootView.findViewById(id);
            if (menuBtnCard == null) {
                break missingId;
            }

            id = R.id.menu_btn_donwloads;
            TextView menuBtnDonwloads = rootView.findViewById(id);
            if (menuBtnDonwloads == null) {
                break missingId;
            }

            id = R.id.menu_btn_favoriten;
            TextView menuBtnFavoriten = rootView.findViewById(id);
            if (menuBtnFavoriten == null) {
                break missingId;
            }

            id = R.id.menu_btn_freizeit;
            TextView menuBtnFreizeit = rootView.findViewById(id);
            if (menuBtnFreizeit == null) {
                break missingId;
            }

            id = R.id.menu_btn_kiosk;
            TextView menuBtnKiosk = rootView.findViewById(id);
            if (menuBtnKiosk == null) {
                break missingId;
            }

            id = R.id.menu_btn_login;
            TextView menuBtnLogin = rootView.findViewById(id);
            if (menuBtnLogin == null) {
                break missingId;
            }

            id = R.id.menu_btn_pfalzticker;
            TextView menuBtnPfalzticker = rootView.findViewById(id);
            if (menuBtnPfalzticker == null) {
                break missingId;
            }

            id = R.id.menu_btn_prospekte;
            TextView menuBtnProspekte = rootView.findViewById(id);
            if (menuBtnProspekte == null) {
                break missingId;
            }

            id = R.id.menu_btn_settings;
            TextView menuBtnSettings = rootView.findViewById(id);
            if (menuBtnSettings == null) {
                break missingId;
            }

            id = R.id.menu_btn_sonderthemen;
            TextView menuBtnSonderthemen = rootView.findViewById(id);
            if (menuBtnSonderthemen == null) {
                break missingId;
            }

            id = R.id.menu_btn_themenagent;
            TextView menuBtnThemenagent = rootView.findViewById(id);
            if (menuBtnThemenagent == null) {
                break missingId;
            }

            id = R.id.menu_btn_titlepage;
            TextView menuBtnTitlepage = rootView.findViewById(id);
            if (menuBtnTitlepage == null) {
                break missingId;
            }

            id = R.id.menu_search_button;
            ImageView menuSearchButton = rootView.findViewById(id);
            if (menuSearchButton == null) {
                break missingId;
            }

            id = R.id.menu_search_edit;
            EditText menuSearchEdit = rootView.findViewById(id);
            if (menuSearchEdit == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups returned views. The cast throws
            // ClassCastException if rootView is not a ScrollView, because bind does not check the
            // root type beforehand.
            return new SettAppNavBinding((ScrollView) rootView, menuBtnCard, menuBtnDonwloads,
                    menuBtnFavoriten, menuBtnFreizeit, menuBtnKiosk, menuBtnLogin,
                    menuBtnPfalzticker, menuBtnProspekte, menuBtnSettings, menuBtnSonderthemen,
                    menuBtnThemenagent, menuBtnTitlepage, menuSearchButton, menuSearchEdit);
        }
        // getResourceName turns the numeric id into its full resource name, in the form
        // package:id/entry, so the message says which view is missing. If the id cannot be
        // resolved, this call throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding is ever returned. The caller gets either every view or this
        // exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
