/*
 * Wraps Firebase Analytics and Crashlytics behind static methods, each gated on consent for one
 * vendor in the consent manager. init or setEnabled(true) create the Firebase instances, and
 * setEnabled(false) turns collection off and drops them. Every tracking method checks consent and
 * a non-null analytics instance first and silently returns otherwise. Event names get spaces and
 * hyphens replaced with underscores before logging.
 */
package de.brimenex.android;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obnomex.p4p.App;

import de.brimenex.android.cmp.CMP;

import java.util.Map;
import java.util.Set;

public class GA
{
    public static final String TAG = "RHP_" + GA.class.getSimpleName();
    public static final boolean DBG = false;

    /**
     * Null means inactive: tracking methods return early while analytics is null, and
     * setEnabled(false) resets both fields to null.
     */
    private static FirebaseAnalytics analytics;
    private static FirebaseCrashlytics crashlytics;

    /**
     * Creates the instance only once and only with consent; later calls do nothing while analytics
     * is set.
     */
    private static void enableAnalytics()
    {
        if ( null == analytics && hasAnalyticsConsent() )
        {
            analytics = FirebaseAnalytics.getInstance( App.get() );
            analytics.setAnalyticsCollectionEnabled( true );
        }
    }

    private static void enableCrashlytics()
    {
        // Crashlytics needs the default FirebaseApp, which stays uninitialised without a Firebase
        // configuration (RHPApp.onCreate); getInstance would throw.
        if ( null == crashlytics && hasAnalyticsConsent() && !FirebaseApp.getApps( App.get() ).isEmpty() )
        {
            crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled( true );
        }
    }

    /**
     * Consent is queried on every call, not cached, so withdrawing it stops logging even while the
     * Firebase instances still exist.
     */
    private static boolean hasAnalyticsConsent()
    {
        // Firebase is only enabled with this vendor's consent
        return CMP.get().hasVendorConsent( "5ee9e9b4182da52f42468bb8" );
    }

    /**
     * Safe to call repeatedly: each enable step is skipped when its instance already exists or
     * consent is missing.
     */
    public static void init()
    {
        enableAnalytics();
        enableCrashlytics();
    }

    public static void trackScreen( String name, Activity act )
    {
    }

    public static void legacyTrackEvent( String category, String action, String label )
    {
    }

    /**
     * The event name is the action; the category goes under the bundle key "action", the label
     * under "label", and the value under "value", each only when not null. A null or blank action
     * logs nothing.
     */
    public static void legacyTrackEvent( String category, String action, String label, Long value )
    {
        if ( !hasAnalyticsConsent() ) {

            return;
        }

        if ( null == analytics ) {

            return;
        }

        if ( null == action || action.trim().isEmpty() ) {

            return;
        }

        // edition events carry category and label the other way round
        if ( action.equalsIgnoreCase( "pdf-edition" )
                || action.equalsIgnoreCase( "html5-edition" ) ) {

            String swap = label;
            label = category;
            category = swap;
        }

        // Firebase Analytics - Naming convention - Regex: ^[a-zA-Z][a-zA-Z0-9_]*$
        String eventName = action.replace( " ", "_" ).replace( "-", "_" );

        Bundle bundle = new Bundle();

        if ( null != category ) {

            // The bundle key "action" carries the category, after any swap above.
            bundle.putString( "action", category );
        }

        if ( null != label ) {

            bundle.putString( "label", label );
        }

        if ( null != value ) {

            bundle.putLong( "value", value );
        }

        analytics.logEvent( eventName, bundle );
    }

    /**
     * Forwards with a null value, so no "value" entry is added to the bundle.
     */
    public static void trackEvent( String category, String action, String label )
    {
        legacyTrackEvent( category, action, label, null );
    }

    /**
     * Re-enabling an existing instance skips the consent check, while creating a new one requires
     * consent. Disabling nulls both fields, so tracking calls return early until the next enable.
     */
    public static void setEnabled( boolean isEnabled )
    {
        if ( isEnabled ) {

            if ( null != analytics ) {

                analytics.setAnalyticsCollectionEnabled( true );
            }
            else {

                enableAnalytics();
            }

            if ( null != crashlytics ) {

                crashlytics.setCrashlyticsCollectionEnabled( true );
            }
            else {

                enableCrashlytics();
            }
        }
        else {

            if ( null != analytics ) {

                analytics.setAnalyticsCollectionEnabled( false );
            }

            // Dropping the reference makes the next enableAnalytics fetch the instance again and
            // switch collection back on.
            analytics = null;

            if ( null != crashlytics ) {

                crashlytics.setCrashlyticsCollectionEnabled( false );
            }

            crashlytics = null;
        }
    }

    /**
     * Firebase GA screen tracking
     *
     * @param screenClass - screen class of the view
     * @param screenName  - name of the view
     */
    public static void trackScreenView( String screenClass, String screenName )
    {
        if ( !hasAnalyticsConsent() ) {

            return;
        }

        if ( null == analytics ) {

            return;
        }

        // Both values are required; callers passing an empty string still get an event.
        if ( null == screenClass || null == screenName ) {

            return;
        }

        Bundle bundle = new Bundle();

        bundle.putString( FirebaseAnalytics.Param.SCREEN_CLASS, screenClass );

        bundle.putString( FirebaseAnalytics.Param.SCREEN_NAME, screenName );

        // Every screen view carries this fixed edition parameter in addition to class and name.
        bundle.putString( "app_edition", "rhp_epaper" );

        analytics.logEvent( "screen_view", bundle );
    }

    /**
     * Analytics Event Bundle
     *
     * @param action    event name, e.g. <pre>button_rhp_card_deals</pre>
     * @param eventInfo Event params - Map<String, String>, null values are sent as empty strings
     */
    public static void trackEvent( String action, Map<String, String> eventInfo )
    {
        if ( !hasAnalyticsConsent() ) {

            return;
        }

        if ( null == analytics ) {

            return;
        }

        if ( null == action || action.trim().isEmpty() ) {

            return;
        }

        String eventName = action;

        // Firebase Analytics - Naming convention - Regex: ^[a-zA-Z][a-zA-Z0-9_]*$
        eventName = eventName.replace( " ", "_" ).replace( "-", "_" );

        Bundle bundle = new Bundle();

        // A null or empty map still logs the event, just with an empty bundle.
        if ( null != eventInfo && eventInfo.size() > 0 ) {

            Set<String> params = eventInfo.keySet();

            for ( String param : params ) {

                if ( null == param || param.trim().isEmpty() ) {

                    continue;
                }

                String paramValue = eventInfo.get( param );

                // Null or blank keys are skipped, and null values become "", so {"a": null} is
                // sent as a="".
                bundle.putString( param, null != paramValue ? paramValue : "" );
            }
        }

        analytics.logEvent( eventName, bundle );
    }
}
