/*
 * Shows the signed-in user's card screen: setupView, called from onCreateView, reads the active
 * external subscription, fills the name and login-alias labels, and picks a card image from the
 * subscription's entitlements. onResume then logs a screen view whose class is the card level
 * found in the same entitlements. The overview and deals buttons open URLs in a full-screen in-app
 * web view. The URLs come from parameters in the app's main JSON, with built-in defaults. The back
 * button returns to the kiosk.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brimenex.android.c1sdk.RHPExternalAboC1;

import java.util.Set;

public class C1CardFragment extends RHPFragment implements View.OnClickListener
{
    public static final String TAG = C1CardFragment.class.getSimpleName();

    protected View mBackBtn;
    protected View mOverviewBtn;
    protected View mDealsBtn;
    protected ImageView mCardIcon;
    protected TextView mUseInfoLabel;
    protected TextView mUseIdLabel;

    /**
     * Filled by setupView from the active subscription. It stays null when there is none, and then
     * onResume's tracking call returns early.
     */
    protected Set<String> mEntitlementsList;
    /**
     * True only when getCardImage found a drawable for the entitlements.
     */
    protected boolean mCardEnabled;

    public static C1CardFragment newInstance()
    {
        return new C1CardFragment();
    }

    /**
     * Returns 0 for a null or empty set, or when no "brimenex-card" entitlement carries a known
     * suffix; setupView treats 0 as "no card".
     */
    @DrawableRes
    public static int getCardImage(Set<String> entitlementsList)
    {
        if ( null != entitlementsList/*... control entitlements */ && !entitlementsList.isEmpty() )
        {
            // Entitlementname zB "brimenex-card-a0"
            for ( String entitlement : entitlementsList )
            {
                // Only entitlements containing "brimenex-card" count; the first one that also
                // contains a level suffix decides the image, so set iteration order matters when
                // several match.
                if ( !entitlement.contains( "brimenex-card" ) ) continue;

                // Suffixes are matched with contains, so "brimenex-card-a0" gives the white
                // card.
                if ( entitlement.contains( "-a0" ) )
                {
                    return R.drawable.card_white;
                }

                if ( entitlement.contains( "-a1" ) )
                {
                    return R.drawable.card_blue;
                }

                if ( entitlement.contains( "-a2" ) )
                {
                    return R.drawable.card_grey;
                }

                if ( entitlement.contains( "-a3" ) )
                {
                    return R.drawable.card_gold;
                }
            }
        }
        // 0 is never a valid drawable id, so it marks "no matching card".
        return (0);
    }

    /**
     * Uses the same matching as getCardImage but yields a German level label. When nothing
     * matches, the empty string is still sent as the screen class, since GA.trackScreenView only
     * drops null values.
     */
    public static void trackScreenView( Set<String> entitlementsList )
    {
        // control entitlements
        if ( null == entitlementsList || entitlementsList.isEmpty() )
        {
            return;
        }

        // Entitlementname zB "brimenex-card-a0"
        String trackScreenName = "";
        for ( String entitlement : entitlementsList )
        {
            if ( !entitlement.contains( "brimenex-card" ) ) continue;

            if ( entitlement.contains( "-a0" ) )
            {
                trackScreenName = "Wei\u00df - BRIMENEX-CARD";
                break;
            }

            if ( entitlement.contains( "-a1" ) )
            {
                trackScreenName = "Blau - BRIMENEX-CARD";
                break;
            }

            if ( entitlement.contains( "-a2" ) )
            {
                trackScreenName = "Silber - BRIMENEX-CARD";
                break;
            }

            if ( entitlement.contains( "-a3" ) )
            {
                trackScreenName = "Gold - BRIMENEX-CARD";
                break;
            }
        }

        // The arguments map to screen class (card level) and screen name (always
        // "BRIMENEX-CARD").
        GA.trackScreenView( trackScreenName, "BRIMENEX-CARD" );
    }

    /**
     * The default is kept only when the lookup chain throws; otherwise the parameter's value is
     * returned as is.
     */
    public String getCompassUrl()
    {
        String result = "https://kompass.news.example/";
        try
        {
            result = RHPApp.get().getState().getMainJSON().getParameter( "CardCompassUrl" );
        }
        catch ( Exception e ){}

        return (result);
    }

    /**
     * Same lookup pattern as getCompassUrl, using the "CardDealsUrl" parameter.
     */
    public String getDealsUrl()
    {
        String result = "https://card-deals.news.example/";
        try
        {
            result = RHPApp.get().getState().getMainJSON().getParameter( "CardDealsUrl" );
        }
        catch ( Exception e ){}

        return (result);
    }

    @Override protected int getFragmentNameResId()
    {
        return (R.string.card);
    }

    @Override public void onClick( View v )
    {
        // Buttons are told apart by reference against the views stored in onCreateView.
        if ( v == mBackBtn )
        {
            getMainActivity().gotoKioskFragment();
            RHPApp.get().resetTmpRegion();
        }
        else if ( v == mOverviewBtn )
        {
            getMainActivity().showInappWebViewFullScreen( getCompassUrl(), true );
            // With two arguments this resolves to GA.trackEvent(String, Map), so the event is
            // logged with an empty parameter bundle.
            GA.trackEvent( "button_rhp_card_advantage", null );
        }
        else if ( v == mDealsBtn )
        {
            getMainActivity().showInappWebViewFullScreen( getDealsUrl(), true );
            GA.trackEvent( "button_rhp_card_deals", null );
        }
    }

    @Nullable @Override public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                                  @Nullable Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View v = inflater.inflate( R.layout.frag_card, container, false );

        mBackBtn = v.findViewById( R.id.card_back_btn );
        mBackBtn.setOnClickListener( this );

        mOverviewBtn = v.findViewById( R.id.card_overview_btn );
        mOverviewBtn.setOnClickListener( this );

        mDealsBtn = v.findViewById( R.id.card_deals_btn );
        mDealsBtn.setOnClickListener( this );

        mCardIcon = (ImageView) v.findViewById( R.id.card_icon );
        mUseInfoLabel = (TextView) v.findViewById( R.id.card_user_info_label );
        mUseIdLabel = (TextView) v.findViewById( R.id.card_number_label );

        // Must run after the label and icon lookups above, since setupView writes into those
        // views.
        setupView();

        return (v);
    }

    @Override public void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning to this screen logs another screen view.
        trackScreenView( mEntitlementsList );
    }

    protected void setupView()
    {
        // External account data
        RHPExternalAboC1 extAbo = RHPApp.get().getActiveExtAbo();
        // Without an active subscription the labels keep their layout defaults and the icon keeps
        // its initial visibility.
        if ( null == extAbo )
        {
            return;
        }

        mEntitlementsList = extAbo.getEntitlements();

        String fullName = extAbo.getUserNameFirst() + " " + extAbo.getUserNameLast();
        mUseInfoLabel.setText( fullName );

        mUseIdLabel.setText( extAbo.getUserLoginAlias() );

        @DrawableRes
        int drawable = getCardImage( mEntitlementsList );
        // Any non-zero id is a real drawable, for example R.drawable.card_gold for an "…-a3"
        // entitlement.
        if ( 0 != drawable )
        {
            // Card image is visible only when there is a matching entitlement
            mCardEnabled = true;
            mCardIcon.setVisibility( View.VISIBLE );
            mCardIcon.setImageResource( drawable );
        }
        else
        {
            mCardEnabled = false;
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            mCardIcon.setVisibility( View.INVISIBLE );
        }
    }
}
