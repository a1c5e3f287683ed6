/*
 * Holds the app-wide tracking on/off switch, stores it in SharedPreferences, and tells registered
 * entities when it actually flips. init() builds the single instance from the stored choice or the
 * default. enableTracking and disableTracking store the value and notify only on a real change.
 * resetToDefaults erases the stored choice, so explicitTrackingSwitchChoiceDone turns false again.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashSet;

public class TrackingManager {

    protected static final String PREF_STORE_NAME = "prefTrackingManager";
    protected static final String PREF_TRACKING_IS_ON = "prefTrackingIsOn";

    /**
     * Used when no choice is stored; it must be set before init() to affect the starting state.
     */
    protected static boolean mTrackingOnByDefault = true;

    private static TrackingManager sInstance = null;

    private boolean mTrackingOn = false;
    /**
     * A set, so registering the same entity twice still notifies it once.
     */
    private HashSet<TrackingEntity> mTrackingEntities = new HashSet<TrackingEntity>();

    protected Application mApp;

    protected TrackingManager(@NonNull Application app) {
        mApp = app;

        mTrackingOn = mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).getBoolean(PREF_TRACKING_IS_ON, mTrackingOnByDefault);
    }

    private void notifyTrackingEntities(boolean mustNotify) {
        // Stores the value even when it did not change, so any enable or disable call counts as an
        // explicit choice.
        mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_TRACKING_IS_ON, mTrackingOn).commit();

        if (mustNotify) {
            for (TrackingEntity e : mTrackingEntities) {
                if (mTrackingOn) e.onTrackingSwitchON();
                else e.onTrackingSwitchOFF();
            }
        }
    }


    /** Static methods
     *
     */

    public static TrackingManager get() { return sInstance; }

    /**
     * Each call makes a new instance with an empty entity set.
     */
    public static void init(@NonNull Application app) { sInstance = new TrackingManager(app); }

    public static void setDefaultTrackingSwitchOnState(boolean defaultOn) { mTrackingOnByDefault = defaultOn; }


    /** Public methods
     *
     */

    public void disableTracking() {
        // A change happened only if tracking was on before.
        boolean changed = mTrackingOn;
        mTrackingOn = false;
        notifyTrackingEntities(changed);
    }

    public void enableTracking() {
        boolean changed = !mTrackingOn;
        mTrackingOn = true;
        notifyTrackingEntities(changed);
    }

    public boolean explicitTrackingSwitchChoiceDone() {
        return mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).contains(PREF_TRACKING_IS_ON);
    }

    public void registerTrackingEntity(TrackingEntity who) { mTrackingEntities.add(who); }

    public void resetToDefaults() {
        mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).edit().clear().commit();

        // Resetting writes nothing back, so the default applies until the next explicit choice.
        boolean changed = mTrackingOn != mTrackingOnByDefault;
        mTrackingOn = mTrackingOnByDefault;

        if (changed) {
            for (TrackingEntity e : mTrackingEntities) {
                if (mTrackingOn) e.onTrackingSwitchON();
                else e.onTrackingSwitchOFF();
            }
        }
    }

    public boolean trackingIsOFF() { return !mTrackingOn; }

    public boolean trackingIsON() { return mTrackingOn; }


    // ** INTERFACE TrackingEntity - to be called back

    public interface TrackingEntity {

        void onTrackingSwitchOFF();
        void onTrackingSwitchON();

    }

}
