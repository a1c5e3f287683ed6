package de.brimenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.android.xmlfeatures.MerkzettelService;
import de.brimenex.stubs.StandIns;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for the start command and the job tests, and no more: the stand-ins on
 * this machine (once per JVM, before the app reads its server setting), the bindings of the media
 * browser and Merkzettel services that Android would make, the delivery of the app's startService
 * intents to its services, the launch of MainActivity, and the main looper.
 */
public final class AppHost {

    /**
     * These fields are static, so they live for the whole JVM and are shared by every test in it.
     */
    private static StandIns standIns;
    private static java.io.File contentDir;
    private static final java.util.Set<java.io.File> externalDirs = new java.util.LinkedHashSet<>();
    /** The app's running services, one instance each, as Android keeps them. */
    private static final java.util.Map<String, Service> services = new java.util.HashMap<>();
    /**
     * This counter is never reset, so each onStartCommand gets an id no earlier start used.
     */
    private static int startId;

    public static synchronized StandIns standIns() throws Exception {
        // contentDir is read only on the first call, so copySampleContent has no effect after the
        // servers are running.
        if (standIns == null)
            standIns = StandIns.start(contentDir != null ? contentDir : StandIns.sampleContentDir());
        return standIns;
    }

    /**
     * Lets the stand-ins serve a copy of the sample content folder made in dir, for a test that
     * changes the content; call before the first launch.
     */
    public static java.nio.file.Path copySampleContent(java.io.File dir) throws java.io.IOException {
        // Files.walk lists a folder before its contents, so each directory exists before its files
        // are copied. The root is skipped because the copy's root already exists.
        java.nio.file.Path sample = StandIns.sampleContentDir().toPath(), copy = dir.toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(sample)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator)
                if (!f.equals(sample))
                    java.nio.file.Files.copy(f, copy.resolve(sample.relativize(f)));
        }
        contentDir = dir;
        return copy;
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        // The servers must be running before the activity starts and the app reads its server
        // setting.
        standIns();
        // A device has its external storage mounted, with free space; the app keeps its issues there.
        Application app = RuntimeEnvironment.getApplication();
        // The app's storage singleton outlives a launch in the same JVM and keeps the folders of
        // the earlier ones: they stay mounted, as the one device's storage would.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The set keeps each folder once, in the order it was first seen.
        externalDirs.add(app.getExternalFilesDir(null));
        for (java.io.File dir : externalDirs) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            // The folder has 1 << 20 blocks in all, with 1 << 19 (524 288) free and available.
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
        // A new launch gets new service instances instead of those of the previous launch.
        services.clear();
        Service browser = Robolectric.buildService(RHPMediaBrowserService.class).create().get();
        services.put(RHPMediaBrowserService.class.getName(), browser);
        // This is the action a MediaBrowser binds with, so the binder is the one a media browser
        // client would receive.
        IBinder binder = browser.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RHPMediaBrowserService.class), binder);
        Service merkzettel = Robolectric.buildService(MerkzettelService.class).create().get();
        services.put(MerkzettelService.class.getName(), merkzettel);
        Intent merkzettelIntent = new Intent(app, MerkzettelService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(merkzettelIntent,
                merkzettelIntent.getComponent(), merkzettel.onBind(merkzettelIntent));
        // setup() takes the activity through create, start and resume, up to visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Ends a test's "process" for the next test in the same JVM: a new process starts with Glide's
     * view tag unused, which App.onCreate sets at each start (ViewTarget.setTagId throws once a
     * request has used it).
     */
    public static void endProcess() throws ReflectiveOperationException {
        // The field is read by name, so renaming it in Glide breaks this lookup.
        java.lang.reflect.Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        // The null target works because the field is static.
        used.setBoolean(null, false);
    }

    /** The running instance of one of the app's services (created by a binding or a start), or null. */
    public static <T extends Service> T service(Class<T> cls) {
        // This returns null when no instance was ever created under that class name.
        return cls.cast(services.get(cls.getName()));
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Queued main-thread tasks run first, since they may call startService. The services
            // are then started before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.getAsBoolean())
                return true;
            // The sleep gives background threads such as downloads time to progress between polls.
            Thread.sleep(50);
        }
        // One last check means a condition that turned true during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /**
     * Hands each intent the app gave startService to its service, as Android does: the service
     * is created on its first start (again after it stopped itself), then onStartCommand runs on
     * the main thread.
     */
    private static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents without a component, or not resolving to a declared service, are skipped, as
            // Android would not start them.
            if (intent.getComponent() == null || app.getPackageManager().resolveService(intent, 0) == null)
                continue;
            Service service = services.get(intent.getComponent().getClassName());
            // A service that stopped itself is built again, as Android makes a new instance on the
            // next start.
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
