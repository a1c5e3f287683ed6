/*
 * Static entry points an AppCompatActivity calls from its lifecycle methods to connect to a media
 * browser service and obtain a MediaControllerCompat. Each activity gets one ActivityMediaHelper
 * from a weak-keyed map. onCreateAudioActivity must run first, because start and stop use the
 * browser and router that initialize builds. start connects the browser and begins route
 * discovery. Once connected, the helper builds a controller, registers the stored callbacks and
 * notifies listeners; stop unregisters them and disconnects. Callbacks and listeners can be added
 * or removed later, but only for an activity that already has a helper.
 */
package com.obnomex.audio;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class AudioActivityCompat
{

    public static final String TAG = "AudioActivityCompat";

    private static WeakHashMap<AppCompatActivity, ActivityMediaHelper> helpers = new WeakHashMap<>();

    /**
     * Any lifecycle call creates the helper if absent, but only initialize gives it a browser and
     * router.
     */
    private static ActivityMediaHelper getHelper(AppCompatActivity activity) {
        ActivityMediaHelper helper = helpers.get(activity);
        if (helper == null) {
            helper = new ActivityMediaHelper(activity);
            helpers.put(activity, helper);
        }
        return helper;
    }

    public interface AudioActivityCompatListener {
        void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller);
        void onMediaControllerRemoved(AppCompatActivity activity);
    }

    /**
     * Variant that registers no listener and no controller callback.
     */
    public static void onCreateAudioActivity(AppCompatActivity activity,
                                               Bundle savedInstanceState, Class<? extends BaseMediaBrowserService> serviceClass) {
        AudioActivityCompat.onCreateAudioActivity(activity, savedInstanceState, serviceClass, null, null);
    }

    public static void onCreateAudioActivity(AppCompatActivity activity,
                                             Bundle savedInstanceState, Class<? extends BaseMediaBrowserService> serviceCLass,
                                             AudioActivityCompatListener listener, MediaControllerCompat.Callback callback) {
        getHelper(activity).initialize(serviceCLass, listener, callback);
    }

    public static void onDestroyAudioActivity(AppCompatActivity activity) {
        // Only discards the map entry; disconnecting the browser happens in stop.
        helpers.remove(activity);
    }

    public static void onResumeAudioActivity(AppCompatActivity activity) {
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        getHelper(activity).setupVolumeControl();
    }

    public static void onStartAudioActivity(AppCompatActivity activity) {
        getHelper(activity).start();
    }

    public static void onStopAudioActivity(AppCompatActivity activity) {
        getHelper(activity).stop();
    }

    public static void registerMediaCallback(FragmentActivity activity, AudioActivityCompatListener listener, MediaControllerCompat.Callback callback) {
        // Lookup only: unlike the lifecycle calls, this never creates a helper, so before
        // onCreateAudioActivity the call does nothing.
        ActivityMediaHelper helper = helpers.get(activity);
        if (helper != null) {
            helper.addMediaCallback(listener, callback);
        }
    }

    public static void unregisterMediaCallback(FragmentActivity activity, AudioActivityCompatListener listener, MediaControllerCompat.Callback callback) {
        ActivityMediaHelper helper = helpers.get(activity);
        if (helper != null) {
            helper.removeMediaCallback(listener, callback);
        }
    }

    private static class ActivityMediaHelper {
        private AppCompatActivity activity;

        private MediaControllerCompat controller = null;
        private List<MediaControllerCompat.Callback> callbacks = new ArrayList<>();
        /**
         * Used as a weak set: the Void values are unused, and a listener no longer referenced
         * elsewhere can drop out without being removed.
         */
        private WeakHashMap<AudioActivityCompatListener, Void> listeners = new WeakHashMap<>();

        private MediaBrowserCompat mediaBrowser;
        private MediaRouter router;
        private MediaRouteSelector routeSelector;
        private MediaRouter.RouteInfo selectedRoute;
        private RemotePlaybackClient playbackClient;

        public ActivityMediaHelper(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Unlike addMediaCallback, this does not check for duplicates, and each call replaces the
         * browser with a new one.
         */
        protected synchronized void initialize(final Class serviceClass, final AudioActivityCompatListener listener, final MediaControllerCompat.Callback callback) {

            if (callback != null) {
                callbacks.add(callback);
            }

            if (listener != null) {
                listeners.put(listener, null);
            }

            mediaBrowser = new MediaBrowserCompat(activity,
                    new ComponentName(activity, serviceClass),
                    connectionCallback,
                    null);

            router = MediaRouter.getInstance(activity);
            // Matches only routes that support remote playback.
            routeSelector = new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        }

        /**
         * Must call this somewhere in onResumeAudioActivity
         */
        protected void setupVolumeControl() {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        public synchronized void start() {
            try {
                // Connecting an already connected browser is skipped; any exception is swallowed
                // and route discovery is still registered.
                if (!mediaBrowser.isConnected())
                    mediaBrowser.connect();
            } catch (Throwable t) { }
            // The discovery flag asks the router to search actively for routes while this callback
            // stays registered.
            router.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        public synchronized void stop() {
            try {
                if (controller != null) {
                    // Callbacks stay in the list after being unregistered, so the next onConnected
                    // registers them again.
                    for (MediaControllerCompat.Callback cb : callbacks) {
                        controller.unregisterCallback(cb);
                    }
                }
            } catch (Throwable t) { }

            // With no controller, addMediaCallback only stores new callbacks until the next
            // connection.
            controller = null;
            mediaBrowser.disconnect();
            router.removeCallback(routeCallback);
        }

        public synchronized void addMediaCallback(AudioActivityCompatListener listener, MediaControllerCompat.Callback callback) {
            if (listener != null && !listeners.keySet().contains(listener)) {
                listeners.put(listener, null);
            }

            // A duplicate callback is ignored; while connected, a new one is registered at once
            // and its listener told now, because onConnected will not fire again.
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
                if (controller != null) {
                    controller.registerCallback(callback);
                    if (listener != null) {
                        listener.onMediaControllerCreated(activity, controller);
                    }
                }
            }
        }

        public synchronized void removeMediaCallback(AudioActivityCompatListener listener, MediaControllerCompat.Callback callback) {
            if (listener != null) {
                listeners.remove(listener);
            }

            if (callback != null) {
                // Removing does not send onMediaControllerRemoved to the listener.
                callbacks.remove(callback);
                if (controller != null) {
                    controller.unregisterCallback(callback);
                }
            }
        }

        private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {

                // Any failure while building the controller or notifying disconnects the browser,
                // and listeners reached after the failure are not told.
                try {
                    // Get the token for the MediaSession
                    MediaSessionCompat.Token token = mediaBrowser.getSessionToken();

                    // Create a MediaControllerCompat
                    controller = new MediaControllerCompat(activity, token);

                    // Save the controller
                    MediaControllerCompat.setMediaController(activity, controller);

                    // Register the callbacks and notify the listeners
                    synchronized (ActivityMediaHelper.this) {
                        for (MediaControllerCompat.Callback cb : callbacks) {
                            controller.registerCallback(cb);
                        }

                        for (AudioActivityCompatListener listener : listeners.keySet()) {
                            if (listener != null) {
                                listener.onMediaControllerCreated(activity, controller);
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    mediaBrowser.disconnect();
                }
            }

            @Override
            public void onConnectionSuspended() {
                // Only the activity's controller is cleared; the controller field is kept, so a
                // later stop still unregisters callbacks from it.
                MediaControllerCompat.setMediaController(activity, null);
                synchronized (ActivityMediaHelper.this) {
                    for (AudioActivityCompatListener listener : listeners.keySet()) {
                        if (listener != null) {
                            listener.onMediaControllerRemoved(activity);
                        }
                    }
                }

            }

            @Override
            public void onConnectionFailed() {
            }
        };

        private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                // Routes without remote playback leave the current selection and client unchanged.
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    selectedRoute = route;
                    playbackClient = new RemotePlaybackClient(activity.getBaseContext(), selectedRoute);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    // The client is released only when one exists, then selectedRoute is set to
                    // the unselected route.
                    if(selectedRoute != null && playbackClient != null) {
                        playbackClient.release();
                        playbackClient = null;
                    }
                    selectedRoute = route;
                }
            }
        };
    }

}
